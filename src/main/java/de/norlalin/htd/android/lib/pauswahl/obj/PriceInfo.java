/*
 * Parses a price-information element into strings for price, currency, service fee, total price,
 * availability, tariff text and raw permission lines. A ParamDefinition and a SetFilter are built
 * from their child elements. Other methods derive results from these strings: zero and validity
 * checks, a digits-only price, a total with a dot as decimal mark, and a map of numbered
 * parameters taken from the permission lines. Absent tags leave "" in the string fields (the
 * service fee stays "0.0"), while selection and set stay null.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceInfo
{
	private String m_price = "";
	private String m_currency = "";
	private String m_vfdText = "";
	private String m_tariffInfo = "";
	private Collection m_permissions = new Vector();
	private ParamDefinition m_selection = null;
	private SetFilter m_set = null;

	/**
	 * The default "0.0" counts as invalid in isValidPrice, so hasServiceFee is false when the tag
	 * is missing.
	 */
	private String m_serviceFee = "0.0"; // Transaktionsentgelt
	private String m_totalPrice = ""; // Gesamtpreis
	private String m_available = "";

	public PriceInfo(Node price)
	{
		if (price != null)
		{
			// Die Klasse ParamDefinition übernimmt die Daten aus dem Node.
			NodeList l = price.getChildNodes();
			for (int i = 0; i < l.getLength(); i++)
			{
				Node n = l.item(i);

				// Every child is logged, including whitespace text nodes.
				AppLog.info("PreisAuskunft", "Found node " + n.getNodeName());

				// This check sits outside the chain below, but none of the chain's names equal
				// "available", so each node still matches at most one branch.
				if (n.getNodeName().compareTo("available") == 0)
				{
					m_available = getNodeText(n);
				}

				if (n.getNodeName().compareTo("selection") == 0)
				{
					m_selection = new ParamDefinition(n);
				}
				else if (n.getNodeName().compareTo("set") == 0)
				{
					m_set = new SetFilter(n);
				}
				else if (n.getNodeName().compareTo("preis") == 0)
				{
					m_price = getNodeText(n);
				}
				else if (n.getNodeName().compareTo("servicefee_mno") == 0) // Transaktionsentgelt
				{
					m_serviceFee = getNodeText(n);
				}
				else if (n.getNodeName().compareTo("total_price") == 0) // Gesamtpreis
				{
					m_totalPrice = getNodeText(n);
				}
				else if (n.getNodeName().compareTo("waehrung") == 0)
				{
					m_currency = getNodeText(n);
				}
				else if (n.getNodeName().compareTo("vfdtext") == 0)
				{
					m_vfdText = getNodeText(n);
				}
				else if (n.getNodeName().compareTo("berechtigungen") == 0)
				{
					NodeList l2 = n.getChildNodes();
					for (int j = 0; j < l2.getLength(); j++)
					{
						Node n2 = l2.item(j);
						if (n2.getNodeName().compareTo("berechtigung") == 0)
						{
							// Permissions are kept as raw text lines here; getParameterMap later
							// parses them.
							m_permissions.add(getNodeText(n2));
						}
					}
				}
				else if (l.item(i).getNodeName().compareTo("tarifinfo") == 0)
				{
					// Only the first child's value is taken, and "#br#" markers become line
					// breaks: "Zone A#br#Zone B" gives two lines. An empty element leaves "".
					if (l.item(i).getChildNodes().getLength() > 0)
					{
						m_tariffInfo = l.item(i).getChildNodes().item(0).getNodeValue();
						m_tariffInfo = m_tariffInfo.replace("#br#", "\n");
					}
				}
			}
		}
	}

	/**
	 * Returns the first child's node value, or "" for an element with no children. Under DOM, an
	 * element as first child gives null.
	 */
	private String getNodeText(Node n)
	{
		return n.getChildNodes().getLength() > 0 ? n.getChildNodes().item(0).getNodeValue() : "";
	}

	public String getPrice()
	{
		return m_price;
	}

	/**
	 * Dots and commas are stripped, then only zeros may remain. "0,00" becomes "000", which is
	 * true; "1,50" becomes "150", which is false. An empty price becomes "", which fails the
	 * pattern, so the result is false.
	 */
	public boolean isZeroPrice()
	{
		String normPrice = m_price.replaceAll("[,.]", "");
		return normPrice.matches("[0]+");
	}

	public String getCurrency()
	{
		return m_currency;
	}

	public String getVfdText()
	{
		// Guards against a null node value stored by the parser.
		if (m_vfdText == null)
			m_vfdText = "";
		return m_vfdText;
	}

	public String getTariffInfo()
	{
		return m_tariffInfo;
	}

	public Collection getPermissions()
	{
		return m_permissions;
	}

	/**
	 * Finds tokens "#<digits>=<value>" in each permission line. The value may hold letters
	 * including Latin-1 accented ones, digits, "-", "_", ".", ":", "/" and spaces, so "#3=Zone A
	 * #5=Adult" gives {"3"="Zone A ", "5"="Adult"}. A later line overwrites a key it shares with
	 * an earlier one. The result is always a one-element collection holding the map, which is
	 * empty if nothing matched.
	 */
	public Collection getParameterMap() {
		final Collection result = new Vector();
		final Map map = new HashMap();

		for (final Iterator i = getPermissions().iterator(); i.hasNext();) {
			final String line = (String) i.next();
			final Matcher matcher = Pattern
					.compile("#\\d+=[A-Za-z0-9\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u00FF0-9\\-_.:/ ]+")
					.matcher(line);
			while (matcher.find()) {
				final String g = matcher.group();
				// The character class excludes "=", so the split always yields exactly the key and
				// the whole value.
				final String[] p = g.split("=");
				map.put(p[0].replace("#", ""), p[1]);
			}
		}

		result.add(map);

		return result;
	}

	public ParamDefinition getSelection()
	{
		return m_selection;
	}

	public SetFilter getSet()
	{
		return m_set;
	}

	public boolean isAvailable()
	{
		// fehlt das Element, gilt der Tarif als verfügbar
		return m_available.length() == 0 ||
				m_available.equals("true");
	}

	public String getPriceDigits()
	{
		// Removes all dots and commas without rounding or padding: "12,50" gives "1250" but "12,5"
		// gives "125".
		return m_price.replaceAll("\\.", "").replaceAll(",", "");
	}

	/**
	 * Swaps commas for dots: "3,20" becomes "3.20".
	 */
	public String getTotalPriceText() { return m_totalPrice.replace(",", "."); }

	public String getServiceFee()
	{
		return m_serviceFee;
	}

	public boolean hasServiceFee()
	{
		return isValidPrice(m_serviceFee);
	}

	public static boolean isValidPrice(String preis)
	{
		// Only null, "", "unknown", "0.0", "0.00" and "0,00" are rejected. Other zero spellings
		// such as "0" or "0,0" count as valid.
		return !(preis == null || preis.isEmpty() || preis.equals("unknown") || preis.equals("0.0")
	            || preis.equals("0.00") || preis.equals("0,00"));
	}

	public String getTotalPrice()
	{
		return m_totalPrice;
	}
}
