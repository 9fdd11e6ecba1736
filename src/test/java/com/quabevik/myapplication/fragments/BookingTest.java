/*
 * Exercises the booking screen, AddCourseFragment inside Main2Activity, with TestGeocoder
 * answering place searches and device positions. Each test starts from a client holding all
 * location and phone permissions, with PARAM read from the params record. Helpers open the main
 * screen, search one end of the ride through NewCourseFragement, add drivers as user records plus
 * GeoFire positions under chauffeursDisponible, and read the map's markers. The tests check the
 * stored course (its ends, distance, day or night price and state), the commande sent to available
 * drivers, and which screen opens: CourseActivity for a waiting ride, HistoryActivity for a
 * reservation, and SigninActivity when there is no course.
 */
package com.quabevik.myapplication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quabevik.myapplication.AppTestCase;
import com.quabevik.myapplication.CourseActivity;
import com.quabevik.myapplication.HistoryActivity;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.SigninActivity;
import com.quabevik.myapplication.TestGeocoder;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.Param;
import com.quabevik.myapplication.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@Config(shadows = TestGeocoder.class)
public class BookingTest extends AppTestCase {
    private User client;
    /**
     * Set by openMain or directly by tests that build the activity themselves; search and current
     * read it, so it must be set before either is called.
     */
    private Main2Activity activity;

