/*
 * Display item parsed from JSON: a title, an optional icon and color, and an int array of entry
 * values placed by their 1-based "pos". Construction only goes through fromJson. A JSONException
 * is rethrown unchanged through sneakyThrow, so fromJson declares no checked exception.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.DisplayItem;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenItem implements DisplayItem
{
	private String m_title;
	private String m_icon;
	private String m_color;
	private int[] m_refEntriesScreen2; // Werte der Einträge, nach Position ("pos" - 1) abgelegt

	public static ScreenItem fromJson(JSONObject json) {
		try {
			JSONArray array = json.getJSONArray("entry");
			// The array has one slot per entry. Positions outside 1..count are logged and skipped,
			// and slots no entry fills stay 0: pos 1, 2 and 5 out of three entries give [v1, v2,
			// 0], with pos 5 logged.
			int[] refEntries = new int[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				int pos = obj.getInt("pos");
				pos = pos - 1;

				if (pos >= 0 && pos < refEntries.length) {
					refEntries[pos] = obj.getInt("value");
				} else {
					AppLog.error("Screen1Item", "Ungültige Position des Items: " + obj.toString());
				}
			}

			String title = json.getString("title");
			// isNull is true both for a missing key and for JSON null, so either case gives a null
			// icon.
			String icon = json.isNull("icon") ? null : json.getString("icon");
			String color = json.isNull("color") ? null : json.getString("color");

			return new ScreenItem(title, icon, color, refEntries);
		} catch (JSONException e) {
			// sneakyThrow never returns; the throw statement only lets the method end without a
			// return value.
			throw sneakyThrow(e);
		}
	}

	private ScreenItem(String title, String icon, String color, int[] refEntriesScreen2)
	{
		m_title = title;
		m_icon = icon;
		m_color = color;
		m_refEntriesScreen2 = refEntriesScreen2;
	}

	@Override
	public String getTitle()
	{
		return m_title;
	}

	@Override
	public String getIcon()
	{
		return m_icon;
	}

	@Override
	public String getColor()
	{
		return m_color;
	}

	public int[] getRefEntries()
	{
		return m_refEntriesScreen2;
	}

	@Override
	public String toString()
	{
		return "Screen1Item [m_title=" + m_title + ", m_icon=" + m_icon + ", m_color=" + m_color
				+ ", m_refEntriesScreen2=" + Arrays.toString(m_refEntriesScreen2) + "]";
	}

	// wirft die geprüfte Exception unverändert, aber ohne Deklaration weiter
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased at runtime, so the given Throwable is thrown as it
		// is.
		throw (T) thrown;
	}
}
