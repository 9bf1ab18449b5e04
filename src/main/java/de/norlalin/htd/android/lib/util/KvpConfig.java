/*
 * Builds configuration values from the children of an XML node. It fills maps of payment types,
 * control questions and countries, a list of ticket type names, and the agb, ds and abbr strings.
 * The constructor calls load straight away. load can be called again, but it resets only some of
 * the state: payment types, questions, ticket types and both URLs start over, while countries and
 * the abbreviation keep earlier values unless the new node replaces them. Insertion order of map
 * entries follows document order because the maps are LinkedHashMaps.
 */
package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpConfig {
	private Map paymentTypes = new LinkedHashMap();
	private Map questions = new LinkedHashMap();
	private Map countries = new LinkedHashMap();
	private Vector ticketTypes = new Vector();
	private String agbUrl = "";
	private String dsUrl = "";
	private String abbreviation = "";

	public KvpConfig(Node cfg){
		this.load(cfg);

	}

	public Map getPaymentTypes() {
		return paymentTypes;
	}

	public Map getCountries() {
		return countries;
	}

	public Vector<String> getTicketTypes() {
		return ticketTypes;
	}

	/**
	 * Walks only the direct children of the config node and matches each child by element name.
	 * Children with unknown names are ignored.
	 */
	public void load(Node configNode){
		paymentTypes.clear();
		questions.clear();
		ticketTypes.clear();
		agbUrl = "";
		dsUrl = "";

		Node cfg;

		// With no node given, a fixed built-in configuration is parsed instead. It supplies mode,
		// kmTypen, bezTypen, agb and ds children.
		if (configNode == null){
			cfg = XmlUtil.parse("<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.ticketportal.example/portals/web/x/transit/agb.html</agb><ds>http://www.transitoperator.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>");

		}else {
			cfg = configNode;
		}

		NodeList children = cfg.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			// kmTypen entries are merged into paymentTypes. A key that appears twice keeps the
			// later value.
			if (children.item(i).getNodeName().equals("kmTypen")) {
				Map kmTypen =  this.parseMap(children.item(i).getChildNodes());
				this.paymentTypes.putAll(kmTypen);
			} else
			if (children.item(i).getNodeName().equals("kontrollFragen")) {
				Map questions =  this.parseMap(children.item(i).getChildNodes());
				this.questions.putAll(questions);
			} else
			if (children.item(i).getNodeName().equals("countryList")) {
				Map countries =  this.parseMap(children.item(i).getChildNodes());
				this.countries.putAll(countries);
			}else
			if (children.item(i).getNodeName().equals("bezTypen")) {
				// For bezTypen, each child element's tag name is appended to ticketTypes.
				// Whitespace text nodes between elements are skipped by the ELEMENT_NODE check.
				// Repeated names are kept as duplicates.
				NodeList czl = children.item(i).getChildNodes();
				for (int n = 0; n < czl.getLength(); n++) {
					if (czl.item(n).getNodeType() == Node.ELEMENT_NODE){
						this.ticketTypes.add(czl.item(n).getNodeName());
					}
				}
			} else
			if (children.item(i).getNodeName().equals("agb")) {
				// Reads the first child's value; an empty agb element has no child, and the value
				// is then left empty.
				this.agbUrl = firstChildValue(children.item(i));
			} else
			if (children.item(i).getNodeName().equals("ds")) {
				this.dsUrl = firstChildValue(children.item(i));
			}else
			if (children.item(i).getNodeName().equals("abbr")) {
				this.abbreviation = firstChildValue(children.item(i));
			} 
		}

	}

	/**
	 * Returns the value of the node's first child, which is normally the text content, or "" when
	 * the element has no children.
	 */
	private String firstChildValue(Node node) {
		Node first = node.getChildNodes().item(0);
		return first == null ? "" : first.getNodeValue();
	}

	/**
	 * Maps each child element's tag name to its displayName attribute when the element has any
	 * attributes, and otherwise to the tag name itself. For example, <KM_DPA/> yields
	 * KM_DPA→KM_DPA, and <DE displayName="Germany"/> yields DE→Germany. Non-element children are
	 * skipped.
	 */
	public Map parseMap(NodeList children){
		Map map = new LinkedHashMap();

		for (int n = 0; n < children.getLength(); n++) {

			if (children.item(n).getNodeType() == Node.ELEMENT_NODE){
				String key = children.item(n).getNodeName();
				if (children.item(n).getAttributes() != null && children.item(n).getAttributes().getLength() > 0){
					String value = children.item(n).getAttributes().getNamedItem("displayName").getNodeValue();
					map.put(key, value);
				}else{
					map.put(key, key);
				}
			}
		}
		return map;
	}

}
