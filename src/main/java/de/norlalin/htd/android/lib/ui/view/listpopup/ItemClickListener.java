/*
 * Per-row click handler that passes the bound PopupItem's key and value to the owning adapter's
 * PopupSelectListener, which must be non-null when a row is clicked.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.view.View;

class ItemClickListener implements View.OnClickListener {

    final ItemViewHolder holder;

    final PopupItem item;


    ItemClickListener(final ItemViewHolder holder, final PopupItem item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        holder.adapter.clickListener.onItemSelected(item.getKey(), item.getValue());
    }
}
