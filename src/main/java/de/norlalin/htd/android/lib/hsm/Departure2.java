/*
 * Parses one departure element: the whole node becomes the vehicle leg, and the two time children
 * become planned and actual times. getTime prefers the actual time, and the paging getters step
 * from it, so live delays move the page bounds.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.TransportLeg;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One departure ("abfahrt") of the departure monitor: the vehicle (fahrzeugtypTxt,
 * fahrzeugtypCode, linieText, richtungText), the planned time ("datumZeitSoll") and, with live
 * data, the actual time ("datumZeit").
 */
public class Departure2 {

    /** Span a page of the monitor is moved back by the "earlier" button. */
    private static final int EARLIER_MINUTES = 30;

    private final TransportLeg journey;
    private Calendar plannedTime = null;
    private Calendar actualTime = null;

    /**
     * Unknown children are skipped; a duplicate time element overwrites the earlier one.
     */
    public Departure2(Node node) {
        journey = new TransportLeg(node);
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals("datumZeitSoll")) {
                plannedTime = DateUtil.parseXmlDate(XmlUtil.getNodeText(child));
            } else if (child.getNodeName().equals("datumZeit")) {
                actualTime = DateUtil.parseXmlDate(XmlUtil.getNodeText(child));
            }
        }
    }

    public TransportLeg getJourney() {
        return journey;
    }

    /** The actual time when live data came, else the planned time. */
    public Calendar getTime() {
        // Returns a clone so callers can shift it without changing this departure; throws when
        // neither time element was read.
        return (Calendar) (actualTime != null ? actualTime : plannedTime).clone();
    }

    /** True when live data were asked for and came (the expected time comes with every departure). */
    public boolean isLive() {
        return RouteSearchState.isLiveData() && actualTime != null;
    }

    /** Start time for the page before this departure. */
    public Calendar getEarlierTime() {
        Calendar c = getTime();
        // Example: a departure at 08:10 gives 07:40.
        c.add(Calendar.MINUTE, -EARLIER_MINUTES);
        return c;
    }

    /** Start time for the page after this departure. */
    public Calendar getLaterTime() {
        Calendar c = getTime();
        // One minute on, so the next page starts after this departure: 08:10 gives 08:11.
        c.add(Calendar.MINUTE, 1);
        return c;
    }
}
