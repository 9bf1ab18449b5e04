/*
 * A clickable text span that passes its own text to the listener on click, so one listener can
 * tell several spans apart.
 */
package de.norlalin.htd.android.lib.ui.span;

import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.view.View;

public final class CallbackSpan extends ClickableSpan {

    private String text;
    private SpanClickListener listener;

    public CallbackSpan(String text, SpanClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View view) {
        listener.onSpanClick(text);
    }
}
