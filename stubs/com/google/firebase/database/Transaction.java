/*
 * Stand-in for Firebase's Transaction (see FirebaseDatabase): a handler decides from the current
 * value whether and what to write, and hears whether it was written.
 */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.value);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
