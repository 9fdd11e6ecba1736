/*
 * Stand-in for Firebase Auth (firebase-auth is not served here and sign-in services are not
 * rebuilt): holds the user signed in by PhoneAuthProvider's stand-in for this process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** No SMS is sent here: any six-digit code signs in; the uid follows from the phone number. */
    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!credential.code.matches("\\d{6}")) {
            return Tasks.forException(new FirebaseException("The verification code is invalid."));
        }
        String phone = credential.verificationId;
        String uid = UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, phone);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
