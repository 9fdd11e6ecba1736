package com.quabevik.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.fragments.AddCourseFragment;
import com.quabevik.myapplication.util.App;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with a fresh database (as a new process would), nobody signed in and no
 * course or parameters left in the app's static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
        Main2Activity.PARAM = null;
        AddCourseFragment.course = null;
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work handed back by a background thread. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    /** Signs in through the phone sign-in stand-in; returns the uid. */
    protected static String signIn(String phone) {
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(phone, "123456"));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Signs in, stores the user and hands it to App, as SigninActivity does. */
    protected static User signedInUser(String phone, String name, String sex) {
        User user = new User(signIn(phone), name, name + "@mail.dz", phone, sex, "client");
        db("users").child(user.uid).setValue(user);
        app().setmUser(user);
        app().setClient(true);
        return user;
    }

    /** A priced course from Alger Centre to Bab Ezzouar, not stored yet. */
    protected static Course course(String uid, String stat, String clientUid, String driverUid) {
        Course course = new Course();
        course.courseUid = uid;
        course.stat = stat;
        course.clientUid = clientUid;
        course.clientName = "Amina";
        course.clientTel = "0550123456";
        course.chauffeurUid = driverUid;
        course.chauffeurName = "Karim";
        course.du = "Alger Centre";
        course.duDetail = "Rue Didouche";
        course.duLat = 36.7763;
        course.duLong = 3.0585;
        course.au = "Bab Ezzouar";
        course.auDetail = "USTHB";
        course.auLat = 36.7167;
        course.auLong = 3.1833;
        course.distanceHReadable = "13.4 km";
        course.prix = 500;
        course.dateDepart = 1700000000000L;
        course.dateArrivee = 1700001500000L;
        return course;
    }

    /** The value stored at path, read as the app reads it. */
    protected static <T> T read(String path, Class<T> type) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return type.cast(value[0]);
    }

    /** Opens HistoryActivity and gives the uid of the first course its current-courses list shows. */
    protected static String firstCurrentCourse() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        ListView list = history.findViewById(R.id.courseList);
        return ((Course) list.getAdapter().getItem(0)).courseUid;
    }

    protected static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }
}
