package com.quabevik.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class Main2ActivityTest extends AppTestCase {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE};

    @Test
    public void asksForEachMissingPermission() {
        signedInUser("0770111222", "Karim", "HOMME");
        for (int i = 0; i < PERMISSIONS.length; i++) {
            shadowOf(app()).grantPermissions(PERMISSIONS);
            shadowOf(app()).denyPermissions(PERMISSIONS[i]);
            Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(PERMISSIONS[i], request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
            assertEquals(22 + i, request.requestCode);

            activity.onRequestPermissionsResult(request.requestCode, new String[]{PERMISSIONS[i]},
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        }
        shadowOf(app()).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(Robolectric.buildActivity(Main2Activity.class).setup().get()).getNextStartedActivityForResult());
    }

    @Test
    public void gpsOffOpensTheLocationSettings() {
        signedInUser("0770111222", "Karim", "HOMME");
        shadowOf(app()).grantPermissions(PERMISSIONS);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertNull(nextStarted(activity));
    }
}
