/*
 * Fills the rows of the default connection list. Each item is a ConnectionRow whose names and
 * times are already formatted, and getView binds it into a row view that the list may reuse. View
 * lookups are cached in a ConnectionRowHolder kept as the view's tag, so they run only when a row
 * is inflated. bindRow sets names, line, direction, info and icons. For live items,
 * bindRowWithTimes uses the VbaConfig flag to choose between a live icon and actual times with
 * minute differences; for other items both differences are hidden.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ConnectionItem;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;
import java.util.List;

public class VbaConnectionAdapter extends ArrayAdapter {

    Context context;
    /**
     * Read only by bindRowWithTimes; the fragment passes in the same VbaConfig it reads in
     * onStart.
     */
    VbaConfig vbaConfig;

    public VbaConnectionAdapter(final Context context, final List values, final VbaConfig vbaConfig) {
        super(context, R.layout.vbaverbindung_list_row, values);
        this.context = context;
        this.vbaConfig = vbaConfig;
    }

    /**
     * Reused views must come from this adapter, since their tag is cast back to a
     * ConnectionRowHolder. A null item leaves a reused view showing its previous content.
     */
    public View getView(final int position, View rowView, final ViewGroup parent) {
        ConnectionRowHolder holder;
        ConnectionRow row;

        if (rowView == null) {
            // Inflated with a null parent, so layout params from the row's root element are not
            // applied.
            rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_row, null);
            holder = new ConnectionRowHolder(this);

            holder.icon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_icon);
            holder.startTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time);
            holder.startTimeDiff = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
            holder.from = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_start);
            holder.arrivalTime = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
            holder.arrivalTimeDiff = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
            holder.destination = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_destination);
            holder.infoIcon = (ImageView) rowView.findViewById(R.id.vbaverbindung_list_row_info_icon);
            holder.info = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_info);
            holder.type = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_type);
            holder.direction = (TextView) rowView.findViewById(R.id.vbaverbindung_list_row_direction);
            holder.dirIcon = (ImageView) rowView.findViewById(R.id.img_dir);
            holder.mapIcon = (ImageView) rowView.findViewById(R.id.img_map_avail);
            holder.liveIcon = (ImageView) rowView.findViewById(R.id.img_live);
            rowView.setTag(holder);

        } else {
            holder = (ConnectionRowHolder) rowView.getTag();
        }

        row = (ConnectionRow) getItem(position);
        if (row != null) {
            bindRow(row, holder);
        }

        return rowView;
    }

    private ConnectionRowHolder bindRow(final ConnectionRow row, final ConnectionRowHolder holder) {
        final ConnectionItem item = row.getConnection();

        final String fromText;
        final String toText;
        final String typeText;
        String infoText;

        // Icon
        holder.icon.setImageResource(row.getIconRes());

        // Times
        holder.startTime.setText(row.getStartTime());
        holder.arrivalTime.setText(row.getArrivalTime());

        // Non-live items keep the planned times set above and hide both the live icon and the
        // differences.
        if (item.isLive()) {
            bindRowWithTimes(row, holder);

        } else {
            holder.liveIcon.setVisibility(View.GONE);
            hideTimeDifference(holder);
        }

        // From
        fromText = row.getFromName();
        // Appends the stop number in parentheses: name 'Markt' with number '12' gives 'Markt
        // (12)'. Legs with type code -1 always show the plain name.
        if (item.getFrom().getNr() != ""
                && item.getFrom().getNr() != ""
                && item.getLeg().getTypeCode() != -1) {
            holder.from.setText(fromText + " (" + item.getFrom().getNr() + ")");

        } else {
            holder.from.setText(fromText);
        }

        // Text and line are joined without a separator: text 'Bus' and line '42' give 'Bus42'.
        // Null or empty text yields just the line text.
        typeText = (row.getText() != null && row.getText().length() > 0 ? "" + row.getText() : "") + row.getLineText();
        // Type
        holder.type.setText(typeText);
        // Direction
        holder.direction.setText(row.getDirectionText());
        // Destination
        toText = row.getToName();
        if (item.getTo().getNr() != ""
                && item.getTo().getNr() != ""
                && item.getLeg().getTypeCode() != -1) {
            holder.destination.setText(toText + " (" + item.getTo().getNr() + ")");

        } else {
            holder.destination.setText(toText);
        }
        // Info
        infoText = row.getInfoText();
        // Rows with info text show both the icon and the text. Multiline rows allow up to 99
        // lines, cut off with an ellipsis at the end; other rows stay on one line with marquee
        // truncation.
        if (infoText != null && infoText.length() > 0) {
            holder.infoIcon.setVisibility(View.VISIBLE);
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(infoText);
            if (row.isMultiline()) {
                holder.info.setMaxLines(99);
                holder.info.setEllipsize(TextUtils.TruncateAt.END);

            } else {
                holder.info.setMaxLines(1);
                holder.info.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }

        } else {
            holder.infoIcon.setVisibility(View.GONE);
            holder.info.setVisibility(View.GONE);
        }

        // direction icon
        if (item.getLeg().getTypeCode() == -1) {
            holder.dirIcon.setVisibility(View.GONE);
            holder.mapIcon.setVisibility(View.GONE); // taken care of below

            if (item.getFrom().getLocation() != null
                    && item.getTo().getLocation() != null) {
                holder.mapIcon.setVisibility(View.VISIBLE);
            }

        } else if (item.getLeg().getTypeCode() == -2) {
            holder.dirIcon.setVisibility(View.GONE);
            holder.mapIcon.setVisibility(View.GONE);

        } else {
            holder.dirIcon.setVisibility(View.VISIBLE);
            holder.mapIcon.setVisibility(View.GONE);
        }

        return holder;
    }

    private ConnectionRowHolder bindRowWithTimes(final ConnectionRow row, final ConnectionRowHolder holder) {
        // With the flag set, the planned times stay and only the live icon marks the row.
        // Otherwise the actual times replace them and the minute differences are shown.
        if (vbaConfig.isFlag32()) {
            holder.liveIcon.setVisibility(View.VISIBLE);
            hideTimeDifference(holder);

        } else {
            // live times
            holder.startTime.setText(row.getStartTimeAlt());
            holder.arrivalTime.setText(row.getArrivalTimeAlt());
            // time difference
            setTimeDifference(holder.startTimeDiff, row.getConnection().getPlannedDeparture(), row.getConnection().getActualDeparture());
            setTimeDifference(holder.arrivalTimeDiff, row.getConnection().getPlannedArrival(), row.getConnection().getActualArrival());

            holder.liveIcon.setVisibility(View.GONE);
        }

        return holder;
    }

    private void hideTimeDifference(final ConnectionRowHolder holder) {
        holder.startTimeDiff.setVisibility(View.GONE);
        holder.arrivalTimeDiff.setVisibility(View.GONE);
    }

    /**
     * A result of zero or more gets a '+' prefix, and only positive values turn red. For example,
     * 3 shows '+3' in red, while 0 shows '+0' and -2 shows '-2', both in the second color.
     */
    private void setTimeDifference(final TextView view, final Calendar plan, final Calendar live) {
        final long diff = DateUtil.minutesBetween(plan, live);
        view.setVisibility(View.VISIBLE);
        if(diff >= 0) {
            view.setText("+" + String.valueOf(diff));

        } else {
            view.setText(String.valueOf(diff));
        }

        if( diff > 0) {
            view.setTextColor(Color.RED);

        } else {
            view.setTextColor(0xFF00AA00); // grün
        }
    }
}
