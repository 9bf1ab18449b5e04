package de.norlalin.htd.android.lib.util;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * Prefix filter over the adapter's strings.
 */
class StringListFilter extends Filter
{
   final StringListAdapter adapter;

   StringListFilter(final StringListAdapter adapter)
   {
      super();
      this.adapter = adapter;
   }

   @Override
   protected FilterResults performFiltering(CharSequence constraint)
   {
      FilterResults results = new FilterResults();

      // Builds a new list here; publishResults hands it to the adapter. A null
      // constraint makes toString throw.
      final ArrayList<Object> filtered = new ArrayList<>();
      final String prefix = constraint.toString().toLowerCase(adapter.locale);
      for (Object o : adapter.items)
      {
         // Items and constraint are both lowercased before comparing.
         if (((String) o).toLowerCase(adapter.locale).startsWith(prefix))
            filtered.add(o);
      }
      results.count = filtered.size();
      results.values = filtered;

      return results;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void publishResults(CharSequence constraint, FilterResults results)
   {
      adapter.filteredItems = (ArrayList<Object>) results.values;
      adapter.notifyDataSetChanged();
   }
}
