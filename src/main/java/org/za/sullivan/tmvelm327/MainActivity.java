/*
 * Runs a vehicle-tracking screen that gathers phone sensors, location, battery and, when enabled,
 * OBD readings from a Bluetooth ELM327 adapter, and posts them as JSON to a server whose host the
 * user types in. initialize sets everything up and schedules Contemplate once a second. That task
 * merges readings into the shared jsonObj, posts it with POSTToNode on an interval that shrinks
 * after bumps and grows otherwise, and buffers failed posts for POSTBufferToNode. Adapter traffic
 * is a request–reply chain: sendEcuMessage sends one command, mBtHandler gets the reply, parses it
 * into jsonPIDObj and sends the next command of the setup list or of the chosen profile. All
 * network calls go through sendJSON, which leaves each reply in static fields; a new device or
 * profile choice is used only after the process restarts.
 */
package org.za.sullivan.tmvelm327;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * direct call in checkPermissions reuses it so that the same branch runs.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    public static Map<String,String[]> PIDs = new TreeMap<String,String[]>();
    /**
     * Adapter setup commands, sent in this order once the Bluetooth link reports connected; the
     * handler moves on only when a reply's first line contains the current command, and marks the
     * adapter connected after the last one.
     */
    public static String[] ELM327InitCMDs = {"ATZ","ATD","ATAL","ATL1","ATH1"};
    public static String apiBaseUrl;
    /**
     * Raw body or exception text of the most recent sendJSON call, shared by all request tasks.
     */
    public static volatile String msg;
    /**
     * Parsed body of the most recent sendJSON call; reset to an empty object at the start of each
     * call, so it only holds keys when that response was JSON.
     */
    public static volatile JSONObject jsonRespObj;
    /**
     * isLocked is the server's lock state from the last successful status post (0 and 1 get their
     * own labels, and any non-zero value lets a bump start the phone call); NodeReqsInProgress
     * counts sendJSON calls under way.
     */
    public static volatile int isLocked,NodeReqsInProgress=0;


    /**
     * Epoch seconds. lastCall is when the last bump-triggered call thread started (0 at launch, so
     * the first bump can call at once); lastECU is the last write to or reply from the adapter,
     * checked against 660 s by the timer task.
     */
    static public volatile Long lastCall=(long)0,lastECU=System.currentTimeMillis() / 1000;

    @Override
    public void onBackPressed() {
        // Sending the task to the back instead of finishing keeps the activity, its timer and its
        // wake lock alive, since onDestroy would stop them.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors initialize: the per-second task stops first so it no longer touches
        // sensors, services or views, then the wake lock, sensor listener and service binding are
        // let go.
        timer.cancel();
        wakeLock.release();
        mSensorManager.unregisterListener(mSensorEventListener);
        unbindService(connection);
        super.onDestroy();
    }

    protected void onResume(Bundle savedInstanceState) {
        Log.i("***TMV***", "onResume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("***TMV***", "onCreate");
        super.onCreate(savedInstanceState);

        // Relaunch intent for the ongoing notification; ACTION_MAIN with the launcher category
        // brings the existing task forward.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel and the ongoing notification are only created on Android 10 and later; older
        // versions get no notification here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String CHANNEL_ID = "797";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "TMV",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            // Create a notification and set the notification channel.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Track My Vehicle")
                    .setColorized(true).setContentIntent(intent)
                    .setOngoing(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationID, notification.build());
        }

        // requestPermissions answers asynchronously, so initialize below runs before any refusal
        // can finish the activity.
        checkPermissions();

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // initialize looks up views by id, so it has to follow setContentView.
        initialize();
    }

    /**
     * Sends the user to the overlay settings screen when that permission is missing, then requests
     * every missing runtime permission in one batch; when none are missing it calls the result
     * handler itself with an all-granted array, so both paths end in the same log.
     */
    protected void checkPermissions() {
        Log.i("***TMV***", "checkPermissions()");
        if(!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 0);
        }

        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // The array length matches REQUIRED_SDK_PERMISSIONS so the handler can read
            // grantResults at the same index as permissions.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    /**
     * Runtime permissions checked at startup; ACTIVITY_RECOGNITION and ACCESS_BACKGROUND_LOCATION
     * may be refused, any other refusal closes the activity.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE,
        Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CONTACTS, Manifest.permission.WAKE_LOCK,
        Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
      Manifest.permission.BLUETOOTH_ADMIN};

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("***TMV***", "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Walks the results from last to first and stops at the first refused permission
                // that is not one of the two optional ones; finish ends the activity and later
                // entries are not looked at.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED &&
                            !(permissions[index].equals(Manifest.permission.ACTIVITY_RECOGNITION))  &&
                            !(permissions[index].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) ) {
                        Log.e("***TMV***", "Required permission '" + permissions[index]
                                + "' not granted, exiting");
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                break;
        }
        Log.i("***TMV***", "onRequestPermissionsResult GotAllPerms - CARRY ON");
    }

    /**
     * Builds the profile table, wires the input fields, restores saved settings, opens the
     * Bluetooth link when a device and profile were saved, then starts the location service, wake
     * lock, sensors, the startup PUT and the one-second timer task.
     */
    private void initialize() {
        Log.i("***TMV***", "initialize()");
        // Placeholder profile with no commands; choosing it in the spinner leaves the saved
        // profile unchanged.
        PIDs.put("@NoneSelected",new String[]{});
        PIDs.put("Maxus_EV30",new String[]{"ATRV","22e0021"});
        // Each entry is sent once the previous one is echoed back, so a command listed four times
        // is sent four times in a row and its reply is parsed each time.
        PIDs.put("Hyundai-Kona-Electric",new String[] {"ATRV",
                "ATSH7E4","220101","220101","220101","220101",
                "ATSH770","22BC03","ATSH7E4",
                "220101","220101","220101","220101",
                "ATSH770","22BC04"});
        PIDs.put("Std-ODBII-PIDs",new String[] {"ATRV","010D","012F","010C","0111"});

        Button btnUnlock = findViewById(R.id.btnUnlock);
        TextView GUID = findViewById(R.id.GUID);
        TextView VERN = findViewById(R.id.VERN);
        etCNAME = findViewById(R.id.CNAME);
        // Leaving the server field saves it and updates apiBaseUrl at once, so the next request
        // goes to the new host without a restart.
        etCNAME.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    sharedPreferences = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("CNAME",String.valueOf(etCNAME.getText()));
                    apiBaseUrl = String.valueOf(etCNAME.getText());
                    editor.commit();
                }
            }
        });
        etICEN = findViewById(R.id.ICEN);
        etICEN.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The tag holds the value last received from the server in POSTToNode, so only an
                // edit that differs from it is sent to /tmv/device/, with the GUID taken from
                // jsonObj.
                if (!hasFocus && !String.valueOf(etICEN.getText()).equals(etICEN.getTag())) {
                    new POSTvToNode(jsonObj, "ICEN",
                                    String.valueOf(etICEN.getText()))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        etVREG = findViewById(R.id.VREG);
        etVREG.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !String.valueOf(etVREG.getText()).equals(etVREG.getTag())) {
                    new POSTvToNode(jsonObj, "VREG",
                                    String.valueOf(etVREG.getText()))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // The button only enables the three fields; nothing in this class disables them.
        btnUnlock.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                etCNAME.setEnabled(true);
                etICEN.setEnabled(true);
                etVREG.setEnabled(true);
            }
        }));
        tvisLocked = findViewById(R.id.isLocked);
        tvlocId = findViewById(R.id.locId);
        tvBTId = findViewById(R.id.btId);
        tvPIDSId = findViewById(R.id.PIDSId);
        tvlastCall = findViewById(R.id.lastCall);
        tvlastPost = findViewById(R.id.lastPost);
        layoutId = findViewById(R.id.layoutId);
        pbAccel = findViewById(R.id.Accel);
        // A range of 0 to 100 matches bumpMag*100 in the timer task, so a bump magnitude of 1
        // fills the bar.
        pbAccel.setMax(100);

        sharedPreferences = getPreferences(MODE_PRIVATE);
        cbElm327 = findViewById(R.id.cbElm327);
        spELM327list = findViewById(R.id.spELM327list);
        spPIDsToUse = findViewById(R.id.spPIDsToUse);

        cbElm327.setOnClickListener( v ->  ELM327click() );

        // ELM327 support needs the saved checkbox state, Bluetooth switched on, a saved "name
        // |address" device and a known profile; missing any of these leaves ELM327enabled false,
        // and the timer task then never touches the Bluetooth service.
        ELM327enabled = sharedPreferences.getBoolean("ELM327",false);
        cbElm327.setChecked(ELM327enabled);
        String elm327device = "";
        if (ELM327enabled) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            TextView tvbElm327device = findViewById(R.id.tvbElm327device);
            if (mBluetoothAdapter.isEnabled()) {
                // mBtHandler receives state changes and replies from the service; connect opens
                // the link, and the handler's connected case starts the setup commands.
                mBTService = new BluetoothService(this,mBtHandler);
                elm327device = sharedPreferences.getString("ELM327device","none");
                PIDsToUse = sharedPreferences.getString("PIDsToUse","none");
                // Saved as "name |address". Without "|" there is no address, and without a saved
                // PID set there is nothing to poll; either way ELM327 support stays off for this run.
                String edMAC[] = elm327device.split("\\|");
                if (edMAC.length > 1 && PIDs.containsKey(PIDsToUse)) {
                    tvbElm327device.setText(edMAC[0]+" "+PIDsToUse);
                    // edMAC[1] is the text after "|"; the space saved before "|" stays on the name
                    // part.
                    device = mBluetoothAdapter.getRemoteDevice(edMAC[1]);
                    mBTService.connect(device);
                    tvBTId.setVisibility(View.VISIBLE);
                    tvPIDSId.setVisibility(View.VISIBLE);
                }
                else {
                    ELM327enabled = false;
                    tvbElm327device.setText("Bluetooth is enabled, no ELM327 service");
                    tvbElm327device.setBackgroundColor(Color.parseColor("#FF8888"));
                }
            }
            else {
                ELM327enabled = false;
                tvbElm327device.setText("Bluetooth is not enabled, no ELM327 service");
                tvbElm327device.setBackgroundColor(Color.parseColor("#FF8888"));
            }
        }

        // A random identifier is made once and kept in preferences; it tags the startup PUT and,
        // through jsonObj, every status and field post.
        String guid = sharedPreferences.getString("GUID","NotSet");
        if (guid.equals("NotSet")) {
                guid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("GUID",guid);
                editor.commit();
        }
        GUID.setText(guid);

        // This default stands as the host of every request until the CNAME field is edited.
        apiBaseUrl = sharedPreferences.getString("CNAME","!!!SET ME!!!");
        etCNAME.setText(apiBaseUrl);

        String vernum = "20251223-2012";
        VERN.setText(vernum);
        // Both fields start empty and are filled by the first successful status post, which also
        // sets their tags.
        etICEN.setText("");
        etVREG.setText("");

        // Start background service
        startForegroundService(new Intent(this, LocationCheckService.class));

        // Binding provides mLCService for location reads; until onServiceConnected sets mLCBound
        // the timer task skips its location part.
        bindService(new Intent(this,LocationCheckService.class),connection , Context.BIND_AUTO_CREATE);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the timer task keeps
        // posting; it is held until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"TMV::MyWakelockTag" );
        wakeLock.acquire();
        Log.i("***TMV*** WakeLock: ",wakeLock.toString());

        // All three sensors share one listener, which records only accelerometer values; pressure
        // and step-counter events arrive but are ignored.
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mSensorManager.registerListener(mSensorEventListener, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        mAccelerometer =  mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mStepCounter =  mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        mSensorManager.registerListener(mSensorEventListener, mStepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        // ICEN and VREG go out empty here; the server's values come back later in status replies.
        new PUTStartupToNode(guid,vernum,"", "", PIDsToUse, elm327device)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The first run is immediate, then every 1000 ms on the Timer's own thread, which is why
        // UI changes inside the task go through runOnUiThread.
        task = new Contemplate();
        timer = new Timer();
        timer.schedule(task, 0, 1000);
        // GUID goes into jsonObj after the timer starts; POSTvToNode reads it from there when a
        // field is edited, and this call also links the empty PID object into jsonObj.
        UPDjsonObj("GUID", guid);
    }
    /**
     * Runs once a second: drives adapter polling, measures the bump since the last post, merges
     * location and battery into jsonObj, decides when to post, and may start the alert call.
     */
    class Contemplate extends TimerTask {
        public void run() {
            Log.i("***TMV*Contemplate**", "Contemplate postIntrvl:" + postIntrvl + " lastPost:" + lastPost + " lastCall:"+lastCall+
                    " ELM327enabled:"+String.valueOf(ELM327enabled)+" ELM327connected:"+String.valueOf(ELM327connected)+
                    " ELM327busy:"+String.valueOf(ELM327busy)+" PIDseqRunning:"+String.valueOf(PIDseqRunning)+" PIDsi:"+String.valueOf(PIDSi));
            // Adapter state is judged two ways: more than one unanswered command, or no adapter
            // traffic for over 660 s, clears ELM327connected so the reconnect branch below takes
            // over.
            if(ELM327enabled) {
                if (ELM327busy > 1 ) {
                    ELM327connected = false;
                }
                if ((System.currentTimeMillis() / 1000) - lastECU > 660) { //11min
                    ELM327connected = false;
                }
                // ELM327REQUESTS
                if (ELM327connected) {

                    //when current sequence finished check intervals
                    if (PIDseqRunning == 0) {
                        // delayed interval queries (every 5min)
                        if (postIntrvl >= 600) {
                            Log.i("***TMV*mBTHandler",String.valueOf(Instant.now().getEpochSecond()));
                            // With postIntrvl at 600 or more the full sequence pauses and only
                            // ATRV is asked, and only on a tick whose epoch second is a multiple
                            // of 300.
                            if (Instant.now().getEpochSecond() % 300 == 0) { //call every five min
                                sendEcuMessage("ATRV");
                            }
                        }
                        //new poll sequence
                        if (postIntrvl < 600) {
                            // A new sequence starts at the first command of the saved profile;
                            // mBtHandler sends each later command as the previous reply arrives.
                            PIDSi = 0;
                            sendEcuMessage(PIDs.get(PIDsToUse)[PIDSi]);
                            PIDseqRunning++;
                        }
                    }
                    else {
                        // While a sequence runs this counts timer ticks, roughly seconds since it
                        // started.
                        PIDseqRunning++;
                    }
                    //safeguard sequence overflow
                    if (PIDseqRunning > 59) {
                        // After 60 ticks the sequence counts as stalled, and the next tick starts
                        // a fresh one from the first command.
                        PIDseqRunning = 0;
                    }
                }
                else {
                        // A reconnect is tried only on epoch seconds divisible by 15; the service
                        // is restarted and the saved address is read again from preferences.
                        if (Instant.now().getEpochSecond() % 15 == 0) { //call every 15 sec
                            mBTService.stop();
                            mBTService.start();
                            Log.i("***TMV**BT*", "StartBluetooth");
                            String edMAC[] = sharedPreferences
                                    .getString("ELM327device","none")
                                    .split("\\|");
                            device = mBluetoothAdapter.getRemoteDevice(edMAC[1]);
                            mBTService.connect(device);
                        }
                }

            }

            // Sums max minus min over the three axes since the last post. Right after a reset with
            // no samples each axis gives -999 - 999, a total of -5994, which the 5000 guard below
            // skips; one sample per axis gives 0.
            float bumpMag=0;
            for(int i=0;i<3;i++)
             bumpMag = bumpMag + accel[i][1] - accel[i][0];

            try {
                // devEpoch is the device clock in seconds; POSTToNode compares it with the newest
                // buffered entry.
                jsonObj.put("devEpoch",System.currentTimeMillis() / 1000);
                jsonObj.put("bumpMag",bumpMag);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            Location location=null;
            if (mLCBound) {
                location = mLCService.getLocationFromservice();
                try {
                    // The satellite count comes from the location extras; if reading it throws,
                    // noSatellites keeps its previous value and the location indicator is marked.
                    noSatellites = location.getExtras().getInt("satellites");
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvlocId.setBackgroundColor(Color.parseColor("#FF0000"));
                        }
                    });
                }
                // Location fields are written only while the satellite count is non-zero;
                // otherwise jsonObj keeps the values of the last fix.
                if (noSatellites != 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            tvlocId.setBackgroundColor(Color.parseColor("#00FF00"));
                            tvlocId.setText(String.valueOf(noSatellites));
                            tvlocId.setTextColor(Color.parseColor("#000000"));
                        }
                    });
                    try {
                        jsonObj.put("satellites", noSatellites);
                        jsonObj.put("gpsEpoch", location.getTime() / 1000);
                        jsonObj.put("lat", location.getLatitude());
                        jsonObj.put("lon", location.getLongitude());
                        jsonObj.put("alt", location.getAltitude());
                        jsonObj.put("vel", location.getSpeed());
                        jsonObj.put("acc", location.getAccuracy());
                        jsonObj.put("provider", location.getProvider());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }// upd location
             // The call window is 120 s: once it has passed, the bar background is reset; before
             // that the label counts down, so a call 100 s ago shows 20.
             if (lastCall < Instant.now().getEpochSecond() - 120 ) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbAccel.setBackgroundColor(Color.parseColor("#33"+"00"+"FF"+"00"));
                    }
                });
            } else {
                 runOnUiThread(new Runnable() {
                     public void run() {
                         tvlastCall.setText((String.valueOf(120-(( System.currentTimeMillis() / 1000 )-lastCall))));
                     }
                 });
            }
            // A size of 5000 or more, such as the -5994 of an empty reset, skips bump handling,
            // the post check and the bar update for this tick.
            if (Math.abs(bumpMag) < 5000) {
                // wiggle triggers response but only one per 2min
                if (bumpMag > 1f) {
                    // A bump cuts the gap to 20 s, or to 1 s when no call was made in the last 120
                    // s, so the post check below fires this same tick unless the last post was
                    // under 2 s ago.
                    postIntrvl = 20;
                    // call if not doing currently
                    if (lastCall < Instant.now().getEpochSecond() - 120 ) {
                        postIntrvl = 1;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pbAccel.setBackgroundColor(Color.parseColor("#33"+"FF"+"00"+"00"));
                        }
                    });
                    // The thread stamps lastCall first, so later bumps within 120 s neither start
                    // another thread nor cut the gap to 1 s; after 5 s it dials the ICEN number
                    // only if the server reported a non-zero lock state.
                    if (lastCall < Instant.now().getEpochSecond() - 120 ) {
                        new Thread() {
                            public void run() {
                                try {
                                    lastCall = Instant.now().getEpochSecond();
                                    sleep(5000);
                                    if (isLocked != 0) {
                                        Log.i("***TMV***", "!!CALL!!" + String.valueOf(isLocked));
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + etICEN.getText() ));
                                        startActivity(intent);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Seconds until the next post; with lastPost 10 s ago and postIntrvl 20
                        // this shows 11.
                        tvlastPost.setText(String.valueOf(lastPost + postIntrvl+1 - (System.currentTimeMillis() / 1000)));
                    }
                });
                // A post is due once more than postIntrvl seconds have passed since lastPost.
                if (lastPost < Instant.now().getEpochSecond() - postIntrvl) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Registering a null receiver for the sticky battery broadcast just returns
                    // its last intent, which gives level and plug state without a listener.
                    Intent batteryStatus = registerReceiver(null, ifilter);
                    try {
                        jsonObj.put("chargeLevel", batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1));
                        jsonObj.put("chargePlug", batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // Each post starts a new bump window: lastPost moves to now and every axis
                    // goes back to its min and max sentinels.
                    lastPost = Instant.now().getEpochSecond();
                    for(int i=0;i<3;i++) {
                        accel[i][0] = 999f;
                        accel[i][1] = -999f;
                    }
                    new POSTToNode(jsonObj)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // One buffered entry is retried per live post while any are waiting.
                    if (jsonBufferList.size() > 0)
                        new POSTBufferToNode().
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Back-off: a gap below 20 resets to 20, otherwise it doubles, so with no
                    // bumps the gap runs 20, 40, 80, 160, 320, 640, 1280, 2560, then 5120, which
                    // is cut to 3600 below.
                    if (postIntrvl < 20) postIntrvl = 20;
                    else postIntrvl = postIntrvl * 2;
                }
                if (postIntrvl >= 3600) {
                    postIntrvl = 3600;
                }
                Log.i("***TMV***", jsonBufferList.toString());
                // While entries wait in the buffer the gap is held at 300 s or less, so one is
                // retried at least every five minutes.
                if (jsonBufferList.size() > 0 ) {
                    if(postIntrvl>=300) {
                        postIntrvl = 300;
                    }
                }
                // For example, bumpMag 0.35 gives 35 of the bar's 100.
                int prog = (int) (bumpMag*100);
                pbAccel.setProgress(prog);
            }
        }
    }

    /**
     * Saves the checkbox; when it is ticked with Bluetooth on, permission granted and paired
     * devices present, fills the device and profile spinners. The choice only takes effect after
     * the process exits and starts again.
     */
    private void ELM327click() {
        sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ELM327",cbElm327.isChecked());
        editor.commit();
        if(cbElm327.isChecked()) {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {

                // Check  permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    // Android 12 and later need BLUETOOTH_CONNECT before bonded devices can be
                    // listed; without it the checkbox text explains and no spinner is shown.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        cbElm327.setText("You need to allow Bluetooth permission to this app in settings");
                        return;
                    }
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {

                    spELM327list.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
                    spELM327list.setAdapter(adapter);
                    // The prompt entry has no "|", so selecting it saves nothing and does not
                    // exit.
                    adapter.add("Please choose the ELM327 device from this list");
                    for (BluetoothDevice device : pairedDevices) {
                        // Entries read "name |address"; initialize splits on "|" to get the
                        // address back.
                        adapter.add(device.getName() + " |" + device.getAddress());
                    }

                    spPIDsToUse.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                    adapter2.setDropDownViewResource(android.R.layout.simple_list_item_1);
                    spPIDsToUse.setAdapter(adapter2);
                    for (String key : PIDs.keySet()) {
                        adapter2.add(key);
                    }

                    // Only the device spinner has a listener, so the profile has to be picked
                    // first: choosing a device saves the current profile choice (unless it is the
                    // placeholder) along with the device.
                    spELM327list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String elm327device = spELM327list.getSelectedItem().toString();
                            String pidsToUse = spPIDsToUse.getSelectedItem().toString();
                            if (!pidsToUse.equals("@NoneSelected")) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("PIDsToUse",pidsToUse);
                                editor.commit();
                            }
                            if (elm327device.contains("|")) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("ELM327device",elm327device);
                                editor.commit();
                                // Ends the whole process right after saving, so the next launch
                                // reads the new device and profile in initialize.
                                Runtime.getRuntime().exit(0);
                     }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } // end if paired >0
                else {
                    cbElm327.setText("No paired devices found.");
                }
            } // end if BT enabled
            else {
                cbElm327.setText("You need to enable Bluetooth and pair the ELM device before setting it here.");
            }
        }// end if checkbox checked
    }//end ELM327click

    /**
     * Posts the merged status object. On success it clears the per-post vehicle data and applies
     * the server's reply; on failure it buffers a copy unless a recent one is already buffered.
     */
    private class POSTToNode extends AsyncTask<String, String, String> {
        private JSONObject jsonObjx;

        public POSTToNode(JSONObject incjsonObj) {
            Log.i("***TMV***", "POSTToNode");
            jsonObjx = incjsonObj;
        }



        @Override
        protected String doInBackground(final String... params) {
            // apiBaseUrl is read when the task runs, so a host changed after the task was created
            // is still used.
            String addr = "https://" + apiBaseUrl + "/tmv/status/";
            int ret = sendJSON("POST",addr,jsonObjx.toString());
            if (ret == 200) {
                // Vehicle readings are per post: ATRV and PID are dropped, and a fresh jsonPIDObj
                // restarts max, min, total and count; the next UPD call links the new object back
                // in under "PID".
                jsonObj.remove("PID");
                jsonObj.remove("ATRV");
                jsonPIDObj = new JSONObject();
                try {
                    // The reply has to carry ICEN, reg and isLocked; a missing key throws
                    // JSONException, which is rethrown as a RuntimeException.
                    final String ICEN = jsonRespObj.getString("ICEN");
                    final String VREG = jsonRespObj.getString("reg");
                    isLocked = jsonRespObj.getInt("isLocked");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvisLocked.setBackgroundColor(Color.parseColor("#00" + "FF" + "88" + "88"));
                            tvisLocked.setText("P A N I C");
                            // Labels: 0 shows FREE, 1 shows ARMED, and any other value keeps the
                            // panic label set just above.
                            if (isLocked == 0) {
                                tvisLocked.setBackgroundColor(Color.parseColor("#AA"+"88"+"FF"+"88"));
                                tvisLocked.setText("FREE");
                            }
                            if (isLocked == 1) {
                                tvisLocked.setBackgroundColor(Color.parseColor("#AA" + "88" + "88" + "FF"));
                                tvisLocked.setText("ARMED");
                            }
                            // A field the user is editing is left alone; otherwise it takes the
                            // server value, and the tag records it so the focus listener only
                            // posts real changes.
                            if (!etICEN.hasFocus()) { etICEN.setText(ICEN);etICEN.setTag(ICEN); }
                            if (!etVREG.hasFocus()) { etVREG.setText(VREG);etVREG.setTag(VREG); }
                        }
                    });
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                try {
                    // do same as buffer to avoid double buffer
                    if (jsonBufferList.size() > 0) {
                        JSONObject jo = jsonBufferList.get(jsonBufferList.size() - 1);
                        long elap = jsonObjx.getInt("devEpoch") - jo.getInt("devEpoch");
                        if (elap < 300) {
                            return (String.valueOf(ret)); //ABORT
                        }
                    }
                    // Copying through text keeps the buffered entry fixed while the timer task
                    // goes on changing jsonObj.
                    JSONObject obj = new JSONObject(jsonObjx.toString());
                    jsonBufferList.add(obj);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                Log.i("***TMV***", "jsonBufferList.size()=" + jsonBufferList.size());
            }
            publishProgress(String.valueOf(ret),msg);
            return(String.valueOf(ret));
        }//end doinbackground

    }//end postToNode

    /**
     * Sends one edited field as {GUID, k, v} to /tmv/device/; being static, it takes the status
     * object as a parameter instead of reading the activity's fields.
     */
    private static class POSTvToNode extends AsyncTask<String, String, String> {
        JSONObject jsonObjx = new JSONObject();

        public POSTvToNode(JSONObject jsonObj, String desc, String value) {
            try {
                jsonObjx.put("GUID", jsonObj.getString("GUID"));
                jsonObjx.put("k", desc);
                jsonObjx.put("v", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(final String... params) {
            String addr = "https://" + apiBaseUrl + "/tmv/device/";
            int ret = sendJSON("POST", addr, jsonObjx.toString());
            publishProgress(String.valueOf(ret), msg);
            Log.i("***TMV***", "POSTvToNode");
            return (String.valueOf(ret));
        }
    }

    /**
     * Retries the newest buffered status, the last list entry, and removes it only on a 200; older
     * entries wait for later posts.
     */
    private class POSTBufferToNode extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(final String... params) {
            String addr = "https://" + apiBaseUrl + "/tmv/status/";
            int i = jsonBufferList.size() - 1;
            Log.i("***TMV**","POSTBufferToNode i="+String.valueOf(i)  );
            // An empty buffer counts as done without any request.
            if (jsonBufferList.size() == 0) {
                return ("200");
            }
            int ret = sendJSON("POST", addr, jsonBufferList.get(i).toString())  ;
            if (ret == 200) {
                jsonBufferList.remove(i);
            }
            publishProgress(String.valueOf(ret), msg);
            return (String.valueOf(ret));
        }
    }

    /**
     * Startup registration by PUT to /tmv/device/, carrying the GUID, version, empty ICEN and
     * VREG, build identifiers and the saved adapter settings.
     */
    private static class PUTStartupToNode extends AsyncTask<String, String, String> {
        private JSONObject jsonObjx;

        public  PUTStartupToNode (String GUID, String VERN, String ICEN, String VREG, String PIDsToUse, String ELM327Device) {
            jsonObjx = new JSONObject();
            try {
                jsonObjx.put("GUID",GUID );
                jsonObjx.put("VERN",VERN );
                jsonObjx.put("ICEN",ICEN );
                jsonObjx.put("VREG",VREG );
                // Device identifiers
                jsonObjx.put("BOARD", Build.BOARD);
                jsonObjx.put("BRAND", Build.BRAND);
                jsonObjx.put("DISPLAY", Build.DISPLAY);
                jsonObjx.put("MANUFACTURER", Build.MANUFACTURER);
                jsonObjx.put("MODEL", Build.MODEL);
                // PIDs
                jsonObjx.put("PIDs", PIDsToUse);
                jsonObjx.put("ELM327Device", ELM327Device);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(final String... params) {
            String addr = "https://"+apiBaseUrl+"/tmv/device/";
            int ret=sendJSON("PUT",addr,jsonObjx.toString());
            publishProgress(String.valueOf(ret),msg);
            Log.i("***TMV***", "PUTStartupToNode");
            return(String.valueOf(ret));
        }
    }

    /**
     * Sends body with the given verb and returns the HTTP status, 500 if no status was read, or
     * 600 when anything throws; it also leaves the reply text in msg and, for a JSON reply, the
     * parsed object in jsonRespObj.
     */
    public static int sendJSON(String verb,String addr,String body) {
        int ret=500;
        NodeReqsInProgress++;
        Log.i("***TMV*sendJSON**", body);
        DataInputStream instream;
        // Reset before the request so callers never read the previous reply's fields after a
        // failed or non-JSON call.
        jsonRespObj = new JSONObject();
        try {
            URL url = new URL(addr);
            DataOutputStream out;
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(6000);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod(verb);
            urlConnection.setRequestProperty("User-Agent", "TMV");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();

            // Only a GET skips the body; every other verb writes it as UTF-8.
            if (!verb.equals("GET")) {
                out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            }
            ret = urlConnection.getResponseCode();
            Log.i("***TMV*sendJSON**", "RespCode:" + ret);

            // getInputStream throws for statuses of 400 and above, so such replies land in the
            // catch and the caller sees 600 instead of the status.
            instream = new DataInputStream(urlConnection.getInputStream());
            byte[] buffer=new byte[8192];
            int bytes_read;
            // One read of at most 8192 bytes; a longer reply, or one split across reads, ends at
            // whatever this call returns.
            bytes_read = instream.read(buffer, 0, 8192);  // read characters into buffer
            instream.close();
            msg = new String(buffer,0,bytes_read);
            Log.i("***TMV*sendJSON**", "DIS: " + msg);

            // Check if the response is in JSON format
            if (urlConnection.getHeaderField("Content-Type").split(";")[0].trim().equalsIgnoreCase("application/json")) {
                // Parse the JSON response
                try {
                    jsonRespObj = new JSONObject(msg);
                } catch (JSONException e) {
                    Log.d("***TMV*Error", e.toString());
                }
            }
            //Release resources
            urlConnection.disconnect();
        } catch (Exception e) {
            msg = e.toString();
            Log.e("***TMV*sendJSON**", e.toString());
            ret = 600;
        }
        NodeReqsInProgress--;
        return(ret);
    }

    /**
     * Writes one command to the adapter, allowing only one outstanding at a time through
     * ELM327busy; a call made while a reply is pending is dropped, not queued.
     */
    private void sendEcuMessage(String msg) {

        ELM327busy++;
        Log.i("***TMV**sendEcuMessage*", String.valueOf(ELM327busy)+":"+msg);
        // The counter was just raised, so above 1 means another command is still waiting; undoing
        // the increment keeps it counting real outstanding commands.
        if (ELM327busy > 1) {
            ELM327busy--;
            if (ELM327busy < 0) ELM327busy = 0;
            return;
        }

        // Check that we're actually connected before trying anything
        if (null != mBTService) {
            if (mBTService.getState() != 3) { // not connected
                     return;
            }
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvPIDSId.setBackgroundColor(Color.parseColor("#FF"+"88"+"00"));
                        Log.i("***TMV*sendEcuMessage", "tvPIDSId AMBER");
                    }
                });
                // Check that there's actually something to send
                if (msg.length() > 0) {
                    // Commands are terminated with a carriage return
                    byte[] send = (msg + "\r").getBytes();
                    // lastECU is stamped on every write as well as every reply, so the 660 s check
                    // in the timer task counts from the latest traffic either way.
                    lastECU = System.currentTimeMillis() / 1000;
                    mBTService.write(send);
                }
            } catch(Exception e) {
                Log.i("***TMV*sendEcuMessage**",e.getMessage());
            }
        }
    }

    /**
     * Receives state changes and adapter replies from BluetoothService. The connected state starts
     * the setup chain; each reply advances either the setup chain or the profile sequence and is
     * parsed by the command at the start of its first line.
     */
    final private Handler mBtHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    Log.i("***TMV*mBTHandler", "MESSAGE_STATE_CHANGE");
                    switch (msg.arg1) {

                        case 3: // connected
                            Log.i("***TMV*mBTHandler", "STATE_CONNECTED");
                            // A new link starts with no outstanding command and the setup index at
                            // 0, so ATZ is sent first.
                            ELM327busy = 0;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvBTId.setBackgroundColor(Color.parseColor("#0000FF"));
                                    tvlocId.setTextColor(Color.parseColor("#ffffff"));
                                }
                            });

                            ELM327InitCMDi = 0;

                            sendEcuMessage(ELM327InitCMDs[ELM327InitCMDi]);
                            break;
                        case 2: // connecting
                            Log.i("***TMV*mBTHandler", "STATE_CONNECTING");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvBTId.setBackgroundColor(Color.parseColor("#FF8800"));
                                    tvlocId.setTextColor(Color.parseColor("#000000"));
                                }
                            });
                            break;
                        case 1: // listen
                            Log.i("***TMV*mBTHandler", "STATE_LISTEN");
                            // Listen means the link is gone; clearing ELM327connected makes the
                            // timer task try to reconnect.
                            ELM327connected = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvBTId.setBackgroundColor(Color.parseColor("#888888"));
                                    tvPIDSId.setBackgroundColor(Color.parseColor("#000000"));
                                }
                            });
                            break;
                        case 0: // none
                            Log.i("***TMV*mBTHandler", "STATE_NONE");
                            break;
                    }
                    break;
                case 3: // write
                    Log.i("***TMV*mBTHandler", "MESSAGE_WRITE");
                    break;
                case 2: // read
                    ELM327busy--;
                    if (ELM327busy < 0) ELM327busy = 0;
                    String readMessage = msg.obj.toString();

                    // Splits on CRLF, LF or CR; the first line is expected to be the echoed
                    // command and the second the data.
                    String[] outlines = readMessage.split("\\r?\\n|\\r");

                    if (outlines.length > 0) {
                        lastECU = System.currentTimeMillis() / 1000;
                        ELM327busy--;
                        if (ELM327busy < 0) ELM327busy = 0;
                        Log.i("***TMV*mBTHandler", "MESSAGE_READ:" + String.valueOf(ELM327busy) + " " + "[0]" + outlines[0] + "  [1]" + outlines[1]);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                tvPIDSId.setBackgroundColor(Color.parseColor("#000000"));
                                Log.i("***TMV*mBTHandler", "tvPIDSId BLACK");
                            }
                        });
                        // init elm327
                        if ((ELM327connected == false) &&
                                (ELM327InitCMDi <= ELM327InitCMDs.length - 1)) {
                            // Setup advances only when the echo matches the command sent; once
                            // ATH1, the last one, is echoed the adapter counts as connected and
                            // the next tick can start a profile sequence.
                            if (outlines[0].contains(ELM327InitCMDs[ELM327InitCMDi])) {
                                ELM327InitCMDi++;
                                if (ELM327InitCMDi < ELM327InitCMDs.length) {
                                    sendEcuMessage(ELM327InitCMDs[ELM327InitCMDi]);
                                } else {
                                    ELM327connected = true;
                                    PIDseqRunning = 0;
                                }
                            }
                        }

                        if (ELM327connected) {
                            // A reply whose second line starts with CAN ERROR resets the index so
                            // a later tick restarts the profile from its first command.
                            if (outlines[1].indexOf("CAN ERROR") == 0) {
                                PIDSi = 0;
                                PIDseqRunning = 0;
                            } else { //normal ELM327CMD
                                // With the standard profile, after "010D" is echoed PIDSi moves
                                // from 1 to 2 and "012F" is sent; a reply that does not echo the
                                // expected command ends the sequence instead. No further command
                                // goes out while postIntrvl is 600 or more.
                                if ((PIDSi < PIDs.get(PIDsToUse).length)
                                        && outlines[0].contains(PIDs.get(PIDsToUse)[PIDSi])) {
                                    PIDSi++;
                                    if ((PIDSi < PIDs.get(PIDsToUse).length) && (postIntrvl < 600)) {
                                        sendEcuMessage(PIDs.get(PIDsToUse)[PIDSi]);
                                    }
                                } else {
                                    PIDseqRunning = 0;
                                }

                                // Dispatch is by the command at the start of the first line, apart
                                // from the sequence step, so replies to the five-minute ATRV query
                                // are parsed too.
                                if (outlines[0].indexOf("ATRV") == 0) {
                                    get12vFrom(outlines);
                                }
                                if (outlines[0].indexOf("010D") == 0) {
                                    get010DFrom(outlines);
                                }
                                if (outlines[0].indexOf("012F") == 0) {
                                    get012FFrom(outlines);
                                }
                                if (outlines[0].indexOf("010C") == 0) {
                                    get010CFrom(outlines);
                                }
                                if (outlines[0].indexOf("0111") == 0) {
                                    get0111From(outlines);
                                }
                                if (outlines[0].indexOf("220101") == 0) {
                                    getBMSdataFrom(outlines);
                                }
                                if (outlines[0].indexOf("22BC03") == 0)
                                    getRearLockStatusFrom(outlines);
                                if (outlines[0].indexOf("22BC04") == 0)
                                    getFrontLockStatusFrom(outlines);
                                if (outlines[0].indexOf("22e0021") == 0)
                                    get22e0021From(outlines);
                            }

                            // After the last command of the profile is answered the sequence is
                            // marked finished so the timer task can start the next one.
                            if (PIDSi >= PIDs.get(PIDsToUse).length) {
                                PIDseqRunning = 0;
                            }

                        }//end if ELM327connected
                    } // end if outlines > 0
                    break;
                case 4: // device name
                    Log.i("***TMV*mBTHandler", "MESSAGE_DEVICE_NAME");
                    break;
                case 5: // connection failed
                    Log.i("***TMV*mBTHandler", "connectionFailed");
            }
        }
    };

    /**
     * Reads an int aggregate from jsonPIDObj; a missing key makes get throw, and the default is
     * then stored and returned, so the first read of wattsCnt gives 0 and leaves 0 in place.
     */
    private int GETjsonPIDObj(String k, int defv) {
        try {
            return ((int) jsonPIDObj.get(k));
        } catch (JSONException e) {
            UPDjsonPIDObj(k,defv);
        }
        return(defv);
    }

    /**
     * Each UPD method first links jsonPIDObj under "PID" when jsonObj lacks it, which re-attaches
     * the fresh object made after every successful post; JSON errors are ignored.
     */
    private void UPDjsonPIDObj(String k, Float v) {
        try {
            if (jsonObj.has("PID") == false)
                jsonObj.put("PID", jsonPIDObj);
            jsonPIDObj.put(k, v);
        } catch (JSONException e) {
        }
    }

    private void UPDjsonPIDObj(String k, String v) {
        try {
            if (jsonObj.has("PID") == false)
                jsonObj.put("PID", jsonPIDObj);
             jsonPIDObj.put(k, v);
        } catch (JSONException e) {
        }
    }
    /**
     * Writes a top-level key of the status object, still linking the PID object first like the PID
     * writers.
     */
    private void UPDjsonObj(String k, String v) {
        try {
            if (jsonObj.has("PID") == false)
                jsonObj.put("PID", jsonPIDObj);
            jsonObj.put(k, v);
         } catch (JSONException e) {
        }
    }

    /**
     * Float top-level values, used for the ATRV battery voltage.
     */
    private void UPDjsonObj(String k, Float v) {
        try {
            if (jsonObj.has("PID") == false)
                jsonObj.put("PID", jsonPIDObj);
            jsonObj.put(k, v);
        } catch (JSONException e) {
        }
    }

    /**
     * Int variant used by the single-byte parsers and the watt aggregates.
     */
    private void UPDjsonPIDObj(String k, int v) {
        try {
            if (jsonObj.has("PID") == false)
                jsonObj.put("PID", jsonPIDObj);
            jsonPIDObj.put(k, v);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the sixth space-separated token of the data line as hex, so "5A" gives 90, and stores
     * it as SOC.
     */
    private void get22e0021From(String[] ol) {
        try {
            String[] bits = ol[1].split(" ");
            int val = Integer.decode("0x"+bits[5]);
            Log.i("***TMV**get22e0021From*",String.valueOf(val));
            UPDjsonPIDObj("SOC",val);
        } catch (Exception e) {
            Log.i("***TMV**get22e0021From*","Can't decode "+ ol );
        }
    }
    /**
     * Speed is the fifth token read as hex; "3C" gives 60.
     */
    private void get010DFrom(String[] ol) {
        try {
            String[] bits = ol[1].split(" ");
            int val = Integer.decode("0x"+bits[4]);
            Log.i("***TMV**get010DFrom*",String.valueOf(val));
            UPDjsonPIDObj("speed",val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the fifth token from 0–255 to percent with integer division; "80" is 128, and
     * 12800/255 gives 50.
     */
    private void get012FFrom(String[] ol) {
        try {
            String[] bits = ol[1].split(" ");
            Log.i("***TMV**get012FFrom*",ol[1]);
            int val = (100 * Integer.decode("0x"+bits[4]) /255);
            Log.i("***TMV**get012FFrom*",String.valueOf(val));
            UPDjsonPIDObj("FuelLevel",val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the fifth and sixth tokens into a 16-bit value and divides by 4; "1A" "F8" is 6904,
     * giving 1726. shortValue turns values of 0x8000 and above negative.
     */
    private void get010CFrom(String[] ol) {
        try {
            String[] bits = ol[1].split(" ");
            int val = Integer.valueOf(bits[4]+bits[5],16).shortValue() / 4;
            Log.i("***TMV**get010CFrom*",String.valueOf(val)+"|"+ol[1]);
            UPDjsonPIDObj("RPM",val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same 0–255 to percent scaling as fuel level; "FF" gives 100.
     */
    private void get0111From(String[] ol) {
        try {
            String[] bits = ol[1].split(" ");
            Log.i("***TMV**get0111From*",ol[1]);
            int val = (100 * Integer.decode("0x"+bits[4]) /255);
            Log.i("***TMV**get0111From*",String.valueOf(val));
            UPDjsonPIDObj("throttle",val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The voltage line loses its V and is parsed, so "12.6V" gives 12.6; above 14 V the post gap
     * is held to 300 s or less.
     */
    private void get12vFrom(String[] ol) {
        try {
            Float val = Float.parseFloat(ol[1].replace("V",""));
            UPDjsonObj("ATRV",val);
            if ((val > 14) && (postIntrvl > 300)) {
                postIntrvl = 300;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the third token of any later line that starts with "2:" and has more than three tokens;
     * the value is not stored.
     */
    private void getVCUdataFrom(String[] ol) {
        try {
            for (int i = 1; i < ol.length; i++ ) {
                String[] bits = ol[i].split(" ");
                if (bits.length > 3) {
                    if (ol[i].indexOf("2:") == 0) {
                        int val = Integer.decode("0x"+bits[2]);
                        Log.i("***TMV*getXXXdataFrom*speed*", ol[i] );
                        Log.i("***TMV*getXXXdataFrom*speed*",String.valueOf(val));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the lines after the echo for one starting "778 21" and stores its fourth token, read
     * as hex, as FrontDoors; getRearLockStatusFrom does the same for RearDoors.
     */
    private void getFrontLockStatusFrom(String[] ol) {
        try {
            for (int i = 1; i < ol.length; i++ ) {
                Log.i("***TMV**getXXXdataFrom*", ol[i] );
                String[] bits = ol[i].split(" ");
                if (ol[i].indexOf("778 21") == 0) {
                    int val = Integer.decode("0x"+bits[3]);
                    UPDjsonPIDObj("FrontDoors",val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getRearLockStatusFrom(String[] ol) {
        try {
            for (int i = 1; i < ol.length; i++ ) {
                Log.i("***TMV**getXXXdataFrom*", ol[i] );
                String[] bits = ol[i].split(" ");
                if (ol[i].indexOf("778 21") == 0) {
                    int val = Integer.decode("0x"+bits[3]);
                    UPDjsonPIDObj("RearDoors",val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks at each line after the echo that has more than three tokens. A "7EC 21" line gives SOC
     * as the fourth token halved, so "B4" (180) gives 90.0; a "7EC 22" line gives power from the
     * third and fourth tokens times 40.
     */
    private void getBMSdataFrom(String[] ol) {
        try {
            for (int i = 1; i < ol.length; i++ ) {
                Log.i("***TMV**getBMSdataFrom*", ol[i] );
                String[] bits = ol[i].split(" ");
                if (bits.length > 3) {
                    if (ol[i].indexOf("7EC 21") == 0) {
                        UPDjsonPIDObj("SOC", Integer.decode("0x"+bits[3]) / 2f);
                    }
                    if (ol[i].indexOf("7EC 22") == 0) {
                        // signed 16-bit value
                        int val = Integer.valueOf(bits[2]+bits[3],16).shortValue() * 40;
                        // For example "FF" "9C" is 65436, shortValue -100, times 40 gives -4000;
                        // that updates max or min when beyond them, and being below -1000 it holds
                        // the post gap to 60 s.
                        if (val > GETjsonPIDObj("wattsMax",-99999999)) {
                            UPDjsonPIDObj("wattsMax", val);
                        }
                        if (val < GETjsonPIDObj("wattsMin",99999999)) {
                            UPDjsonPIDObj("wattsMin", val);
                        }
                        if ((val < -1000) && (postIntrvl > 60)) {
                            postIntrvl = 60;
                        }
                        // Total and count build up over the replies since the last successful
                        // post, so total divided by count is the mean power of that window.
                        UPDjsonPIDObj("wattsTot", GETjsonPIDObj("wattsTot", 0) + val);
                        UPDjsonPIDObj("wattsCnt", GETjsonPIDObj("wattsCnt", 0) + 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound in initialize; once connected the timer task reads location from the service, and
     * after a disconnect it skips the location part.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationCheckService.LocalBinder binder = (LocationCheckService.LocalBinder) service;
            mLCService = binder.getService();
            mLCBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mLCBound = false;

        }
    };
    LocationCheckService mLCService = null;
    BluetoothService mBTService = null;

    boolean ELM327enabled = false;
    boolean ELM327connected = false;
    /**
     * Index into ELM327InitCMDs of the setup command awaiting its echo.
     */
    public int ELM327InitCMDi;


    private CheckBox cbElm327;
    private Spinner spELM327list,spPIDsToUse;
    public BluetoothDevice device;
    public BluetoothAdapter mBluetoothAdapter;
    public EditText etCNAME, etICEN, etVREG;
    public TextView tvisLocked,tvlocId,tvBTId,tvPIDSId,tvlastCall,tvlastPost;
    public LinearLayout layoutId;
    public Timer timer;
    public ProgressBar pbAccel;
    public TimerTask task;
    public SharedPreferences sharedPreferences;
    PowerManager.WakeLock wakeLock;
    boolean mLCBound=false;
    private SensorManager mSensorManager;
    private Sensor mPressure;
    private Sensor mAccelerometer;
    private Sensor mStepCounter;

    /**
     * Per axis {min, max} of accelerometer values since the last post; 999 and -999 are reset
     * sentinels that the first sample replaces.
     */
    public volatile float[][] accel =  { { 999f, -999f }, { 999f, -999f }, { 999f, -999f } } ;
    /**
     * PIDSi is the index in the current profile of the command awaiting a reply; PIDseqRunning is
     * 0 when no sequence runs, otherwise the tick count since it started.
     */
    public int PIDSi = 0;
    public int PIDseqRunning = 0;

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the accelerometer is recorded; each axis widens its own min and max.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                for (int i=0;i<3;i++) {
                    if (event.values[i] < accel[i][0]) accel[i][0] = event.values[i];
                    if (event.values[i] > accel[i][1]) accel[i][1] = event.values[i];
                }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    volatile public int notificationID = 0;
    /**
     * Commands sent but not yet answered; sendEcuMessage keeps it at most 1, and the timer task
     * treats above 1 as a lost link.
     */
    volatile private int ELM327busy = 0;
    /**
     * Name of the saved profile; "none" is not a key, but the timer task only uses it when
     * ELM327enabled, which needs a known key.
     */
    private String PIDsToUse = "none";

    /**
     * jsonObj is the status object updated in place and posted each cycle; jsonPIDObj holds
     * vehicle readings nested in it under "PID" until a successful post replaces it.
     */
    volatile public JSONObject jsonObj = new JSONObject(),jsonPIDObj = new JSONObject();
    /**
     * Failed status posts in the order they were added; they are retried newest first, one per
     * post.
     */
    volatile public List<JSONObject> jsonBufferList = Collections.synchronizedList(new ArrayList<>());
    volatile private int noSatellites = 0;

    /**
     * Starts at launch time, so the first timed post comes about postIntrvl (20 s) after start
     * unless a bump shortens it.
     */
    public  Long lastPost = System.currentTimeMillis() / 1000;
    /**
     * Seconds between status posts, changed by bumps, back-off, battery voltage, power draw and
     * buffered entries, and capped at 3600.
     */
    public  Integer postIntrvl = 20;
}
