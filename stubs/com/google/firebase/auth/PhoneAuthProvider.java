/*
 * Stand-in for Firebase Auth's PhoneAuthProvider (see FirebaseAuth): no SMS can be sent here, so
 * every well-formed request reports its code sent, on the main looper.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Timeout, unit and activity are ignored; the verification id passed on is the phone number
     * itself, and onVerificationCompleted is never called, since no code is read automatically.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phoneNumber.matches("\\+?\\d{6,15}")) {
                callbacks.onCodeSent(phoneNumber, new ForceResendingToken());
            } else {
                callbacks.onVerificationFailed(new FirebaseException("Invalid phone number."));
            }
        });
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
