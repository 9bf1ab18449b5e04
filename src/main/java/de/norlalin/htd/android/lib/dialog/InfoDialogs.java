/*
 * Offers one-call info and confirmation dialogs. Each method starts from buildInfoModel, which
 * presets the info icon, then adds a title, a message and an optional listener. The finished model
 * goes to showPositiveDialog, showOptionalDialog or showNegativeDialog in AlertDialogs. Titles and
 * messages come either as plain strings or as string resources. Methods declared void drop the
 * dialog that AlertDialogs returns, so their callers get no reference to it; the other methods
 * return it. ControlNoticeDialogs builds its model through buildInfoModel as well.
 */
package de.norlalin.htd.android.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;
import de.norlalin.htd.android.lib.util.StringUtils;

 /*
 * Bundles InfoDialogs. 
 */
public final class InfoDialogs {

    /**
     * Passes an empty title, which showInfoDialog replaces with the title_Informations string. The
     * returned dialog is discarded.
     */
    public static void showInfo(final Context context, final String message, final DefaultDialogListener dialogListener) {
        showInfoDialog(context, "", message, dialogListener);
    }

    /**
     * Displays an InfoDialog with a specified title and message String, optional {@code title} can be null.
     * 
     * @param context the Android Context
     * @param title the title, defaults to "Information" if null
     * @param message the message
     * @param dialogListener the listener
     * @return AlertDialog the Dialog object
     */
    public static AlertDialog showInfoDialog(final Context context, final String title, final String message, final DefaultDialogListener dialogListener) {
        // Null and empty titles are treated alike through StringUtils.isNullOrEmpty. The listener
        // may be null and is set on the model as given.
        return AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitle(StringUtils.isNullOrEmpty(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(message)
                .setListener(dialogListener)
                .build());
    }

    /**
     * Displays an InfoDialog with a specified message String and default title.
     * 
     * @param context the Android Context
     * @param message the message
     * @return AlertDialog the Dialog object
     */
    public static AlertDialog showInfoMessage(final Context context, final String message) {
        // Same as showInfoWithCallback with no listener, so it uses showOptionalDialog rather than
        // the positive variant used by showInfoDialog.
        return showInfoWithCallback(context, message, null);
    }


    public static AlertDialog showInfoWithCallback(final Context context, final String message, final DefaultDialogListener dialogListener) {
        // Always uses the default title, unlike showInfoDialog, which accepts one.
        return AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitle(context.getString(R.string.title_Informations))
                .setMessage(message)
                .setListener(dialogListener)
                .build());
    }

