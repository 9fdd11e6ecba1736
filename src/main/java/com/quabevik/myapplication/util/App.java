package com.quabevik.myapplication.util;

import android.app.Application;
import android.media.MediaPlayer;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;

/**
 * Holds the signed-in user's record, role and active course for every screen.
 */
public class App extends Application {
    /**
     * The ringtone of a course offer; CourseNotification stops and releases it.
     */
    public static MediaPlayer mediaPlayer;
    private User mUser;
    private boolean client;
    private Course myActiveCourse;

    public User getmUser() {
        return mUser;
    }

    public void setmUser(User mUser) {
        this.mUser = mUser;
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public Course getMyActiveCourse() {
        return myActiveCourse;
    }

    public void setMyActiveCourse(Course myActiveCourse) {
        this.myActiveCourse = myActiveCourse;
    }

    /**
     * The uid of the user signed in with Firebase Auth, or null when nobody is signed in.
     */
    public String getUserUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }
}
