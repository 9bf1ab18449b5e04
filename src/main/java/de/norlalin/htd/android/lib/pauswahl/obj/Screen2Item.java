/*
 * Builds a CodeRecord subclass from a JSON object. The title becomes the label, six values come
 * from the nested "filter" object, and ticket-field indexes come from the "nextparam.param" array,
 * placed by their 1-based "pos". If a required key is missing, the JSONException is printed and an
 * empty item is returned instead.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.client.dao.CodeRecord;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen2Item extends CodeRecord {
	// Zusätzliche Felder der Lib
	private long[] filter = null;
	private int[] nextParams = null;

	public static Screen2Item fromJson(int code, JSONObject json) {
		try {
			Screen2Item item = new Screen2Item();
			item.code = code;

			// -1 is passed as the default for each filter key. The array order is fixed as ts,
			// area, time, user, comf, qual.
			long ts = JsonUtil.getNestedLong(json, "filter", "ts", -1L);
			long area = JsonUtil.getNestedLong(json, "filter", "area", -1L);
			long time = JsonUtil.getNestedLong(json, "filter", "time", -1L);
			long user = JsonUtil.getNestedLong(json, "filter", "user", -1L);
			long comf = JsonUtil.getNestedLong(json, "filter", "comf", -1L);
			long qual = JsonUtil.getNestedLong(json, "filter", "qual", -1L);
			long[] filter = { ts, area, time, user, comf, qual };

			JSONObject jsonNextParam = json.getJSONObject("nextparam");
			JSONArray array = jsonNextParam.getJSONArray("param");
			int[] params = new int[array.length()];
			// "pos" runs from 1, so pos 1..n fill params[0..n-1], and slots no entry names stay 0.
			// A pos of 0 or above the array length throws an index exception, which the
			// JSONException handler does not catch.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				int pos = obj.getInt("pos");
				params[pos - 1] = GlobalSettings.indexOfTicketField(obj.getString("value"));
			}

			item.label = json.getString("title");
			item.filter = filter;
			item.nextParams = params;

			return item;
		} catch (JSONException e) {
			e.printStackTrace();
			// The fallback item has null filter and nextParams, and its code and label are not set
			// from the JSON.
			return new Screen2Item();
		}
	}

	public long[] getFilter() {
		return filter;
	}

	public int[] getNextParams() {
		return nextParams;
	}

	@Override
	public String toString() {
		String str = "";
		str += "ID: " + code + " / ";
		str += "Title: " + label + " / ";
		str += "Filter: ";
		str += "[";
		// Each element is followed by ", ", including the last, e.g. "[1, 2, ]".
		for (int i = 0; i < filter.length; i++) {
			str += filter[i] + ", ";
		}
		str += "] / ";
		str += "NextParams: ";
		str += "[";
		for (int i = 0; i < nextParams.length; i++) {
			str += nextParams[i] + ", ";
		}
		str += "]";
		return str;
	}
}
