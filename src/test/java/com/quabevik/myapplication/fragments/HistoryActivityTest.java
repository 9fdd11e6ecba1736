/*
 * Robolectric tests of the four swipe pages of HistoryActivity: current courses at position 0,
 * archived courses at 1, statistics at 2 and the map at 3. Each test seeds the database with db()
 * or the course helper, then page() builds the activity, swipes the ViewPager and returns that
 * page's fragment so its views can be checked. tap() clicks a list row and returns the Intent the
 * click started. Driver tests call app().setClient(false) before the first page() call.
 */
package com.quabevik.myapplication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.Marker;
import com.quabevik.myapplication.AppTestCase;
import com.quabevik.myapplication.ArchiveActivity;
import com.quabevik.myapplication.DeniedReads;
import com.quabevik.myapplication.CourseActivity;
import com.quabevik.myapplication.HistoryActivity;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

public class HistoryActivityTest extends AppTestCase {
    /**
     * page() builds this on its first call and keeps it for the rest of the test, so later page()
     * calls swipe within one activity; the map test also uses it to destroy that activity.
     */
    private ActivityController<HistoryActivity> controller;
    private HistoryActivity activity;

    /**
     * Writes a course under entity/key and changes only its departure time, so a test can control
     * the order of a list; the driver uid is left null.
     */
    private static void course(String entity, String key, String stat, String clientUid, long dateDepart) {
        Course course = course(key, stat, clientUid, null);
        course.dateDepart = dateDepart;
        db(entity).child(key).setValue(course);
    }

