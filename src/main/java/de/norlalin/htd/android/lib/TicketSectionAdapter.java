/*
 * List adapter that shows each Ticket2 as a row with a fixed icon, a title built from its
 * Beschreibung string, and a count of remaining sections. getView inflates a row once, caches its
 * views in a ViewHolder stored as the view tag, and rebinds through that holder when the row is
 * reused. The title joins the values of keys 01 to 04 taken from the '#'-separated key=value
 * fields.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.Ticket2;

import java.util.HashMap;
import java.util.List;

public class TicketSectionAdapter extends ArrayAdapter {
    /**
     * Holds the ticket last bound by getView and is overwritten on every call.
     */
    Ticket2 ticket = null;

    public TicketSectionAdapter(Context context, List objects, int listItem) {
        super(context, listItem, objects);
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view == null) {
            viewHolder = new ViewHolder(this);
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.gekaufte_abschnitte_listitem, null);
            viewHolder.titleView = (TextView)view.findViewById(R.id.text1);
            viewHolder.iconView = (ImageView)view.findViewById(R.id.imageView1);
            viewHolder.subtitleView = (TextView)view.findViewById(R.id.text2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        this.ticket = (Ticket2)this.getItem(position);
        viewHolder.iconView.setImageResource(R.drawable.ic_ticket_new);
        String array = this.ticket.getBeschreibung();
        HashMap ticketsParts = new HashMap();
        // Field 0 is skipped. For example, "X#01=A#03=B#02=" maps 01 to A, 03 to B and 02 to an
        // empty string, and the title becomes "A B".
        String[] fields = array.split("#");

        // fields after the first are "key=value" pairs; malformed ones keep their key with an empty value
        for(int i = 1; i < fields.length; ++i) {
            String[] keyValue = fields[i].split("=");
            if(keyValue.length != 2) {
                // A field with more than one '=' also keeps only its key.
                keyValue = new String[]{keyValue[0], ""};
            }

            ticketsParts.put(keyValue[0], keyValue[1]);
        }

        String summary = "";
        summary = this.appendPart(summary, ticketsParts, "01");
        summary = this.appendPart(summary, ticketsParts, "02");
        summary = this.appendPart(summary, ticketsParts, "03");
        summary = this.appendPart(summary, ticketsParts, "04");
        viewHolder.titleView.setText(summary);
        // Remaining is section1 minus section2 over section1, so 10 and 3 show "7 / 10" between
        // the two label strings.
        String available = this.getContext().getString(R.string.abschnitte_noch) + " " + (this.ticket.getSection1() - this.ticket.getSection2()) + " / " + this.ticket.getSection1() + " " + this.getContext().getString(R.string.abschnitte_verfuegbar);
        viewHolder.subtitleView.setText(available);
        return view;
    }

    /**
     * Absent or empty parts are skipped; trim drops the leading space added when the summary was
     * still empty.
     */
    private String appendPart(String array, HashMap ticketsParts, String s) {
        String result = array;
        String part = (String)ticketsParts.get(s);
        if(part != null && part.length() != 0) {
            result = array + " " + part;
            result = result.trim();
        }

        return result;
    }
}
