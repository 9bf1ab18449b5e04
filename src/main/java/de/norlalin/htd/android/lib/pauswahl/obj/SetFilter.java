/*
 * Reads integer filter values from the area, time, user, qual and comf children of a set element
 * into public fields. A field stays -1 when its element is missing, empty or not an integer. The
 * node passed in must be non-null.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetFilter
{
	public int area, time, user, comfort, quality;

	public SetFilter(Node set)
	{
		// -1 marks a value that was not set.
		area = time = user = comfort = quality = -1;
		NodeList l = set.getChildNodes();
		for (int i = 0; i < l.getLength(); i++)
		{
			Node n = l.item(i);
			if (n.getNodeName().compareTo("area") == 0)
			{
				try
				{
					// An empty element makes item(0) null, and parsing a non-integer such as " 3"
					// fails. The broad catch turns both into -1. With repeated elements the last
					// one wins, and an invalid later one resets the field to -1.
					area = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e)
				{
					area = -1;
				}
			}
			else if (n.getNodeName().compareTo("time") == 0)
			{
				try
				{
					time = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e)
				{
					time = -1;
				}
			}
			else if (n.getNodeName().compareTo("user") == 0)
			{
				try
				{
					user = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e)
				{
					user = -1;
				}
			}
			else if (n.getNodeName().compareTo("qual") == 0)
			{
				try
				{
					// The tag "qual" fills quality and "comf" fills comfort.
					quality = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e)
				{
					quality = -1;
				}
			}
			else if (n.getNodeName().compareTo("comf") == 0)
			{
				try
				{
					comfort = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e)
				{
					comfort = -1;
				}
			}
		}
	}
}
