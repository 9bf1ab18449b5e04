/*
 * Removes one row from the adapter's list when that row's delete button is tapped, then runs the
 * adapter's callback and redraws the list. The row index is fixed when the listener is created.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class DeleteItemClickListener implements View.OnClickListener {
    final int position;

    final EntitlementFileAdapter adapter;

    DeleteItemClickListener(EntitlementFileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.items.remove(position);
        adapter.listener.run();
        adapter.notifyDataSetChanged();
    }
}
