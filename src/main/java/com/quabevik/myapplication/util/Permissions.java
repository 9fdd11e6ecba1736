/*
 * Thin wrappers that each ask ContextCompat whether one permission is granted to the app; none of
 * them requests anything.
 */
package com.quabevik.myapplication.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Checks the runtime permissions the app uses.
 */
public class Permissions {

    public static boolean Check_FINE_LOCATION(Activity activity) {
        return check(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean Check_COARSE_LOCATION(Activity activity) {
        return check(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean Check_CALL_PHONE(Activity activity) {
        return check(activity, Manifest.permission.CALL_PHONE);
    }

    /**
     * True only for PERMISSION_GRANTED, and only as of the moment of the call.
     */
    private static boolean check(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
