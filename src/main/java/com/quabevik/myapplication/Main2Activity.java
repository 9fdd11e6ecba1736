/*
 * Home screen for a signed-in user, with a side drawer that leads to history, the profile, the
 * privacy page and sign-out. onCreate copies the user, role and uid from App, asks for any missing
 * location and phone permissions, and starts MyService if location is already held. It then looks
 * up the user's courses and asks GpsUtils to turn GPS on. findCourseClient reads the courses whose
 * clientUid is this user. A course with stat en_attente or en_cours opens CourseActivity, a draft
 * is shown in AddCourseFragment, and if there is none, initializeCourse writes a new draft and
 * shows that form. The course reaches the fragment through the static AddCourseFragment.course,
 * and each onResume opens CourseNotification while App holds an active course.
 */
package com.quabevik.myapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.Param;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.fragments.AddCourseFragment;
import com.quabevik.myapplication.fragments.NewCourseFragement;
import com.quabevik.myapplication.util.App;
import com.quabevik.myapplication.util.GpsUtils;
import com.quabevik.myapplication.util.MyService;
import com.quabevik.myapplication.util.Permissions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own drawer listener, registered in onCreate, so onNavigationItemSelected
 * handles every drawer item.
 */
public class Main2Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private String TAG = "Main2ActivityTAG";
    private Context context = this;
    private final static int locationRequestCode = 1000;
    /**
     * Read from the launching intent's "mFirst" extra; false when the extra is absent.
     */
    boolean mFirst = false;
    /**
     * These drawer header views are looked up and filled on the first hambergerClick, not in
     * onCreate.
     */
    ImageView imagePerson;
    TextView pseudomenu;
    TextView mailmenu;
    private DatabaseReference mDatabase;
    private String myUserUid;
    private User mUser;
    /**
     * Filled by ProfileActivity.findParam just before it opens this screen; stays null until that
     * read succeeds.
     */
    public static Param PARAM;
    /**
     * Course chosen by findCourseClient; it stays null when no stored course of this user has a
     * matching stat.
     */
    Course course;

    /**
     * When true, icon() returns the client icon whatever the sex or availability.
     */
    private boolean isClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Root of the database; every path below is built from it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mFirst = getIntent().getBooleanExtra("mFirst", false);
        // These three are copied from App once per creation; the role is the one set at sign-in.
        mUser = ((App) getApplication()).getmUser();
        isClient = ((App) getApplication()).isClient();
        myUserUid = ((App) getApplication()).getUserUid();
        // The layout must be set before nav_view or any drawer view can be found.
        setContentView(R.layout.activity_main2);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // permissions() only queues the request, so myService() on the next line starts the
        // service only if location was granted earlier. Otherwise onRequestPermissionsResult
        // starts it. init() relies on mUser having been read above.
        permissions();
        myService();
        init();
        turnGPSOn();
    }

    /**
     * The listener body is empty, so the GPS status it reports changes nothing on this screen.
     */
    private void turnGPSOn() {
        GpsUtils gpsUtils = new GpsUtils(this);
        gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        Log.d("Main2ActivityTagCycle", "onBackPressed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Main2ActivityTagCycle", "onStart");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so CourseNotification opens again each time
        // while App still reports an active course.
        startCourseActive();
        Log.d("Main2ActivityTagCycle", "onResume");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_couse) {
            Log.d("HistoryActivity", "onNavigationItemSelected: HistoryActivity");
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_profile) {
            Log.d("HistoryActivity", "onNavigationItemSelected: nav_profile");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
        } else if (id == R.id.nav_logout) {
            // Signing out first means MainActivity finds no current user and shows its tutorial
            // rather than going to SigninActivity. finish() keeps Back from returning to this
            // screen.
            FirebaseAuth.getInstance().signOut();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    public void findCourseClient() {
        Log.d(TAG, "findCourseClient ");
        // A one-time read of the children of the courses entity whose clientUid equals this user's
        // uid, not a live listener.
        Query course_ref = mDatabase.child(getString(R.string.courses_entity))
                .orderByChild("clientUid")
                .equalTo(myUserUid);
        course_ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Children are visited in query order, and each one with a handled stat overwrites
                // course, so the last such child wins. For example, a draft followed by an
                // en_attente course leaves the en_attente one, and CourseActivity opens.
                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                    Course mcourse = dataSnapshot1.getValue(Course.class);
                    if (getString(R.string.draft).equals(mcourse.stat)) {
                        // A draft is rebuilt from the current user's name, phone, uid and token.
                        // It keeps only the stored courseUid and takes now as its departure time.
                        course = new Course();
                        course.clientName = mUser.username;
                        course.stat = getString(R.string.draft);
                        course.clientUid = mUser.uid;
                        course.clientTel = mUser.tel;
                        course.clientToken = mUser.token;
                        course.courseUid = mcourse.courseUid;
                        course.dateDepart = new Date().getTime();
                    } else if (getString(R.string.en_attente).equals(mcourse.stat) || getString(R.string.en_cours).equals(mcourse.stat)) {
                        // A waiting or running course is reused as stored, except that its
                        // departure time is reset to now.
                        course = mcourse;
                        course.dateDepart = new Date().getTime();
                    }
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                boolean initCourse = false;
                // initializeCourse commits its own transaction, so initCourse keeps this empty one
                // from being committed as well.
                if (course == null) {
                    initCourse = true;
                    initializeCourse();
                } else {
                    // CourseActivity gets both the course id and the entity name, so it can read
                    // the course from the same node.
                    if (getString(R.string.en_attente).equals(course.stat) || getString(R.string.en_cours).equals(course.stat)) {
                        Intent i = new Intent(Main2Activity.this, CourseActivity.class);
                        i.putExtra("courseUid", course.courseUid);
                        i.putExtra("entity", getString(R.string.courses_entity));
                        startActivity(i);
                    } else if (getString(R.string.draft).equals(course.stat) || "".equals(course.stat)) {
                        AddCourseFragment addCourseFragment = new AddCourseFragment();
                        // The fragment reads its course from this static field, so it must be set
                        // before the fragment is added.
                        AddCourseFragment.course = course;
                        fragmentTransaction.add(R.id.main_content, addCourseFragment);
                    }
                }
                // A commit after the state is saved throws IllegalStateException, so the form is
                // only added while the screen is at least started. Otherwise the transaction is
                // dropped and no form appears.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !initCourse) {
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Without a loaded user, no course lookup runs and SigninActivity opens on top; this screen is
     * not finished.
     */
    void init() {
        if (mUser != null) {
            findCourseClient();
        } else {
            Log.d(TAG, "init: 1");
            Intent i = new Intent(this, SigninActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a null, empty or other
     * value counts as unavailable. For a non-client, sex "HOMME" with "TRUE" gives chomme, while
     * null sex with "false" gives cfemmeo. Any sex other than "HOMME" falls to the cfemme icons.
     */
    public Drawable icon(String sex, String isDispo) {
        boolean isDis = false;
        if (!TextUtils.isEmpty(isDispo)) {
            isDis = Boolean.valueOf(isDispo);
        }
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.person, null);
        if (isClient) {
            d = ResourcesCompat.getDrawable(getResources(), R.drawable.client, null);
        } else if ("HOMME".equals(sex) && isDis) {
            d = ResourcesCompat.getDrawable(getResources(), R.drawable.chomme, null);
        } else if ("HOMME".equals(sex) && !isDis) {
            d = ResourcesCompat.getDrawable(getResources(), R.drawable.chommeo, null);
        } else if (isDis) {
            d = ResourcesCompat.getDrawable(getResources(), R.drawable.cfemme, null);
        } else {
            d = ResourcesCompat.getDrawable(getResources(), R.drawable.cfemmeo, null);
        }
        return d;
    }

    /**
     * Builds a fresh draft in the static AddCourseFragment.course with the current user as client,
     * one person, empty driver fields and departure now. It writes the draft to the database, then
     * shows the form.
     */
    private void initializeCourse() {
        Date date = new Date();
        AddCourseFragment.course = new Course();
        AddCourseFragment.course.dateDepart = date.getTime();
        AddCourseFragment.course.nbrPerson = 1L;
        AddCourseFragment.course.clientUid = mUser.uid;
        AddCourseFragment.course.clientName = mUser.username;
        AddCourseFragment.course.clientTel = mUser.tel;
        AddCourseFragment.course.chauffeurUid = "";
        AddCourseFragment.course.chauffeurName = "";
        AddCourseFragment.course.chauffeurTel = "";
        AddCourseFragment.course.stat = "Draft";
        if (TextUtils.isEmpty(AddCourseFragment.course.courseUid)) {
            // push().getKey() makes a new unique key on the device, without waiting for the
            // server.
            AddCourseFragment.course.courseUid = mDatabase.child("courses").push().getKey();
        }
        // setValue replaces the whole node under this key with the draft.
        mDatabase.child("courses").child(AddCourseFragment.course.courseUid).setValue(AddCourseFragment.course);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AddCourseFragment addCourseFragment = new AddCourseFragment();
        NewCourseFragement.isSearchDepart = false;
        fragmentTransaction.add(R.id.main_content, addCourseFragment);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            fragmentTransaction.commit();
        }
    }

    /**
     * Either location permission is enough to start the service.
     */
    private void myService() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // From Android 8.0 (API 26) the service must be started in the foreground, and it must
            // then call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(context, MyService.class));
            } else {
                startService(new Intent(context, MyService.class));
            }
        }

    }

    /**
     * Request code 1000, which permissions() uses, starts MyService once location is granted, and
     * any refusal shows the denied toast. As this request keeps the booking form's own from being
     * shown, a granted location has the form look for the device position again. Codes of the
     * fragments' own requests go on to them through super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case locationRequestCode:
                myService();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
                // Fine location is checked again here rather than read from grantResults, so the
                // form refreshes only when fine location is actually held.
                if (Permissions.Check_FINE_LOCATION(this) && fragment instanceof AddCourseFragment)
                    ((AddCourseFragment) fragment).showMarkers();
                // At most one toast is shown, on the first refusal. A cancelled request delivers
                // an empty array and shows none.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:mainsssss ");
    }

    /**
     * The header reads mUser without a null check, so it relies on a user having been loaded from
     * App.
     */
    public void hambergerClick(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            drawer.closeDrawer(GravityCompat.START);
        }
        // The header is filled once. Later changes to mUser do not reach it during this activity's
        // life.
        if (imagePerson == null) {
            imagePerson = findViewById(R.id.imagePersonMain2);
            pseudomenu = findViewById(R.id.pseudomenu);
            mailmenu = findViewById(R.id.mailmenu);
            pseudomenu.setText(mUser.username);
            mailmenu.setText(mUser.email);
            Drawable d = icon(mUser.sex, mUser.disponible);
            imagePerson.setImageDrawable(d);
        }
    }

    /**
     * The missing permissions are asked in one request with code 1000, as only one request may run
     * at a time. The result arrives later through onRequestPermissionsResult.
     */
    public void permissions() {
        List<String> missing = new ArrayList<>();
        if (!Permissions.Check_FINE_LOCATION(this))
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!Permissions.Check_COARSE_LOCATION(this))
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!Permissions.Check_CALL_PHONE(this))
            missing.add(Manifest.permission.CALL_PHONE);

        // When every permission is already held, no request is made and onRequestPermissionsResult
        // is not called, so MyService starts only through onCreate.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), locationRequestCode);
    }

    /**
     * The active course comes from App, not from the database, and is passed as an intent extra
     * together with the user uid.
     */
    private void startCourseActive() {
        Course course = ((App) getApplication()).getMyActiveCourse();
        if (course != null) {
            Intent intent = new Intent(this, CourseNotification.class);
            intent.putExtra("course", course);
            intent.putExtra("userUid", ((App) getApplication()).getUserUid());
            startActivity(intent);
        }
    }
}
