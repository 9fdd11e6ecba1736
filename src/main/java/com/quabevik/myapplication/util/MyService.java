/*
 * Started service that, on each start command, posts a low-importance ongoing notification to run
 * in the foreground, then begins fused location updates once, if either location permission is
 * granted. Each update writes the newest fix under the signed-in user's node in users. onDestroy
 * removes the callback. Binding is not offered.
 */
package com.quabevik.myapplication.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quabevik.myapplication.R;

/**
 * Foreground service that tracks the device's position and stores each fix as the signed-in
 * user's latitud and longitud, where the drivers' map and course offers read it.
 */
public class MyService extends Service {
    private static final String CHANNEL_ID = "position";
    /**
     * Null until updates start; once set it also marks that updates were requested, so later start
     * commands don't register again.
     */
    private FusedLocationProviderClient client;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // One result can batch several fixes; only the last is stored.
            Location location = locationResult.getLastLocation();
            String uid = ((App) getApplication()).getUserUid();
            // With nobody signed in the uid is null and the fix is dropped, while updates keep
            // running.
            if (location == null || uid == null) return;
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.users_entity)).child(uid);
            // Two separate writes, so a reader can briefly see the new latitude with the old
            // longitude.
            userRef.child("latitud").setValue(location.getLatitude());
            userRef.child("longitud").setValue(location.getLongitude());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; creating an existing channel again is
        // allowed, so each start command can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Position", NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground runs before the permission check, so the service enters the foreground
        // even when tracking can't begin.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.person)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // Either location permission is enough; with only coarse granted, fixes come at
        // approximate accuracy.
        if (client == null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationRequest locationRequest = new LocationRequest();
            // Example: a fix about every 10 s, or as often as every 5 s when faster updates are
            // available.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            client = LocationServices.getFusedLocationProviderClient(this);
            client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            // The same callback instance that was registered, so the removal matches it.
            client.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
