/* Stand-in for the Directions web service's Distance (see ../GeoApiContext). */
package com.google.maps.model;

public class Distance {
    public long inMeters;
    public String humanReadable;
}
