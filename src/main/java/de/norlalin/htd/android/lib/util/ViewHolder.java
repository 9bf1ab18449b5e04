/*
 * Holds one row's title and icon views. StringListAdapter.getView stores it as the row's tag so
 * recycled rows skip findViewById.
 */
package de.norlalin.htd.android.lib.util;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
   final StringListAdapter adapter;
   public TextView title;
   public ImageView icon;

   ViewHolder(final StringListAdapter adapter) {
      this.adapter = adapter;
   }
}
