/* Stand-in for the Directions web service's DirectionsRoute (see ../GeoApiContext). */
package com.google.maps.model;

public class DirectionsRoute {
    public DirectionsLeg[] legs;
}
