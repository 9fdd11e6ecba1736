/*
 * Lists the user's archived courses. onStart calls init, which matches courses on clientUid for
 * clients and on chauffeurUid otherwise. loadList then queries the course history entity for
 * entries whose field equals the user's uid and reads them once. The result is reversed and bound
 * to the list view through a CourseAdapter. Tapping a row opens ArchiveActivity with that course;
 * onStop detaches the listener.
 */
package com.quabevik.myapplication.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.ArchiveActivity;
import com.quabevik.myapplication.CourseAdapter;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.util.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryFragment extends Fragment {
    String TAG = "MesCoursesHist";
    private String myUserUid;
    CourseAdapter adapter;
    List<Course> courses;
    View view;

    Query coursesListQuery;
    ValueEventListener coursesListListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myUserUid = ((App)getActivity().getApplication()).getmUser().uid;
        courses = new ArrayList<>();
        // The root view is kept in a field because the listener looks up the list view in it
        // later.
        this.view = inflater.inflate(R.layout.fragment_history, container, false);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded each time the fragment starts, so returning to it shows fresh data.
        init();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The query is still null if loadList failed before it was built, so the listener is
        // removed only when a query exists.
        if (coursesListQuery!=null)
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
        if (((App)getActivity().getApplication()).isClient())
        {
        loadList("clientUid");
        }
        else
            loadList("chauffeurUid");

    }

    void loadList(String key){
        try{

            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            // Entries with equal values for the ordered child come back in key order, so the
            // reversal below puts the last key first.
            coursesListQuery = mDatabase.child(getString(R.string.courseshist_entity)).orderByChild(key).equalTo(myUserUid);

            coursesListListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A new list is built on each delivery, so rows are replaced rather than
                    // appended.
                    courses = new ArrayList<>();
                    for (DataSnapshot messageSnapshot: dataSnapshot.getChildren()) {
                        Course course = messageSnapshot.getValue(Course.class);
                        courses.add(course);
                    }
                    Collections.reverse(courses);
                    adapter = new CourseAdapter(getContext(),courses);

                    ListView listView=view.findViewById(R.id.courseHistList);

                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // The row's item comes from the adapter and is cast back to Course.
                            Course course = (Course) parent.getItemAtPosition(position);
                            goToShowCourse(course);
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // This runs later on the callback, outside the try block below, so a failed
                    // read is only logged here and the list stays as it was.
                    Log.e(TAG, "loadList: ", databaseError.toException());
                }
            };
           // A single-value read delivers one snapshot and then stops, so the list is not updated
           // live.
           coursesListQuery.addListenerForSingleValueEvent(coursesListListener);

        }catch (Exception e){

        }

    }

    private void goToShowCourse(Course course) {
        Intent intent = new Intent(getContext(),ArchiveActivity.class);
        // The course goes into the intent as an extra under the key "course".
        intent.putExtra("course", course);
        startActivity(intent);
    }
}
