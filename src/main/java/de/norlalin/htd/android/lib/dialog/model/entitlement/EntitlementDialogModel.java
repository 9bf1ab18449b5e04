/*
 * Builds a DialogModel whose title, message and button labels all come from
 * EntitlementDialogFactory for the given status.
 */
package de.norlalin.htd.android.lib.dialog.model.entitlement;

import android.content.Context;

import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class EntitlementDialogModel extends DialogModel {

    public EntitlementDialogModel(Context context, String color) {
        super(EntitlementDialogFactory.buildDialogModel(context, color));
    }
}
