/*
 * Runs the two-field search for DualFieldLocationAdapter: performFiltering gets the matches from
 * the adapter's static filterByInputs, and publishResults makes them the adapter's visibleItems
 * and refreshes the list.
 */
package de.norlalin.htd.android.lib.ausk;

import android.widget.Filter;

import java.util.List;

class DualFieldFilter extends Filter {

   final DualFieldLocationAdapter adapter;

   DualFieldFilter(DualFieldLocationAdapter adapterZweifeld) {
      this.adapter = adapterZweifeld;
   }

   /**
    * The constraint argument is not read; the criteria come from the adapter's name and region
    * EditText fields.
    */
   @Override
   protected FilterResults performFiltering(CharSequence constraint) {
      // Builds a separate list on the worker thread; publishResults hands it to the adapter.
      List treffer = DualFieldLocationAdapter.filterByInputs(adapter.allItems, adapter.nameInput, adapter.regionInput);

      FilterResults filterResults = new FilterResults();
      filterResults.count = treffer.size();
      filterResults.values = treffer;
      return filterResults;
   }

   @Override
   protected void publishResults(CharSequence constraint, FilterResults results) {
      adapter.visibleItems = (List) results.values;
      adapter.notifyDataSetChanged();
   }

}
