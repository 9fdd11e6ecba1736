/*
 * Shows an incoming course offer to a driver and lets them accept or refuse it. The course and
 * user uid come from the launching intent. A live listener on the course closes the screen when
 * another party changes it. Accepting rereads the course and loads the driver's record. It then
 * fetches directions from the driver to the pickup point on a worker thread and saves the course
 * in a Firebase transaction that only one driver can win. The winner is marked unavailable, the
 * order is deleted and the client is called. A shared ringtone player is stopped on every exit
 * path.
 */
package com.quabevik.myapplication;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.util.App;

public class CourseNotification extends AppCompatActivity {
    private static final String TAG = "CourseNotificationTAG";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the call-permission reply.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 14555;
    private Course mCourse;
    private int mNotifId;
    /**
     * Set when the activity is opened from the notification's accept action; initCourse then
     * accepts without a tap.
     */
    private boolean mAccept;
    private String mUserUid;
    /**
     * Holds the client's number while the call permission is requested, so the result callback can
     * still dial it.
     */
    String telClient = "";
    private ImageView mImage;
    private TextView mDepartTv, mDateDepartTv, mArriveeTv, mDateArriveeTv, mDisatnceTv, mDureeTv, mPrixTv, mDepartDetailTv, mArriveeDetailTv, mClientTv, mChauffeurTv;

