package com.quabevik.myapplication.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the runtime permissions the app uses. Results arrive in the activity's
 * onRequestPermissionsResult with the request code given.
 */
public class Permissions {

    public static boolean Check_FINE_LOCATION(Activity activity) {
        return check(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void Request_FINE_LOCATION(Activity activity, int code) {
        request(activity, Manifest.permission.ACCESS_FINE_LOCATION, code);
    }

    public static boolean Check_COARSE_LOCATION(Activity activity) {
        return check(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void Request_COARSE_LOCATION(Activity activity, int code) {
        request(activity, Manifest.permission.ACCESS_COARSE_LOCATION, code);
    }

    public static boolean Check_CALL_PHONE(Activity activity) {
        return check(activity, Manifest.permission.CALL_PHONE);
    }

    public static void Request_CALL_PHONE(Activity activity, int code) {
        request(activity, Manifest.permission.CALL_PHONE, code);
    }

    private static boolean check(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void request(Activity activity, String permission, int code) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
    }
}
