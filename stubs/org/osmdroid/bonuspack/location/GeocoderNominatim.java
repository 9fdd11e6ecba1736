/*
 * Stand-in for osmbonuspack's GeocoderNominatim (osmbonuspack is not served here, and the
 * Nominatim geocoding server can't be had): lookups go to the platform's android.location.Geocoder
 * with the application's context, and its IOException passes through.
 */
package org.osmdroid.bonuspack.location;

import android.app.ActivityThread;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {
    private final Geocoder geocoder;

    public GeocoderNominatim(Locale locale, String userAgent) {
        geocoder = new Geocoder(ActivityThread.currentApplication(), locale);
    }

    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return geocoder.getFromLocationName(locationName, maxResults);
    }
}
