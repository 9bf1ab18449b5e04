/*
 * Receives the text of a clicked CallbackSpan.
 */
package de.norlalin.htd.android.lib.ui.span;

public interface SpanClickListener {

    void onSpanClick(String text);
}
