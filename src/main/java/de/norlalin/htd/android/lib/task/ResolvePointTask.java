/*
 * Resolves a point through generic.ResolvePointProzess in the background and hands the resulting
 * Place2 list to the VectorCallback on the UI thread. buildRequestXml describes the given point,
 * plus area and qualification filters for purchases. The response is walked down to each
 * resolvePointResponse node, and its element children are parsed into Place2 objects appended to
 * the shared points vector. An error attribute on the response, or no response, leaves the list
 * empty.
 */
package de.norlalin.htd.android.lib.task;

import android.location.Location;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.XmlUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.efm.client.common.xml.XmlElement2;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResolvePointTask extends AsyncTask<String, Void, Void> {

	private VectorCallback listener = null;
	private HttpsRequestHandler request;
	/**
	 * Filled by parsePoint; it starts empty and is only ever replaced by a new vector, so onLoaded
	 * gets a non-null vector.
	 */
	private Vector<Place2> points;
	/**
	 * Selects 'purchase' or 'info' in the request and process type 1 or 2 for every parsed Place2.
	 */
	private boolean purchase = false;
	private Place2 point;
	private int orgId;
	private int systemId;

	public ResolvePointTask(final VectorCallback listener, final boolean isPurchase, final Place2 point, final int orgId, final int systemId) {
		super();
		points = new Vector<>();
		this.listener = listener;
		request = null;
		this.purchase = isPurchase;
		this.point = point;
		this.orgId = orgId;
		this.systemId = systemId;
	}

	@Override
	protected Void doInBackground(final String... params) {
		request = new HttpsRequestHandler("generic.ResolvePointProzess", buildRequestXml(), "resolvePoint", null, null, true);
		final Element responseElement = HttpRequester.postXml(request);
		if (responseElement != null) {
			final String era = responseElement.getAttribute("error");
			if ((era != null) && (era.length() > 0)) {
				AppLog.error(this.getClass().getName(), "error: " + responseElement.toString());
			} else {
				// Each child of the response's first child is expected to wrap its content in its
				// own first child; only a resolvePointResponse found there is parsed.
				final NodeList children = responseElement.getFirstChild().getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					final Node tmpNode = children.item(i).getFirstChild();
					if (tmpNode.getNodeName().equals("resolvePointResponse")) {
						// The vector is replaced for each resolvePointResponse found, so only
						// points from the last one reach the listener.
						points = new Vector<>();
						parseResults(tmpNode);
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		if (listener != null) {
			listener.onLoaded(points);
		}
	}

	/*******************************************************************************
	 * Method to parse all point entries of a resolvePoint response.
	 *******************************************************************************/
	private void parseResults(final Node xmlNode) {
		final NodeList children = xmlNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node node = children.item(i);
			// Only element nodes are parsed, which skips whitespace text between them.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				parsePoint(node);
			}
		}
	}

	/*******************************************************************************
	 * Method to parse the individual values of the XML of a Place2.
	 *******************************************************************************/
	private void parsePoint(final Node xmlNode) {
		final NodeList children = xmlNode.getChildNodes();
		// Fields missing from the XML stay empty strings.
		String field1 = "", field2 = "", id = "", referenceId = "";
		int type = 0;
		Location loc = null;
		for (int i = 0; i < children.getLength(); i++) {
			final NamedNodeMap atts = xmlNode.getAttributes();
			if (atts != null) {
				// The type comes from the point element's own type attribute, 0 when absent; a
				// non-numeric value makes parseInt throw.
				type = atts.getNamedItem("type") == null ? 0 : Integer.parseInt(atts.getNamedItem("type").getNodeValue());
			}
			final Node tmpNode = children.item(i);
			if (tmpNode.getNodeName().compareTo("field1") == 0) {
				field1 = XmlUtil.getNodeText(tmpNode);
			} else if (tmpNode.getNodeName().compareTo("field2") == 0) {
				field2 = XmlUtil.getNodeText(tmpNode);
			} else if (tmpNode.getNodeName().compareTo("id") == 0) {
				id = XmlUtil.getNodeText(tmpNode);
			} else if (tmpNode.getNodeName().compareTo("referenceId") == 0) {
				referenceId = XmlUtil.getNodeText(tmpNode);
			} else if (tmpNode.getNodeName().compareTo("loc") == 0) {
				final NodeList children2 = tmpNode.getChildNodes();
				for (int i2 = 0; i2 < children2.getLength(); i2++) {
					final Node tmpNode2 = children2.item(i2);
					if (tmpNode2.getNodeName().compareTo("gps") == 0) {
						final NodeList children3 = tmpNode2.getChildNodes();
						// A Location is created only when a gps child exists, so a point without
						// one gets a null location; lat, long and alt are each parsed as a double.
						loc = new Location("network");
						for (int i3 = 0; i3 < children3.getLength(); i3++) {
							final Node tmpNode3 = children3.item(i3);
							if (tmpNode3.getNodeName().compareTo("lat") == 0) {
								loc.setLatitude(Double.parseDouble(XmlUtil.getNodeText(tmpNode3)));
							}
							if (tmpNode3.getNodeName().compareTo("long") == 0) {
								loc.setLongitude(Double.parseDouble(XmlUtil.getNodeText(tmpNode3)));
							}
							if (tmpNode3.getNodeName().compareTo("alt") == 0) {
								loc.setAltitude(Double.parseDouble(XmlUtil.getNodeText(tmpNode3)));
							}
						}
					} else if (tmpNode2.getNodeName().compareTo("distance") == 0) {
						XmlUtil.getNodeText(tmpNode);
					}
				}
			}
		}
		final int pv = RouteSearchState.getPvId();
		final int processType = purchase ? 1 : 2;

		final Place2 pt = new Place2(pv, field1, field2, -1, type, id, referenceId, processType);

		pt.setLocation(loc);
		points.add(pt);
	}

	private String buildRequestXml() {
		String xml = "";
		// Elements are appended in this order: orgPv from the point, orgId, resultType String,
		// systemId, processType, then pointInfo carrying the point's type and its escaped Ort and
		// label as field1 and field2.
		XmlElement2 elem = new XmlElement2("orgPv", Integer.toString(point.getPvNumber()));
		xml += elem.toString();
		elem = new XmlElement2("orgId", Integer.toString(orgId));
		xml += elem.toString();
		elem = new XmlElement2("resultType", "String");
		xml += elem.toString();
		elem = new XmlElement2("systemId", Integer.toString(systemId));
		xml += elem.toString();
		xml += purchase ? "<processType>purchase</processType>" : "<processType>info</processType>";
		xml += "<pointInfo type=\"" + point.getType() + "\">" +
				"<field1>" + StringUtils.escapeXml(point.getOrt()) + "</field1>" +
				"<field2>" + StringUtils.escapeXml(point.getLabel()) + "</field2></pointInfo>";
		// For purchases, area and qualification come from filters 1 and 5 of the current ticket
		// selection, only when their set flags are on, each sent as GlobalSettings.log2 of the
		// filter value plus one.
		if(purchase) {
			TicketSelection sel = FragmentFactory.getSelection();
			if(sel.setFlags[1]) {
				xml += "<area>"+(GlobalSettings.log2(sel.getFilterValue(1))+1)+"</area>";
			}
			if(sel.setFlags[5]) {
				xml += "<qual>"+(GlobalSettings.log2(sel.getFilterValue(5))+1)+"</qual>";
			}
		}
		return xml;
	}
}
