/*
 * Caches the title, subtitle, icon and detail views of one ticket row so TicketListAdapter can
 * rebind a recycled row without looking them up again; each holder also keeps its adapter.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class TicketViewHolder {

    final TicketListAdapter adapter;

    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public TextView detailView;

    public TicketViewHolder(final TicketListAdapter adapter) {
        this.adapter = adapter;

        this.titleView = null;
        this.subtitleView = null;
        this.iconView = null;
        this.detailView = null;
    }
}
