/*
 * Builds a bare FrameLayout screen and, on first creation only, reads the course named by the
 * intent extras from the database once. When the snapshot arrives it adds a ShowCourse fragment
 * holding that course. A database error shows its message as a long toast, and no fragment is
 * added.
 */
package com.quabevik.myapplication;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.fragments.ShowCourse;

/**
 * Follows one course in ShowCourse. The extras "entity" and "courseUid" name the stored course; a
 * recreated activity keeps its restored fragment, which reloads the last course it showed.
 */
public class CourseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The id gives the fragment transaction a container to add into, and lets a restored
        // fragment find its container again after recreation.
        content.setId(R.id.main_content);
        setContentView(content);
        // On recreation the fragment manager restores the fragment itself, so loading again here
        // would stack a second ShowCourse over it.
        if (savedInstanceState != null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference()
                .child(getIntent().getStringExtra("entity"))
                .child(getIntent().getStringExtra("courseUid"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        ShowCourse showCourse = new ShowCourse();
                        // getValue gives null when nothing is stored at the path, so ShowCourse
                        // can receive a null course.
                        showCourse.course = dataSnapshot.getValue(Course.class);
                        // commitAllowingStateLoss lets the add go through even when the callback
                        // arrives after the activity saved its state, where commit would throw.
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.main_content, showCourse)
                                .commitAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(CourseActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
