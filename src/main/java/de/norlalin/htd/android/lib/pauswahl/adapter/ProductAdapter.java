/*
 * ArrayAdapter that binds each DisplayItem into a row inflated from the layout given at
 * construction, reusing recycled rows; the layout must hold txt_title and img_user.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.norlalin.htd.android.lib.R;

/**
 * Shows product groups and products: the title, the named drawable as icon (none if unknown) and
 * the item's colour as text colour.
 */
public class ProductAdapter extends ArrayAdapter<DisplayItem> {

    private final int layoutId;

    public ProductAdapter(Context context, List<DisplayItem> items, int layoutId) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        DisplayItem item = getItem(position);
        TextView title = row.findViewById(R.id.txt_title);
        title.setText(item.getTitle());
        if (!TextUtils.isEmpty(item.getColor())) {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse.
            title.setTextColor(Color.parseColor(item.getColor()));
        }
        ImageView icon = row.findViewById(R.id.img_user);
        // getIdentifier returns 0 for an unknown drawable name, and resource 0 clears the image.
        int iconId = TextUtils.isEmpty(item.getIcon()) ? 0
                : getContext().getResources().getIdentifier(item.getIcon(), "drawable", getContext().getPackageName());
        icon.setImageResource(iconId);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not an
        // item has an icon.
        icon.setVisibility(iconId != 0 ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
