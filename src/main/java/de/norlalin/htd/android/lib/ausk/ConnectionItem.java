/*
 * Builds one leg from a teilstrecke element: start and ziel become the two places of the base
 * record, zwischenhalt elements its entry list, and a vehicle element its leg. After parsing, the
 * base record's start and last times are taken from the two places' planned times, and the leg
 * gets the base record's duration when both exist. toXml writes the same element names back in a
 * fixed order.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.TimeSpanRecord;
import de.norlalin.htd.android.lib.dbobj.ScheduledPlace;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One leg ("teilstrecke") of a connection: start and destination with planned and actual times,
 * the vehicle (fahrzeug, fussweg or unbekannt), the stopovers ("zwischenhalt") and an info text.
 */
public class ConnectionItem extends TimeSpanRecord {

    public ConnectionItem(Node node) {
        // A default leg is set first so getLeg is never null when the element has no vehicle
        // child; a later fahrzeug, fussweg or unbekannt replaces it, the last one winning.
        resolution = new TransportLeg();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();
            if (name.equals("start") || name.equals("ziel") || name.equals("zwischenhalt")) {
                ScheduledPlace place = new ScheduledPlace();
                place.parseXml(child);
                if (name.equals("start")) {
                    primaryDb = place;
                } else if (name.equals("ziel")) {
                    secondaryDb = place;
                } else {
                    entries.add(place);
                }
            } else if (name.equals("fahrzeug") || name.equals("fussweg") || name.equals("unbekannt")) {
                resolution = new TransportLeg(child);
            } else if (name.equals("info")) {
                title = XmlUtil.getNodeText(child);
            }
        }
        // These reads need both start and ziel; a missing one leaves getFrom or getTo null and
        // throws here.
        startTime = getPlannedDeparture();
        lastTime = getPlannedArrival();
        // The duration is set only when both planned times exist; otherwise the leg keeps whatever
        // duration it already had.
        if (startTime != null && lastTime != null) {
            resolution.setDurationMinutes(getDurationMinutes());
        }
    }

    public ScheduledPlace getFrom() {
        return (ScheduledPlace) primaryDb;
    }

    public ScheduledPlace getTo() {
        return (ScheduledPlace) secondaryDb;
    }

    public TransportLeg getLeg() {
        return resolution;
    }

    public Calendar getPlannedDeparture() {
        return getFrom().getPlannedTime();
    }

    public Calendar getActualDeparture() {
        return getFrom().getActualTime();
    }

    public Calendar getPlannedArrival() {
        return getTo().getPlannedTime();
    }

    public Calendar getActualArrival() {
        return getTo().getActualTime();
    }

    public Vector<ScheduledPlace> getStopovers() {
        return entries;
    }

    public String getInfoText() {
        return title;
    }

    /**
     * True when live data were asked for and the server sent an actual time for the departure or
     * the arrival (it sends the expected time with every stop; without live data that is the
     * timetable's).
     */
    public boolean isLive() {
        // Either end with an actual time counts, so a leg with only a live arrival is live too.
        return de.norlalin.htd.android.lib.hsm.RouteSearchState.isLiveData()
                && (getActualDeparture() != null || getActualArrival() != null);
    }

    public boolean isExpanded() {
        return active;
    }

    /**
     * The expanded state lives in the base record's active flag and is not written by toXml.
     */
    public void setExpanded(boolean expanded) {
        active = expanded;
    }

    public String toXml(boolean retainGeo) {
        String xml = XmlUtil.element("start", getFrom().serialize(retainGeo));
        xml += XmlUtil.element("ziel", getTo().serialize(retainGeo));
        xml += resolution.toXml(retainGeo);
        for (ScheduledPlace halt : getStopovers()) {
            xml += XmlUtil.element("zwischenhalt", halt.serialize(retainGeo));
        }
        xml += XmlUtil.element("info", title);
        return XmlUtil.element("teilstrecke", xml);
    }
}
