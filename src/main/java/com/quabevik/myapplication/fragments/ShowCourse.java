/*
 * Shows one course's details and lets the signed-in client or driver act on it, keeping the screen
 * in step with the course's live database record. On each start, initCourse either keeps a course
 * handed in beforehand and saves its uid, or reloads the last saved uid from the database.
 * showMyCourse then fills the views and calls courseStat, whose live listener sets the buttons for
 * the role and status and reveals the layout. A confirmed finish or cancellation is archived,
 * removed from the live courses and counted on both users; cancellation also clears the drivers'
 * commande entries. A rating adds to the driver's note total. onStop detaches the listener.
 */
package com.quabevik.myapplication.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.util.App;
import com.quabevik.myapplication.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowCourse extends Fragment {

    /**
     * Child names under the database root: courseStat listens below COURSE_ENITY, while loading
     * and archiving use the courses_entity string resource.
     */
    static final String USER_ENITY = "users";
    static final String COURSE_ENITY = "courses";
    static final String TAG = "ShowCourseTAG";
    /**
     * Dialog type keys carried from showDialog to setView and yesClicked; any other value gives a
     * dialog with no body and a Yes that does nothing.
     */
    static final String RATING_TYPE = "rating";
    static final String CANCEL_TYPE = "cancel";
    /**
     * Status written on a confirmed cancellation; editCourse compares against it to decide whether
     * commandes are deleted, while fieldStat picks the counter by the annulee resource instead.
     */
    static final String ANNULEE_STAT = "Annulée";

    private TextView mDepartTv, mDepartDetailTv, mDateDepartTv,
            mArriveeTv, mArriveeDetailTv, mDateArriveeTv,
            mDisatnceTv, mPrixTv, mDureeTv, mClientTv, mTimeTv;
    private ImageView mImage;
    private TextView mChauffeurTv;
    private RatingBar ratingBar2;
    /**
     * Built anew by setView for each dialog and read by yesClicked once Yes is pressed.
     */
    RatingBar ratingBar;
    EditText motifInput;
    /**
     * May be set before the fragment starts; if it is null, initCourse reloads the course from the
     * saved uid, and every live snapshot in courseStat replaces it.
     */
    public Course course;
    private ImageButton mDireDepBtn, mMapDepBtn, mDireArrBtn, mMapArrBtn;
    private DatabaseReference mDatabase;
    private LinearLayout myShowCourseLy;
    FrameLayout fl;
    Button terminerBtn, annulerBtn;
    /**
     * Read from App in onCreateView; it selects what the terminer button does and which status
     * branches courseStat applies.
     */
    private boolean isClient;
    /**
     * Set to "Terminée" only when a driver sees the status "En cours"; the terminer button passes
     * it to editCourse.
     */
    String actionChauffeur;
    /**
     * Driver uids whose commande list holds the cancelled course; iCourseDel counts completed
     * removals so the return to Main2Activity happens once all have finished.
     */
    List<String> coursesToDelete;
    int iCourseDel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: ");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        fl = (FrameLayout) inflater.inflate(R.layout.fragment_show_course, container, false);
        // The fragment must be attached here, since the role comes from the activity's App
        // instance.
        isClient = ((App) getActivity().getApplication()).isClient();

        // Initialize Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // terminerBtn is bound to the accepterBtn view and annulerBtn to refuserBtn; their labels
        // and states are set later by courseStat.
        terminerBtn = fl.findViewById(R.id.accepterBtn);
        annulerBtn = fl.findViewById(R.id.refuserBtn);
        mDepartTv = fl.findViewById(R.id.departTv);
        mDepartDetailTv = fl.findViewById(R.id.duDetailTv);
        mDateDepartTv = fl.findViewById(R.id.dateDepartTv);
        mArriveeTv = fl.findViewById(R.id.arriveeTv);
        mArriveeDetailTv = fl.findViewById(R.id.auDetailTv);
        mDateArriveeTv = fl.findViewById(R.id.dateArriveeTv);
        mDisatnceTv = fl.findViewById(R.id.distanceTv);
        mPrixTv = fl.findViewById(R.id.prixTv);
        mDureeTv = fl.findViewById(R.id.dureeTv);
        mTimeTv = fl.findViewById(R.id.timeTv);
        mImage = fl.findViewById(R.id.imageCC);
        mDireDepBtn = fl.findViewById(R.id.direDepBtn);
        mMapDepBtn = fl.findViewById(R.id.mapDepBtn);
        mDireArrBtn = fl.findViewById(R.id.dirArrBtn);
        mMapArrBtn = fl.findViewById(R.id.mapArrBtn);
        myShowCourseLy = fl.findViewById(R.id.showCourseLy);
        mClientTv = fl.findViewById(R.id.clientTv);

        Log.i(TAG, "onCreateView: ");
        return fl;
    }

    /**
     * Runs on every onStart; setOnClickListener replaces the earlier listener, so repeated starts
     * do not stack handlers.
     */
    private void initListners() {

        terminerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A client taps this to rate the driver, while a driver confirms the status stored
                // in actionChauffeur.
                if (isClient) {
                    showDialog(RATING_TYPE);
                } else {
                    editCourse(actionChauffeur);
                }
            }
        });

        annulerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both roles cancel through the motif dialog.
                showDialog(CANCEL_TYPE);
            }
        });

        mDireDepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route and map buttons differ only in the URI scheme and in which end of the
                // course they open.
                gotoMaps("google.navigation", true);
            }
        });
        mMapDepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMaps("geo", true);
            }
        });

        mDireArrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMaps("google.navigation", false);
            }
        });
        mMapArrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMaps("geo", false);
            }
        });
    }

    /**
     * Saving the uid of a handed-in course lets a later start, with course null, reload the same
     * course from the database.
     */
    private void initCourse() {
        if (course == null) {
            findLastCourse();
        } else {
            saveCourseInMemory(course.courseUid);
            showMyCourse();
        }

    }

    /**
     * Reads the saved course once. If the node holds nothing, course becomes null, showMyCourse
     * throws on its first field and logs it, and the layout stays hidden.
     */
    private void findLastCourse() {
        mDatabase.child(getString(R.string.courses_entity))
                .child(getCourseMemory())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        ShowCourse.this.course = dataSnapshot.getValue(Course.class);
                        showMyCourse();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Fills the read-only fields, swapping in the driver's name and picture for a client, then
     * subscribes with courseStat. An exception anywhere is logged, and since only courseStat
     * reveals the layout, the screen stays hidden.
     */
    private void showMyCourse() {
        try {
            mDepartTv.setText(course.du);
            mDepartDetailTv.setText(course.duDetail);
            // Day/month/year with a 24-hour clock; the arrival date uses the same pattern.
            CharSequence string = DateFormat.format("dd/MM/yyyy HH:mm", course.dateDepart);
            mDateDepartTv.setText(string);

            mArriveeTv.setText(course.au);
            mArriveeDetailTv.setText(course.auDetail);
            string = DateFormat.format("dd/MM/yyyy HH:mm", course.dateArrivee);
            mDateArriveeTv.setText(string);

            mDisatnceTv.setText(course.distanceHReadable);

            String prix = course.prix + " DA";
            mPrixTv.setText(prix);

            mDureeTv.setText(course.duree);

            // Shows the client's name by default; for a client it is overwritten just below with
            // the driver's name.
            mClientTv.setText(course.clientName);
            Log.d(TAG, "showMyCourse: " + course.chauffeurName);
            if (isClient) {
                mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.chomme, null));
                mClientTv.setText(course.chauffeurName);
                Log.d(TAG, "showMyCourse: " + course.chauffeurName);
                String time = "Durée d'arrivée Chauffeur: " + course.dureeChauffeur;
                // The driver's arrival time line appears only when dureeChauffeur has text,
                // otherwise it is cleared.
                if (!TextUtils.isEmpty(course.dureeChauffeur)) {
                    mTimeTv.setText(time);
                } else {
                    mTimeTv.setText("");
                }

            }
            courseStat();
        } catch (Exception ex) {
            Log.e("showAllErrors", "initCourse: ", ex);
        }
    }

    /**
     * Stores the uid in the activity's private preferences; apply writes to disk in the background
     * but updates the in-memory value at once, so getCourseMemory sees it immediately.
     */
    void saveCourseInMemory(String courseUID) {
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastCourseUIDShowCourse", courseUID);
        editor.apply(); // store data in background
    }

    String getCourseMemory() {
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        return prefs.getString("lastCourseUIDShowCourse", "");
    }

    /**
     * Not cancelable, so only Yes or No closes it; Yes hands the same type to yesClicked, which
     * reads the view that setView built.
     */
    void showDialog(String type) {

        View layout = setView(type);
        String title = "";
        if (CANCEL_TYPE.equals(type)) {
            title = "Veuiller introduir motif SVP";
        } else {
            title = "Séléctionner une Acction!";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        yesClicked(type);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        // The body view is attached to the created dialog before it is shown.
        alert.setView(layout);
        alert.show();
    }

    /**
     * Rating gives a five-star bar in whole steps, so getRating returns 0 to 5; cancel gives a
     * single text field for the motif.
     */
    private View setView(String type) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = null;

        if (RATING_TYPE.equals(type)) {
            LinearLayout ll = new LinearLayout(getContext());
            ratingBar = new RatingBar(getContext());
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1.0f);
            ratingBar.setLayoutParams(params);
            ll.setLayoutParams(params);
            ll.addView(ratingBar);
            view = ll;
        } else if (CANCEL_TYPE.equals(type)) {
            motifInput = new EditText(getContext());
            motifInput.setLayoutParams(params);
            view = motifInput;
        }

        return view;

    }

    /**
     * The motif is stored in course before editCourse, so the archived copy carries it.
     */
    private void yesClicked(String type) {
        if (RATING_TYPE.equals(type)) {
            giveNote(ratingBar.getRating());
        } else if (CANCEL_TYPE.equals(type)) {
            course.motifAnnulation = motifInput.getText().toString();
            editCourse(ANNULEE_STAT);
        }
    }


    /**
     * Asks a second confirmation showing "Course " plus the status. On confirm, a cancellation
     * starts commande deletion while archiving runs at the same time, and both paths end in
     * gotoMain2Activity.
     */
    private void editCourse(String stat) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setMessage("Course " + stat)
                .setCancelable(false)
                .setPositiveButton("Confirmer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ANNULEE_STAT.equals(stat)) {
                            deleteAllCourseCommande(course);
                        }
                        // The status is set before archivedCourse copies course, so the archive
                        // holds the final status.
                        course.stat = stat;
                        archivedCourse(stat);
                    }
                })
                .setNegativeButton("Non", null)
                .show();
    }

    /**
     * Writes the copy into the history node under the course uid. Only after that succeeds does it
     * write the status, remove the live course, count it on both users and return to
     * Main2Activity; if the write fails, nothing further happens.
     */
    private void archivedCourse(String stat) {
        Course courseToDel = AppUtil.copy(course);
        mDatabase
                .child(getString(R.string.courseshist_entity))
                .child(courseToDel.courseUid)
                .setValue(courseToDel)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The final status reaches every screen that follows the live course
                        // before the course is removed.
                        mDatabase.child(getString(R.string.courses_entity))
                                .child(course.courseUid).child("stat").setValue(stat);
                        mDatabase.child(getString(R.string.courses_entity))
                                .child(course.courseUid)
                                .removeValue();

                        // Driver and client are counted separately, and a user with an empty uid
                        // is skipped inside editCountByStat.
                        editCountByStat(stat, course.chauffeurUid);
                        editCountByStat(stat, course.clientUid);

                        gotoMain2Activity();

                    }
                });
    }

    /**
     * Reads users/uid/field once, adds one and writes it back: an absent counter becomes 1 and 4
     * becomes 5. fieldStat picks courseAnnulee for the annulee status and courseTerminee for
     * anything else.
     */
    void editCountByStat(String stat, String uid) {
        if (!TextUtils.isEmpty(uid)) {
            DatabaseReference mCounterRef =FirebaseDatabase.getInstance().getReference()
                    .child(USER_ENITY).child(uid).child(fieldStat(stat));

            mCounterRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    long value = 0;
                    if (snapshot != null && snapshot.getValue() != null) {
                        // Firebase returns whole numbers as Long.
                        value = (long) snapshot.getValue();
                    }
                    value++;
                    mCounterRef.setValue(value);

                    // Revenue is added only for finished courses, for the driver and the client
                    // alike.
                    if (getString(R.string.terminee).equals(stat)) {
                        editRecette(uid);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "editCountByStat: ", databaseError.toException());
                }
            });
        }

    }

    /**
     * Adds the course price to users/uid/recette and writes a double: a stored 1200 plus a price
     * of 300 becomes 1500.0. It reads course when the callback runs, not when it was called.
     */
    void editRecette(String uid) {
        DatabaseReference mCounterRef = FirebaseDatabase.getInstance().getReference()
                .child(USER_ENITY).child(uid).child("recette");

        mCounterRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                double value = 0;
                if (snapshot != null && snapshot.getValue() != null) {
                    // whole amounts are read back as Long
                    value = ((Number) snapshot.getValue()).doubleValue();
                }
                value = value + course.prix;
                mCounterRef.setValue(value);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "editRecette: ", databaseError.toException());
            }
        });
    }

    private String fieldStat(String stat) {
        return getString(R.string.annulee).equals(stat) ? "courseAnnulee" : "courseTerminee";
    }

    /**
     * Keeps a running sum rather than an average: a total of 12 and a rating of 4 become 16.0. The
     * return to Main2Activity waits until the write succeeds.
     */
    void giveNote(float valueNote) {
        DatabaseReference mCounterRef = FirebaseDatabase.getInstance().getReference().child(USER_ENITY).child(course.chauffeurUid).child("noteChauffeur");

        mCounterRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long value = 0;
                if (snapshot != null && snapshot.getValue() != null) {
                    value = (long) snapshot.getValue();
                }

                mCounterRef.setValue(value + valueNote).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        gotoMain2Activity();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "giveNote: ", databaseError.toException());
            }
        });
    }

    /**
     * Kept in fields so onStop can detach the same listener from the same query.
     */
    ValueEventListener valueCourseEventListener;
    Query mCourseRef;

    /**
     * Each live change refreshes the driver's arrival time, replaces course, sets the buttons for
     * the role and status, then shows the layout.
     */
    void courseStat() {
        mCourseRef = FirebaseDatabase.getInstance().getReference().child(COURSE_ENITY).child(course.courseUid);

        valueCourseEventListener = new ValueEventListener() {
            // Makes sure the history node is read at most once per listener; a second empty
            // snapshot just returns.
            boolean archiveRead;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    Course value = dataSnapshot.getValue(Course.class);
                    // A finished or cancelled course is archived, then removed from the live
                    // courses: its archived copy, read once, gives the final status.
                    if (value == null) {
                        if (!archiveRead) {
                            archiveRead = true;
                            // The archived snapshot goes through this same listener, so the final
                            // status sets the buttons exactly as a live one would.
                            mDatabase.child(getString(R.string.courseshist_entity)).child(course.courseUid)
                                    .addListenerForSingleValueEvent(this);
                        }
                        return;
                    }
                    if (!TextUtils.isEmpty(value.dureeChauffeur)) {
                        String time = "Durée d'arrivée Chauffeur: " + value.dureeChauffeur;
                        mTimeTv.setText(time);
                    } else {
                        mTimeTv.setText("");
                    }
                    // Later actions such as archiving and rating use this latest server copy.
                    course = value;

                    if (isClient) {
                        Log.d("initCourseTAG", "CLIENTonDataChange: " + value.stat);
                        // Client states: "En cours" and en_attente lock terminer but allow
                        // cancelling; refusee opens AddCourseFragment; terminee keeps terminer
                        // enabled so the client can rate; annulee locks everything.
                        if ("En cours".equals(value.stat)) {
                            terminerBtn.setText("Course en cours");
                            terminerBtn.setEnabled(false);
                            annulerBtn.setEnabled(true);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        } else if (getString(R.string.refusee).equals(value.stat)) {
                            FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                            AddCourseFragment addCourseFragment = new AddCourseFragment();
                            // The static course field is set before the fragment is added so
                            // AddCourseFragment can start from the refused course.
                            AddCourseFragment.course = value;
                            tr.add(R.id.main_content, addCourseFragment);
                            // Committing after state is saved throws IllegalStateException, so the
                            // transaction is committed only while at least STARTED and is
                            // otherwise dropped.
                            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                tr.commit();
                            }
                        } else if (getString(R.string.en_attente).equals(value.stat)) {
                            terminerBtn.setText("En attente d'une réponse");
                            terminerBtn.setEnabled(false);
                            annulerBtn.setEnabled(true);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        } else if (getString(R.string.terminee).equals(value.stat)) {
                            terminerBtn.setText(getString(R.string.terminee));
                            terminerBtn.setEnabled(true);
                            annulerBtn.setVisibility(View.INVISIBLE);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        } else if (getString(R.string.annulee).equals(value.stat)) {
                            terminerBtn.setText(getString(R.string.annulee));
                            terminerBtn.setEnabled(false);
                            annulerBtn.setVisibility(View.INVISIBLE);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        }
                    } else {
                        Log.d("initCourseTAG", "CHAUFFEURonDataChange: " + value.stat);
                        // For a driver, only "En cours" arms terminer with the finish action;
                        // terminee and annulee lock it, and other statuses leave the buttons
                        // unchanged.
                        if ("En cours".equals(value.stat)) {
                            actionChauffeur = "Terminée";
                            terminerBtn.setText("Terminer course");
                            terminerBtn.setEnabled(true);
                            annulerBtn.setEnabled(true);
                        } else if (getString(R.string.terminee).equals(value.stat)) {
                            Log.d("initCourseTAG", "TTTT" + terminerBtn.isEnabled() + "termineeonDataChange: " + value.stat);
                            terminerBtn.setText(getString(R.string.terminee));
                            terminerBtn.setEnabled(false);
                            annulerBtn.setVisibility(View.INVISIBLE);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        } else if (getString(R.string.annulee).equals(value.stat)) {
                            terminerBtn.setText(getString(R.string.annulee));
                            terminerBtn.setEnabled(false);
                            annulerBtn.setVisibility(View.INVISIBLE);
                            terminerBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_google_signin_btn_text_light_disabled));
                        }
                    }
                    // Reached only after a non-null snapshot is handled without exception.
                    myShowCourseLy.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Log.e("MyException", "onDataChange: ", ex);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "courseStat: ", databaseError.toException());
            }
        };

        // Fires once with the current value and then on every change until onStop removes it; each
        // start registers a new listener, and onStop detaches the latest.
        mCourseRef.addValueEventListener(valueCourseEventListener);
    }

    private void gotoMain2Activity() {
        Intent intent = new Intent(getContext(), Main2Activity.class);
        // A cancellation both deletes the commandes and archives, and each then comes here; the
        // second start finds Main2Activity on top and opens no other.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Returns quietly without a course or context. The geo form uses %f with Locale.ENGLISH, so
     * coordinates 36.75 and 3.06 become "geo:36.750000,3.060000" with a dot on every device; the
     * navigation form joins Double.toString values.
     */
    private void gotoMaps(String protocol, boolean isDep) {
        if (course == null || getContext() == null) {
            return;
        }
        String locationName;
        double locLat, locLong;
        if (isDep) {
            locationName = course.du;
            locLat = course.duLat;
            locLong = course.duLong;
        } else {
            locationName = course.au;
            locLat = course.auLat;
            locLong = course.auLong;
        }
        Uri gmmIntentUri;
        if ("geo".equals(protocol)) {
            gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f", locLat, locLong));
        } else {
            gmmIntentUri = Uri.parse("google.navigation" + ":q=" + locLat + "," + locLong);
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pinned to the Google Maps package, so another map app is not offered.
        mapIntent.setPackage("com.google.android.apps.maps");
        getContext().startActivity(mapIntent);
    }

    /**
     * Detaching while stopped keeps snapshots from updating views off screen; onStart attaches a
     * fresh listener.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (mCourseRef != null) {
            mCourseRef.removeEventListener(valueCourseEventListener);
        }
    }

    /**
     * The layout is hidden until courseStat handles its first snapshot, and the course is reloaded
     * on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        myShowCourseLy.setVisibility(View.INVISIBLE);
        initListners();
        initCourse();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    /**
     * Reads the whole commandeschauffeur node once, laid out as driver then course entries. For
     * each entry whose courseUid matches, it collects the entry's own chauffeurUid, which
     * deletCoursesCommande later uses as the child key.
     */
    private void deleteAllCourseCommande(Course mCourse) {
        DatabaseReference mCommandesChauffeurRef = FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.commandeschauffeur));
        mCommandesChauffeurRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Rebuilt on each call, so a second cancellation does not reuse earlier uids.
                coursesToDelete = new ArrayList<>();
                for (DataSnapshot chauffeurDataSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot courseDataSnapshot : chauffeurDataSnapshot.getChildren()) {
                        Course course = courseDataSnapshot.getValue(Course.class);
                        if (course.courseUid.equals(mCourse.courseUid)) {
                            coursesToDelete.add(course.chauffeurUid);
                        }
                    }

                }
                deletCoursesCommande(mCommandesChauffeurRef, mCourse.courseUid);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "deleteAllCourseCommande: ", databaseError.toException());
            }
        });

    }

    /**
     * Resets the counter and removes driver/courseUid for each collected uid; the success that
     * brings the count to the list size navigates, so with three drivers it is the third. An empty
     * list removes nothing, and navigation then comes only from the archive path.
     */
    private void deletCoursesCommande(DatabaseReference databaseReference, String courseUid) {
        iCourseDel = 0;
        for (String chauffeurUid : coursesToDelete) {
            databaseReference
                    .child(chauffeurUid)
                    .child(courseUid)
                    .removeValue()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            iCourseDel++;
                            if (iCourseDel == coursesToDelete.size()) {
                                gotoMain2Activity();
                            }

                        }
                    });
        }

    }
}
