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

      // Changes the adapter's list from the worker thread instead of in publishResults. A null
      // constraint makes startsWith throw.
      adapter.filteredItems = new ArrayList<>();
      for (Object o : adapter.items)
      {
         // Only the items are lowercased, so an uppercase constraint never matches.
         if (((String) o).toLowerCase(adapter.locale).startsWith((String) constraint))
            adapter.filteredItems.add(o);
      }
      results.count = adapter.filteredItems.size();
      results.values = adapter.filteredItems;

      return results;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void publishResults(CharSequence constraint, FilterResults results)
   {
      adapter.notifyDataSetChanged();
   }
}
