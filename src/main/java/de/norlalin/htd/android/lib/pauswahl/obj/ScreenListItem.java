/*
 * List item for display. The constructor fixes its id, title, filter and next-parameter arrays,
 * message id and AGB acceptance type, and only icon and color change later through setters. The
 * arrays are stored by reference, not copied. toString lists every field except icon and color.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.DisplayItem;

import java.util.Arrays;

public class ScreenListItem implements DisplayItem
{
	private final String m_title;
	private final long[] m_filter;
	private final int[] m_nextParams;
	private final int m_id;
	private final int m_messageId;
	private final int m_acceptAgbTyp;
	/**
	 * Icon and color stay null until their setter is called.
	 */
	private String m_icon;
	private String m_color;

	public ScreenListItem(int id, String title, long[] filter, int[] nextParams, int messageId, int acceptAgbTyp)
	{
		m_id = id;
		m_title = title;
		// Caller changes to these arrays show through the getters.
		m_filter = filter;
		m_nextParams = nextParams;
		m_messageId = messageId;
		m_acceptAgbTyp = acceptAgbTyp;
	}

	@Override
	public String getTitle()
	{
		return m_title;
	}

	public long[] getFilter()
	{
		return m_filter;
	}

	public int[] getNextParams()
	{
		return m_nextParams;
	}

	public int getMessageId()
	{
		return m_messageId;
	}

	public int getAcceptAgbType()
	{
		// Stored 0 is reported as 1, so a type of 0 gives 1 and a type of 2 gives 2.
		return m_acceptAgbTyp == 0 ? 1 : m_acceptAgbTyp;
	}

	@Override
	public String toString()
	{
		return "Screen2ListItem [m_id=" + m_id + ", m_title=" + m_title + ", m_filter=" + Arrays.toString(m_filter)
				+ ", m_nextParams=" + Arrays.toString(m_nextParams) + ", m_messageId=" + m_messageId + ", m_acceptAgbTyp="
				+ m_acceptAgbTyp + "]";
	}

	@Override
	public String getIcon()
	{
		return m_icon;
	}

	/**
	 * @param icon the m_icon to set
	 */
	public void setIcon(String icon)
	{
		m_icon = icon;
	}

	@Override
	public String getColor()
	{
		return m_color;
	}

	/**
	 * @param color the m_color to set
	 */
	public void setColor(String color)
	{
		m_color = color;
	}
}
