/* Stand-in for Google Maps' Polyline (see SupportMapFragment): a line drawn on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = options.points;
    }
}
