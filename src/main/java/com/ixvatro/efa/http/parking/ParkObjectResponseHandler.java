/*
 * SAX handler that fills parking objects from an EFA parking reply. It tracks the current element
 * as a slash-joined path and reads each leaf's text when that element ends. When a /efa/pos/po
 * element starts, it picks the object to fill; the child elements then set name, id, coordinates,
 * attributes and realtime counts. When the po element ends, it notifies the listener and the live
 * listener and drops the object. Once abort clears the active flag, every callback does nothing,
 * and the request checks isActive afterwards to decide whether to report.
 */
package com.ixvatro.efa.http.parking;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParkObjectResponseHandler extends EfaResponseHandler {
    private boolean active = true;
    private String currentAttribute;
    private Odv currentParkObject;
    private String innerText;
    private LiveUpdateListener liveListener = null;
    /**
     * Receives the handler itself at the end of each po element; it is set once in the
     * constructor.
     */
    private final LiveUpdateListener listener;
    private String mapName = null;
    /**
     * The object passed in by the request. It is filled directly unless its type is coord, and its
     * attributes supply earlier hierarchy values.
     */
    private Odv parkingObject;
    private String xPath = "";
    private boolean doNotOverrideCoords = false;

    public ParkObjectResponseHandler(Odv odv, LiveUpdateListener listener) {
        this.parkingObject = odv;
        this.listener = listener;
    }

    public void abort() {
        this.active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.active) {
            super.characters(ch, start, length);
            // Text accumulates because SAX may deliver one text node in several chunks; it is
            // reset to empty at every element start.
            this.innerText = this.innerText + new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (this.active) {
            Log.d("Xml Parsing", "Finished Xml parsing for COORD");
            super.endDocument();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (this.active) {
            super.endElement(uri, localName, name);

            // The name is tested on its own, so the chain below is still checked for every path.
            if (this.xPath.equals("/efa/pos/po/n")) {
                this.currentParkObject.setName(this.innerText);
            }
            if (this.xPath.equals("/efa/pos/po/ty")) {
                this.currentParkObject.addAttribute("ParkingObjectType", this.innerText);
            } else if (this.xPath.equals("/efa/pos/po/r/id")) {
                this.currentParkObject.setID(this.innerText);
            } else if (this.xPath.equals("/efa/pos/po/r/stateless")) {
                this.currentParkObject.setStatelessID(this.innerText);
            } else if (this.xPath.equals("/efa/pos/po/r/c")) {
                // Expects x,y; for example, 12.5,48.1 gives x 12.5 and y 48.1. Any other number of
                // parts, or the no-override flag, leaves the coordinates and map name untouched.
                String[] coords = this.innerText.split(",");
                if (coords.length == 2 && !this.doNotOverrideCoords) {
                    double x = Double.parseDouble(coords[0]);
                    double y = Double.parseDouble(coords[1]);
                    this.currentParkObject.setCoords(x, y);
                    this.currentParkObject.setMapName(this.mapName);
                }
            } else if (this.xPath.equals("/efa/pos/po/attrs/attr/n")) {
                // Remembered so the following v element knows which attribute key its value
                // belongs to; the n element has to come before its v.
                this.currentAttribute = this.innerText;
            } else if (this.xPath.equals("/efa/pos/po/attrs/attr/v")) {

                // hierarchy values are chained onto the known parking object's ones
                if (this.currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY")
                        && parkingObject != null
                        && parkingObject.getAttributes() != null
                        && parkingObject.getAttributes().containsKey(this.currentAttribute)) {
                    String h = parkingObject.getAttributes().get(this.currentAttribute);
                    h += "-.-" + this.innerText;
                    this.currentParkObject.getAttributes().put(this.currentAttribute, h);
                } else {
                    this.currentParkObject.getAttributes().put(this.currentAttribute, this.innerText);
                }
            } else if (this.xPath.equals("/efa/pos/po/realtime/free")) {
                this.currentParkObject.getAttributes().put("PARKING_RT_FREE", this.innerText);
            } else if (this.xPath.equals("/efa/pos/po/realtime/occ")) {
                this.currentParkObject.getAttributes().put("PARKING_RT_OCC", this.innerText);
            } else if (this.xPath.equals("/efa/pos/po/realtime/oct")) {
                if (this.innerText != "") {
                    this.currentParkObject.getAttributes().put("PARKING_RT_OCC_TREND", this.innerText);
                }
            } else if (this.xPath.equals("/efa/pos/po")) {
                // The listener receives the handler itself, and the live listener receives
                // currentParkObject.copy(). The field is then cleared until the next po element
                // starts.
                if (this.listener != null) {
                    this.listener.onContentUpdate(null, this);
                }
                if (this.getLiveListener() != null) {
                    this.liveListener.onContentUpdate(null, this.currentParkObject.copy());
                }
                this.currentParkObject = null;
            }

            // Drops the last path segment so the path matches the parent again; for example,
            // /efa/pos/po/n becomes /efa/pos/po.
            StringBuilder sb = new StringBuilder(this.xPath);
            sb.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
            this.xPath = sb.toString();
        }
    }

    protected LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    public boolean isActive() {
        return this.active;
    }

    protected void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    @Override
    public void startDocument() throws SAXException {
        if (this.active) {
            super.startDocument();
            Log.d("Xml Parsing", "Starting Xml parsing for COORD");
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes ats)
            throws SAXException {
        if (this.active) {
            super.startElement(uri, localName, name, ats);

            // Reset here so each leaf element's text starts empty.
            this.innerText = "";
            this.xPath = this.xPath + "/" + localName;

            if (this.xPath.equals("/efa/pos/po")) {
                // An odv whose type is coord is not filled; a new Odv is created instead.
                // Otherwise the given object is updated in place.
                if (this.parkingObject != null && !"coord".equals(this.parkingObject.getType())) {
                    this.currentParkObject = this.parkingObject;
                } else {
                    this.currentParkObject = new Odv();
                }
            }
        }
    }

    public void setDoNotOverrideCoords(boolean doNotOverrideCoords) {
        this.doNotOverrideCoords = doNotOverrideCoords;
    }
}
