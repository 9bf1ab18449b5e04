/*
 * Callback that receives the key and display value of the chosen popup item.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

public interface PopupSelectListener {

    void onItemSelected(String key, String value);
}
