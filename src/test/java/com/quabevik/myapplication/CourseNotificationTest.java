/*
 * Robolectric tests of the course-offer screen, CourseNotification, as a driver sees it.
 * driverWithAnOffer stores a waiting course c1 and offers it both to the signed-in driver and to a
 * second driver d2. Each test then drives the screen through a tap, an intent action or a database
 * change, and reads the database back the way the app reads it. The checks cover the course
 * status, driver fields, availability flags, the pending order entry and the screens started
 * afterwards.
 */
package com.quabevik.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class CourseNotificationTest extends AppTestCase {
    private User driver;
    private Course offer;

    @Before
    public void driverWithAnOffer() {
        // Location permissions are granted before any screen opens; CALL_PHONE is left out so each
        // test decides it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        driver = signedInUser("0770111222", "Karim", "HOMME");
        // signedInUser marks every user a client, so the driver's role is flipped here.
        app().setClient(false);
        driver.latitud = 36.70;
        driver.longitud = 3.00;
        // The driver starts available as "true", the value acceptance must turn to "false".
        driver.disponible = "true";
        db("users/" + driver.uid).setValue(driver);
        offer = course("c1", "En attente", "cl1", null);
        // A waiting offer has no driver name yet; acceptance must fill it from the accepting
        // driver.
        offer.chauffeurName = null;
        db("courses/c1").setValue(offer);
        // This pending order entry is what acceptance must remove.
        db("commandes/c1/courseUid").setValue("c1");
        db("commandeschauffeur/" + driver.uid + "/c1").setValue(offer);
        // The same offer also sits with d2, so refusal can be checked to touch only the driver's
        // own copy.
        db("commandeschauffeur/d2/c1").setValue(offer);
    }

    /** The offer as Main2Activity hands it over while App holds it as the active course. */
    private CourseNotification openFromMain() {
        app().setMyActiveCourse(offer);
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Intent intent;
        // Main2Activity may start other screens first; the loop skips them until the
        // CourseNotification intent.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!CourseNotification.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(CourseNotification.class, intent).setup().get();
    }

    /** The call to the client among the screens started since the last look, or null. */
    private static Intent call(CourseNotification screen) {
        Intent call = null;
        // Drains every started intent and keeps the last ACTION_CALL, leaving the queue empty
        // afterwards.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) call = intent;
        }
        return call;
    }

    @Test
    public void driverAcceptsTheOffer() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        CourseNotification screen = openFromMain();
        // The prix of 500 is shown with the DA suffix.
        assertEquals("500 DA", ((TextView) screen.findViewById(R.id.prixTV)).getText().toString());
        assertEquals(DateFormat.format("dd/MM/yyyy HH:mm", offer.dateArrivee).toString(),
                ((TextView) screen.findViewById(R.id.dateArriveeTv)).getText().toString());
        screen.findViewById(R.id.accepterBtn).performClick();
        // Acceptance finishes through background work, so the looper runs until the screen
        // finishes rather than once.
        idleUntil(screen::isFinishing);

        Course taken = read("courses/c1", Course.class);
        assertEquals("En cours", taken.stat);
        assertEquals(driver.uid, taken.chauffeurUid);
        assertEquals("Karim", taken.chauffeurName);
        // dureeChauffeur must read like "7 mins" or "1 min"; on failure the message is the value
        // itself.
        assertTrue(taken.dureeChauffeur, taken.dureeChauffeur.matches("\\d+ mins?"));
        // Acceptance must push the arrival time past the offer's 1700001500000 ms.
        assertTrue(taken.dateArrivee > offer.dateArrivee);
        assertEquals("false", read("users/" + driver.uid + "/disponible", String.class));
        // Read as a Map so that a removed node comes back as null.
        assertNull(read("commandes/c1", Map.class));
        // Started intents come out in order: first the call to the client's number, then the
        // return to Main2Activity.
        assertEquals("tel:0550123456", shadowOf(screen).getNextStartedActivity().getDataString());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), back.getComponent().getClassName());

        // Back through Main2Activity he is still a driver, and his current courses hold the offer.
        Robolectric.buildActivity(Main2Activity.class, back).setup();
        idle();
        assertFalse(app().isClient());
        assertEquals("c1", firstCurrentCourse());
    }

    @Test
    public void driverRefusesTheOffer() {
        CourseNotification screen = openFromMain();
        screen.findViewById(R.id.refuserBtn).performClick();
        idle();
        // Refusal removes only this driver's copy: d2 keeps its own and the course stays waiting.
        assertNull(read("commandeschauffeur/" + driver.uid + "/c1", Course.class));
        assertEquals("c1", read("commandeschauffeur/d2/c1", Course.class).courseUid);
        assertEquals("En attente", read("courses/c1", Course.class).stat);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCourseNoLongerWaitingIsNotTaken() {
        CourseNotification screen = openFromMain();
        // The status changes after the screen opened, so acceptance must look at the stored status
        // at click time, not at the copy it was given.
        db("courses/c1/stat").setValue("Annulée");
        screen.findViewById(R.id.accepterBtn).performClick();
        idle();
        assertEquals("Annulée", read("courses/c1", Course.class).stat);
        // No driver is written onto a course that was cancelled.
        assertNull(read("courses/c1", Course.class).chauffeurUid);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenClosesWhenTheCourseIsDeleted() {
        CourseNotification screen = openFromMain();
        // An idle pass lets the screen settle and shows it stays open while the course exists.
        idle();
        assertFalse(screen.isFinishing());
        db("courses/c1").removeValue();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptActionAcceptsWithoutATapAndCallsOnceAllowed() throws Exception {
        // The "accept" action accepts as soon as the screen is created, with CALL_PHONE not
        // granted.
        Intent intent = new Intent("accept").putExtra("course", offer).putExtra("userUid", driver.uid).putExtra("NOTIFY_ID", "7");
        CourseNotification screen = Robolectric.buildActivity(CourseNotification.class, intent).setup().get();
        // Acceptance runs through background work, so the looper runs until the permission request
        // appears.
        idleUntil(() -> shadowOf(screen).getLastRequestedPermission() != null);
        assertEquals("En cours", read("courses/c1", Course.class).stat);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(call(screen));
        // The screen waits for the answer, which a finished screen would never get.
        assertFalse(screen.isFinishing());

        // Granting and then feeding the result back by hand plays the user's answer; the call must
        // follow at once and the screen then finishes.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:0550123456", call(screen).getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ofTwoDriversAcceptingAtOnceOnlyOneTakesTheCourse() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // d2 is an available driver too, matching the offer already stored under its node.
        User other = new User("d2", "Samir", "s@mail.dz", "0770999", "HOMME", "chauffeur");
        other.disponible = "true";
        db("users/d2").setValue(other);
        CourseNotification mine = openFromMain();
        Intent intent = new Intent().putExtra("course", offer).putExtra("userUid", "d2");
        // The second screen opens straight from an intent naming d2 as the accepting driver.
        CourseNotification theirs = Robolectric.buildActivity(CourseNotification.class, intent).setup().get();
        idle();

        // Both read the course while it waits; each then takes it as its own driver.
        mine.findViewById(R.id.accepterBtn).performClick();
        theirs.findViewById(R.id.accepterBtn).performClick();
        // Only one pending task runs before App's user is switched to d2; all later work runs with
        // d2 as App's user.
        shadowOf(Looper.getMainLooper()).runOneTask();
        app().setmUser(other);
        idleUntil(() -> mine.isFinishing() && theirs.isFinishing());
        // The sleep and final idle give late background writes time to land before the result is
        // read.
        Thread.sleep(200);
        idle();

        // Either driver may win; the winner must be unavailable and the other still available.
        String taker = read("courses/c1", Course.class).chauffeurUid;
        assertEquals("false", read("users/" + taker + "/disponible", String.class));
        assertEquals("true", read("users/" + (taker.equals("d2") ? driver.uid : "d2") + "/disponible", String.class));
    }
}
