/* Stand-in for the Directions web service's DirectionsLeg (see ../GeoApiContext). */
package com.google.maps.model;

public class DirectionsLeg {
    public Distance distance;
    public Duration duration;
    public Duration durationInTraffic;
    public DirectionsStep[] steps;
}
