/*
 * Supplies three tutorial pages to a pager. getItem builds a TutoFragment with an icon and title
 * chosen by position and a shared body text, and getCount fixes the number of pages at three.
 */
package com.quabevik.myapplication.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quabevik.myapplication.R;
import com.quabevik.myapplication.fragments.TutoFragment;

public class PageAdapterTuto extends FragmentPagerAdapter {

    public PageAdapterTuto(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        String s = "";
        // A position outside 0 to 2 would keep -1 and an empty title, but getCount keeps the pager
        // to those three positions.
        int image = -1;

        if (position == 0) {
            image = R.drawable.ic_chat;
            s = "Chat with driver when chosen";
        }
        else if (position == 1) {
            image = R.drawable.ic_rocket;
            s = "Speed in response and access";

        }
        else if (position == 2) {
            image = R.drawable.ic_route;
            s = "Realtime Tracking";
        }


        return  TutoFragment.newInstance(position, getCount(), image, s,"Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Gravida cum sociis natoque penatibus et magnis dis parturient montes. ");
    }

    @Override
    public int getCount() {
        return 3;
    }


}
