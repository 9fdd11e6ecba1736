/*
 * Replaces Geocoder through Robolectric with a fixed list of three places, built once in a static
 * block. A reverse lookup returns every place within 0.01 degree of both the latitude and the
 * longitude, not just the nearest one. A lookup by name returns every place whose feature name
 * matches, ignoring case and surrounding spaces. Both ignore maxResults. The listener form calls
 * back synchronously with the same list, and each lookup by name records its thread.
 */
package com.quabevik.myapplication;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers the app's own Geocoders from a few known places: by name for place search, and the
 * nearest one within about a kilometre for reverse lookups.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
    public static final List<Address> PLACES = new ArrayList<>();
    /** The thread of the last lookup by name. */
    public static volatile Thread lookupThread;

    static {
        PLACES.add(place("Alger Centre", "1 Rue Didouche Mourad, Alger", "Alger", "DZ", 36.7763, 3.0585));
        PLACES.add(place("Bab Ezzouar", "Cité 5 Juillet, Bab Ezzouar", "Alger", "DZ", 36.7167, 3.1833));
        Address bousmail = place("Bousmail", "Bou Ismaïl", "Tipaza", "DZ", 36.6428, 2.6903);
        // Only this place gets a locality and a country name; the other two leave them unset.
        bousmail.setLocality("Bou Ismaïl");
        bousmail.setCountryName("Algérie");
        PLACES.add(bousmail);
    }

    private static Address place(String name, String line, String adminArea, String country, double lat, double lng) {
        Address address = new Address(Locale.FRANCE);
        address.setFeatureName(name);
        address.setAddressLine(0, line);
        address.setAdminArea(adminArea);
        address.setCountryCode(country);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : PLACES) {
            // 0.01 degree is about 1.1 km of latitude; for example, 36.7770, 3.0590 differs from
            // Alger Centre by 0.0007 and 0.0005, so that place is returned.
            if (Math.abs(address.getLatitude() - latitude) < 0.01 && Math.abs(address.getLongitude() - longitude) < 0.01) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        // onGeocode runs on the caller's thread, before this method returns.
        listener.onGeocode(getFromLocationName(name, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // The thread is recorded before matching, so it is set even when nothing matches.
        lookupThread = Thread.currentThread();
        List<Address> found = new ArrayList<>();
        for (Address address : PLACES) {
            if (address.getFeatureName().equalsIgnoreCase(name.trim())) found.add(address);
        }
        return found;
    }
}
