/*
 * ArrayAdapter that shows strings and narrows them by a case-insensitive prefix. It keeps the full
 * items list plus filteredItems, which getCount, getItem and getView all read. StringListFilter
 * builds a new filteredItems from items and calls notifyDataSetChanged, so row positions always
 * index the filtered list.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.List;
import java.util.Locale;

public class StringListAdapter extends ArrayAdapter
{
   private final Context context;
   final List items;
   private final int rowLayout;
   List filteredItems;
   /**
    * Lowercases both the items and the typed prefix during filtering.
    */
   Locale locale = Locale.getDefault();

   @Override
   public Object getItem(int position)
   {
      return getItemString(position);
   }

   public StringListAdapter(Context context, List items, int rowLayout)
   {
      super(context, R.layout.menu_row, items);
      this.context = context;
      this.items = items;
      this.rowLayout = rowLayout;
      // Shares the items reference until the first filter result replaces it.
      filteredItems = items;
   }

   @Override
   public int getCount()
   {
      // A null filteredItems yields zero rows.
      return filteredItems != null ? filteredItems.size() : 0 ;
   }

   public String getItemString(int position){
      // Throws ClassCastException if the list holds a non-String entry.
      return (String) filteredItems.get(position);
   }


   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View rowView;
      ViewHolder viewHolder;

      // A recycled row already carries its ViewHolder as its tag, so findViewById runs only for
      // new rows.
      if (convertView == null)
      {
         viewHolder = new ViewHolder(this);
         LayoutInflater factory = LayoutInflater.from(this.context);
         rowView = factory.inflate(R.layout.menu_row, null);
         viewHolder.title = (TextView) rowView.findViewById(R.id.txt_title);
         viewHolder.icon = (ImageView) rowView.findViewById(R.id.img_user);
         rowView.setTag(viewHolder);
      }
      else
      {
         rowView = convertView;
         viewHolder = (ViewHolder) rowView.getTag();
      }

      String s = getItemString(position);

      viewHolder.title.setText(s);
      // Hidden on every bind, because the shared row layout has an icon.
      viewHolder.icon.setVisibility(View.GONE);

      return rowView;
   }

   @Override
   public Filter getFilter()
   {
      return new StringListFilter(this);
   }

}
