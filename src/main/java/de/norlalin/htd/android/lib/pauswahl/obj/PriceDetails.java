/*
 * Parses a price element into plain string fields by matching the names of its direct children.
 * Each "berechtigung" element inside a "berechtigungen" element becomes a Ticket2 in the
 * permission list. The getters return these values as stored, except the agreement text: when no
 * text was parsed, it is built once from the permissions' descriptions and kept.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceDetails
{
	/**
	 * Fields start as "" so the getters give empty text, not null, when a tag is absent or the
	 * node passed in is null.
	 */
	private String m_price = "";
	private String m_currency = "";
	private String m_agText = "";
	private String m_nutzerName = "";
	private String m_nutzerBirthDate = "";
	private String m_nutzerKMTyp = "";
	private Collection m_permissions = new Vector();

	public PriceDetails(Node price)
	{
		if (price != null) {
			NodeList l = price.getChildNodes();
			for (int i = 0; i < l.getLength(); i++) {
				Node n = l.item(i);

				// Names are compared exactly and case-sensitively. Unknown children such as
				// whitespace text nodes fall through, and a repeated tag overwrites the earlier
				// value.
				if (n.getNodeName().compareTo("preis") == 0)
					m_price = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("waehrung") == 0)
					m_currency = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("agText") == 0)
					m_agText = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("nutzerName") == 0)
					m_nutzerName = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("nutzerBirthDate") == 0)
					m_nutzerBirthDate = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("nutzerKMTyp") == 0)
					m_nutzerKMTyp = XmlUtil.getNodeText(n);
				else if (n.getNodeName().compareTo("berechtigungen") == 0) {
					// Only direct children named "berechtigung" become tickets. Other nodes
					// between them are ignored.
					NodeList l2 = n.getChildNodes();
					for (int j = 0; j < l2.getLength(); j++) {
						Node n2 = l2.item(j);
						if (n2.getNodeName().compareTo("berechtigung") == 0) {
							m_permissions.add(new Ticket2(n2));
						}
					}
				}
			}
		}
	}

	public String getPrice()
	{
		return m_price;
	}

	public String getCurrency()
	{
		return m_currency;
	}

	public String getAgreementText()
	{
		// The text is built lazily and stored in the field. With permissions described "A" and
		// "B", the first call gives "A B" and later calls return that result. With no permissions
		// it stays "".
		if (m_agText == null || m_agText.length() == 0) {
			for (Iterator iter = m_permissions.iterator(); iter.hasNext();) {
				Ticket2 ticket = (Ticket2) iter.next();
				m_agText += ticket.getBeschreibung() + " ";
			}
			m_agText = m_agText.trim();
		}
		return m_agText;
	}

	public Collection getPermissions()
	{
		// The list itself is returned, so anything a caller adds or removes changes this object.
		return m_permissions;
	}
}
