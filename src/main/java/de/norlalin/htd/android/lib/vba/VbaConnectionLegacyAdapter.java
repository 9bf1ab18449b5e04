/*
 * Shows a flat list of connection rows as two-line list items with an icon, and hides stopover
 * rows while their connection is collapsed. getCount and getItem rebuild the visible list from
 * rows on every call, so changing a connection's expanded flag takes effect the next time the list
 * view asks the adapter. getView chooses the two text lines by row type. withAlt adds an
 * alternative time in parentheses, but only when the connection is live and VbaConfig allows it.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the rows of the legacy layout (one row per departure, vehicle, info, stopover, arrival
 * or change); stopover rows (type 15) are listed only while their leg is expanded.
 */
public class VbaConnectionLegacyAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Raw list whose elements must all be ConnectionRow; any other element makes visibleRows throw
     * ClassCastException. The adapter reads this list and never changes it.
     */
    private final List rows;
    private final VbaConfig vbaConfig;

    public VbaConnectionLegacyAdapter(final Context context, final List rows, final VbaConfig vbaConfig) {
        this.context = context;
        this.rows = rows;
        this.vbaConfig = vbaConfig;
    }

    /**
     * Copies rows in their original order and drops type-15 rows whose connection is not expanded.
     * Example: row types [1, 2, 15, 15, 4] give three visible rows while collapsed, so position 2
     * is the type-4 row; once expanded they give five.
     */
    private List<ConnectionRow> visibleRows() {
        List<ConnectionRow> visible = new ArrayList<>();
        for (Object o : rows) {
            ConnectionRow row = (ConnectionRow) o;
            if (row.getRowType() != 15 || row.getConnection().isExpanded()) {
                visible.add(row);
            }
        }
        return visible;
    }

    @Override
    public int getCount() {
        return visibleRows().size();
    }

    @Override
    public Object getItem(int position) {
        return visibleRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the visible list, so a row's id shifts when stopovers before
        // it are shown or hidden.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused as they are. Every branch below sets both texts and the icon,
        // so nothing from a previous row stays on screen.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.htd_2zeilen_mit_icon, parent, false);
        }
        final ConnectionRow row = (ConnectionRow) getItem(position);
        final ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        final TextView line1 = (TextView) view.findViewById(R.id.text1);
        final TextView line2 = (TextView) view.findViewById(R.id.text2);
        // The alternative time is allowed only for live connections, and a null config counts the
        // same as flag 32 being off.
        final boolean showAlt = row.getConnection().isLive() && (vbaConfig == null || !vbaConfig.isFlag32());
        String first;
        String second;
        switch (row.getRowType()) {
            case 1: // Abfahrt
                first = withAlt(row.getStartTime(), row.getStartTimeAlt(), showAlt) + " " + row.getFromName();
                second = row.getStartDate();
                break;
            case 2: // Verkehrsmittel
                first = row.getText() + " " + row.getLineText();
                second = row.getDirectionText();
                break;
            case 3: // Information
                first = row.getInfoText();
                second = "";
                break;
            case 5: // Umstieg
                first = withAlt(row.getArrivalTime(), row.getArrivalTimeAlt(), showAlt) + " " + row.getToName();
                second = withAlt(row.getStartTime(), row.getStartTimeAlt(), showAlt) + " " + row.getFromName();
                break;
            // Arrival, stopover and every unlisted type always pass true, so their alternative
            // arrival time is added whenever it is non-empty and differs, whatever showAlt says.
            default: // Ankunft, Zwischenhalt
                first = withAlt(row.getArrivalTime(), row.getArrivalTimeAlt(), true) + " " + row.getToName();
                second = "";
                break;
        }
        // Only vehicle rows get their own icon; every other type sets the blank drawable, which
        // also clears an icon left in a recycled view.
        icon.setImageResource(row.getRowType() == 2 ? row.getIconRes() : R.drawable.leer);
        line1.setText(first);
        line2.setText(second);
        return view;
    }

    /**
     * Returns the time with the alternative appended only if showAlt is true and alt is non-null,
     * non-empty and different. For example, "10:05" with "10:08" gives "10:05 (10:08)", while
     * "10:05" with "10:05" or "" gives "10:05". A null time with no appended alternative gives "".
     */
    private static String withAlt(String time, String alt, boolean showAlt) {
        if (showAlt && alt != null && alt.length() > 0 && !alt.equals(time)) {
            return time + " (" + alt + ")";
        }
        return time == null ? "" : time;
    }
}
