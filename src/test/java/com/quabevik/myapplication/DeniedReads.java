package com.quabevik.myapplication;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Refuses every single read of the database, as its rules do for a read they deny. Used with
 * {@code @Config(instrumentedPackages = "com.google.firebase.database", shadows = DeniedReads.class)}.
 */
@Implements(Query.class)
public class DeniedReads {

    @Implementation
    protected void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onCancelled(DatabaseError.fromException(new Exception("Permission denied"))));
    }
}
