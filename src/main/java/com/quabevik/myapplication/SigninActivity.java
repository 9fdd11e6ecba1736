/*
 * Begins with the Firebase Auth session: with nobody signed in it opens VerifyNumber and finishes.
 * Otherwise it reads users/<uid> once. An existing record skips the form unless sign-up was asked.
 * The form, prefilled when a record exists, writes the record back before entering. enter()
 * publishes the user and role to App and waits for the params read before leaving, so PARAM is set
 * before the next screen starts.
 */
package com.quabevik.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.entity.Param;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.util.App;

/**
 * Loads the signed-in user's record into App and opens Main2Activity, or HistoryActivity for a
 * driver. Without a record, or with the "up" action, it shows the sign-up form first.
 */
public class SigninActivity extends AppCompatActivity {
    private EditText nameEt, emailEt;
    private RadioGroup sexGroup;
    private DatabaseReference mUserRef;
    /**
     * The phone number of the auth account; each save copies it into the record, so the stored
     * phone follows the sign-in number.
     */
    private String tel;
    /**
     * Null until the read returns, and stays null when no record exists; save() then creates one.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            startActivity(new Intent(this, VerifyNumber.class));
            finish();
            // Returning here stops onCreate before setContentView, so no layout is built for an
            // activity that is finishing.
            return;
        }
        tel = firebaseUser.getPhoneNumber();
        setContentView(R.layout.activity_signin);
        nameEt = findViewById(R.id.signinName);
        emailEt = findViewById(R.id.signinEmail);
        sexGroup = findViewById(R.id.signinSex);
        findViewById(R.id.signinSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Any action other than exactly "up", including none, means plain sign-in.
        final boolean signUp = "up".equals(getIntent().getStringExtra("action"));
        mUserRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.users_entity)).child(firebaseUser.getUid());
        mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mUser = dataSnapshot.getValue(User.class);
                // An existing record with no sign-up request goes straight on, and the form is
                // never shown.
                if (mUser != null && !signUp) {
                    enter();
                    return;
                }
                if (mUser != null) {
                    nameEt.setText(mUser.username);
                    emailEt.setText(mUser.email);
                    // Any sex value other than "FEMME", null included, checks the Homme button.
                    sexGroup.check("FEMME".equals(mUser.sex) ? R.id.signinFemme : R.id.signinHomme);
                }
                // The form appears both for a new user, with empty fields, and for sign-up over an
                // existing record, with prefilled fields.
                findViewById(R.id.signinForm).setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(SigninActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void save() {
        String name = nameEt.getText().toString().trim();
        // The name is the only required field; an empty email is stored as an empty string.
        if (TextUtils.isEmpty(name)) {
            nameEt.setError("Nom obligatoire");
            return;
        }
        // With no button checked, getCheckedRadioButtonId returns -1, which falls to "HOMME".
        String sex = sexGroup.getCheckedRadioButtonId() == R.id.signinFemme ? "FEMME" : "HOMME";
        if (mUser == null) {
            // Editing an existing record keeps fields the form doesn't show, such as qualite, so a
            // driver stays a driver after saving.
            mUser = new User();
        }
        // The key of users/<uid> is the auth uid, so the record's uid matches its path.
        mUser.uid = mUserRef.getKey();
        mUser.username = name;
        mUser.email = emailEt.getText().toString().trim();
        mUser.tel = tel;
        mUser.sex = sex;
        // Only a successful write moves on; on failure the form stays open and shows nothing.
        mUserRef.setValue(mUser).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                enter();
            }
        });
    }

    /**
     * Hands the user and role to App (qualite "chauffeur" is a driver, any other user a client),
     * loads "params" into Main2Activity.PARAM, then opens Main2Activity, or HistoryActivity for a
     * driver.
     */
    private void enter() {
        // Example: qualite "chauffeur" gives client false and leads to HistoryActivity; "client"
        // or null gives client true and leads to Main2Activity.
        final boolean client = !"chauffeur".equals(mUser.qualite);
        ((App) getApplication()).setmUser(mUser);
        ((App) getApplication()).setClient(client);
        FirebaseDatabase.getInstance().getReference("params").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // PARAM is static and set before startActivity, so Main2Activity can read it in
                // onCreate; a missing params node sets it to null.
                Main2Activity.PARAM = dataSnapshot.getValue(Param.class);
                startActivity(new Intent(SigninActivity.this, client ? Main2Activity.class : HistoryActivity.class));
                finish();
            }

            // A cancelled read neither starts the next screen nor finishes, so the user stays
            // here.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
}
