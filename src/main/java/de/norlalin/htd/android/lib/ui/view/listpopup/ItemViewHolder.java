/*
 * Holds one popup row and shows the item's value as the row's title text.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

class ItemViewHolder extends RecyclerView.ViewHolder {

    // Views
    private final TextView titleView;

    // Owning adapter
    final ListPopupAdapter adapter;
    

    ItemViewHolder(ListPopupAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        this.titleView = itemView.findViewById(R.id.popup_item_title);
    }

    /**
     * Runs on every bind, so a recycled row gets a new listener for its new item instead of
     * keeping the old one.
     */
    void bind(PopupItem item) {
        this.titleView.setText(item.getValue());

        itemView.setOnClickListener(new ItemClickListener(this, item));
    }
}
