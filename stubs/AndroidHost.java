/*
 * Stand-in for the phone around the app, on Robolectric: what Android itself does for it and
 * no more. Used by the example start (Start) and by the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.za.sullivan.tmvelm327.MainActivity;

import java.net.URL;
import java.util.Collections;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    public static final String ELM327_MAC = "00:1D:A5:68:98:8B";

    /** A phone's URL.openConnection() gives Android's own HTTP(S) handlers: once per JVM. */
    public static void installUrlHandlers() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https")
                    ? new com.android.okhttp.HttpsHandler()
                    : protocol.equals("http") ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    /** The user allows every permission on the dialogs and the overlay screen. */
    public static void grantPermissions(String... except) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        try {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!java.util.Arrays.asList(except).contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The preferences that MainActivity keeps with getPreferences(). */
    public static android.content.SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** The phone has an accelerometer and GPS. */
    public static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        return accelerometer;
    }

    public static void accelerate(Sensor accelerometer, float x, float y, float z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    public static void gpsFix(double lat, double lon, int satellites) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(120);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        fix.setExtras(extras);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Bluetooth on, with one paired device, and the ELM327 stand-in on its other end. */
    public static Elm327 pairElm327(String name) throws java.io.IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ELM327_MAC);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Elm327 elm327 = new Elm327(device);
        elm327.start();
        return elm327;
    }

    /** The user taps the launcher icon, on a phone whose battery reports as phones do. */
    public static ActivityController<MainActivity> launch() {
        // Robolectric hands every RFCOMM connect the same socket, which can't reopen once closed,
        // where a phone gives each retry a new one. So the launch keeps clear of the seconds on
        // which the app's first timer tick would drop and retry a link still being set up.
        while (preferences().getBoolean("ELM327", false) && (System.currentTimeMillis() / 1000 + 1) % 15 < 2) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Every launch reports a fixed battery level of 80 and unplugged, where a phone would
        // report its real charge and power source.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs what the app's threads post to the main thread until done() or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
