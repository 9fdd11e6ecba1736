/* Stand-in for the Directions web service's DirectionsResult (see ../GeoApiContext). */
package com.google.maps.model;

public class DirectionsResult {
    public DirectionsRoute[] routes;
}
