/* Stand-in for the Directions web service's DirectionsApi (see GeoApiContext). */
package com.google.maps;

public class DirectionsApi {
    public static DirectionsApiRequest getDirections(GeoApiContext context, String origin, String destination) {
        return new DirectionsApiRequest(origin, destination);
    }
}
