package com.quabevik.myapplication;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding of a point with the platform's Geocoder.
 */
public class Util {

    /**
     * The address line of the point, or "" when the lookup finds nothing or fails.
     */
    public static String adresse(Context context, double lat, double lng) {
        Address address = first(context, lat, lng);
        return address == null || address.getAddressLine(0) == null ? "" : address.getAddressLine(0);
    }

    /**
     * The region (admin area) of the point, or "" when the lookup finds nothing or fails.
     */
    public static String stat(Context context, double lat, double lng) {
        Address address = first(context, lat, lng);
        return address == null || address.getAdminArea() == null ? "" : address.getAdminArea();
    }

    private static Address first(Context context, double lat, double lng) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(lat, lng, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
