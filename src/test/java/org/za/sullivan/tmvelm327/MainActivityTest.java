/*
 * Checks MainActivity's launch, lifecycle and UI on Robolectric. Each test prepares the phone
 * through AndroidHost, launches with the timer cancelled, and drives ticks by calling
 * activity.task directly. The tests cover the notification, window insets, the identity shown on
 * screen, the wake lock and sensor listener released on destroy, permission handling, the server
 * address field, the back button, the movement meter and the GPS display.
 */
package org.za.sullivan.tmvelm327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tearDown can cancel the timer and a test can step the lifecycle down to
     * destroy.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.get().timer.cancel();
    }

    private MainActivity launch() {
        controller = AndroidHost.launch();
        // Cancelled at once, so only explicit task.run() calls tick.
        controller.get().timer.cancel();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchPostsTheNotificationAndKeepsTheIdentity() {
        AndroidHost.grantPermissions();
        // Without an accelerometer there would be no sensor listener to check for below.
        AndroidHost.addAccelerometer();
        MainActivity activity = launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id that LocationCheckService uses.
        assertEquals("797", nm.getNotificationChannels().get(0).getId());
        assertEquals("Track My Vehicle", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).contentIntent.isImmutable());
        assertFalse(activity.isFinishing());

        View main = activity.findViewById(R.id.main);
        // System bar insets of 24 at the top and 48 at the bottom are expected to become the root
        // view's padding.
        ViewCompat.dispatchApplyWindowInsets(main, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, main.getPaddingTop());
        assertEquals(48, main.getPaddingBottom());

        assertEquals("20251223-2012", text(activity, R.id.VERN));
        String guid = text(activity, R.id.GUID);
        // 36 characters, the length of a UUID in its usual text form.
        assertEquals(36, guid.length());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(wakeLock.isHeld() && !shadowOf(sensors).getListeners().isEmpty());
        // On destroy the wake lock is released, the sensor listener is removed and one service
        // connection is unbound.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        // A second launch in the same test shows the same GUID.
        assertEquals(guid, text(launch(), R.id.GUID));
    }

    @Test
    public void launchAsksForPermissionsAndFinishesOnlyWhenARequiredOneIsDenied() {
        // CALL_PHONE and ACTIVITY_RECOGNITION are withheld, so those two are requested.
        AndroidHost.grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACTIVITY_RECOGNITION);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every activity started for a result, to find the overlay settings screen among
        // them.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started.add(next.intent.getAction());
        }
        assertTrue(started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CALL_PHONE),
                Arrays.asList(request.requestedPermissions));

        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Denying ACTIVITY_RECOGNITION alone keeps the app open, and denying CALL_PHONE finishes
        // it with a toast. So only CALL_PHONE is treated as required.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {denied, granted});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted, denied});
        assertTrue(activity.isFinishing());
        assertEquals("Required permission 'android.permission.CALL_PHONE' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAddressIsShownAndSavedOnFocusLoss() {
        AndroidHost.grantPermissions();
        MainActivity activity = launch();
        assertEquals("!!!SET ME!!!", activity.etCNAME.getText().toString());
        // The field stays disabled until the unlock button is pressed.
        assertFalse(activity.etCNAME.isEnabled());
        activity.findViewById(R.id.btnUnlock).performClick();
        activity.etCNAME.requestFocus();
        activity.etCNAME.setText("tmv.example.org");
        // Moving focus away from etCNAME saves the address and sets the static apiBaseUrl.
        activity.etVREG.requestFocus();
        assertEquals("tmv.example.org", AndroidHost.preferences().getString("CNAME", null));
        assertEquals("tmv.example.org", MainActivity.apiBaseUrl);
    }

    @Test
    public void backButtonMovesTheTaskToTheBack() {
        AndroidHost.grantPermissions();
        MainActivity activity = launch();
        // Back moves the task behind others rather than finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void movementMeterShowsTheRangeOfEachAxis() {
        AndroidHost.grantPermissions();
        Sensor accelerometer = AndroidHost.addAccelerometer();
        MainActivity activity = launch();
        AndroidHost.accelerate(accelerometer, 0.25f, -0.25f, 9.5f);
        AndroidHost.accelerate(accelerometer, 0.5f, 0f, 9.75f);
        AndroidHost.accelerate(accelerometer, 0.375f, -0.125f, 9.625f);
        // Over the three readings, x runs from 0.25 to 0.5, y from -0.25 to 0 and z from 9.5 to
        // 9.75. Each axis spans 0.25, and the tick shows 75.
        assertEquals(0.25f, activity.accel[0][0], 0);
        assertEquals(0.5f, activity.accel[0][1], 0);
        activity.task.run();
        assertEquals(75, activity.pbAccel.getProgress());
    }

    @Test
    public void locationShowsTheSatellitesAndGoesIntoTheReport() throws Exception {
        AndroidHost.grantPermissions();
        MainActivity activity = launch();
        // Waits until MainActivity has bound LocationCheckService, or task.run() would have no
        // service to read.
        assertTrue(AndroidHost.idleUntil(() -> activity.mLCBound, 5000));
        activity.task.run();
        // With no fix yet, the satellites box is red.
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) activity.tvlocId.getBackground()).getColor());

        // The simulated fix carries 7 satellites in its extras and reaches
        // LocationCheckService.onLocationChanged.
        AndroidHost.gpsFix(-33.9249, 18.4241, 7);
        assertTrue(AndroidHost.idleUntil(() -> activity.mLCService.getLocationFromservice() != null, 5000));
        activity.task.run();
        assertEquals("7", activity.tvlocId.getText().toString());
        assertEquals(Color.parseColor("#00FF00"), ((ColorDrawable) activity.tvlocId.getBackground()).getColor());
        assertEquals(7, activity.jsonObj.getInt("satellites"));
        assertEquals(-33.9249, activity.jsonObj.getDouble("lat"), 1e-9);
        assertEquals(18.4241, activity.jsonObj.getDouble("lon"), 1e-9);
    }
}
