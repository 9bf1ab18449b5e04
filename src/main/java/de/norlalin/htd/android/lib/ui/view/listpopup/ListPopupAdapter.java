/*
 * RecyclerView adapter for the popup list. It inflates one row layout per holder and binds each
 * PopupItem by position. Holders reach the adapter's select listener through their adapter
 * reference.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;

import java.util.List;

public final class ListPopupAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    // Listener
    PopupSelectListener clickListener;

    // Data
    private List list;


    /**
     * Stores the caller's list itself. Later changes to it are not announced, since this adapter
     * never calls a notify method.
     */
    ListPopupAdapter(List items, PopupSelectListener listener) {
        this.list = items;
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.adapter_list_popup, parent, false);
        return new ItemViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Unchecked cast: every element must be a PopupItem, or binding throws ClassCastException.
        PopupItem item = (PopupItem) list.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
