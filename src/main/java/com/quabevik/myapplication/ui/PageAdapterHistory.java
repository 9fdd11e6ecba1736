/*
 * Positions map in the same order in getItem and getPageTitle (current courses, history,
 * statistics, map), so a page added or moved must change both methods and getCount together.
 */
package com.quabevik.myapplication.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quabevik.myapplication.fragments.MapFragment;
import com.quabevik.myapplication.fragments.MesCourses;
import com.quabevik.myapplication.fragments.Statistiques;

/**
 * The four pages of HistoryActivity, each with a short title.
 */
public class PageAdapterHistory extends FragmentPagerAdapter {

    public PageAdapterHistory(FragmentManager fm) {
        // With this constructor FragmentPagerAdapter keeps created pages in the fragment manager
        // and calls getItem only when a page is first needed.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MesCourses();
        } else if (position == 1) {
            return new HistoryFragment();
        } else if (position == 2) {
            return new Statistiques();
        }
        // Every position other than 0 to 2 falls to the map page; getCount keeps positions within
        // 0 to 3.
        return new MapFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return "En cours";
        } else if (position == 1) {
            return "Historique";
        } else if (position == 2) {
            return "Statistiques";
        }
        // Same fallback as getItem, so position 3 is titled "Carte".
        return "Carte";
    }

    @Override
    public int getCount() {
        return 4;
    }
}
