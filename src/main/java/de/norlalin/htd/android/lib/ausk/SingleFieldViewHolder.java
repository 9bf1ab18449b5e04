/*
 * Caches the name, region and icon views of one single-line row so getView can fill them without
 * repeated lookups.
 */
package de.norlalin.htd.android.lib.ausk;

import android.widget.ImageView;
import android.widget.TextView;

class SingleFieldViewHolder {

    public TextView nameView;
    public ImageView icon;
    public TextView regionView;

    final SingleFieldLocationAdapter adapter;

    SingleFieldViewHolder(SingleFieldLocationAdapter adapterEinfeld) {
        this.adapter = adapterEinfeld;
    }
}
