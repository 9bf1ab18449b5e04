/*
 * Immutable pair of an int id and a text. fromJson reads it from a JSON object with "id" and
 * "text" keys.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IdText {
	private final int id;
	private final String text;

	public static IdText fromJson(final JSONObject obj){
		final IdText idText;

		try {
			final int id = obj.getInt("id");
			final String text = obj.getString("text");
			idText = new IdText(id, text);
		} catch (JSONException e) {
			// If either key is missing or cannot be converted, fromJson returns a placeholder with
			// id 0 and empty text instead of throwing.
			return new IdText(0, "");
		}
		return idText;
	}

	private IdText(final int id, final String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