    /**
     * idle() after the swipe lets the fragment attach and its database listeners fill the views
     * before the caller reads them. The lookup uses the tag format FragmentPagerAdapter gives its
     * pages, "android:switcher:<pager id>:<position>", so it returns null for a page that has not
     * been created.
     */
    private Fragment page(int position) {
        if (controller == null) controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.historyPager)).setCurrentItem(position);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.historyPager + ":" + position);
    }

    /**
     * Builds the row view through the adapter and clicks it, which runs the list's item click
     * listener. The result is the next Intent Robolectric recorded as started, or null when the
     * click started nothing.
     */
    private Intent tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void currentCoursesListOnlyTheUsersNewestFirst() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("courses", "k1", "En cours", client.uid, 1700000000000L);
        course("courses", "k2", "En attente", client.uid, 1700003600000L);
        course("courses", "k3", "En attente", "someone-else", 1700007200000L);
        ListView list = page(0).getView().findViewById(R.id.courseList);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("k2", ((Course) list.getAdapter().getItem(0)).courseUid);
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.pseudo)).getText().toString();
        assertTrue(row, row.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d En attente"));
        Intent open = tap(list, 0);
        assertEquals(CourseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("k2", open.getStringExtra("courseUid"));
        assertEquals("courses", open.getStringExtra("entity"));
    }

    @Test
    public void historyTapOpensTheArchive() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("courseshist", "h1", "Terminée", client.uid, 1700000000000L);
        course("courseshist", "h2", "Annulée", client.uid, 1700003600000L);
        ListView list = page(1).getView().findViewById(R.id.courseHistList);
        assertEquals(2, list.getAdapter().getCount());

        Intent open = tap(list, 1);
        assertEquals(ArchiveActivity.class.getName(), open.getComponent().getClassName());
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, open).setup().get();
        assertEquals("TERMINÉE", ((TextView) archive.findViewById(R.id.statTv)).getText().toString());
        assertEquals("500 DA", ((TextView) archive.findViewById(R.id.tarifTv)).getText().toString());
        assertEquals("Alger Centre Rue Didouche", ((TextView) archive.findViewById(R.id.duTv)).getText().toString());
        assertEquals("Karim", ((TextView) archive.findViewById(R.id.chauffeurName)).getText().toString());
    }

    @Test
    public void archivedCourseScreenShowsTheCourseGivenToIt() {
        signedInUser("0550123456", "Amina", "FEMME");
        ShowHistCourse shown = new ShowHistCourse();
        shown.setmCourse(course("h1", "Terminée", "cl1", "d1"));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shown).commitNow();

        View view = shown.getView();
        assertEquals("Alger Centre", ((TextView) view.findViewById(R.id.departTvh)).getText().toString());
        assertEquals("500 DA", ((TextView) view.findViewById(R.id.prixTvh)).getText().toString());
        assertEquals("Karim", ((TextView) view.findViewById(R.id.clientTvh)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.database", shadows = DeniedReads.class)
    public void historyStaysEmptyWhenItCannotBeRead() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("courseshist", "h1", "Terminée", client.uid, 1700000000000L);
        ListView list = page(1).getView().findViewById(R.id.courseHistList);
        assertNull(list.getAdapter());
    }

    @Test
    public void driverStatisticsShowEarningsCommissionAndRating() {
        User driver = signedInUser("0770111222", "Karim", "HOMME");
        app().setClient(false);
        db("users/" + driver.uid + "/recette").setValue(2500.7);
        db("users/" + driver.uid + "/commission").setValue(10);
        db("users/" + driver.uid + "/courseTerminee").setValue(4);
        db("users/" + driver.uid + "/courseAnnulee").setValue(1);
        db("users/" + driver.uid + "/noteChauffeur").setValue(18);
        View stats = page(2).getView();

        assertEquals("Karim", ((TextView) stats.findViewById(R.id.nameUserTv)).getText().toString());
        assertEquals("4", ((TextView) stats.findViewById(R.id.nbrEffTv)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.nbrAnnuTv)).getText().toString());
        assertEquals("2500 DA", ((TextView) stats.findViewById(R.id.mntRecette)).getText().toString());
        assertEquals("250 DA", ((TextView) stats.findViewById(R.id.mntCommission)).getText().toString());
        assertEquals(4.5f, ((RatingBar) stats.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void driverSwitchesAvailableAndDriversAppearOnTheMap() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        User driver = signedInUser("0770111222", "Karim", "HOMME");
        app().setClient(false);
        driver.latitud = 36.70;
        driver.longitud = 3.00;
        db("users/" + driver.uid).setValue(driver);
        app().setmUser(driver);
        MapFragment map = (MapFragment) page(3);
        Switch available = map.getView().findViewById(R.id.switch1);
        assertEquals(View.VISIBLE, available.getVisibility());

        // Clicking the switch stores availability as the string "true".
        available.performClick();
        idle();
        assertEquals("true", read("users/" + driver.uid + "/disponible", String.class));
        List<?> position = null;
        // Polls up to 50 times with 100 ms sleeps, about 5 s in all, until the GeoFire "l" entry
        // exists. The loop also keeps waiting while the latitude reads 0. GeoFire stores the
        // position as a [latitude, longitude] list under "l".
        for (int i = 0; i < 50 && (position == null || ((Number) position.get(0)).doubleValue() == 0); i++) {
            Thread.sleep(100);
            idle();
            position = read("chauffeursDisponible/" + driver.uid + "/l", List.class);
        }
        assertEquals(36.70, ((Number) position.get(0)).doubleValue(), 1e-9);
        assertEquals(3.00, ((Number) position.get(1)).doubleValue(), 1e-9);
        assertEquals("Karim", read("chauffeursDisponible/" + driver.uid + "/nom", String.class));

        // A second driver placed through GeoFire directly must appear as a marker tagged with its
        // uid and titled with the name stored in users/d9.
        User other = new User("d9", "Samir", "s@mail.dz", "0770999", "HOMME", "chauffeur");
        other.disponible = "false";
        db("users/d9").setValue(other);
        new GeoFire(db("chauffeursDisponible")).setLocation("d9", new GeoLocation(36.75, 2.90), (key, error) -> { });
        idle();
        Marker marker = null;
        for (Marker m : map.markerList) {
            if ("d9".equals(m.getTag())) marker = m;
        }
        assertEquals("Samir", marker.getTitle());
        assertTrue(marker.isVisible());

        // The page's map is made again once it is shown again.
        page(0);
        page(3);
        // No assertion follows, so this part passes as long as a GeoFire update that arrives after
        // destroy() throws nothing.
        controller.pause().stop().destroy();
        new GeoFire(db("chauffeursDisponible")).setLocation("d9", new GeoLocation(36.76, 2.91), (key, error) -> { });
        idle();
    }

    @Test
    public void clientBranches() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("courses", "k1", "Draft", client.uid, 1700000000000L);
        ListView list = page(0).getView().findViewById(R.id.courseList);
        assertEquals(Main2Activity.class.getName(), tap(list, 0).getComponent().getClassName());

        View stats = page(2).getView();
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.recetteLay).getVisibility());
        assertEquals("0", ((TextView) stats.findViewById(R.id.nbrEffTv)).getText().toString());
        assertEquals("0", ((TextView) stats.findViewById(R.id.nbrAnnuTv)).getText().toString());
        assertEquals(View.INVISIBLE, page(3).getView().findViewById(R.id.reserverCard).getVisibility());
    }
}
