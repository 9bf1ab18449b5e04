/*
 * Holds the title, subtitle and icon views of one ticket row. TicketSectionAdapter.getView fills
 * it when it inflates a row and reads it back from the row's tag when the row is reused.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    final TicketSectionAdapter adapter;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;

    public ViewHolder(TicketSectionAdapter ticketSectionAdapter) {
        this.adapter = ticketSectionAdapter;
        this.titleView = null;
        this.subtitleView = null;
        this.iconView = null;
    }
}
