/*
 * Plain data holder for one row of the connection legs list: the leg, place names, start and
 * arrival times and dates with their second values, the row type, line and direction texts, an
 * icon and an info text. Nothing is computed or checked here; every field stays null, 0 or false
 * until its setter is called.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.ausk.ConnectionItem;

/**
 * One row of the connection legs list. Row types of the legacy list: 1 departure, 2 vehicle,
 * 3 info, 4 arrival, 5 change (arrival merged with the next departure), 15 stopover; the "Alt"
 * times and dates are the second time shown (live, or planned for stopovers).
 */
public class ConnectionRow {

    private ConnectionItem connection;
    private ConnectionItem startConnection;
    private String fromName;
    private String toName;
    /**
     * Times and dates are kept as display text, so no parsing or validation happens in this class.
     */
    private String startTime;
    private String startDate;
    /**
     * The second start time and date described in the class comment, kept beside startTime and
     * startDate so a row can show both.
     */
    private String startTimeAlt;
    private String startDateAlt;
    private String arrivalTime;
    private String arrivalDate;
    /**
     * The arrival counterparts of the start's second time and date.
     */
    private String arrivalTimeAlt;
    private String arrivalDateAlt;
    /**
     * One of the row type codes listed in the class comment; the default 0 is none of them.
     */
    private int rowType;
    private String lineText;
    private String directionText;
    private int typeCode;
    private String text;
    private int iconRes;
    private String infoText;
    private boolean multiline;

    public ConnectionItem getConnection() {
        return connection;
    }

    public void setConnection(ConnectionItem connection) {
        this.connection = connection;
    }

    public void setStartConnection(ConnectionItem startConnection) {
        this.startConnection = startConnection;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartTimeAlt() {
        return startTimeAlt;
    }

    public void setStartTimeAlt(String startTimeAlt) {
        this.startTimeAlt = startTimeAlt;
    }

    public String getStartDateAlt() {
        return startDateAlt;
    }

    public void setStartDateAlt(String startDateAlt) {
        this.startDateAlt = startDateAlt;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getArrivalTimeAlt() {
        return arrivalTimeAlt;
    }

    public void setArrivalTimeAlt(String arrivalTimeAlt) {
        this.arrivalTimeAlt = arrivalTimeAlt;
    }

    public void setArrivalDateAlt(String arrivalDateAlt) {
        this.arrivalDateAlt = arrivalDateAlt;
    }

    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public String getLineText() {
        return lineText;
    }

    public void setLineText(String lineText) {
        this.lineText = lineText;
    }

    public String getDirectionText() {
        return directionText;
    }

    public void setDirectionText(String directionText) {
        this.directionText = directionText;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public boolean isMultiline() {
        return multiline;
    }
}
