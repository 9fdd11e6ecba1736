/*
 * Shows the first-launch tutorial to a user who is not signed in; a signed-in user goes straight
 * to SigninActivity. The tutorial is a ViewPager of PageAdapterTuto pages, with a row of dots for
 * the current page. A button moves to the next page and, on the last page, opens VerifyNumber.
 * onPageSelected and btnClick both update the static position, and changeDotsPostion redraws the
 * dots and the button label from it.
 */
package com.quabevik.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.quabevik.myapplication.ui.PageAdapterTuto;

public class MainActivity extends AppCompatActivity {
    ViewPager viewPager;
    PageAdapterTuto pageAdapter;
    /**
     * Static, so it outlives this screen; btnClick first takes it from the pager, so a later
     * launch in the same process starts from the page shown. onPageSelected and btnClick keep it
     * in step with the pager.
     */
    static int position = 0;
    private LinearLayout sliderDotspanel;
    private ImageView[] dots;
    /**
     * Sets the number of dots and marks page count - 1 as the last page for btnClick and initBtn.
     */
    static final int count = 3;
    private Button button;
    private FirebaseAuth mAuth;
    private static final String EMAIL = "email";
    private String TAG = "MainActivityProfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAuth = FirebaseAuth.getInstance();
        // With a signed-in user the pager is never built, so its views and listeners stay unset
        // before finish().
        if (mAuth.getCurrentUser() != null) {
            startActivity(new Intent(this, SigninActivity.class));
            finish();
        } else {
            Log.d(TAG, "onCreate: oken() = null");
            initActivity();
        }
    }

    private void initActivity() {
        viewPager = findViewById(R.id.viewpager);
        button = findViewById(R.id.button3);
        pageAdapter = new PageAdapterTuto(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        initDots();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // position must be updated before changeDotsPostion, which reads it.
                position = page;
                changeDotsPostion();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initDots() {
        sliderDotspanel = findViewById(R.id.SliderDots);
        dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_active_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so each dot gets 8 px on each side.
            params.setMargins(8, 0, 8, 0);
            Log.d("sliderDotspanel", "onCreate: " + sliderDotspanel);
            sliderDotspanel.addView(dots[i], params);
        }
        // The first dot starts active, matching the pager's first page, 0.
        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.active_dot));
    }

    /**
     * Every dot is reset before dots[position] is marked, so position must lie in 0 to count - 1.
     * The button label is refreshed at the end.
     */
    private void changeDotsPostion() {
        for (int i = 0; i < count; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_active_dot));
        }
        dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.active_dot));
        sliderDotspanel = findViewById(R.id.SliderDots);
        initBtn();
    }

    /**
     * Example: on page 1, position becomes 2, the pager scrolls to page 2 and the button reads
     * login. Pressing it there opens VerifyNumber and closes the tutorial.
     */
    public void btnClick(View view) {
        position = viewPager.getCurrentItem();
        if (position < count - 1) {
            position += 1;
            viewPager.setCurrentItem(getItem(1), true);
            changeDotsPostion();
        } else {
            startActivity(new Intent(this, VerifyNumber.class));
            finish();
        }
    }

    /**
     * Pages 0 and 1 show next and page 2 shows login; both branches keep the button visible.
     */
    void initBtn(){
        if (position < count - 1) {
            button.setText(R.string.next);
            button.setVisibility(View.VISIBLE);
        }else {
            button.setText(R.string.login);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the page index i pages after the current one.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }
}
