/*
 * Robolectric tests of the ShowCourse screen for a single course c1 at courses/c1, as the client
 * and the driver see it and as its status changes in the database. open() starts a CourseActivity
 * for c1 and returns the ShowCourse in main_content. Each call to open() replaces the controller
 * and activity fields, so tests with both roles keep the earlier fragment in a local and call
 * app().setClient(false) between opens. confirm() answers dialogs, and started() checks which
 * screens were launched.
 */
package com.quabevik.myapplication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.quabevik.myapplication.AppTestCase;
import com.quabevik.myapplication.CourseActivity;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShowCourseTest extends AppTestCase {
    private ActivityController<CourseActivity> controller;
    private CourseActivity activity;

    /**
     * Also returns the course so a test can copy it to another path, as the cancel test does under
     * commandeschauffeur.
     */
    private static Course course(String stat, String clientUid, String driverUid) {
        Course course = course("c1", stat, clientUid, driverUid);
        db("courses/c1").setValue(course);
        return course;
    }

    private ShowCourse open() {
        Intent intent = new Intent().putExtra("courseUid", "c1").putExtra("entity", "courses");
        controller = Robolectric.buildActivity(CourseActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return (ShowCourse) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Presses the positive button of the latest dialog only, so a flow with two dialogs needs two
     * calls in order. idle() then lets the resulting database writes and listeners run.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Drains the start intents recorded for the current activity until one matches, so an intent
     * read here is gone for later calls. An intent without a component never matches.
     */
    private boolean started(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void clientCancelsWithAReason() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        db("commandeschauffeur/d1/c1").setValue(course("En attente", client.uid, "d1"));
        ShowCourse show = open();

        show.getView().findViewById(R.id.refuserBtn).performClick();
        show.motifInput.setText("Trop long");
        confirm();
        confirm();

        Course archived = read("courseshist/c1", Course.class);
        assertEquals("Annulée", archived.stat);
        assertEquals("Trop long", archived.motifAnnulation);
        assertNull(read("courses/c1", Course.class));
        assertNull(read("commandeschauffeur/d1/c1", Course.class));
        assertEquals(1L, (long) read("users/" + client.uid, User.class).courseAnnulee);
        assertEquals(1L, (long) read("users/d1", User.class).courseAnnulee);
        assertTrue(started(Main2Activity.class));
    }

    @Test
    public void driverFinishesTheCourse() {
        User driver = signedInUser("0770111222", "Karim", "HOMME");
        app().setClient(false);
        db("users/" + driver.uid + "/recette").setValue(1000);
        db("users/" + driver.uid + "/courseTerminee").setValue(2);
        db("users/cl1").setValue(new User("cl1", "Amina", "a@mail.dz"));
        course("En cours", "cl1", driver.uid);
        ShowCourse show = open();
        Button finish = show.getView().findViewById(R.id.accepterBtn);
        assertEquals("Terminer course", finish.getText().toString());

        finish.performClick();
        confirm();

        assertEquals("Terminée", read("courseshist/c1", Course.class).stat);
        assertNull(read("courses/c1", Course.class));
        User driverNow = read("users/" + driver.uid, User.class);
        assertEquals(3L, (long) driverNow.courseTerminee);
        assertEquals(1500.0, driverNow.recette, 0);
        User clientNow = read("users/cl1", User.class);
        assertEquals(1L, (long) clientNow.courseTerminee);
        assertEquals(500.0, clientNow.recette, 0);
    }

    @Test
    public void clientSeesTheDriverFinishAndRatesHim() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("En attente", client.uid, "");
        ShowCourse her = open();
        db("courses/c1/chauffeurUid").setValue("d1");
        db("courses/c1/stat").setValue("En cours");
        idle();
        app().setClient(false);
        ShowCourse his = open();
        his.getView().findViewById(R.id.accepterBtn).performClick();
        confirm();

        Button rate = her.getView().findViewById(R.id.accepterBtn);
        assertEquals("Terminée", rate.getText().toString());
        assertTrue(rate.isEnabled());
        assertEquals(View.INVISIBLE, her.getView().findViewById(R.id.refuserBtn).getVisibility());
        // started() reads the activity field, so the field is pointed back at the client's
        // activity before she rates.
        activity = (CourseActivity) her.getActivity();
        rate.performClick();
        her.ratingBar.setRating(4);
        confirm();
        // Ratings add up in noteChauffeur: 4 and then 5 give 9.
        assertEquals(4L, read("users/d1/noteChauffeur", Long.class).longValue());
        rate.performClick();
        her.ratingBar.setRating(5);
        confirm();
        assertEquals(9L, read("users/d1/noteChauffeur", Long.class).longValue());
        assertTrue(started(Main2Activity.class));
    }

    @Test
    public void clientBackAfterTheDriverFinishedCanRateHim() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("En cours", client.uid, "d1");
        ShowCourse her = open();
        ActivityController<CourseActivity> hers = controller;
        hers.pause().stop();
        app().setClient(false);
        open().getView().findViewById(R.id.accepterBtn).performClick();
        confirm();

        hers.start().resume();
        idle();
        Button rate = her.getView().findViewById(R.id.accepterBtn);
        assertEquals("Terminée", rate.getText().toString());
        assertTrue(rate.isEnabled());
        assertEquals(View.VISIBLE, her.getView().findViewById(R.id.showCourseLy).getVisibility());
    }

    @Test
    public void driverCancelReachesTheClient() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("En cours", client.uid, "d1");
        ShowCourse her = open();
        app().setClient(false);
        open().getView().findViewById(R.id.refuserBtn).performClick();
        confirm();
        confirm();

        Button hers = her.getView().findViewById(R.id.accepterBtn);
        assertEquals("Annulée", hers.getText().toString());
        assertFalse(hers.isEnabled());
        assertEquals(View.INVISIBLE, her.getView().findViewById(R.id.refuserBtn).getVisibility());
    }

    @Test
    public void buttonsFollowTheLiveStatus() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("En attente", client.uid, "");
        ShowCourse show = open();
        Button main = show.getView().findViewById(R.id.accepterBtn);
        assertEquals("En attente d'une réponse", main.getText().toString());
        assertFalse(main.isEnabled());
        assertTrue(show.getView().findViewById(R.id.refuserBtn).isEnabled());

        db("courses/c1/stat").setValue("En cours");
        idle();
        assertEquals("Course en cours", main.getText().toString());

        // A "Refusée" status replaces ShowCourse with AddCourseFragment and leaves c1 in the
        // static course field of that fragment.
        db("courses/c1/stat").setValue("Refusée");
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AddCourseFragment);
        assertEquals("c1", AddCourseFragment.course.courseUid);
    }

    @Test
    public void mapButtonsAimAtTheMapsApp() {
        User client = signedInUser("0550123456", "Amina", "FEMME");
        course("En cours", client.uid, "d1");
        ShowCourse show = open();

        show.getView().findViewById(R.id.mapDepBtn).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:36.776300,3.058500", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        show.getView().findViewById(R.id.dirArrBtn).performClick();
        assertEquals("google.navigation:q=36.7167,3.1833", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