    @Before
    public void signedInClient() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        client = signedInUser("0550123456", "Amina", "FEMME");
        // PARAM is static, so each test reloads it from the database before changing startDay or
        // startNight.
        Main2Activity.PARAM = read("params", Param.class);
    }

    private AddCourseFragment openMain() {
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        return current();
    }

    /**
     * Runs pending work first, then casts whatever is in main_content; this throws
     * ClassCastException if another fragment is shown there.
     */
    private AddCourseFragment current() {
        idle();
        return (AddCourseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private AddCourseFragment search(AddCourseFragment form, int end, String name) {
        // Clicking the departure or arrival row replaces the form in main_content with
        // NewCourseFragement.
        form.getView().findViewById(end).performClick();
        idle();
        NewCourseFragement search = (NewCourseFragement) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The root view of the autocomplete child fragment is used as the text field, and
        // IME_ACTION_SEARCH sends its text to a lookup by name.
        EditText field = (EditText) search.getChildFragmentManager().findFragmentById(R.id.place_autocomplete).getView();
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The fragment is looked up again after the search, so callers keep the returned form
        // rather than the one they passed in.
        return current();
    }

    private static void driver(String uid, String sex, String disponible, double lat, double lng) {
        // The phone number is "0770" plus the uid and the token is "token-" plus the uid; the
        // commande check looks for these tokens.
        User driver = new User(uid, "Chauffeur " + uid, uid + "@mail.dz", "0770" + uid, sex, "chauffeur");
        driver.disponible = disponible;
        driver.token = "token-" + uid;
        db("users").child(uid).setValue(driver);
        // The GeoFire completion callback does nothing, and idle lets the write land before the
        // next step.
        new GeoFire(db("chauffeursDisponible")).setLocation(uid, new GeoLocation(lat, lng), (key, error) -> { });
        idle();
    }

    /** Both ends set, once the route is priced. */
    private AddCourseFragment bothEnds() throws Exception {
        // Departure is searched first, then arrival on the form returned by that search; the wait
        // ends when the reserve button becomes visible, which happens once the route is priced.
        AddCourseFragment form = search(search(openMain(), R.id.departLinearId, "Alger Centre"), R.id.arriveeLinearId, "Bab Ezzouar");
        idleUntil(() -> form.getView().findViewById(R.id.reserverBtn).getVisibility() == View.VISIBLE);
        return form;
    }

    /** What the booking screen's map shows. */
    private static List<?> onTheMap(AddCourseFragment form) throws Exception {
        // A one-element array lets the lambda hand the map out; getMapAsync delivers it during
        // idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) form.getChildFragmentManager().findFragmentById(R.id.mapadd)).getMapAsync(m -> map[0] = m);
        idle();
        // The markers are read by reflection from a private field named markers on GoogleMap.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<?>) markers.get(map[0]);
    }

    @Test
    public void clientBooksARideNow() throws Exception {
        // startDay 0 and startNight 24 make every hour of the day daytime, so the day tariff
        // applies.
        Main2Activity.PARAM.startDay = 0;
        Main2Activity.PARAM.startNight = 24;
        // d1 is available and d3 is not; both are close to Alger Centre.
        driver("d1", "HOMME", "true", 36.78, 3.06);
        driver("d3", "HOMME", "false", 36.77, 3.05);
        AddCourseFragment form = bothEnds();
        Course course = AddCourseFragment.course;

        Course stored = read("courses/" + course.courseUid, Course.class);
        assertEquals("Alger Centre", stored.du);
        assertEquals("1 Rue Didouche Mourad, Alger", stored.duDetail);
        assertEquals("Bab Ezzouar", stored.au);
        assertTrue(stored.distance > 10000 && stored.distance < 15000);
        // The day price is km times 40, plus minutes times 5, plus 100, cast to int; for example,
        // 12000 m and 20 minutes give 480 + 100 + 100 = 680.
        assertEquals((int) (stored.distance / 1000 * 40 + stored.dureeMin * 5 + 100), stored.prix);
        assertEquals(stored.prix + " DA", ((TextView) form.getView().findViewById(R.id.prixTv)).getText().toString());
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.reserverBtn).getVisibility());
        // There is one marker per driver, and only the marker tagged d1, the available driver, is
        // visible.
        assertEquals(2, form.markerList.size());
        for (Marker marker : form.markerList) assertEquals("d1".equals(marker.getTag()), marker.isVisible());

        form.getView().findViewById(R.id.reserverBtn).performClick();
        idle();
        assertEquals("En attente", read("courses/" + course.courseUid, Course.class).stat);
        Map<?, ?> commande = read("commandes/" + course.courseUid, Map.class);
        // Only the available driver's token, token-d1, is listed in the commande.
        assertEquals("[token-d1]", ((Map<?, ?>) commande.get("chauffeurs")).values().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until
        // CourseActivity is found.
        while (started != null && !CourseActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(course.courseUid, started.getStringExtra("courseUid"));
        assertEquals("courses", started.getStringExtra("entity"));
    }

    @Test
    public void anExistingCourseIsReusedOrFollowed() {
        // A Draft course k1 for this client is reused, so no second course is created and the
        // courses node still has one child.
        db("courses/k1").setValue(course("k1", "Draft", client.uid, ""));
        assertNotNull(openMain());
        assertEquals("k1", AddCourseFragment.course.courseUid);
        assertEquals(1, read("courses", Map.class).size());

        // Once k1 is "En attente", a new launch opens CourseActivity for it; the loop throws
        // NullPointerException if CourseActivity is never started.
        db("courses/k1/stat").setValue("En attente");
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!CourseActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("k1", started.getStringExtra("courseUid"));
    }

    @Test
    public void bookingIsRefusedWithoutDriverOrDestination() {
        // With only a departure set and no driver, the click gets the retry-later toast. After an
        // available driver is added, the same click asks for the destination, the course stays
        // Draft and no commande is written.
        AddCourseFragment form = search(openMain(), R.id.departLinearId, "Alger Centre");
        form.getView().findViewById(R.id.reserverBtn).performClick();
        idle();
        assertEquals("Pas de chauffeurs, Veuillez réessayer plus tard", ShadowToast.getTextOfLatestToast());

        driver("d2", "FEMME", "true", 36.77, 3.05);
        form.getView().findViewById(R.id.reserverBtn).performClick();
        idle();
        assertEquals("Veuillez spécifiez votre destination SVP", ShadowToast.getTextOfLatestToast());
        assertEquals("Draft", read("courses/" + AddCourseFragment.course.courseUid, Course.class).stat);
        assertNull(read("commandes", Map.class));
    }

    @Test
    public void nightTariffsApplyOutsideTheDayHours() throws Exception {
        // startDay 25 lies past every hour of the day, so the night tariff applies: km times 50,
        // plus minutes times 6, plus 150; for example, 12 km and 20 minutes give 600 + 120 + 150 =
        // 870.
        Main2Activity.PARAM.startDay = 25;
        bothEnds();
        Course stored = read("courses/" + AddCourseFragment.course.courseUid, Course.class);
        assertEquals((int) (stored.distance / 1000 * 50 + stored.dureeMin * 6 + 150), stored.prix);
    }

    private static void deviceAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // idle lets the location listener and the reverse lookup run before the course is read.
        idle();
    }

    @Test
    public void departureComesFromTheDevicePosition() throws Exception {
        driver("d1", "HOMME", "true", 36.78, 3.06);
        AddCourseFragment form = openMain();
        // 36.7763, 3.0585 is exactly Alger Centre, so du becomes "Alger", that place's admin area,
        // and duDetail becomes its address line.
        deviceAt(36.7763, 3.0585);
        Course stored = read("courses/" + AddCourseFragment.course.courseUid, Course.class);
        assertEquals("Alger", stored.du);
        assertEquals("1 Rue Didouche Mourad, Alger", stored.duDetail);
        assertEquals(36.7763, stored.duLat, 1e-9);
        // The driver marker must be in the map's own marker list, not only in markerList.
        assertTrue(onTheMap(form).contains(form.markerList.get(0)));

        // Asked again once refused, the position is taken when granted; the driver stays shown.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, the GPS button requests the permission again, and the result
        // passed back grants both slots.
        form.getView().findViewById(R.id.gpdAddCourse).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        // The new fix is still within 0.01 degree of Alger Centre and updates duLat, while
        // markerList keeps its single driver marker.
        deviceAt(36.7770, 3.0590);
        assertEquals(36.7770, read("courses/" + AddCourseFragment.course.courseUid, Course.class).duLat, 1e-9);
        assertEquals(1, form.markerList.size());
        assertTrue(onTheMap(form).contains(form.markerList.get(0)));
    }

    @Test
    public void aPlacePickedWithNoCourseLeadsToSignIn() {
        AddCourseFragment form = openMain();
        // With the static course cleared, picking a place leads to SigninActivity; the loop throws
        // NullPointerException if that activity is never started.
        AddCourseFragment.course = null;
        search(form, R.id.departLinearId, "Alger Centre");
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!SigninActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void leavingTheBookingScreenStopsTheDriverSearch() {
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        activity = controller.get();
        search(current(), R.id.departLinearId, "Alger Centre");
        // The activity is torn down before a driver is added; the test passes as long as adding
        // the driver afterwards throws nothing.
        controller.pause().stop().destroy();
        driver("d1", "HOMME", "true", 36.78, 3.06);
    }

    @Test
    public void bookingForLaterWaitsAsAReservationAtTheDeparturesTariff() throws Exception {
        AddCourseFragment form = bothEnds();
        // Only the present hour is day time, so the departure, twelve hours on, is at night.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), later = (now + 12) % 24;
        Main2Activity.PARAM.startDay = now;
        Main2Activity.PARAM.startNight = now;
        form.getView().findViewById(R.id.reserverDateBtn).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // Day 3 of next year always lies in the future, so the pick counts as a later booking.
        nextYear.set(Calendar.DAY_OF_YEAR, 3);
        date.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        // Confirming the date dialog opens the time dialog, which then becomes the latest dialog.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(later, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        idle();
        Course course = read("courses/" + AddCourseFragment.course.courseUid, Course.class);
        Calendar departure = Calendar.getInstance();
        departure.setTimeInMillis(course.dateDepart);
        assertEquals(nextYear.get(Calendar.YEAR), departure.get(Calendar.YEAR));
        assertEquals(nextYear.get(Calendar.DAY_OF_YEAR), departure.get(Calendar.DAY_OF_YEAR));
        assertEquals(later, departure.get(Calendar.HOUR_OF_DAY));
        // The price uses the night tariff of the departure hour, not the tariff of the current
        // hour.
        assertEquals((int) (course.distance / 1000 * 50 + course.dureeMin * 6 + 150), course.prix);

        form.getView().findViewById(R.id.reserverBtn).performClick();
        idle();
        // A later booking is stored as "Reservation En attente", leads to HistoryActivity, and
        // leaves the hour label shown.
        assertEquals("Reservation En attente", read("courses/" + course.courseUid, Course.class).stat);
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!HistoryActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.hourTv).getVisibility());
    }
}
