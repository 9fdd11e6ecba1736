/*
 * Follows the sign-in and profile flows from phone verification to the main screen, checking which
 * screen each step opens and what is written under users in the database. A new user goes through
 * VerifyNumber, HelloActivity and SigninActivity with action "up", then reaches Main2Activity. A
 * returning user goes straight to Main2Activity, and a user stored as chauffeur goes to
 * HistoryActivity. Profile saves are checked with a stored record, with no record at all, and with
 * a denied read through the DeniedReads shadow. An invalid phone number, code or empty name must
 * stop the flow with a field error.
 */
package com.quabevik.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.quabevik.myapplication.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    @Test
    public void newUserSignsInByPhoneAndSignsUp() {
        VerifyNumber verify = Robolectric.buildActivity(VerifyNumber.class).setup().get();
        ((EditText) verify.findViewById(R.id.phoneNumber)).setText("0550123456");
        verify.findViewById(R.id.sendCodeBtn).performClick();
        // idle runs the work posted by the send click; only after it is the SMS code field
        // expected to be visible.
        idle();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.smsCode).getVisibility());
        ((EditText) verify.findViewById(R.id.smsCode)).setText("123456");
        verify.findViewById(R.id.verifyCodeBtn).performClick();
        idle();
        // After the code is verified the next screen is HelloActivity, and the uid of the now
        // signed-in user is used afterwards to find the stored record.
        assertEquals(HelloActivity.class.getName(), nextStarted(verify));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        hello.findViewById(R.id.signUpBtn).performClick();
        Intent toSignin = shadowOf(hello).getNextStartedActivity();
        // The sign-up button passes action "up", and the next activity is built from that same
        // intent.
        assertEquals("up", toSignin.getStringExtra("action"));

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, toSignin).setup().get();
        idle();
        // For a new user, the sign-in form is shown once pending work has run.
        assertEquals(View.VISIBLE, signin.findViewById(R.id.signinForm).getVisibility());
        ((EditText) signin.findViewById(R.id.signinName)).setText("Amina");
        ((EditText) signin.findViewById(R.id.signinEmail)).setText("amina@mail.dz");
        ((RadioButton) signin.findViewById(R.id.signinFemme)).setChecked(true);
        signin.findViewById(R.id.signinSave).performClick();
        idle();

        User stored = read("users/" + uid, User.class);
        assertEquals("Amina", stored.username);
        // No phone number is typed into this form, yet the record holds 0550123456, the number
        // that was verified.
        assertEquals("0550123456", stored.tel);
        assertEquals("FEMME", stored.sex);
        assertEquals("Amina", app().getmUser().username);
        // After saving, Main2Activity.PARAM holds the parameters: perimeter 3 and a day rate of 40
        // per km.
        assertEquals(3, Main2Activity.PARAM.perimeter);
        assertEquals(40.0, Main2Activity.PARAM.dayTarifKm, 0);
        assertEquals(Main2Activity.class.getName(), nextStarted(signin));
    }

    @Test
    public void returningUserGoesStraightToMain() {
        User user = signedInUser("0661000000", "Karim", "HOMME");
        // Clearing the app user makes SigninActivity restore it, and the uid check below shows it
        // came back for the same user.
        app().setmUser(null);
        Intent intent = new Intent().putExtra("action", "in");
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        idle();
        assertEquals(Main2Activity.class.getName(), nextStarted(signin));
        assertEquals(user.uid, app().getmUser().uid);
        // PARAM is loaded on the returning-user path too.
        assertNotNull(Main2Activity.PARAM);
        assertTrue(signin.isFinishing());
    }

    @Test
    public void driverGoesToHisCourses() {
        String uid = signIn("0770111222");
        // The record is written directly with "chauffeur" as its last field, together with course
        // k1 in state "En cours" that carries this uid as its fourth argument.
        db("users/" + uid).setValue(new User(uid, "Karim", "k@mail.dz", "0770111222", "HOMME", "chauffeur"));
        db("courses/k1").setValue(course("k1", "En cours", "c1", uid));
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        idle();
        assertEquals(HistoryActivity.class.getName(), nextStarted(signin));
        assertFalse(app().isClient());

        // The driver's current course is expected to be k1.
        assertEquals("k1", firstCurrentCourse());
    }

    @Test
    public void profileSaveWritesRecordAndAppUser() {
        User user = signedInUser("0770111222", "Yacine", "HOMME");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The phone field is filled from the signed-in user before any edit is made.
        assertEquals("0770111222", ((EditText) profile.findViewById(R.id.telId)).getText().toString());
        ((EditText) profile.findViewById(R.id.nomId)).setText("Yacine B");
        ((EditText) profile.findViewById(R.id.mailId)).setText("yb@mail.dz");
        ((RadioButton) profile.findViewById(R.id.rfemmeProfile)).setChecked(true);
        profile.findViewById(R.id.saveBtn).performClick();
        idle();

        User stored = read("users/" + user.uid, User.class);
        assertEquals("Yacine B", stored.username);
        assertEquals("yb@mail.dz", stored.email);
        assertEquals("FEMME", stored.sex);
        // Both the stored record and the app's in-memory user carry the new name, so the save
        // updates both.
        assertEquals("Yacine B", app().getmUser().username);
        assertEquals(Main2Activity.class.getName(), nextStarted(profile));
    }

    @Test
    public void profileSavedWithNoRecordNorAppUserMakesANewRecord() {
        // Only a sign-in is done here, so neither a users record nor an app user exists, and
        // saving the profile creates the record under this uid.
        String uid = signIn("0770111222");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.nomId)).setText("Yacine");
        ((RadioButton) profile.findViewById(R.id.rhommeProfile)).setChecked(true);
        profile.findViewById(R.id.saveBtn).performClick();
        idle();

        User stored = read("users/" + uid, User.class);
        assertEquals("Yacine", stored.username);
        assertEquals("HOMME", stored.sex);
        assertEquals(Main2Activity.class.getName(), nextStarted(profile));
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.database", shadows = DeniedReads.class)
    public void profileIsNotSavedWhenTheRecordCannotBeRead() {
        signedInUser("0770111222", "Yacine", "HOMME");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.nomId)).setText("Yacine B");
        profile.findViewById(R.id.saveBtn).performClick();
        idle();

        // The failed read surfaces as a toast, the in-memory name stays "Yacine", and no screen
        // opens.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Yacine", app().getmUser().username);
        assertNull(nextStarted(profile));
    }

    @Test
    public void wrongInputIsRefused() {
        VerifyNumber verify = Robolectric.buildActivity(VerifyNumber.class).setup().get();
        EditText phone = verify.findViewById(R.id.phoneNumber);
        verify.findViewById(R.id.sendCodeBtn).performClick();
        idle();
        // An empty phone number gets an error, and the code field stays GONE.
        assertNotNull(phone.getError());
        assertEquals(View.GONE, verify.findViewById(R.id.smsCode).getVisibility());

        phone.setText("0550123456");
        verify.findViewById(R.id.sendCodeBtn).performClick();
        idle();
        EditText code = verify.findViewById(R.id.smsCode);
        // "12ab" contains letters, so the code is refused before any sign-in: no screen starts and
        // there is no current user.
        code.setText("12ab");
        verify.findViewById(R.id.verifyCodeBtn).performClick();
        idle();
        assertNotNull(code.getError());
        assertNull(nextStarted(verify));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signinWithoutUserGoesBackToVerifyNumber() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // With nobody signed in, SigninActivity sends the user back to VerifyNumber and finishes.
        assertEquals(VerifyNumber.class.getName(), nextStarted(signin));
        assertTrue(signin.isFinishing());
    }

    @Test
    public void emptyNameIsRefused() {
        String uid = signIn("0550999888");
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        idle();
        // Saving with an empty name sets an error on the name field and writes no record under the
        // uid.
        signin.findViewById(R.id.signinSave).performClick();
        idle();
        assertNotNull(((EditText) signin.findViewById(R.id.signinName)).getError());
        assertNull(read("users/" + uid, User.class));
        assertNull(nextStarted(signin));
    }
}
