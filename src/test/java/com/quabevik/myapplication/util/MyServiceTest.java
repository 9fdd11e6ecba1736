/*
 * Robolectric tests that MyService writes the device position into users/<uid>. The first test
 * launches Main2Activity with location and call permissions, takes the service Intent the activity
 * started and runs the service from it. The second test starts the service directly with only
 * coarse location granted. Fixes are injected through ShadowLocationManager and reach the service
 * through the fused client stub, which listens on GPS when fine location is granted and on the
 * network provider otherwise; this is why each test uses the provider it does.
 */
package com.quabevik.myapplication.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.quabevik.myapplication.AppTestCase;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyServiceTest extends AppTestCase {

    @Test
    public void mainStartsTheServiceThatStoresTheDevicePosition() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        User user = signedInUser("0770111222", "Karim", "HOMME");
        Robolectric.buildActivity(Main2Activity.class).setup();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());

        // Passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.70);
        fix.setLongitude(3.00);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        User stored = read("users/" + user.uid, User.class);
        assertEquals(36.70, stored.latitud, 1e-9);
        assertEquals(3.00, stored.longitud, 1e-9);
    }

    @Test
    public void approximateLocationAloneStillStoresThePosition() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        User user = signedInUser("0770111222", "Karim", "HOMME");
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(36.75);
        fix.setLongitude(3.05);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(36.75, read("users/" + user.uid, User.class).latitud, 1e-9);
    }
}
