/*
 * Reads a payment response from the child elements of a DOM node into a code, a data text and a
 * payment reference, which are then only read through getters. Values missing from the node keep 0
 * or the empty string, and unknown children are logged and skipped.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectPaymentResponse {

	private int responseCode;
	private String responseData;
	private String paymentRef;

	public DirectPaymentResponse(Node node) {

		responseCode = 0;
		responseData = "";
		paymentRef = ""; 
		
		if (node != null) {
			NodeList list = node.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				Node iNode = list.item(i);
				AppLog.info("DirektPaymentResponse", "Found node " + iNode.getNodeName());
				// The "0" prefix lets empty text parse as 0: "" becomes "0", and "42" becomes
				// "042", which parses to 42.
				if (iNode.getNodeName().compareTo("responseCode") == 0)
					responseCode = Integer.parseInt("0".concat(XmlUtil.getNodeText(iNode)));
				else if (iNode.getNodeName().compareTo("responseData") == 0)
					responseData = XmlUtil.getNodeText(iNode);
				else if (iNode.getNodeName().compareTo("paymentRef") == 0)
					paymentRef = XmlUtil.getNodeText(iNode);

			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseData() {
		return responseData;
	}

	public String getPaymentRef() {
		return paymentRef;
	}

}
