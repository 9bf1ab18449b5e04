/*
 * Pager adapter that shows one ImageSlideFragment per entry of tabKeys, so the page count equals
 * the list size.
 */
package de.norlalin.htd.android.lib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.norlalin.htd.android.lib.ImageSlideFragment;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    private ArrayList tabKeys;

    public FragmentTabAdapter(FragmentManager fm, ArrayList tabKeys) {
        super(fm);
        this.tabKeys = tabKeys;
    }

    @Override
    public int getCount() {
        return this.tabKeys.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Each entry is cast to String and passed as the second argument; the first argument is
        // always null.
        return ImageSlideFragment.newInstance(null, (String) this.tabKeys.get(position));
    }
}
