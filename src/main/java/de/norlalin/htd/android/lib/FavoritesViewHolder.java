/*
 * Holds a row's text and image views so FavoritesAdapter can rebind a recycled row via its tag
 * without looking them up again.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class FavoritesViewHolder {

    public TextView title;
    public TextView subtitle;
    public TextView detail;
    public ImageView icon;
    public TextView largeText;

    final FavoritesAdapter owner;

    public FavoritesViewHolder(FavoritesAdapter outer) {
        this.owner = outer;
    }
}
