/*
 * Stand-in for osmbonuspack's GeocoderNominatim (osmbonuspack is not served here, and the
 * Nominatim geocoding server can't be had): every lookup fails as an unreachable server does.
 */
package org.osmdroid.bonuspack.location;

import android.location.Address;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {
    public GeocoderNominatim(Locale locale, String userAgent) {
    }

    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("The Nominatim service can't be reached.");
    }
}
