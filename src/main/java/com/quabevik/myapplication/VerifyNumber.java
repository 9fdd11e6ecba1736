/*
 * Runs a two-step phone verification with Firebase Auth. sendCode checks the typed number and asks
 * Firebase to send a code. onCodeSent keeps the verification id and reveals the code field and
 * verify button. The verify button builds a credential from that id and the typed code, while
 * automatic verification hands its own credential straight to signIn. Either path ends in signIn,
 * which opens HelloActivity on success or marks the code field on failure.
 */
package com.quabevik.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Phone-number sign-in: the number gets a code by SMS, and the right code signs in and opens
 * HelloActivity.
 */
public class VerifyNumber extends AppCompatActivity {
    private EditText phoneEt, codeEt;
    private Button verifyBtn;
    /**
     * Null until onCodeSent stores the id from Firebase, the same callback that makes the verify
     * button visible.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_number);
        phoneEt = findViewById(R.id.phoneNumber);
        codeEt = findViewById(R.id.smsCode);
        verifyBtn = findViewById(R.id.verifyCodeBtn);
        findViewById(R.id.sendCodeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(PhoneAuthProvider.getCredential(verificationId, codeEt.getText().toString().trim()));
            }
        });
    }

    /**
     * Only a number of 9 to 15 digits, optionally after "+", is sent.
     */
    private void sendCode() {
        // Spaces are removed before matching, so "0550 12 34 56" becomes "0550123456", ten digits,
        // which passes.
        String phone = phoneEt.getText().toString().replace(" ", "");
        // Example: "+213550123456" passes with 12 digits after the plus; "12345678" fails with
        // only 8 digits; dashes or letters fail.
        if (!phone.matches("\\+?[0-9]{9,15}")) {
            phoneEt.setError("Numéro invalide");
            return;
        }
        // The 60 seconds bound automatic code retrieval, and passing this activity scopes the
        // callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Instant or automatic verification skips typing the code and signs in
                        // directly.
                        signIn(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // A failed request shows the Firebase message on the number field, and the
                        // code field stays hidden.
                        phoneEt.setError(e.getMessage());
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId = id;
                        codeEt.setVisibility(View.VISIBLE);
                        verifyBtn.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void signIn(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Finishing removes this screen from the back stack, so Back doesn't
                            // return to the number form.
                            startActivity(new Intent(VerifyNumber.this, HelloActivity.class));
                            finish();
                        } else {
                            // Any failure, not only a wrong code, shows this same message.
                            codeEt.setError("Code incorrect");
                        }
                    }
                });
    }
}
