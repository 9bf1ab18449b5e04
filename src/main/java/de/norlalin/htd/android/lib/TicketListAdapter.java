/*
 * Binds Ticket2 entries to rows of the purchased-tickets layout, reusing row views through
 * TicketViewHolder. The icon shows whether the ticket has a barcode, the subtitle shows the
 * formatted purchase time and the detail text shows the price. Descriptions in the "#key=value#"
 * parameter form are parsed into a map and shown either as parameter 99 alone or as parameters 01
 * to 04 joined by spaces.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.DateUtil;

public class TicketListAdapter extends ArrayAdapter {

    /**
     * Holds the ticket of the row bound last; getView overwrites it on every call, so it does not
     * track a user choice.
     */
    Ticket2 selectedTicket = null;

    /**
     * The layout id goes to the base class in ArrayAdapter's resource position, while getView
     * inflates its own layout.
     */
    public TicketListAdapter(final Context context, final List objects, final int textViewResourceId) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TicketViewHolder viewHolder;
        View v = convertView;

        // A new row is inflated and its four views are cached in a holder tag; recycled rows reuse
        // the tag.
        if (convertView == null) {
            viewHolder = new TicketViewHolder(this);

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.gekaufte_tickets_listitem, null);

            viewHolder.titleView = (TextView) v.findViewById(R.id.text1);
            viewHolder.subtitleView = (TextView) v.findViewById(R.id.text1a);
            viewHolder.iconView = (ImageView) v.findViewById(R.id.imageView1);
            viewHolder.detailView = (TextView) v.findViewById(R.id.text2);

            v.setTag(viewHolder);
        } else {
            viewHolder = (TicketViewHolder) convertView.getTag();
        }

        this.selectedTicket = (Ticket2) getItem(position);

        // A non-empty barcode picks the new-ticket icon, an empty one the used-ticket icon.
        if (this.selectedTicket.getBarcode().length() > 0) {
            viewHolder.iconView.setImageResource(R.drawable.ic_ticket_new);
        } else {
            viewHolder.iconView.setImageResource(R.drawable.ic_ticket_used);
        }

        String s = this.selectedTicket.getBeschreibung();

        // Only descriptions containing parameter 99 or 01 are parsed; anything else is shown as
        // is.
        if (s.contains("#99=") || s.contains("#01=")) {

            // HashMap wird für die Parameterliste eines Tickets verwendet, in dem die Parameterliste zerlegt wird: #01=Berlin#02=Warschau#03=Hamburg#04=Whatever#
            final HashMap m = new HashMap();
            // Example: "#01=Berlin#02=Warschau#" splits into "", "01=Berlin", "02=Warschau", since
            // String.split drops the trailing empty part and the loop skips the leading one.
            final String[] sAry = s.split("#");

            for (int i = 1; i < sAry.length; i++) {
                // ab 1: wg. führendem "#"
                final String[] finalAry = sAry[i].split("=");

                // A part without exactly one "=" keeps its first token as key with an empty value:
                // "01=" gives 01 → "" and "a=b=c" gives a → "".
                if (finalAry.length != 2) {
                    final String[] safeAry = {finalAry[0], ""};
                    m.put(safeAry[0], safeAry[1]);
                } else {
                    m.put(finalAry[0], finalAry[1]);
                }

            }

            // Parameter 99 overrides the others and becomes the whole title.
            if (m.containsKey("99")) {
                s = (String) m.get("99");
            } else {
                // Parameter zum Anzeigen
                final String[] printsAry = {"01", "02", "03", "04"};

                // Example: 01=Berlin, 02 empty and 03=Hamburg give "Berlin Hamburg".
                s = "";
                for (final String currPrint : printsAry) {
                    s = buildDisplayText(s, m, currPrint);
                }

            }

            viewHolder.titleView.setText(s);
        } else {
            viewHolder.titleView.setText(this.selectedTicket.getBeschreibung());
        }

        viewHolder.subtitleView.setText(DateUtil.formatDateTimeSeconds(DateUtil.parseXmlDate(this.selectedTicket.getKaufZeitpunkt())));
        viewHolder.detailView.setText(this.selectedTicket.getPreis());

        return v;
    }

    /**
     * Appends one parameter value with a separating space and trims, so the first value has no
     * leading space; missing or empty values leave the text unchanged.
     */
    private String buildDisplayText(final String s, final HashMap m, final String currParamDisplay) {
        String currDisplay = (String) m.get(currParamDisplay);

        if ((currDisplay != null) && (currDisplay.length() != 0)) {
            currDisplay = s + " " + currDisplay;
            return currDisplay.trim();
        }

        return s;
    }
}
