/*
 * Welcome screen with sign-in and sign-up buttons. Both open SigninActivity with an "action"
 * extra, "in" or "up", telling it which form to use. The welcome screen then finishes, so going
 * back does not return to it.
 */
package com.quabevik.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HelloActivity extends AppCompatActivity implements View.OnClickListener{
    private Button signInBtn;
    private Button signUpBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        signInBtn = findViewById(R.id.signInBtn);
        signUpBtn = findViewById(R.id.signUpBtn);
        signInBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A click from any other view leaves the extra as an empty string.
        String action = "";
        switch (view.getId()){
            case R.id.signInBtn: {
                action="in";
                }
                break;
            case R.id.signUpBtn:{
                action ="up";
            }
            break;
            default:
        }
        Intent intent = new Intent(this,SigninActivity.class);
        intent.putExtra("action",action);
        startActivity(intent);
        // Finishing here removes the welcome screen from the back stack once sign-in has started.
        finish();
    }
}
