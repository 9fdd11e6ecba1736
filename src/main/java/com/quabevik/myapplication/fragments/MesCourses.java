/*
 * Lists the current user's courses from the courses node, matching clientUid for a client or
 * chauffeurUid for a driver against the user's uid. onStart calls init, which builds a new query
 * and live listener each time, and onStop detaches it, so the list refreshes only while the
 * fragment is started. Each snapshot rebuilds the whole list in reverse of the query's order. A
 * tap opens either Main2Activity or CourseActivity.
 */
package com.quabevik.myapplication.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.CourseActivity;
import com.quabevik.myapplication.CourseAdapter;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.util.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MesCourses extends Fragment {
    String TAG = "MesCourses";
    private String myUserUid;
    private boolean isClient;
    FrameLayout layout;
    List<Course> courses;
    CourseAdapter adapter;


    public MesCourses() {
        Log.d(TAG, "MesCourses: ");
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate, before onStart needs them for the query.
        myUserUid = ((App) getActivity().getApplication()).getUserUid();
        isClient = ((App) getActivity().getApplication()).isClient();
        Log.d(TAG, "onCreate: ");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        this.courses = new ArrayList<>();

        layout = (FrameLayout)inflater.inflate(R.layout.fragment_mes_courses, container, false);
        Log.d(TAG, "onCreateView: ");

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        init();
    }


    @Override
    public void onStop() {
        super.onStop();
        // onStart always runs init before any onStop, so the query and listener are set here;
        // stopping and starting again builds new ones.
        coursesListQuery.removeEventListener(coursesListListener);
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    void init(){
        if(isClient)
            loadList("clientUid");
        else
            loadList("chauffeurUid");
    }

    Query coursesListQuery;
    ValueEventListener coursesListListener;

    void loadList(String key){
        Log.d("courseAd",myUserUid+key);
        // equalTo on the ordered child keeps only courses whose clientUid or chauffeurUid equals
        // this user's uid.
        coursesListQuery = FirebaseDatabase.getInstance().getReference().child("courses").orderByChild(key).equalTo(myUserUid);
        coursesListListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change builds a new list and a new adapter, so removed courses disappear
                // without any per-item updates.
                courses = new ArrayList<Course>();
                for (DataSnapshot itemSnapshot: dataSnapshot.getChildren()) {
                    Course course = itemSnapshot.getValue(Course.class);
                    courses.add(course);
                }
                // Matches with equal child values come back ordered by key, so reversing puts the
                // highest key first.
                Collections.reverse(courses);
                adapter = new CourseAdapter(getContext(),courses);
                ListView listView=layout.findViewById(R.id.courseList);
                listView.setAdapter(adapter);
                TextView defaultText = new TextView(getContext());
                defaultText.setText("vide");
                listView.setEmptyView(defaultText);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Course course = (Course)parent.getItemAtPosition(position);
                        goToShowCourse(course);
                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "loadList: ", databaseError.toException());
            }
        };

        coursesListQuery.addValueEventListener(coursesListListener);
    }
    private void goToShowCourse(Course course){
        Intent intent ;
        // Only a client's draft course sends the user to Main2Activity, with no extras; a driver's
        // draft and every other state open CourseActivity with the course uid and the courses
        // entity name.
        if( isClient && getString(R.string.draft).equals(course.stat)){
            intent = new Intent(getContext(), Main2Activity.class);
            startActivity(intent);
            return ;
        }
        intent = new Intent(getContext(), CourseActivity.class);
        intent.putExtra("courseUid",course.courseUid);
        intent.putExtra("entity",getString(R.string.courses_entity));
        startActivity(intent);

    }

}
