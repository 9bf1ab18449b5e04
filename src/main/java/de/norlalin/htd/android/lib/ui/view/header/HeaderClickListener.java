/*
 * Single-method callback notified when a header element is clicked, given an integer position.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderClickListener {
    void onHeaderClick(int position);
}
