/*
 * Callback contract for header actions: close, dismiss, edit, refresh and title changes.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderCallback {
    void onClose();
    void onDismiss();
    void onEdit();
    void onRefresh();
    void onTitleChanged(String title);
}
