/*
 * Turns a clicked link span into a view intent started from the stored context, so the system
 * picks the app for the URL's scheme.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.norlalin.htd.android.lib.ui.span.SpanClickListener;

/**
 * Opens the clicked AGB link in the browser.
 */
final class AgbLinkClickHandler implements SpanClickListener {

    final Context context;

    AgbLinkClickHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSpanClick(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
