/* Stand-in for the Directions web service's LatLng (see ../GeoApiContext). */
package com.google.maps.model;

public class LatLng {
    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
