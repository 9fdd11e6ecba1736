/*
 * Stand-in for the Directions web service client (the served clients that take a joda departure
 * time can't be pointed at this machine): the context only keeps its key; DirectionsApiRequest
 * computes the route itself.
 */
package com.google.maps;

public class GeoApiContext {
    final String apiKey;

    GeoApiContext(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The context holds no connections or threads here, so there is nothing to release. */
    public void shutdown() {
    }

    public static class Builder {
        private String apiKey;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public GeoApiContext build() {
            return new GeoApiContext(apiKey);
        }
    }
}
