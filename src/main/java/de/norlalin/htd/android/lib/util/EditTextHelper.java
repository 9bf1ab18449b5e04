/*
 * Static view helpers: converting dp to pixels with the screen density, and building text with one
 * clickable region.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;

import de.norlalin.htd.android.lib.ui.span.CallbackSpan;
import de.norlalin.htd.android.lib.ui.span.SpanClickListener;

/**
 * Text and size helpers for views.
 */
public final class EditTextHelper {

	private EditTextHelper() {
	}

	public static int dpToPx(Context context, int dp) {
		// applyDimension multiplies by the display density, then the result is rounded; 15 dp at
		// density 1.5 is 22.5, which gives 23 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The message with the first occurrence of url made clickable; a click hands url to the
	 * listener. A message without url stays plain.
	 */
	public static SpannableString createClickableText(String url, String message, SpanClickListener listener) {
		SpannableString text = new SpannableString(message);
		// A null or empty url skips the search. Otherwise only the first match counts; for
		// example, url "abc" in "see abc, abc" gives start 4.
		int start = url == null || url.length() == 0 ? -1 : message.indexOf(url);
		if (start >= 0) {
			// The span covers start to start plus the url length, 4 to 7 in that example;
			// exclusive edges mean text typed at either end does not join the link.
			text.setSpan(new CallbackSpan(url, listener), start, start + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}
}
