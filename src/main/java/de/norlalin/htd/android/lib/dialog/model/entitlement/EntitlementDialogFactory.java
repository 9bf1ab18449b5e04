/*
 * Turns an entitlement status string into a DialogModelBuilder with a fixed title resource, a
 * message read through the Context, and positive and negative button labels chosen from the
 * status. Each lookup is an exact, case-sensitive switch. A status that no case names leaves ok,
 * cancel and an empty message, and a null status makes the switch throw NullPointerException. The
 * builder is returned unbuilt so that EntitlementDialogModel can pass it to its superclass
 * constructor.
 */
package de.norlalin.htd.android.lib.dialog.model.entitlement;

import android.content.Context;
import android.support.annotation.StringRes;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;
import de.norlalin.htd.android.lib.util.StringUtils;

final class EntitlementDialogFactory {

    /**
     * No listener, icon or cancel flag is set, so those keep the builder defaults.
     */
    static DialogModelBuilder buildDialogModel(Context context, String color) {
        return new DialogModelBuilder().
                setTitleRes(R.string.title_Informations).
                setMessage(getMessage(context, color)).
                setPositiveTextRes(getPositiveButtonTextRes(color)).
                setNegativeTextRes(getNegativeButtonTextRes(color));
    }

    @StringRes
    private static int getPositiveButtonTextRes(String color) {
        int titleid = android.R.string.ok;
        // For example, EXPIRED gives ent_upload_again, EXPIRINGANDINCHECK gives
        // btn_lbl_to_ticket_purchase, and AWAITING keeps ok.
        switch (color) {
            case "REJECTED":
            case "EXPIRED":
                titleid = R.string.ent_upload_again;
                break;
            case "EXPIRING":
            case "EXPIRINGANDINCHECK":
                titleid = R.string.btn_lbl_to_ticket_purchase;
                break;
        }
        return titleid;
    }

    @StringRes
    private static int getNegativeButtonTextRes(final String color) {
        int titleid = android.R.string.cancel;
        // EXPIRING and EXPIRINGANDINCHECK change both buttons, while INCHECK changes only this
        // one, to ent_delete.
        switch (color) {
            case "EXPIRING":
                titleid = R.string.ent_upload_title;
                break;
            case "INCHECK":
            case "EXPIRINGANDINCHECK":
                titleid = R.string.ent_delete;
                break;
        }
        return titleid;
    }

    private static String getMessage(Context context, String color) {
        String message = "";
        switch (color) {
            case "AWAITING":
                message = context.getString(R.string.ent_not_valid_yet);
                break;
            case "EXPIRING":
                message = context.getString(R.string.ent_expiring);
                break;
            case "INCHECK":
            case "EXPIRINGANDINCHECK":
                // Passes the text from StringUtils.getEntitlementCheckInfo() as the format
                // argument of the string resource.
                message = context.getString(R.string.ent_being_checked, StringUtils.getEntitlementCheckInfo());
                break;
            case "EXPIRED":
                message = context.getString(R.string.ent_expired);
                break;
            case "REJECTED":
                message = context.getString(R.string.ent_rejected);
                break;
        }
        return message;
    }

}
