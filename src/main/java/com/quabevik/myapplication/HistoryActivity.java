/*
 * Shows a ViewPager whose pages come from PageAdapterHistory, which creates each fragment through
 * this activity's fragment manager.
 */
package com.quabevik.myapplication;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quabevik.myapplication.ui.PageAdapterHistory;

/**
 * The user's current courses, history, statistics and drivers' map, one page each.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ViewPager viewPager = findViewById(R.id.historyPager);
        viewPager.setAdapter(new PageAdapterHistory(getSupportFragmentManager()));
    }
}
