/*
 * Exercises MainActivity's server jobs against a TmvServer on a local port, with Android's own
 * HTTP handlers installed. setUp points CNAME at the server, launches with the timer cancelled,
 * and waits until the device registers under its GUID. tick() feeds two accelerometer readings and
 * clears lastPost so that the next task.run() posts a status report. postTick() then waits for the
 * report and for the reply handling. The tests check the lock label, the owner fields, phone calls
 * on movement, back-off of the post interval and buffering of failed posts.
 */
package org.za.sullivan.tmvelm327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidHost;
import stubs.TmvServer;

/** The jobs that talk to the server, through the app's own code and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private TmvServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sensor accelerometer;
    private String guid;

    @Before
    public void setUp() throws Exception {
        server = new TmvServer(0);
        // Without these handlers, MainActivity's requests would not go through Android's HTTP
        // stack under Robolectric.
        AndroidHost.installUrlHandlers();
        AndroidHost.grantPermissions();
        AndroidHost.preferences().edit().putString("CNAME", "localhost:" + server.port()).commit();
        accelerometer = AndroidHost.addAccelerometer();
        controller = AndroidHost.launch();
        activity = controller.get();
        activity.timer.cancel();
        guid = ((TextView) activity.findViewById(R.id.GUID)).getText().toString();
        // Startup registration is asynchronous, so every test begins only once the server has the
        // device.
        assertTrue(AndroidHost.idleUntil(() -> server.devices.containsKey(guid), 10000));
    }

    @After
    public void tearDown() {
        activity.timer.cancel();
        server.stop();
    }

    /** One timer tick that posts: the accelerometer has reported and the interval is over. */
    private void tick(float bump) {
        AndroidHost.accelerate(accelerometer, 0, 0, 9.8f);
        // Two readings a bump apart on x give the movement reading, and lastPost = 0 makes the
        // interval count as over.
        AndroidHost.accelerate(accelerometer, bump, 0, 9.8f);
        activity.lastPost = 0L;
        activity.task.run();
    }

    private void postTick(float bump) throws Exception {
        int before = server.reports.size();
        tick(bump);
        assertTrue(AndroidHost.idleUntil(() -> server.reports.size() > before, 10000));
        // A further 300 ms lets the reply to the post update the label and fields before the
        // assertions.
        AndroidHost.idleUntil(() -> false, 300);
    }

    private String label() {
        return activity.tvisLocked.getText().toString();
    }

    @Test
    public void startupRegistersTheDevice() throws Exception {
        JSONObject device = server.devices.get(guid);
        assertEquals("20251223-2012", device.getString("VERN"));
        // ELM327 is not set up here, so the registration reports no PID set.
        assertEquals("none", device.getString("PIDs"));
        assertTrue(device.has("MODEL") && device.has("ELM327Device") && device.has("ICEN"));
    }

    @Test
    public void statusPostsSetTheLockLabelAndTheOwnersFields() throws Exception {
        postTick(0.1f);
        JSONObject report = server.reports.get(0);
        assertEquals(guid, report.getString("GUID"));
        assertTrue(report.has("chargeLevel") && report.has("devEpoch") && report.has("bumpMag"));
        // With no isLocked on the server, the label reads FREE; 1 gives ARMED and 2 gives P A N I
        // C.
        assertEquals("FREE", label());

        server.devices.get(guid).put("isLocked", 1).put("ICEN", "112").put("VREG", "CA 123-456");
        postTick(0.1f);
        assertEquals("ARMED", label());
        assertEquals("112", activity.etICEN.getText().toString());
        assertEquals("CA 123-456", activity.etVREG.getText().toString());

        server.devices.get(guid).put("isLocked", 2);
        postTick(0.1f);
        assertEquals("P A N I C", label());
    }

    @Test
    public void ownerSettingsArePostedOnlyWhenChanged() throws Exception {
        server.devices.get(guid).put("ICEN", "112").put("VREG", "CA 1");
        postTick(0.1f);
        activity.findViewById(R.id.btnUnlock).performClick();
        assertTrue(activity.etICEN.isEnabled() && activity.etVREG.isEnabled() && activity.etCNAME.isEnabled());
        // The server values change after the sync, so any later post of ICEN would overwrite
        // "owner's".
        server.devices.get(guid).put("ICEN", "owner's").put("VREG", "owner's");
        activity.etICEN.requestFocus();
        activity.etVREG.requestFocus();
        // Only VREG is edited. Leaving it posts VREG, while ICEN, left unchanged, is never posted.
        activity.etVREG.setText("ND 1");
        activity.etICEN.requestFocus();
        assertTrue(AndroidHost.idleUntil(() -> "ND 1".equals(server.devices.get(guid).optString("VREG")), 10000));
        assertEquals("owner's", server.devices.get(guid).optString("ICEN"));
    }

    @Test
    public void movementWhileLockedDialsTheOwnersNumberOncePer120Seconds() throws Exception {
        // lastCall is static, so it is reset to stop an earlier test's call from suppressing this
        // one.
        MainActivity.lastCall = 0L;
        server.devices.get(guid).put("isLocked", 1).put("ICEN", "0821234567");
        postTick(0.1f);
        // Locked with small movement, the interval becomes 40. A bump of 1.5 dials and sets it to
        // 20.
        assertEquals(40, (int) activity.postIntrvl);
        postTick(1.5f);
        long called = MainActivity.lastCall;
        assertTrue(called > 0);
        assertEquals(20, (int) activity.postIntrvl);
        android.content.Intent call = null;
        // Polls, because the call is started asynchronously after the post.
        for (long end = System.currentTimeMillis() + 10000; call == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            call = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0821234567", call.getDataString());
        // A second bump within 120 seconds does not dial again, and the interval returns to 40.
        postTick(1.5f);
        assertEquals(called, (long) MainActivity.lastCall);
        assertEquals(40, (int) activity.postIntrvl);
    }

    @Test
    public void postIntervalBacksOffAndIsCapped() throws Exception {
        activity.postIntrvl = 40;
        postTick(0.1f);
        // The interval doubles from 40 to 80. From 2560 it would be 5120, but it is capped at
        // 3600.
        assertEquals(80, (int) activity.postIntrvl);
        activity.postIntrvl = 2560;
        postTick(0.1f);
        assertEquals(3600, (int) activity.postIntrvl);
    }

    @Test
    public void failedPostsAreBufferedAndSentAgainNewestFirst() throws Exception {
        // Nothing listens on port 1, so the post fails and the report is buffered.
        MainActivity.apiBaseUrl = "localhost:1";
        tick(0.1f);
        assertTrue(AndroidHost.idleUntil(() -> activity.jsonBufferList.size() == 1, 10000));
        activity.postIntrvl = 2560;
        tick(0.1f);
        AndroidHost.idleUntil(() -> MainActivity.NodeReqsInProgress == 0, 10000);
        assertEquals(1, activity.jsonBufferList.size());
        // A second failure right after the first leaves one buffered entry and sets the interval
        // to 300.
        assertEquals(300, (int) activity.postIntrvl);
        // Ages the buffered report by 300 s and marks it, so that the next failure adds a second
        // entry.
        long older = activity.jsonBufferList.get(0).getLong("devEpoch") - 300;
        activity.jsonBufferList.get(0).put("devEpoch", older).put("older", true);
        tick(0.1f);
        assertTrue(AndroidHost.idleUntil(() -> activity.jsonBufferList.size() == 2, 10000));

        MainActivity.apiBaseUrl = "localhost:" + server.port();
        postTick(0.1f);
        assertTrue(AndroidHost.idleUntil(() -> activity.jsonBufferList.size() == 1, 10000));
        // The first successful post sends the newest buffered report, leaving the older marked one
        // in the buffer.
        assertTrue(activity.jsonBufferList.get(0).has("older"));
    }
}
