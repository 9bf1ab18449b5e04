/*
 * Renders each saved favorite (a KvpInfo) as a list row, reusing recycled rows through a
 * FavoritesViewHolder kept in the view's tag. For every row it looks up the favorite's tariff in
 * the database to get a region name, splits the '#'-separated label into title, subtitle and large
 * text, and picks the icon and visible fields by the favorite's type. Ticket and connection rows
 * show three text lines; stop rows show only the large text.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.util.List;

/**
 * Defines the row view for the list of saved favorites.
 */

public class FavoritesAdapter extends ArrayAdapter{

    /**
     * Through context, we'll get information on
     * how to lay out the ListView through XML.
     */
    Context context;
    int activeKvp;

    public FavoritesAdapter(Context context, List terms, int layoutToUse) {

        super(context, layoutToUse, terms);
        this.context = context;
        this.activeKvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FavoritesViewHolder holder = null;

        // check if it's recycled
        if(convertView == null) {
            holder = new FavoritesViewHolder(this);
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.favoriten_listitem, null);

            holder.subtitle = (TextView)convertView.findViewById(R.id.text1a);
            holder.title = (TextView)convertView.findViewById(R.id.text1);
            holder.detail = (TextView)convertView.findViewById(R.id.text2);
            holder.icon = (ImageView)convertView.findViewById(R.id.imageView1);
            holder.largeText = (TextView)convertView.findViewById(R.id.text_large);

            convertView.setTag(holder);

        } else {
            // A recycled row already carries its holder in the tag, so the findViewById lookups
            // are not repeated.
            holder = (FavoritesViewHolder)convertView.getTag();
        }

        KvpInfo item = (KvpInfo) getItem(position);

        String tariffName = "";
        // One database lookup on every bind; a missing tariff or a null region leaves tariffName
        // empty, giving a title such as "Home - ".
        KvpRecord tariff = DbHandler.getInstance(getContext()).getTarif(item.getKvpId());
        if(tariff != null && tariff.getRegion() != null){

            tariffName = tariff.getRegion();
        }

        // Example: label "Main St#Berlin#Centre" gives parts ["Main St", "Berlin", "Centre"],
        // title "Main St - <region>", subtitle "Berlin, Centre" and large text "Main St";
        // String.split drops trailing empty parts, so "A##" yields just ["A"].
        String[] parts = item.getLabel().split("#");
        holder.title.setText(String.format("%s - %s", parts[0], tariffName));
        holder.subtitle.setText(formatSubtitle(parts));
        // The description uses the same '#' separator and is shown as a comma list, e.g. "a#b"
        // becomes "a, b".
        holder.detail.setText(item.getDescription().replaceAll("#", ", "));
        holder.largeText.setText(parts[0]);

        // Type values other than 1, 2 and 4 change neither the icon nor any visibility.
        switch (item.getType()) {
            case 1: // ticket
                holder.icon.setImageResource(R.drawable.ic_ticket_new);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.detail.setVisibility(View.VISIBLE);
                holder.largeText.setVisibility(View.GONE);
                break;

            case 2: // connection
                holder.icon.setImageResource(R.drawable.ic_verbindungen);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.detail.setVisibility(View.VISIBLE);
                holder.largeText.setVisibility(View.GONE);
                break;

            case 4: // stop
                holder.icon.setImageResource(R.drawable.ic_haltestelle);
                holder.title.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.largeText.setVisibility(View.VISIBLE);
                break;
        }

        return convertView;
    }

    /**
     * Joins parts[1] and parts[2] with ", "; one part gives an empty subtitle, two give parts[1]
     * alone, and anything past parts[2] is ignored.
     */
    private String formatSubtitle(String[] parts){

        String result = parts.length > 1 ? parts[1] : "";
        result += parts.length > 2 ? ", " + parts[2] : "";

        return result;
    }
}
