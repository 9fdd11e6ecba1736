/* Stand-in for the Directions web service's Duration (see ../GeoApiContext). */
package com.google.maps.model;

public class Duration {
    public long inSeconds;
    public String humanReadable;
}
