/*
 * Turns an EditText's content into a String, giving the empty string when the field has no text.
 */
package de.norlalin.htd.android.lib.util;

import android.widget.EditText;

/**
 * Reads input fields.
 */
public final class InputUtil {

	private InputUtil() {
	}

	/** The field's text, "" when it has none. */
	public static String getText(EditText editText) {
		return editText.getText() == null ? "" : editText.getText().toString();
	}
}
