/*
 * Stand-in for the Places SDK (Google's servers can't be had here): initialising keeps the key;
 * AutocompleteSupportFragment looks places up with the platform's Geocoder instead.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static void createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
    }
}
