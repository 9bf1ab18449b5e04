/*
 * Adapts a mixed list of regions and region groups to rows of a region list. Each row is inflated
 * once and its views are cached in a RegionViewHolder kept as the row's tag. Recycled rows are
 * reset before binding. Region rows show their name, plus a selected or unselected icon and style
 * by comparison with the active region, and an info button when they have a description. Group
 * rows show their name and an arrow.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.Ticket2;
import de.norlalin.htd.android.lib.util.TicketGroup;

import java.util.List;

public class RegionListAdapter extends ArrayAdapter {
    private final String logTag = "RegionsauswahlListImpl";
    Context context;
    /**
     * Read once from ACTIVE_KVP in the constructor, -1 when unset; later preference changes are
     * not seen until a new adapter is built.
     */
    int activeRegionId;

    public RegionListAdapter(Context c, List values, int listResource) {
        super(c, listResource, values);
        this.context = c;
        this.activeRegionId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RegionViewHolder holder;
        View rowView;
        // A recycled row may still show a drawable, arrow or info button from its previous item,
        // so both paths clear them before binding.
        if (convertView == null) {
            holder = new RegionViewHolder(this);
            rowView = LayoutInflater.from(this.context).inflate(R.layout.regions_row, null);
            holder.title = (TextView)rowView.findViewById(R.id.txt_title);
            holder.icon = (ImageView)rowView.findViewById(R.id.img_user);
            holder.arrow = (ImageView)rowView.findViewById(R.id.arrow);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrow.setVisibility(View.GONE);
            holder.infoButton = (ImageButton)rowView.findViewById(R.id.info_btn);
            holder.infoButton.setVisibility(View.GONE);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (RegionViewHolder)convertView.getTag();
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrow.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
        }

        Object dataItem = this.getItem(position);
        if (dataItem instanceof Ticket2) {
            Ticket2 x = (Ticket2)dataItem;
            holder.title.setText(x.getName());
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.arrow.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);

            try {
                int i = x.getId();
                // Negative ids leave icon and style untouched. With activeRegionId 5, id 5 gets
                // the selected icon and style and id 7 the unselected ones. With nothing stored,
                // the value is -1 and no region matches.
                if (i >= 0) {
                    if (activeRegionId == i) {
                        holder.icon.setImageResource(R.drawable.ic_region_ext);
                        holder.title.setTextAppearance(this.getContext(), R.style.itemSelectedText);
                    } else {
                        holder.title.setTextAppearance(this.getContext(), R.style.itemText);
                        holder.icon.setImageResource(R.drawable.ic_region_no);
                    }
                }

                // Each bind attaches a fresh listener for this region, so a recycled row never
                // opens the previous item's description.
                if (x != null && x.getDescription() != null && !x.getDescription().isEmpty()) {
                    holder.infoButton.setVisibility(View.VISIBLE);
                    holder.infoButton.setOnClickListener(new RegionInfoClickListener(this, x));
                } else {
                    holder.infoButton.setVisibility(View.GONE);
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (dataItem instanceof TicketGroup) {
            // Group rows use the unselected icon and show the arrow beside the name.
            TicketGroup ticketGroup = (TicketGroup)dataItem;
            holder.title.setText(ticketGroup.getName());
            holder.icon.setImageResource(R.drawable.ic_region_no);
            if (holder.infoButton.getVisibility() == View.GONE) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
            }
        }

        return rowView;
    }
}
