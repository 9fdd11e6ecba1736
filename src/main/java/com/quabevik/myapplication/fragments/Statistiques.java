/*
 * Shows the signed-in user's statistics: name, counts of completed and cancelled courses, an
 * avatar, an average rating and, for drivers only, takings and commission. onCreateView reads the
 * uid and role from App, hides the takings block for clients, then calls statCourse. statCourse
 * builds a query on the user's node and attaches a listener that fills the views each time data
 * arrives. The query and listener fields are shared by statCourse and onDestroy, which detaches
 * the listener.
 */
package com.quabevik.myapplication.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.util.App;

public class Statistiques extends Fragment {

    private TextView mNameUserTv,mNbrEffTv,mNbrAnnuTv,mNtRecette,mNtCommission;
    private RatingBar ratingBar;
    private ImageView imgId;
    private LinearLayout mRecetteLay;
    /**
     * Read once in onCreateView and used later by the listener and by icon() to choose what to
     * show.
     */
    private boolean isClient;
    private String TAG = "StatistiquesTAG";
    private String myUserUid;
    private long nbrCourseAnnulee;
    private double montantCourse;

    Query query;
    ValueEventListener valueEventListener;
    public Statistiques() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fl = (FrameLayout)inflater.inflate(R.layout.fragment_statistiques, container, false);

        // getmUser() must return a user with a uid here, because the query path is built from it.
        myUserUid = ((App)getActivity().getApplication()).getmUser().uid;
        isClient = ((App) getActivity().getApplication()).isClient();

        mNameUserTv = fl.findViewById(R.id.nameUserTv);
        mNbrEffTv = fl.findViewById(R.id.nbrEffTv);
        mNbrAnnuTv = fl.findViewById(R.id.nbrAnnuTv);
        mNtRecette = fl.findViewById(R.id.mntRecette);
        mNtCommission = fl.findViewById(R.id.mntCommission);
        imgId = fl.findViewById(R.id.imgId);
        ratingBar = fl.findViewById(R.id.ratingBar);
        mRecetteLay = fl.findViewById(R.id.recetteLay);

        if (isClient){
            // INVISIBLE hides the takings block but keeps its space in the layout.
            mRecetteLay.setVisibility(View.INVISIBLE);
        }
        statCourse();
        return fl;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    public void statCourse(){
        Log.d(TAG, "statCourse: "+myUserUid);
        // A view created again replaces the listener, so the one before is detached first.
        if (query != null)
            query.removeEventListener(valueEventListener);
        // The path is the users entity name from resources followed by the uid, so only this
        // user's node is read.
        query = FirebaseDatabase.getInstance().getReference(getString(R.string.users_entity)).child(myUserUid);
        valueEventListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);

                if (user != null) {
                    mNameUserTv.setText(user.username);
                    // Missing counts are treated as zero, so the text shows "0" rather than
                    // "null".
                    if (user.courseTerminee == null){
                        user.courseTerminee = 0L;
                    }
                    if (user.courseAnnulee == null){
                        user.courseAnnulee = 0L;
                    }

                    mNbrEffTv.setText(""+user.courseTerminee);
                    mNbrAnnuTv.setText(""+user.courseAnnulee);
                    if (!isClient){
                        // The int cast drops any fraction, so takings of 1499.9 would show as
                        // "1499 DA".
                        int recette = (int) user.recette;
                        // Zero or negative takings show a bare "0" with no currency suffix in both
                        // fields, and no commission is worked out.
                        if (recette>0) {
                            String s = recette + " DA";
                            mNtRecette.setText(s);
                            s = calculerCommission(user);
                            mNtCommission.setText(s);
                        }
                        else {
                            mNtRecette.setText("0");
                            mNtCommission.setText("0");
                        }
                    }


                    imgId.setImageDrawable(icon(user.sex));
                    if (user.courseTerminee!= null && user.courseTerminee>0) {
                        // The rating is the sum of notes divided by completed courses; the cast
                        // makes the division floating point, so notes 18 over 4 courses gives 4.5.
                        // The check above keeps the divisor above zero.
                        float rating = (float) user.noteChauffeur/user.courseTerminee;
                        ratingBar.setRating(rating);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * The commission is a percentage of takings, truncated to an int: takings 2000 at 15 gives
     * 2000 * 15 / 100 = 300, so "300 DA".
     */
    private String calculerCommission(User u) {
        double c = u.commission;
        double recette = u.recette;
        return ((int)(recette * c/100)) + " DA";
    }

    /**
     * Clients always get the client icon. For drivers, only the exact string "HOMME" selects the
     * male icon; any other value, including null, selects the female icon.
     */
    public Drawable icon(String sex) {
        Drawable drawable;
        if (isClient){
            return ResourcesCompat.getDrawable(getResources(),R.drawable.client,null);
        }
        else
        if ("HOMME".equals(sex)) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.chomme, null);
        } else {
            drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.cfemme,null);
        }
        return drawable;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching here stops callbacks from writing to the views after the fragment is
        // destroyed.
        query.removeEventListener(valueEventListener);
    }
}
