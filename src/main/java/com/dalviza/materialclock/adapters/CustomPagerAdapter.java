/*
 * Supplies the pages of a fragment pager: positions 0 and 1 each get a widget picker fragment for
 * a different widget group, position 2 gets the settings fragment, and the page count is whatever
 * the constructor receives. The pager calls getItem whenever it needs to create a page.
 */
package com.dalviza.materialclock.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalviza.materialclock.C;
import com.dalviza.materialclock.fragments.BaseFragment;
import com.dalviza.materialclock.fragments.SettingsFragment;
import com.dalviza.materialclock.fragments.WidgetPickerFragment;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;


    public CustomPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;

    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        // Any position other than 0, 1 or 2 leaves fragment null, so the tab count passed to the
        // constructor must not exceed three.
        switch (position) {
            case 0:
                fragment = WidgetPickerFragment.Companion.newInstance(C.WidgetGroups.INSTANCE.getUNUSUAL());
                break;
            case 1:
                fragment = WidgetPickerFragment.Companion.newInstance(C.WidgetGroups.INSTANCE.getCLASSIC());
                break;
            case 2:
                fragment = SettingsFragment.Companion.newInstance();
                break;
        }
        return fragment;

    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
