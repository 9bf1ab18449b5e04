/*
 * Caches the views of one region row so RegionListAdapter can rebind a recycled row without
 * looking them up again.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RegionViewHolder {
    final RegionListAdapter adapter;
    public ImageView icon = null;
    public ImageView arrow = null;
    public TextView title = null;
    public ImageButton infoButton = null;

    public RegionViewHolder(RegionListAdapter adapter) {
        this.adapter = adapter;
    }
}
