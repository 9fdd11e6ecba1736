/*
 * Stand-in for the Directions web service's EncodedPolyline (see ../GeoApiContext), in the standard
 * encoded polyline format: each coordinate times 1e5, as a delta from the previous point, in
 * 5-bit chunks offset by 63.
 */
package com.google.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Built only from a path and never giving back the encoded string, whereas the real class also
 * takes an encoded string and returns one.
 */
public class EncodedPolyline {
    private final String points;

    public EncodedPolyline(List<LatLng> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (LatLng point : path) {
            long lat = Math.round(point.lat * 1e5), lng = Math.round(point.lng * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        points = out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    public List<LatLng> decodePath() {
        List<LatLng> path = new ArrayList<>();
        int index = 0;
        long lat = 0, lng = 0;
        while (index < points.length()) {
            long[] delta = new long[2];
            for (int i = 0; i < 2; i++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = points.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            path.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return path;
    }
}
