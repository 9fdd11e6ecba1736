/*
 * Shows one archived ride read-only: onCreate takes a Course from the intent's "course" extra,
 * copies its fields into text views, then enables the up button and tints the status bar on API 21
 * and later.
 */
package com.quabevik.myapplication;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quabevik.myapplication.entity.Course;

public class ArchiveActivity extends AppCompatActivity {
    TextView chauffeurName;
    TextView clientName;
    TextView duTv, auTv;
    TextView dateTv;
    TextView statTv;
    TextView distanceTv;
    TextView tarifTv;

    private static final String TAG = "AppCompatActivityTag";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Precondition: the launching intent must carry a Course under "course", since every field
        // read below dereferences c.
        Course c = (Course) getIntent().getSerializableExtra("course");

        dateTv = findViewById(R.id.dateTv);
        statTv = findViewById(R.id.statTv);
        clientName = findViewById(R.id.clientName);
        chauffeurName = findViewById(R.id.chauffeurName);
        distanceTv = findViewById(R.id.distanceTv);
        tarifTv = findViewById(R.id.tarifTv);
        duTv = findViewById(R.id.duTv);
        auTv = findViewById(R.id.auTv);

        // Pattern gives day/month/four-digit year, then 24-hour hours and minutes.
        dateTv.setText(DateFormat.format("dd/MM/yyyy HH:mm", c.dateDepart));
        statTv.setText(c.stat.toUpperCase());
        clientName.setText(c.clientName);
        chauffeurName.setText(c.chauffeurName);
        distanceTv.setText(c.distanceHReadable);
        // %s uses prix's string form, so 1500 shows as "1500 DA".
        tarifTv.setText(String.format("%s DA", c.prix));
        // Joins place and detail with one space, e.g. "A" and "B" give "A B".
        duTv.setText(String.format("%s %s", c.du, c.duDetail));
        auTv.setText(String.format("%s %s", c.au, c.auDetail));

        // Needs the toolbar installed by setSupportActionBar above, or the action bar is null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // change the status bar color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
        }
    }
}
