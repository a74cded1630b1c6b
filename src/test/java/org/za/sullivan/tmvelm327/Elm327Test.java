/*
 * Drives MainActivity against the Elm327 that AndroidHost.pairElm327 puts on the far end of a
 * paired Bluetooth device, through the real BluetoothService. start() saves ELM327 settings and
 * launches, then waits for the five init commands to finish. Each timer tick is run by hand
 * through activity.task after cancelling the timer, and poll() waits until every command in the
 * chosen PID set has reached the adapter and the sequence has ended. Assertions read
 * activity.jsonPIDObj, activity.jsonObj, postIntrvl and the list of commands the adapter received
 * in order.
 */
package org.za.sullivan.tmvelm327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.AndroidHost;
import stubs.Elm327;

/** The ELM327 link and the OBD data, through BluetoothService and the adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Elm327Test {
    private MainActivity activity;
    private Elm327 elm327;

    /** Starts the app with ELM327 on and a paired adapter saved, as the ELM327 set-up leaves it. */
    private void start(String pids) throws Exception {
        AndroidHost.grantPermissions();
        elm327 = AndroidHost.pairElm327("OBDII");
        AndroidHost.preferences().edit().putBoolean("ELM327", true).putString("PIDsToUse", pids)
                .putString("ELM327device", "OBDII |" + AndroidHost.ELM327_MAC).commit();
        activity = AndroidHost.launch().get();
        // With the real timer cancelled, ticks happen only when a test calls task.run(), so the
        // counts of received commands stay predictable.
        activity.timer.cancel();
        assertTrue(AndroidHost.idleUntil(() -> activity.ELM327connected, 10000));
    }

    @After
    public void tearDown() {
        if (activity != null) activity.timer.cancel();
    }

    /** One timer tick that starts a poll sequence, then its replies until the set is done. */
    private void poll(String pids) throws Exception {
        // The target is the current count plus one command per entry in the set. For
        // Std-ODBII-PIDs that is five: ATRV and four PIDs.
        int done = elm327.received.size() + MainActivity.PIDs.get(pids).length;
        activity.task.run();
        // Also waits for PIDseqRunning to reach 0, so the last reply has been processed before the
        // test reads the results.
        assertTrue(AndroidHost.idleUntil(() -> elm327.received.size() >= done && activity.PIDseqRunning == 0, 10000));
    }

    private JSONObject pid() {
        return activity.jsonPIDObj;
    }

    /**
     * A dedicated subclass, so exitsOnPick can tell a blocked System.exit apart from any other
     * SecurityException.
     */
    private static final class ExitBlocked extends SecurityException {
    }

    private static boolean exitsOnPick(Spinner spinner, int position) throws InterruptedException {
        try {
            spinner.setSelection(position);
            // Only runs posted work for 300 ms. The spinner's selection callback runs on the main
            // looper, and an exit blocked there surfaces here.
            AndroidHost.idleUntil(() -> false, 300);
        } catch (ExitBlocked e) {
            return true;
        }
        return false;
    }

    @Test
    @SuppressWarnings("removal")
    public void setUpSavesTheChosenDeviceAndPidSetThenEndsTheProcess() throws Exception {
        AndroidHost.grantPermissions();
        AndroidHost.pairElm327("OBDII");
        activity = AndroidHost.launch().get();
        activity.timer.cancel();
        activity.findViewById(R.id.cbElm327).performClick();
        Spinner devices = activity.findViewById(R.id.spELM327list), pids = activity.findViewById(R.id.spPIDsToUse);
        assertEquals(View.VISIBLE, devices.getVisibility());
        // Two entries: a first entry, and then the one paired device as "name |MAC".
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("OBDII |" + AndroidHost.ELM327_MAC, devices.getAdapter().getItem(1));
        assertEquals("Std-ODBII-PIDs", pids.getAdapter().getItem(3));
        // SecurityManager is deprecated for removal, hence the suppression above.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitBlocked();
            }
        });
        pids.setSelection(0);
        try {
            // Picking the device with PID set 0 still ends the process but saves no PIDsToUse.
            assertTrue(exitsOnPick(devices, 1));
            assertNull(AndroidHost.preferences().getString("PIDsToUse", null));
            // Device entry 0 does not end the process.
            assertFalse(exitsOnPick(devices, 0));
            pids.setSelection(3);
            assertTrue(exitsOnPick(devices, 1));
        } finally {
            // Removed in finally so that a failed assertion never leaves System.exit blocked for
            // later tests in this JVM.
            System.setSecurityManager(null);
        }
        assertTrue(AndroidHost.preferences().getBoolean("ELM327", false));
        assertEquals("OBDII |" + AndroidHost.ELM327_MAC, AndroidHost.preferences().getString("ELM327device", null));
        assertEquals("Std-ODBII-PIDs", AndroidHost.preferences().getString("PIDsToUse", null));
    }

    @Test
    public void setUpSaysWhyThereIsNoLink() throws Exception {
        // Bluetooth is off and BLUETOOTH_CONNECT is withheld, so each click pair below meets the
        // next reason in turn.
        AndroidHost.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AndroidHost.preferences().edit().putBoolean("ELM327", true).commit();
        activity = AndroidHost.launch().get();
        activity.timer.cancel();
        TextView startUp = activity.findViewById(R.id.tvbElm327device);
        assertEquals("Bluetooth is not enabled, no ELM327 service", startUp.getText().toString());
        CheckBox box = activity.findViewById(R.id.cbElm327);
        // The first click turns ELM327 off and saves false. The second tries to turn it on and
        // puts the reason in the box's text.
        box.performClick();
        assertFalse(AndroidHost.preferences().getBoolean("ELM327", true));
        box.performClick();
        assertEquals("You need to enable Bluetooth and pair the ELM device before setting it here.", box.getText().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box.performClick();
        box.performClick();
        assertEquals("You need to allow Bluetooth permission to this app in settings", box.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        box.performClick();
        box.performClick();
        assertEquals("No paired devices found.", box.getText().toString());

        activity.timer.cancel();
        activity = AndroidHost.launch().get();
        activity.timer.cancel();
        startUp = activity.findViewById(R.id.tvbElm327device);
        assertEquals("Bluetooth is enabled, no ELM327 service", startUp.getText().toString());

        // A saved device address by itself leaves the start-up text unchanged.
        AndroidHost.preferences().edit().putString("ELM327device", "OBDII |" + AndroidHost.ELM327_MAC).commit();
        activity.timer.cancel();
        activity = AndroidHost.launch().get();
        activity.timer.cancel();
        startUp = activity.findViewById(R.id.tvbElm327device);
        assertEquals("Bluetooth is enabled, no ELM327 service", startUp.getText().toString());
    }

    @Test
    public void linkInitialisesThenPollsTheStandardSet() throws Exception {
        start("Std-ODBII-PIDs");
        // The init commands are sent one at a time, in this order.
        assertEquals(Arrays.asList("ATZ", "ATD", "ATAL", "ATL1", "ATH1"), elm327.received);
        // The device name and the set name, joined by two spaces.
        assertEquals("OBDII  Std-ODBII-PIDs", activity.<TextView>findViewById(R.id.tvbElm327device).getText().toString());
        elm327.speed = 50;
        elm327.fuelPercent = 100;
        elm327.rpm = 1726;
        elm327.throttlePercent = 50;
        poll("Std-ODBII-PIDs");
        assertEquals(Arrays.asList("ATRV", "010D", "012F", "010C", "0111"), elm327.received.subList(5, 10));
        assertEquals(50, pid().getInt("speed"));
        assertEquals(100, pid().getInt("FuelLevel"));
        assertEquals(1726, pid().getInt("RPM"));
        // The throttle is set to 50 but read back as 49, so the round trip does not return the
        // exact percentage.
        assertEquals(49, pid().getInt("throttle"));
        assertEquals(12.6, activity.jsonObj.getDouble("ATRV"), 0.001);
    }

    @Test
    public void konaPowerSamplesKeepMinMaxTotalAndCount() throws Exception {
        start("Hyundai-Kona-Electric");
        elm327.soc = 95;
        elm327.watts = -2400;
        elm327.frontDoors = 0x11;
        elm327.rearDoors = 0x22;
        // Starts high so the test can see the interval lowered to 60.
        activity.postIntrvl = 500;
        poll("Hyundai-Kona-Electric");
        elm327.watts = 4000;
        poll("Hyundai-Kona-Electric");
        assertEquals(95.0, pid().getDouble("SOC"), 0.001);
        assertEquals(4000, pid().getInt("wattsMax"));
        assertEquals(-2400, pid().getInt("wattsMin"));
        // Each poll gives eight power samples: 8 × -2400 + 8 × 4000 = 12800 over a count of 16,
        // with a minimum of -2400 and a maximum of 4000.
        assertEquals(8 * -2400 + 8 * 4000, pid().getInt("wattsTot"));
        assertEquals(16, pid().getInt("wattsCnt"));
        assertEquals(0x11, pid().getInt("FrontDoors"));
        assertEquals(0x22, pid().getInt("RearDoors"));
        assertEquals(60, (int) activity.postIntrvl);
    }

    @Test
    public void batteryRulesCapThePostInterval() throws Exception {
        start("Maxus_EV30");
        // 0x4B is 75, the SOC expected below.
        elm327.soc = 0x4B;
        elm327.volts = 14.4;
        activity.postIntrvl = 500;
        poll("Maxus_EV30");
        assertEquals(75, pid().getInt("SOC"));
        // The interval of 500 ends up capped at 300.
        assertEquals(300, (int) activity.postIntrvl);
    }

    @Test
    public void canErrorRestartsTheSet() throws Exception {
        start("Std-ODBII-PIDs");
        elm327.canError = true;
        activity.task.run();
        // Seven commands: five for init, then ATRV and 010D, after which the CAN error stops the
        // set.
        assertTrue(AndroidHost.idleUntil(() -> elm327.received.size() == 7 && activity.PIDseqRunning == 0, 10000));
        // Waits a further 200 ms to show that nothing more is sent after the error.
        AndroidHost.idleUntil(() -> false, 200);
        assertEquals(Arrays.asList("ATRV", "010D"), elm327.received.subList(5, 7));
        assertEquals(0, activity.PIDSi);
        elm327.canError = false;
        poll("Std-ODBII-PIDs");
        // The next poll begins again at ATRV, as index 7 of the list.
        assertEquals("ATRV", elm327.received.get(7));
    }

    @Test
    public void aDroppedLinkGoesDownSoTheAppRetriesIt() throws Exception {
        start("Std-ODBII-PIDs");
        // The random UUID still reaches the linked socket, because Robolectric gives each RFCOMM
        // connect the same socket. Closing its feeder ends the input stream, so BluetoothService
        // goes back to state 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AndroidHost.ELM327_MAC)
                .createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())).getInputStreamFeeder().close();
        assertTrue(AndroidHost.idleUntil(() -> !activity.ELM327connected && activity.mBTService.getState() == 1, 10000));
    }

    @Test
    public void initMovesOnOnlyWhenTheEchoMatches() throws Exception {
        start("Std-ODBII-PIDs");
        // mBtHandler is private, so it is reached by reflection to inject replies.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mBtHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        activity.ELM327connected = false;
        // Index 3 of the init list is ATL1, so only a reply echoing ATL1 moves on.
        activity.ELM327InitCMDi = 3;
        // A wrong echo leaves the index at 3 and the link unconnected.
        handler.obtainMessage(2, "ATL0\rOK\r\r").sendToTarget();
        AndroidHost.idleUntil(() -> false, 200);
        assertEquals(3, activity.ELM327InitCMDi);
        assertFalse(activity.ELM327connected);
        handler.obtainMessage(2, "ATL1\rOK\r\r").sendToTarget();
        assertTrue(AndroidHost.idleUntil(() -> activity.ELM327connected, 10000));
        // After the matching echo, the last command ATH1 is sent and init completes.
        assertEquals("ATH1", elm327.received.get(elm327.received.size() - 1));
    }
}
