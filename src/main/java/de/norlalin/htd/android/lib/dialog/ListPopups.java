/*
 * Shows a list of items in an AlertDialog whose only content is a ListPopupView. Choosing an item
 * closes the dialog and passes the item and its index to the caller's listener.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupView;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

public final class ListPopups {

    public static void showListPopup(final Context context, final List items, final PopupSelectListener listener) {
        // An empty title leaves the popup without a title.
        showListPopupWithTitle(context, "", items, listener);
    }

    public static void showListPopupWithTitle(final Context context, final String title, final List items, final PopupSelectListener listener) {
        final ListPopupView listItemPopup = new ListPopupView(context);
        // The dialog is created before the items are set because ListPopupItemCallback needs it to
        // dismiss on selection.
        final AlertDialog infoDialog = new AlertDialog.Builder(context)
                .setView(listItemPopup)
                .create();

        if (!StringUtils.isNullOrEmpty(title)) {
            listItemPopup.setTitle(title);
        }

        listItemPopup.setItems(items, new ListPopupItemCallback(infoDialog, listener));

        infoDialog.show();
    }

}
