/*
 * Caches the name, region and icon views of one two-line row so getView can fill them without
 * repeated lookups.
 */
package de.norlalin.htd.android.lib.ausk;

import android.widget.ImageView;
import android.widget.TextView;

class DualFieldViewHolder {

    public TextView nameView;
    public ImageView icon;
    public TextView regionView;

    final DualFieldLocationAdapter adapter;

    DualFieldViewHolder(DualFieldLocationAdapter dualFieldLocationAdapter){
        this.adapter=dualFieldLocationAdapter;
    }
}
