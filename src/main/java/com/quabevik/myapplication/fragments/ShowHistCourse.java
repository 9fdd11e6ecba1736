/*
 * Shows one archived course in detail. onCreateView inflates the layout, finds each field view and
 * calls showMyCourse, which copies the course's places, dates, distance, price, duration and
 * person into those views. setmCourse must supply the course first. When the app user is a client,
 * the driver's name, a driver icon and the driver's arrival time are shown instead of the client's
 * name.
 */
package com.quabevik.myapplication.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.util.App;

/**
 * The views are filled once, in onCreateView, so a course set after the view exists is not shown
 * until the view is created again.
 */
public class ShowHistCourse extends Fragment {
    private FrameLayout fl;
    private Course mCourse;

    private DatabaseReference mDatabase;

    private TextView mDepartTv, mDepartDetailTv, mArriveeTv, mArriveeDetailTv,mDisatnceTv,mPrixTv,mDureeTv,mTimeTv,mClientTv,mDateDepartTv,mDateArriveeTv;
    private ImageView mImage;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fl = (FrameLayout)inflater.inflate(R.layout.fragment_show_hist_course, container, false);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        mDepartTv = fl.findViewById(R.id.departTvh);
        mDepartDetailTv = fl.findViewById(R.id.duDetailTvh);
        mDateDepartTv = fl.findViewById(R.id.dateDepartTvh);
        mArriveeTv = fl.findViewById(R.id.arriveeTvh);
        mArriveeDetailTv = fl.findViewById(R.id.auDetailTvh);
        mDateArriveeTv = fl.findViewById(R.id.dateArriveeTvh);
        mDisatnceTv = fl.findViewById(R.id.distanceTvh);
        mPrixTv = fl.findViewById(R.id.prixTvh);
        mDureeTv = fl.findViewById(R.id.dureeTvh);
        mTimeTv = fl.findViewById(R.id.timeTvh);
        mImage = fl.findViewById(R.id.imageCCh);
        mClientTv = fl.findViewById(R.id.clientTvh);
        showMyCourse();

        return fl;
    }
    /**
     * Any failure, such as a null course, is logged by the catch below; views filled before the
     * failing step keep their new text and the rest keep the layout's text.
     */
    private void showMyCourse() {
        try {
            mDepartTv.setText(mCourse.du);
            mDepartDetailTv.setText(mCourse.duDetail);
            // The pattern gives day/month/year followed by 24-hour hours and minutes; the arrival
            // date below uses the same pattern.
            CharSequence format = DateFormat.format("dd/MM/yyyy HH:mm", mCourse.dateDepart);
            mDateDepartTv.setText(format );
            mArriveeTv.setText(mCourse.au);
            mArriveeDetailTv.setText(mCourse.auDetail);
            CharSequence format1 = DateFormat.format("dd/MM/yyyy HH:mm", mCourse.dateArrivee);
            mDateArriveeTv.setText(format1 );

            mDisatnceTv.setText(mCourse.distanceHReadable);

            String p = String.valueOf(mCourse.prix);
            // The currency suffix is appended as a string.
            p += " DA";
            mPrixTv.setText(p);


            // The client name is set first for every user; the client branch below overwrites it
            // with the driver's name.
            mDureeTv.setText(mCourse.duree);
            mClientTv.setText(mCourse.clientName);

            // The role comes from the App object, so the same course reads differently for a
            // client and for a driver.
            App app = (App)getActivity().getApplication();
            if (app.isClient()){
                mImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.chomme,null));
                mClientTv.setText(mCourse.chauffeurName);
                String cTemps = "Durée d'arrivée Chauffeur: "+ mCourse.dureeChauffeur;

                // TextUtils.isEmpty is true for both null and "", so the line is cleared rather
                // than showing the label with no value.
                if (!TextUtils.isEmpty(mCourse.dureeChauffeur))
                    mTimeTv.setText(cTemps);
                else
                    mTimeTv.setText("");

            }

        }catch (Exception e){
            Log.e("showAllErrors", "initCourse: ", e);
        }
    }
    
    /**
     * Stores the reference as given. Set it before the fragment is shown, as onCreateView fills
     * the views from it.
     */
    public void setmCourse(Course mCourse) {
        this.mCourse = mCourse;
    }
}
