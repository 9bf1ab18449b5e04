/*
 * Shows error dialogs that all share the error title and icon from createErrorBuilder, and most
 * use a single OK button via AlertDialogs. Texts come either as resource ids, passed on
 * unresolved, or as strings resolved here. Most of the string-based dialogs also report the text
 * to AnalyticsManager after showing the dialog. chooseErrorMessage supplies a fallback when a
 * caller's message is empty.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.analytics.params.EventParamsBuilder;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class ErrorDialogs {

  public static AlertDialog showErrorModelDialog(ErrorDialogModel model) {
    // The model's details act as fallback: a non-empty message is kept, an empty one is replaced
    // by the details, and by an empty string if the details are empty too.
    String message = chooseErrorMessage(model.getMessage(), model.getDetails());
    DialogModel dialogModel = createErrorBuilder()
        .setMessage(message)
        .setListener(model.getListener())
        .build();
    // The model's title is used only for analytics, never as the dialog title; with an empty title
    // the error is not tracked at all.
    String event = model.getTitle();
    if (!TextUtils.isEmpty(event)) {
      AnalyticsManager.getInstance().trackError(message,
          new EventParamsBuilder().withProcessName(event).build());
    }
    // The model's listener receives onPositiveClick when OK is pressed.
    return AlertDialogs.showPositiveDialog(model.getContext(), dialogModel);
  }

  public static void showTimeoutDialog(Context context) {
    String message = context.getString(R.string.msg_Timeout);
    // The text is resolved up front because logErrorToAnalytics needs the string itself, not a
    // resource id.
    DialogModel model = createErrorBuilder().setMessage(message).build();
    AlertDialogs.showPositiveDialog(context, model);
    logErrorToAnalytics(message);
  }

  public static void showNoAuskunftValuesDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.msg_KeineWerteVonAuskunftApp)
        .build();
    // Unlike the OK-only dialogs, this uses the model's positive and negative labels. It is shown
    // because a message resource is set, and with no listener neither button notifies anyone.
    AlertDialogs.showOptionalDialog(context, m);
  }

  public static void showOnlyNumbersDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.msg_NurNum)
        .build();
    // Shows only a Cancel button; with no listener in the model, pressing it just closes the
    // dialog.
    AlertDialogs.showNegativeDialog(context, m);
  }

  public static void showNoValuesDialog(Context context) {
    DialogModel model = createErrorBuilder()
        .setMessageRes(R.string.msg_KeineWerte)
        .build();
    // Uses the same Cancel-only layout as showOnlyNumbersDialog.
    AlertDialogs.showNegativeDialog(context, model);
  }

  public static void showPaypalMissingDialog(Context context) {
    String message = context.getString(R.string.err_paypal_missing);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showChooseQuestionDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_Frage_waehlen)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNoTemplateDialog(Context context) {
    String message = context.getString(R.string.err_no_template);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showDefaultDownloadErrorDialog(Context context) {
    // Passing an empty message makes showDownloadErrorDialog fall back to the
    // err_download_init_data text.
    showDownloadErrorDialog(context, "");
  }

  public static void showDownloadErrorDialog(Context context, String message) {
    String defaultMessage = context.getString(R.string.err_download_init_data);
    // A non-empty caller message wins; otherwise the default download error text is shown and
    // logged.
    message = chooseErrorMessage(message, defaultMessage);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showOutOfLimitPaymentsDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.lbl_out_limit_payments_methods)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNoGpsDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_no_gps)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNoLocationPermissionDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_no_loc_permission)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNoLocationDialog(Context context) {
    String message = context.getString(R.string.err_no_loc);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showLoginRequiredDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.msg_FunktionErstNachLogin)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNotRegistered(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_not_registered)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showNoReturnTripDialog(Context context) {
    String message = context.getString(R.string.err_keine_rueckfahrt);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showLoginAgainDialog(Context context) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_login_again)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showMissingInputDialog(Context context, CharSequence field) {
    // The field label is appended directly to the resolved prefix, with no separator added here.
    // For example, prefix "Missing: " and field "Name" give "Missing: Name". Unlike similar string
    // dialogs, this text is not logged.
    String message =
        context.getString(R.string.msg_FehlendeEingabe) + field;
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }

  public static void showTicketUnavailableDialog(Context context) {
    String message =  context.getString(R.string.msg_TicketNotAvailable);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showNoInternetDialog(Context context) {
    String message = context.getString(R.string.msg_InternetNichtVerfuegbar);
    DialogModel m = createErrorBuilder()
        .setMessage(message)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
    logErrorToAnalytics(message);
  }

  public static void showAboDisabledDialog(Context context, DefaultDialogListener listener) {
    DialogModel m = createErrorBuilder()
        .setMessageRes(R.string.err_abo_disabled)
        .setListener(listener)
        .build();
    AlertDialogs.showPositiveDialog(context, m);
  }


  @NonNull
  private static String chooseErrorMessage(String message,
                                           String defaultMessage) {
    // Returns message unless StringUtils.isEmpty rejects it, otherwise defaultMessage, and an
    // empty default becomes "". For example, ("Error", "Fallback") gives "Error", ("", "Fallback")
    // gives "Fallback", and ("", "") gives "".
    defaultMessage = StringUtils.isEmpty(defaultMessage) ? "" : defaultMessage;
    message = !StringUtils.isEmpty(message) ? message : defaultMessage;
    return message;
  }

  private static DialogModelBuilder createErrorBuilder() {
    // Every error dialog starts from this builder, so changing the title or icon here changes all
    // of them.
    return new DialogModelBuilder().setTitleRes(R.string.title_Fehler)
                                   .setIconRes(R.drawable.ic_fehler);
  }

  private static void logErrorToAnalytics(String message) {
    // Tracks only the text, without event parameters, unlike the title-based tracking in
    // showErrorModelDialog.
    AnalyticsManager.getInstance().trackError(message);
  }

}
