/*
 * Caches a list row's title and delete views so the adapter can rebind a recycled row without
 * looking them up again.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Saves field views
 */
class EntitlementItemHolder {
    TextView titleView;
    ImageView deleteButton;
    final EntitlementFileAdapter adapter;

    EntitlementItemHolder(EntitlementFileAdapter adapter) {
        this.adapter = adapter;
    }
}
