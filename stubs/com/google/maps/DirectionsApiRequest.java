/*
 * Stand-in for the Directions web service's request (see GeoApiContext): await() makes one route of
 * one leg between the two "lat,lng" points, over the great-circle distance at a fixed town speed,
 * with texts in the service's style and one step whose encoded polyline joins the two points.
 */
package com.google.maps;

import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.Distance;
import com.google.maps.model.Duration;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;

import org.joda.time.ReadableInstant;

import java.util.Arrays;
import java.util.Locale;

/**
 * Builds a straight-line route of one leg from the two parsed points instead of calling the
 * service, so the context and its API key are never used.
 */
public class DirectionsApiRequest {
    static final double EARTH_RADIUS_METERS = 6371008.8;
    static final double TOWN_SPEED_METERS_PER_SECOND = 30 / 3.6;

    private final String origin;
    private final String destination;
    private ReadableInstant departureTime;

    DirectionsApiRequest(String origin, String destination) {
        this.origin = origin;
        this.destination = destination;
    }

    public DirectionsApiRequest departureTime(ReadableInstant time) {
        departureTime = time;
        return this;
    }

    public DirectionsResult await() {
        LatLng from = parse(origin), to = parse(destination);
        double dLat = Math.toRadians(to.lat - from.lat), dLng = Math.toRadians(to.lng - from.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from.lat)) * Math.cos(Math.toRadians(to.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        long meters = Math.round(2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h))));

        DirectionsLeg leg = new DirectionsLeg();
        leg.distance = new Distance();
        leg.distance.inMeters = meters;
        leg.distance.humanReadable = meters < 1000 ? meters + " m"
                : meters < 100000 ? String.format(Locale.ENGLISH, "%.1f km", meters / 1000.0) : Math.round(meters / 1000.0) + " km";
        leg.duration = duration(Math.round(meters / TOWN_SPEED_METERS_PER_SECOND));
        // The traffic duration only copies the plain duration, whereas the service estimates it
        // from traffic at the departure time.
        if (departureTime != null) leg.durationInTraffic = duration(leg.duration.inSeconds);
        DirectionsStep step = new DirectionsStep();
        step.polyline = new EncodedPolyline(Arrays.asList(from, to));
        leg.steps = new DirectionsStep[]{step};
        DirectionsRoute route = new DirectionsRoute();
        route.legs = new DirectionsLeg[]{leg};
        DirectionsResult result = new DirectionsResult();
        result.routes = new DirectionsRoute[]{route};
        return result;
    }

    private static Duration duration(long seconds) {
        Duration duration = new Duration();
        duration.inSeconds = seconds;
        long minutes = Math.max(1, Math.round(seconds / 60.0)), hours = minutes / 60;
        minutes %= 60;
        String text = minutes + (minutes == 1 ? " min" : " mins");
        if (hours > 0) {
            text = hours + (hours == 1 ? " hour" : " hours") + (minutes > 0 ? " " + text : "");
        }
        duration.humanReadable = text;
        return duration;
    }

    /**
     * Only "lat,lng" text is accepted here, whereas the service also takes addresses and place
     * names, which throw here.
     */
    private static LatLng parse(String point) {
        String[] parts = point.split(",");
        if (parts.length != 2) throw new IllegalArgumentException("Not a \"lat,lng\" point: " + point);
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
