/*
 * Walks the onboarding pager using its single button. There are three pages with one dot each; the
 * dot of the current page uses the active drawable and the others use the inactive one. Each click
 * moves one page forward. On the last page the button reads as login, and a click there starts
 * VerifyNumber and finishes the onboarding activity.
 */
package com.quabevik.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void onboardingPagesLeadToPhoneSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        LinearLayout dots = activity.findViewById(R.id.SliderDots);
        Button button = activity.findViewById(R.id.button3);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // getCreatedFromResId reports which drawable resource the dot image was loaded from, so
        // the check is on the resource rather than on pixels.
        assertEquals(R.drawable.active_dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.next), button.getText().toString());

        button.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.active_dot, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.non_active_dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.login), button.getText().toString());

        // A third click from the last page leaves the pager and opens phone verification instead
        // of moving on.
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyNumber.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
