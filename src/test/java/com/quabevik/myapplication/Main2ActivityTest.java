/*
 * Drives Main2Activity under Robolectric through its start-up checks for permissions and location.
 * The first test follows one permission request from first launch to grant, then a partial
 * refusal, then a relaunch once everything is held. The second test switches the GPS provider off
 * and on between two launches and checks whether the location settings screen is opened. Both
 * tests start from a signed-in user and read requests, services and toasts from Robolectric
 * shadows.
 */
package com.quabevik.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.quabevik.myapplication.fragments.AddCourseFragment;
import com.quabevik.myapplication.util.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class Main2ActivityTest extends AppTestCase {
    /**
     * The order matters: assertArrayEquals compares the requested names with this array position
     * by position, and the result arrays below use the same slots, so the third slot is the phone
     * permission.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE};

    @Test
    public void asksForAllMissingPermissionsAtOnceThenLocates() {
        signedInUser("0770111222", "Karim", "HOMME");
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        // Robolectric records a permission request as an activity started for a result, so the
        // request is dequeued here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(PERMISSIONS, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // A second dequeue returning null shows that the three permissions were asked for in one
        // request, not one after another.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // While no permission is granted, the position service has not been started.
        assertNull(shadowOf(app()).getNextStartedService());

        // Granted: the position service starts and the booking form takes the device position.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // grantPermissions only changes what the shadow app reports, so the activity reacts only
        // when its result callback is called, here with all three results at 0, which is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals(MyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.70);
        fix.setLongitude(3.00);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // Latitude 36.70 from the simulated fix reaches the booking form's static course, and the
        // granted path shows no toast.
        assertEquals(36.70, AddCourseFragment.course.duLat, 1e-9);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Only the third result is denied, yet a "Permission denied" toast is expected while both
        // location permissions stay granted.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{0, 0, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(PERMISSIONS);
        // With every permission already held, a fresh launch leaves no permission request to
        // dequeue.
        assertNull(shadowOf(Robolectric.buildActivity(Main2Activity.class).setup().get()).getNextStartedActivityForResult());
    }

    @Test
    public void gpsOffOpensTheLocationSettings() {
        signedInUser("0770111222", "Karim", "HOMME");
        // Permissions are granted first, so the launch gets past the permission request to the GPS
        // check.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Once the provider is enabled, a relaunch starts nothing.
        assertNull(nextStarted(activity));
    }
}
