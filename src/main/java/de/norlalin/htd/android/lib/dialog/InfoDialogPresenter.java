/*
 * Builds and shows info dialogs that the user can suppress. Each public entry builds an
 * InfoDialogModel whose text is the checkbox key and whose callback is a ValidationCallback;
 * presentInfoDialog then decides whether to show it. A dialog is skipped when it has no message or
 * when the callback reports that its key's flag is already set. Otherwise an InfoDialogView with
 * OK and Cancel is shown, and pressing OK with the box ticked sets that flag, so later calls with
 * the same key show nothing.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.ValidatingCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModel;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.dialog.view.info.InfoDialogView;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class InfoDialogPresenter {

    /**
     * Shows an infoDialog that is no longer shown once the user has chosen not to see it again.
     * @param context the context - parent for the dialog
     * @param title the title for the dialog
     */
    public static void showOnce(final Context context, final String title) {
        // Uses one fixed key as both the message and the checkbox key, and discards the returned
        // dialog.
        showOnceDialog(context, title, "DO_NOT_SHOW_VBA_SOFORT");
    }

    public static AlertDialog showOnceDialog(final Context context, final String title, final String checkboxKey) {
        // The checkbox key is also passed as the message, with no icon and no listener.
        return showDialogWithOptions(context, title, checkboxKey, checkboxKey, 0, null);
    }

    public static AlertDialog showDialogWithCallback(final Context context, final String title, final String messageKey,
            final String checkboxKey, final DefaultDialogListener dialogListener) {
        return showDialogWithOptions(context, title, messageKey, checkboxKey, 0, dialogListener);
    }

    public static AlertDialog showDialogWithLabel(final Context context, final String title, final String messageKey, final String checkboxKey) {
        return showDialogWithOptions(context, title, messageKey, checkboxKey, 0, null);
    }

    /**
     * A null or empty title falls back to the title_Informations string. An iconRes of 0 means no
     * image is set on the view.
     */
    public static AlertDialog showDialogWithOptions(final Context context, final String title, final String messageKey, final String checkboxKey,
                                              final int iconRes, final DefaultDialogListener dialogListener) {
        return presentInfoDialog(context, (InfoDialogModel) new InfoDialogModelBuilder()
                .setCallback(new ValidationCallback())
                .setText(checkboxKey)
                .setInfoIconRes(iconRes)
                .setTitle(StringUtils.isNullOrEmpty(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(messageKey)
                .setListener(dialogListener)
                .build());
    }

    @SuppressLint("RestrictedApi")
    private static AlertDialog presentInfoDialog(final Context context, final InfoDialogModel infoDialogModel) {
        // Stays null when the dialog is skipped, so callers receive null in that case.
        AlertDialog infoDialog = null;
        if (!TextUtils.isEmpty(infoDialogModel.getMessage()) || infoDialogModel.getMessageRes() != 0) {
            final ValidatingCallback callback = infoDialogModel.getCallback();
            // For example, if an earlier OK with the box ticked stored the flag for checkboxKey,
            // validate returns true and nothing is shown.
            if (callback == null || !callback.validate(infoDialogModel.getText())) {
                final InfoDialogView view = new InfoDialogView(context);
                final int infoIcon = infoDialogModel.getInfoIconRes();
                if (infoIcon != 0) {
                    view.setImage(infoIcon);
                }
                final AlertDialog.Builder builder = AlertDialogs.createBaseBuilder(context, infoDialogModel);
                DialogBuilderUtils.setCustomView(builder, view)
                        .setPositiveButton(android.R.string.ok, new InfoDialogClickListener(callback, view, infoDialogModel))
                        .setNegativeButton(android.R.string.cancel, null);
                infoDialog = builder.create();
                infoDialog.show();
            }
        }
        return infoDialog;
    }
}
