/*
 * Lets the user edit their name, email and sex; the phone number is shown but cannot be edited.
 * Saving reads the stored user record again and overwrites those fields with the screen's values.
 * It then writes the whole record under the users entity at the user's uid and passes the saved
 * user to App. After a successful write, findParam loads the params into Main2Activity.PARAM and
 * replaces this screen with Main2Activity.
 */
package com.quabevik.myapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quabevik.myapplication.entity.Param;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.util.App;

import java.util.Objects;

public class ProfileActivity extends AppCompatActivity {

    private TextView mobileId,nomId,mailId;
    private String myUserUid;
    private User mUser;
    private Button button;
    private RadioGroup radioGroupSex;
    String TAG = "ProfileActivityTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from App; myUserUid is later the key under which the record is saved.
        myUserUid = ((App) getApplication()).getUserUid();
        mUser = ((App) getApplication()).getmUser();
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbarProfile);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        nomId = findViewById(R.id.nomId);
        mobileId = findViewById(R.id.telId);
        mailId = findViewById(R.id.mailId);
        button = findViewById(R.id.saveBtn);
        radioGroupSex = findViewById(R.id.rsex);

        // With no user in App the fields stay empty and no sex is checked, so sexSelected later
        // gives "FEMME".
        if (mUser != null){
            nomId.setText(mUser.username);
            mobileId.setText(mUser.tel);
            // The phone is read-only on screen, but edit still writes back whatever the field
            // shows.
            mobileId.setEnabled(false);
            mailId.setText(mUser.email);
            setSexSelected(mUser.sex);
        }
    }

    public void saveClick(View v){
        save();
    }

    /**
     * Reloads the stored user first, so fields not on this screen keep their stored values. If no
     * record exists, the user held by App is edited instead, or a new one when App holds none.
     */
    void save() {
        // A one-time read of this user's own node, not a live listener.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.users_entity)).child(myUserUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    mUser = dataSnapshot.getValue(User.class);
                }
                edit();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Nothing is saved when the read fails.
                Toast.makeText(ProfileActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Overwrites only uid, name, phone, email and sex, so any other field of the reloaded record
     * is written back unchanged.
     */
    private void edit(){
        Log.d(TAG, "saveClick: ");
        if (mUser == null) {
            mUser = new User();
        }
        mUser.uid = myUserUid;
        mUser.username = nomId.getText().toString();
        mUser.tel = mobileId.getText().toString();
        mUser.email = mailId.getText().toString();
        mUser.sex = sexSelected();
        // Without a uid nothing is written and only a toast is shown.
        if (!TextUtils.isEmpty(myUserUid)) {
            FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.users_entity))
                    .child(myUserUid)
                    .setValue(mUser).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("Main2ActivityTAG", "onSuccess: ");
                    ((App) getApplication()).setmUser(mUser);
                    findParam();
                }
            });
        }else {
            Toast.makeText(this, "null uid", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Any checked button other than rhommeProfile, and no checked button (id -1), give "FEMME".
     */
    public String sexSelected() {
        int seletedId = radioGroupSex.getCheckedRadioButtonId();
        String sex = "HOMME";
        if (R.id.rhommeProfile == seletedId) {
            sex = "HOMME";
        } else {
            sex = "FEMME";
        }
        return sex;
    }

    public void setSexSelected(String sex) {
        // Null or any value other than "HOMME" checks the female button.
        if ("HOMME".equals(sex)) {
            ((RadioButton) findViewById(R.id.rhommeProfile)).setChecked(true);
        } else {
            Log.d(TAG, "setQualiteSelected: ");
            ((RadioButton) findViewById(R.id.rfemmeProfile)).setChecked(true);
        }
    }

    public void onPrivacyPolicy(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
    }

    /**
     * Loads "params" once into the static Main2Activity.PARAM, then opens Main2Activity and closes
     * this screen.
     */
    public void findParam() {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("params");
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue gives null when the "params" node is missing, so PARAM can be null.
                Main2Activity.PARAM = dataSnapshot.getValue(Param.class);
                Intent intent = new Intent(ProfileActivity.this, Main2Activity.class);
                startActivity(intent);
                // Finishing keeps Back in Main2Activity from returning to this form.
                finish();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a failed read Main2Activity is not opened, and the screen stays with the
                // error message.
                Toast.makeText(ProfileActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