    public static AlertDialog showVersionInfo(final Context context, final String message) {
        // Uses the version-info title resource and sets no listener.
        return AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitle(context.getString(R.string.lbl_VerInfo))
                .setMessage(message)
                .build());
    }

    /**
     * Show PIN-Per-SMS info dialog.
     * 
     * @param context the Android Context
     * @param dialogListener the listener
     */
    public static void showPinPerSmsInfo(final Context context, final DefaultDialogListener dialogListener) {
        // Title and message are resources here, unlike the string-based methods above.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.info_pin_per_sms)
                .setListener(dialogListener)
                .build());
    }

    /**
     * Display a info dialog to confirm that a payment will be removed from the user.
     * 
     * @param context the Android Context
     * @param dialogListener the listener
     */
    public static void showDeletePaymentConfirm(final Context context, final DefaultDialogListener dialogListener) {
        // Only method here that overrides the positive button text, setting it to the delete
        // label. Like the other confirmations, it goes through the optional variant.
        AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_delete_payment_confirm)
                .setPositiveTextRes(R.string.polish_command_delete)
                .setListener(dialogListener)
                .build());
    }

    /**
     * Show informational hint that a payment has been removed successfully.
     * 
     * @param context the Android Context
     * @param dialogListener the listener
     */
    public static void showPaymentDeleted(final Context context, final DefaultDialogListener dialogListener) {
        // Follow-up to showDeletePaymentConfirm. It uses the positive variant with the caller's
        // listener.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_payment_deleted)
                .setListener(dialogListener)
                .build());
    }

    /**
     * Use this Dialog to notify the user that login is required to perform a specific action.
     * 
     * @param context the Android Context
     */
    public static void showLoginRequired(final Context context) {
        // Sets no listener, like every method in this class that takes no DefaultDialogListener.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_must_be_loggedin)
                .build());
    }

    /**
     * Use this dialog to notify the user that registration was successful. 
     * 
     * @param context the Android Context
     */
    public static void showRegisterSuccess(final Context context, final DefaultDialogListener dialogListener) {
        // Takes a listener but is declared void, so the dialog itself is not handed back.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.msg_register_success)
                .setListener(dialogListener)
                .build());
    }

    public static Dialog showTokenAssignment(final Context context) {
        // Returns the dialog typed as the Dialog base class, unlike the other returning methods,
        // which give an AlertDialog.
        return AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_assign_token)
                .setMessageRes(R.string.lbl_read_token_hint)
                .build());
    }

    public static void showAccountBalance(final Context context, final String message, final DefaultDialogListener dialogListener) {
        // Shows a message string supplied by the caller under the account balance title resource.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.menu_Kontostand)
                .setMessage(message)
                .setListener(dialogListener)
                .build());
    }

    public static void showFileLimitExceeded(final Context context) {
        // Shows a fixed resource message with the information title and no listener;
        // showAttachFileRequired follows the same pattern.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_5_files_allowed)
                .build());
    }

    public static void showAttachFileRequired(final Context context) {
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ent_please_attach_file)
                .build());
    }

    public static void showNoRegionInfo(final Context context, final DefaultDialogListener dialogListener) {
        // Uses the title_HT resource instead of the information title.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_HT)
                .setMessageRes(R.string.app_info_no_region)
                .setListener(dialogListener)
                .build());
    }

    public static void showNoRegionFound(final Context context) {
        // Only method here that goes through showNegativeDialog, with its own title and message
        // resources.
        AlertDialogs.showNegativeDialog(context, buildInfoModel()
                .setTitleRes(R.string.noRegionFoundTitle)
                .setMessageRes(R.string.noRegionFound)
                .build());
    }

    public static void showMediumTypesInfo(final Context context) {
        // Shows a fixed resource message about medium types, with no listener.
        AlertDialogs.showPositiveDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.types_of_kontrol_medium)
                .build());
    }

    public static void showSaveSettingsConfirm(final Context context, final DefaultDialogListener dialogListener) {
        // This method and the next three are confirmations shown through showOptionalDialog, each
        // with its own resources and the caller's listener.
        AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_Informations)
                .setMessageRes(R.string.ask_save_settings)
                .setListener(dialogListener)
                .build());
    }

    public static void showNightTimetableOpen(final Context context, final DefaultDialogListener dialogListener) {
        // Uses a timetable-specific title resource instead of the information title.
        AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitleRes(R.string.title_open_night_timetable)
                .setMessageRes(R.string.msg_open_night_timetable)
                .setListener(dialogListener)
                .build());
    }

    public static void showDeleteDataConfirm(final Context context, final DefaultDialogListener dialogListener) {
        // Uses a menu label resource as the title, as showSavePinConfirm does.
        AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitleRes(R.string.menu_DatenLoeschen)
                .setMessageRes(R.string.msg_DatenLoeschen)
                .setListener(dialogListener)
                .build());
    }

    public static void showSavePinConfirm(final Context context, final DefaultDialogListener dialogListener) {
        AlertDialogs.showOptionalDialog(context, buildInfoModel()
                .setTitleRes(R.string.menu_PinSpeichern)
                .setMessageRes(R.string.msg_PinSpeichernBeenden)
                .setListener(dialogListener)
                .build());
    }

    static DialogModelBuilder buildInfoModel() {
        // Package-private base builder shared with other dialog classes in this package. Each call
        // returns a new builder, so settings made for one dialog never carry over to another.
        return new DialogModelBuilder().setIconRes(R.drawable.ic_dialog_info);
    }
}
