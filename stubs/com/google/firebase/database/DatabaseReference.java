/*
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a location in the in-memory
 * tree that can be written; writes complete at once and their callbacks follow on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, false, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> child = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) child.add(key);
        }
        return new DatabaseReference(child);
    }

    public String getKey() {
        return key();
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** A child with a new unique key: 8 characters of time, then 12 that grow within one millisecond. */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
                lastPushTime = now;
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            long time = lastPushTime;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (time % 64));
                time /= 64;
            }
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return child(new String(key));
    }

    public Task<Void> setValue(Object value) {
        database().write(path, value);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value, null, listener);
    }

    public void setValue(Object value, Object priority, final CompletionListener listener) {
        database().write(path, value);
        database().post(() -> listener.onComplete(null, this));
    }

    /**
     * Runs the handler on the current value and writes its result, both at once for every other
     * writer; onComplete follows on the main looper.
     */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase database = database();
        final Transaction.Result result;
        synchronized (database) {
            result = handler.doTransaction(new MutableData(database.read(path)));
            if (result.success) database.write(path, result.value);
        }
        final DataSnapshot current = snapshot();
        database.post(() -> handler.onComplete(null, result.success, current));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
