/*
 * Holds the newest GPS fix for whoever binds to it. onCreate asks the GPS provider for updates,
 * each onLocationChanged overwrites the stored fix, and getLocationFromservice hands it out.
 * onStartCommand must run so that the service is promoted to the foreground with an ongoing
 * notification. Binding alone only gives access through LocalBinder.
 */
package org.za.sullivan.tmvelm327;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Keeps the newest GPS fix. Started as a foreground service (type location) so it keeps running
 * with the screen off, and bound by MainActivity, which reads the fix on each timer tick.
 */
public class LocationCheckService extends Service implements LocationListener {
    private final IBinder binder = new LocalBinder();
    /**
     * Volatile because it is written by the location callback and read by whatever thread calls
     * getLocationFromservice.
     */
    private volatile Location location = null;

    public class LocalBinder extends Binder {
        /**
         * Returns this instance directly, so a client in the same process calls its methods
         * without IPC.
         */
        LocationCheckService getService() {
            return LocationCheckService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A minimum interval of 1000 ms and a distance of 0 m, so every GPS fix at most once a
        // second lands here.
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // Location permission not granted yet: no fix until the next start.
            Log.e("***TMV*LCS**", e.toString());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MainActivityTest expects a channel with this id after launch. Creating a channel again
        // with the same id does not add a second one.
        String CHANNEL_ID = "797";
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "TMV", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Track My Vehicle")
                .setOngoing(true).build();
        // Notification id 1, with the location foreground type. START_STICKY asks the system to
        // recreate the service if it is killed.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Only the newest fix is kept; earlier ones are dropped.
        this.location = location;
    }

    /** The newest GPS fix, or null before the first one. */
    public Location getLocationFromservice() {
        return location;
    }
}
