/*
 * Builds and shows the terms dialog. It is an AgbConfirmedView holding the terms text followed by
 * a clickable link, with a single OK button whose listener reads the view's confirmation state and
 * hands it to a BooleanCallback. The same view instance is used by the dialog layout and by the
 * click listener, so the listener sees the state at the moment OK is pressed.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog.Builder;
import android.text.SpannableString;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.BooleanCallback;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.ui.view.agb.AgbConfirmedView;
import de.norlalin.htd.android.lib.util.EditTextHelper;
import de.norlalin.htd.android.lib.util.TermsInfo;

public final class AgbDialogs {

  public static void showAgbDialog(Context context, TermsInfo termsInfo,
                                   BooleanCallback listener) {
    AgbConfirmedView view = createAgbView(context, termsInfo);
    Builder builder = new Builder(context).setIcon(R.drawable.ic_info)
                                          .setTitle(R.string.menu_AGB);

    // Only a positive button exists, so closing the dialog by back or an outside tap reports
    // nothing to the callback.
    DialogBuilderUtils.setCustomView(builder, view)
                      .setPositiveButton(android.R.string.ok,
                                         new AgbAcceptClickListener(listener,
                                                                    view));

    builder.create().show();
  }

  @NonNull
  private static AgbConfirmedView createAgbView(Context context,
                                                TermsInfo termsInfo) {
    AgbConfirmedView view = new AgbConfirmedView(context);
    view.setClickableMessage(createAgbMessage(context, termsInfo));
    return view;
  }

  @NonNull
  private static SpannableString createAgbMessage(Context context,
                                                  TermsInfo termsInfo) {
    String title = termsInfo.getText();
    String url = termsInfo.getUrl();
    // Title and URL go on separate lines. The URL string is also handed to createClickableText
    // together with AgbLinkClickHandler for the link.
    String message = title + "\n" + url;
    return EditTextHelper.createClickableText(url, message, new AgbLinkClickHandler(context));
  }

}
