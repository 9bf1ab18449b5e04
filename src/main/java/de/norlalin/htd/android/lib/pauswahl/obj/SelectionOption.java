/*
 * Plain holder for the values of a search query, filled through setters and read through getters.
 * Strings start empty and booleans start false, so a getter returns null only if its setter was
 * passed null. Values are stored as given with no range check, so a negative depth or type passes
 * through unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * The query of a route / price-level search (generic.PreisstufenAuskunftProzess): organisation
 * (rows), tariff depth, search type, start and destination (id/label, hint/description) and the
 * price level asked for (width, -1 for any).
 */
public class SelectionOption {

    private int rows;
    private int depth;
    private int type;
    private int minValue;
    private int maxValue;
    private int height;
    /**
     * Starts at -1, so a query that never calls setWidth asks for no particular price level.
     */
    private int width = -1;
    private String id = "";
    private String label = "";
    private String hint = "";
    private String description = "";
    private String title = "";
    private String subtitle = "";
    private boolean enabled;
    private boolean active;
    private boolean visible;

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** Earliest date-time of the search ("" for none). */
    public String getTitle() {
        return title;
    }

    /** Latest date-time of the search ("" for none). */
    public String getSubtitle() {
        return subtitle;
    }

    /** Start and destination as combined place-and-stop fields. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Asks for the first trip of the day. */
    public boolean isActive() {
        return active;
    }

    /** Asks for the last trip of the day. */
    public boolean isVisible() {
        return visible;
    }
}
