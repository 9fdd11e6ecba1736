package com.quabevik.myapplication;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class IncomingCallActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // these flags needed to show contact activity on lockscreen
        getWindow().addFlags((WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
        setContentView(R.layout.activity_incoming_call);
    }
    @Override
    public void onPause(){
        super.onPause();
        finish();   // kill the activity when it's not the focus
    }
}
