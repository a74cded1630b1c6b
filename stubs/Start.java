/*
 * The start: runs the app on Robolectric, its Android host here, against the server stand-in
 * (TmvServer, started first). It does what the phone would do and no more: the user grants the
 * permissions and typed the server address into CNAME on an earlier run, the GPS and the
 * accelerometer report, and with -Dtmv.pids a paired ELM327 (the Elm327 stand-in) is set up as
 * the app's ELM327 set-up leaves it. The activity's own timer then runs for -Dtmv.seconds, and
 * the screen's fields are printed every five seconds.
 *   mvn -q test -Dtest=Start -Dtmv.server=localhost:8443 -Dtmv.seconds=120 [-Dtmv.pids=Std-ODBII-PIDs]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.za.sullivan.tmvelm327.MainActivity;
import org.za.sullivan.tmvelm327.R;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String pids = System.getProperty("tmv.pids", "");
        long seconds = Long.getLong("tmv.seconds", 120);
        AndroidHost.installUrlHandlers();
        AndroidHost.grantPermissions();
        AndroidHost.preferences().edit()
                .putString("CNAME", System.getProperty("tmv.server", "localhost:8443")).commit();
        if (!pids.isEmpty()) {
            Elm327 elm327 = AndroidHost.pairElm327("OBDII");
            elm327.speed = 50;
            elm327.rpm = 1726;
            elm327.fuelPercent = 50;
            elm327.throttlePercent = 20;
            elm327.soc = 75;
            elm327.watts = -2400;
            elm327.frontDoors = 0x11;
            elm327.rearDoors = 0x22;
            AndroidHost.preferences().edit().putBoolean("ELM327", true).putString("PIDsToUse", pids)
                    .putString("ELM327device", "OBDII |" + AndroidHost.ELM327_MAC).commit();
        }
        Sensor accelerometer = AndroidHost.addAccelerometer();
        MainActivity activity = AndroidHost.launch().get();
        AndroidHost.idleUntil(() -> false, 500);
        // Only this one fix is given for the whole run, where a phone's GPS would keep reporting.
        AndroidHost.gpsFix(-33.9249, 18.4241, 7);

        long start = System.currentTimeMillis();
        for (long second = 0; second < seconds; second++) {
            // The car stands still, but for a jolt every 30 s.
            float jolt = second % 30 == 29 ? 1.5f : (second % 2) * 0.05f;
            AndroidHost.accelerate(accelerometer, jolt, 0, 9.8f);
            if (second % 5 == 0) {
                StringBuilder line = new StringBuilder("screen:");
                int[] ids = {R.id.GUID, R.id.VERN, R.id.CNAME, R.id.ICEN, R.id.VREG, R.id.isLocked,
                        R.id.locId, R.id.lastPost, R.id.lastCall, R.id.tvbElm327device};
                String[] names = {"GUID", "VERN", "CNAME", "ICEN", "VREG", "isLocked", "locId",
                        "lastPost", "lastCall", "tvbElm327device"};
                for (int i = 0; i < ids.length; i++) {
                    line.append(' ').append(names[i]).append('=')
                            .append(((TextView) activity.findViewById(ids[i])).getText());
                }
                System.out.println(line);
            }
            // A phone would place the call, but here an ACTION_CALL intent is only printed; each
            // pass takes just one started activity off Robolectric's queue and drops any other
            // kind.
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (call != null && Intent.ACTION_CALL.equals(call.getAction())) {
                System.out.println("phone: dialling " + call.getData());
            }
            AndroidHost.idleUntil(() -> false, start + (second + 1) * 1000 - System.currentTimeMillis());
        }
        activity.timer.cancel();
    }
}
