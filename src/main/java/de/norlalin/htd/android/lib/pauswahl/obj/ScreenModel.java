/*
 * Parses a screen JSON object into its title and a list of ScreenItem objects, one per
 * "screenItem" element and in array order. A JSONException in the title, the array or any item
 * propagates unchecked, so no partly filled model is returned.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenModel
{
	private String m_title; // Titel
	/**
	 * Holds ScreenItem objects; getItems returns this list itself, not a copy.
	 */
	private List m_items = new ArrayList(); // Elemente für Screen1

	public static ScreenModel fromJson(JSONObject json)
	{
		try
		{
			ScreenModel model = new ScreenModel(json.getString("title"));
			JSONArray array = json.getJSONArray("screenItem");
			for (int i = 0; i < array.length(); i++)
			{
				// A JSONException thrown by ScreenItem.fromJson is also caught below and rethrown
				// unchanged.
				ScreenItem item = ScreenItem.fromJson(array.getJSONObject(i));
				model.addItem(item);
			}

			return model;
		}
		catch (JSONException e)
		{
			throw sneakyThrow(e);
		}
	}

	private ScreenModel(String title)
	{
		m_title = title;
	}

	private void addItem(ScreenItem item)
	{
		m_items.add(item);
	}

	public List getItems()
	{
		return m_items;
	}

	@Override
	public String toString()
	{
		return "Screen1 [m_title=" + m_title + ", m_items=" + m_items + "]";
	}

	// wirft die geprüfte Exception unverändert, aber ohne Deklaration weiter
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
