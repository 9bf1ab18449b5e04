/*
 * Spinner adapter over an array of names that can hide row 0 in the drop-down list, so a
 * placeholder can be the first selection without being pickable. BaseFragment.initSpinner creates
 * it and sets hideFirst from its liAlsoRestoreSelectedItem flag.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class HiddenFirstSpinnerAdapter extends ArrayAdapter {
    final BaseFragment owner;
    final boolean hideFirst;

    HiddenFirstSpinnerAdapter(BaseFragment baseFragment, Context context, int layoutResourceId, String[] items, boolean liAlsoRestoreSelectedItem) {
        super(context, layoutResourceId, items);
        this.owner = baseFragment;
        this.hideFirst = liAlsoRestoreSelectedItem;
    }

    /**
     * Row 0 gets a fresh zero-height TextView with GONE visibility. Other rows pass null as
     * convertView, so a recycled hidden view is never reused for a visible row.
     */
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View v;
        if(this.hideFirst && position == 0) {
            TextView tv = new TextView(this.getContext());
            v = tv;
            tv.setMaxHeight(0);
            tv.setVisibility(8);
        } else {
            v = super.getDropDownView(position, null, parent);
        }

        parent.setVerticalScrollBarEnabled(false);
        return v;
    }
}
