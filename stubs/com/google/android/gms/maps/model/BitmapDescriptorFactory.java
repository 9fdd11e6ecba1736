/* Stand-in for Google Maps' BitmapDescriptorFactory (see SupportMapFragment). */
package com.google.android.gms.maps.model;

/**
 * Works without initialisation, whereas the Maps SDK factory throws NullPointerException until
 * maps are initialised.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, Float.NaN);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