    Button mAccepterBtn, mRefuserButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_notification);
        // The course is also stored in the application object.
        mCourse = (Course) getIntent().getSerializableExtra("course");
        ((App)getApplication()).setMyActiveCourse(mCourse);
        mUserUid = getIntent().getStringExtra("userUid");
        initView(mCourse);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only a launch from a notification with an id other than -1 cancels that notification and
        // reads the accept action.
        if (getIntent().getStringExtra("NOTIFY_ID") != null && Integer.valueOf(getIntent().getStringExtra("NOTIFY_ID")) != -1) {
            notificationManager.cancel(Integer.valueOf(getIntent().getStringExtra("NOTIFY_ID")));
            mAccept = "accept".equals(getIntent().getAction());
            Log.d("NotifCourse", "accepterCourse: " + getIntent().getAction());
        }

        // Must follow initView, because initCourse writes into the views found there.
        initCourse(mCourse);
    }


    private void initView(final Course course) {
        mDepartTv = findViewById(R.id.departTv);
        mDateDepartTv = findViewById(R.id.dateDepartTv);
        mArriveeTv = findViewById(R.id.arriveeTv);
        mDateArriveeTv = findViewById(R.id.dateArriveeTv);

        mDisatnceTv = findViewById(R.id.distanceTv);
        mDureeTv = findViewById(R.id.dureeTv);
        mPrixTv = findViewById(R.id.prixTV);
        mDepartDetailTv = findViewById(R.id.duDetailTv);
        mArriveeDetailTv = findViewById(R.id.auDetailTv);
        mClientTv = findViewById(R.id.clientTv);


        mAccepterBtn = findViewById(R.id.accepterBtn);
        mRefuserButton = findViewById(R.id.refuserBtn);

        mAccepterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accepterCourse(course);

            }
        });
        mRefuserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refuserCourseCommande();
            }
        });


    }

    DatabaseReference mCourseRef;
    ValueEventListener valueCourseEventListener;

    /**
     * Keeps the screen open only while the course exists and is still en_attente; deletion or a
     * status change made elsewhere finishes it and stops the ringtone. A course taken by this
     * driver keeps it open until the client's call is placed or refused.
     */
    void checkStat(Course course) {
        mCourseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.courses_entity)).child(course.courseUid);
        valueCourseEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    CourseNotification.this.finish();
                    stopPlaying();
                }
                Course c = dataSnapshot.getValue(Course.class);
                // With a null mUserUid no driver matches, so any change away from en_attente
                // closes the screen.
                if (c != null && !getString(R.string.en_attente).equals(c.stat) && (mUserUid == null || !mUserUid.equals(c.chauffeurUid))) {
                    CourseNotification.this.finish();
                    stopPlaying();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CourseNotification.this.finish();
                stopPlaying();
                Log.e(TAG, "checkStat: ", databaseError.toException());

            }
        };

        mCourseRef.addValueEventListener(valueCourseEventListener);

    }

    @Override
    protected void onDestroy() {
        // mCourseRef stays null if checkStat never ran; removing the listener stops callbacks from
        // finishing a destroyed activity.
        if (null != mCourseRef) {
            mCourseRef.removeEventListener(valueCourseEventListener);
        }
        super.onDestroy();
    }

    private void initCourse(Course course) {
        Log.d(TAG, "initCourse: " + 0);
        mCourse = course;
        // The status listener is attached before the views are filled, so a course already taken
        // closes the screen at once.
        checkStat(course);

        mDepartTv.setText(mCourse.du);
        mDepartDetailTv.setText(mCourse.duDetail);
        CharSequence dd = DateFormat.format("dd/MM/yyyy HH:mm", mCourse.dateDepart);
        mDateDepartTv.setText(dd);
        mArriveeTv.setText(mCourse.au);
        mArriveeDetailTv.setText(mCourse.auDetail);
        CharSequence da = DateFormat.format("dd/MM/yyyy HH:mm", mCourse.dateArrivee);
        mDateArriveeTv.setText(da);
        mDisatnceTv.setText(mCourse.distanceHReadable);
        mDureeTv.setText(mCourse.duree);

        // Price is shown with the currency suffix, e.g. 1500 becomes "1500 DA".
        String prix = mCourse.prix + " DA";
        mPrixTv.setText(prix);
        mClientTv.setText(mCourse.clientName);
        if (mAccept) {
            accepterCourse(course);
        }
    }


    /**
     * Refusing only removes this course from the driver's own commandeschauffeur list under
     * mUserUid. The course node and the order are left for other drivers.
     */
    private void refuserCourseCommande() {
        stopPlaying();
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mCourseChauffeurRef = mDatabase.getReference().child(getString(R.string.commandeschauffeur)).child(mUserUid).child(mCourse.courseUid);
        mCourseChauffeurRef.removeValue();
        this.finish();

    }

    /**
     * Removes the order entry keyed by the course uid. It is called only after the accepting
     * transaction has committed.
     */
    private void deleteCourseCommande(String courseUid) {

        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mCommandeRef = mDatabase.getReference().child(getString(R.string.commandes_entity)).child(courseUid);
        mCommandeRef.removeValue();
    }


    /**
     * Rereads the course once instead of trusting the intent's copy. Only a course still
     * en_attente continues to findUser. Any other status, or a failed read, leaves everything
     * unchanged.
     */
    private void accepterCourse(final Course course) {

        stopPlaying();
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();

        DatabaseReference mChaufferCourseRef = mDatabase.getReference().child(getString(R.string.courses_entity))
                .child(course.courseUid);
        mChaufferCourseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Course c = dataSnapshot.getValue(Course.class);
                if (c != null) {
                    Log.d(TAG, "accepterCourse: " + c.stat);
                    if (getString(R.string.en_attente).equals(c.stat)) {
                        // The new status is only local here; editCourse writes it in a transaction.
                        c.stat = getString(R.string.en_cours);
                        findUser(c);

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "accepterCourse: ", databaseError.toException());

            }
        });

    }

    /**
     * If permission is already granted, the call is placed and the screen closes here. Otherwise
     * closing waits for onRequestPermissionsResult.
     */
    public void appelerClient(String tel) {
        Log.d(TAG, "appelerClient: ");
        telClient = tel;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "appelerClient:0 ");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            Log.d(TAG, "appelerClient:1 ");
            callPhone(tel);
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            // grantResults is empty when the request is interrupted; a denial drops the call
            // without any message. Either way the accepted course's screen then closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone(telClient);
            }
            finish();
        }
    }

    /**
     * ACTION_CALL needs CALL_PHONE, so the permission is checked again before starting it.
     * Main2Activity is started first so that the call screen lands on top of it.
     */
    private void callPhone(String tel) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + tel));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "callPhone: " + Uri.parse("tel:" + tel));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "callPhone: in prodeerr");
            startActivity(new Intent(CourseNotification.this, Main2Activity.class));
            startActivity(intent);
        }
    }

    /**
     * Asks for directions from the driver's position to the pickup point (duLat, duLong); await
     * blocks its own thread until the reply arrives, as the main thread may not wait on the
     * network, and the course is then edited on the main thread. A failure is shown.
     */
    public void duration(Course course, User user) {
        Log.d("duration", "directions: -1");
        // Both ends are passed as "lat,long" text, e.g. "36.75,3.06".
        String dd = user.latitud + "," + user.longitud;
        String aa = course.duLat + "," + course.duLong;
        // The driver is written into the course here, so the later transaction saves it together
        // with the en_cours status.
        course.chauffeurUid = user.uid;
        course.chauffeurName = user.username;
        // The context is shut down in the finally block, so it is released after both a result and
        // a failure.
        GeoApiContext geoApiContext = new GeoApiContext.Builder().apiKey(getString(R.string.google_maps_key)).build();
        DirectionsApiRequest req = DirectionsApi.getDirections(geoApiContext, dd, aa);

        new Thread() {
            @Override
            public void run() {
                try {
                    final DirectionsResult res = req.await();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each leg of the first route updates the course

                            if (res.routes != null && res.routes.length > 0) {
                                DirectionsRoute route = res.routes[0];

                                if (route.legs != null) {
                                    for (int i = 0; i < route.legs.length; i++) {
                                        DirectionsLeg leg = route.legs[i];
                                        editCourse(course, leg);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e("getLocalizedMessage", "duration: ", ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CourseNotification.this, "Itinéraire introuvable, Veuillez réessayer", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    geoApiContext.shutdown();
                }
            }
        }.start();


    }

    /**
     * Fills in the driver's travel time and distance to pickup and pushes dateArrivee later by the
     * leg's duration. For example, a 600-second leg adds 600000 ms. duration calls this once per
     * leg, so each leg adds its own time and starts its own transaction.
     */
    private void editCourse(Course course, DirectionsLeg leg) {
        try {
            course.dureeChauffeur = leg.duration.humanReadable;
            course.distanceChauffeur = leg.distance.humanReadable;
            course.dateArrivee = course.dateArrivee + leg.duration.inSeconds * 1000;

            FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
            DatabaseReference mRootRef = mDatabase.getReference();
            final DatabaseReference mCourseRef = mRootRef.child(getString(R.string.courses_entity)).child(course.courseUid);
            // Values are copied into finals so the transaction and completion callbacks can use
            // them after this method returns.
            final String telClient = course.clientTel;
            final String courseUid = course.courseUid;
            final String driverUid = course.chauffeurUid;
            final String waiting = getString(R.string.en_attente);

            // Only after the course is saved is the driver marked unavailable, the order deleted
            // and the client called. The save is a transaction that takes the course only while it
            // still waits or is already this driver's, so of two drivers accepting at once only
            // the first gets it.
            mCourseRef
                    .runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                            Course stored = currentData.getValue(Course.class);
                            // Before the server's value is known the first try may see none; it is
                            // then tried again with that value.
                            if (stored == null) {
                                return Transaction.success(currentData);
                            }
                            // The transaction aborts only when the stored course has left
                            // en_attente and belongs to another driver. Being already this
                            // driver's course still lets the write go through.
                            if (!waiting.equals(stored.stat) && !driverUid.equals(stored.chauffeurUid)) {
                                return Transaction.abort();
                            }
                            // The whole local course is written, including the status, the driver,
                            // the route fields and the shifted arrival time.
                            currentData.setValue(course);
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // An aborted or failed transaction, or a course that no longer exists,
                            // ends the flow with no further writes and no call.
                            if (!committed || !dataSnapshot.exists()) {
                                return;
                            }
                            final DatabaseReference mUserRef = mRootRef.child(getString(R.string.users_entity)).child(driverUid);
                            // Availability is stored as the text "false", not a boolean.
                            mUserRef.child("disponible").setValue("false");
                            deleteCourseCommande(courseUid);
                            appelerClient(telClient);
                        }
                    });
        } catch (Exception e) {
            // A leg without duration or distance data throws above and is only logged; nothing is
            // saved for that leg.
            Log.e("ExceptioneditCourse", "editCourse: ", e);
        }
    }


    /**
     * Loads the signed-in driver's record once, using the uid held by the application object, and
     * hands it to duration for routing.
     */
    void findUser(final Course course) {


        final String uid = ((App) getApplication()).getmUser().uid;
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mRef = mDatabase.getReference().child("users").child(uid);
        Log.d(TAG, "findUser:1" + uid);
        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User u = dataSnapshot.getValue(User.class);

                duration(course, u);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "findUser: ", databaseError.toException());

            }
        });
    }


    /**
     * The ringtone player is a static on App shared with other code. Setting it to null after
     * release lets this be called from every exit path without stopping it twice.
     */
    private void stopPlaying() {
        if (App.mediaPlayer != null) {
            App.mediaPlayer.stop();
            App.mediaPlayer.release();
            App.mediaPlayer = null;
        }
    }
}
