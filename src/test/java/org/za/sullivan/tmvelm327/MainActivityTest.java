package org.za.sullivan.tmvelm327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.get().timer.cancel();
    }

    private MainActivity launch() {
        controller = AndroidHost.launch();
        controller.get().timer.cancel();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchPostsTheNotificationAndShowsTheIdentity() {
        AndroidHost.grantPermissions();
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("797", nm.getNotificationChannels().get(0).getId());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertFalse(activity.isFinishing());
        assertEquals("20251223-2012", text(activity, R.id.VERN));
        String guid = text(activity, R.id.GUID);
        assertEquals(36, guid.length());
        controller.pause().stop().destroy();
        assertEquals(guid, text(launch(), R.id.GUID));
    }
}
