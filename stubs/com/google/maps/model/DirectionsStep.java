/* Stand-in for the Directions web service's DirectionsStep (see ../GeoApiContext). */
package com.google.maps.model;

public class DirectionsStep {
    public DirectionsStep[] steps;
    public EncodedPolyline polyline;
}
