/*
 * Declares the single no-argument callback, onPositiveClick, that dialog listeners implement.
 */
package de.norlalin.htd.android.lib.dialog.listener;

public interface DialogListener {

    void onPositiveClick();
}
