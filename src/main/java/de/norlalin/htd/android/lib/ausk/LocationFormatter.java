/*
 * Turns the origin and destination nodes of an XML element into display strings. The element is
 * parsed only on first use and the ParsedDocument is cached for later calls. Each location prefers
 * its combined text. Failing that, it joins the city and the stop. A null root gives "" for both
 * sides.
 */
package de.norlalin.htd.android.lib.ausk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.util.XmlUtil;

public final class LocationFormatter {

    private final XmlElement2 rootElement;
    private ParsedDocument parsedDocument;

    public LocationFormatter(XmlElement2 rootElement) {
        this.rootElement = rootElement;
    }

    public String getOriginText() {
        return rootElement == null ? "" : buildLocationText(getParsedDocument().getOrigin());
    }

    public String getDestinationText() {
        return rootElement == null ? "" : buildLocationText(getParsedDocument().getDestination());
    }

    @NonNull
    private String buildLocationText(XmlElement2 node) {
        String city = getChildText("ortText", node);
        String stop = getChildText("haltestelleText", node);
        String label = getChildText("ortHaltestelleText", node);

        // The city and stop are joined only when there is no combined text. Example: city "Bonn",
        // stop "Hbf", no combined text gives "Bonn, Hbf". A city with no stop gives just "Bonn".
        if (TextUtils.isEmpty(label) && !TextUtils.isEmpty(city)) {
            label = city + prefixWithComma(stop);
        }
        return label == null ? "" : label;
    }

    @NonNull
    private String prefixWithComma(String stop) {
        return TextUtils.isEmpty(stop) ? "" : "" + ", " + stop;
    }

    /**
     * The method is synchronized so that concurrent callers parse the element only once and share
     * one cached result.
     */
    private synchronized ParsedDocument getParsedDocument() {
        if (parsedDocument == null) {
            parsedDocument = new ParsedDocument(XmlUtil.parse(rootElement.toString()));
        }
        return parsedDocument;
    }

    private String getChildText(String tagName, XmlElement2 parent) {
        XmlElement2 element = parent.getChildByName(tagName);
        return element == null ? "" : element.getText(0);
    }

}
