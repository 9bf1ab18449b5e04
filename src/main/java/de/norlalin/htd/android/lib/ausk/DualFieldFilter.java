package de.norlalin.htd.android.lib.ausk;

import android.widget.Filter;

/**
 * Filter for DualFieldLocationAdapter. It ignores the constraint and reads both EditText fields
 * each time it runs.
 */
class DualFieldFilter extends Filter {

   final DualFieldLocationAdapter adapter;

   DualFieldFilter(DualFieldLocationAdapter adapterZweifeld) {
      this.adapter = adapterZweifeld;
   }

   @Override
   protected FilterResults performFiltering(CharSequence constraint) {
      // Assigns the adapter's list from the worker thread; publishResults only asks the adapter to
      // redraw.
      adapter.visibleItems = DualFieldLocationAdapter.filterByInputs(adapter.allItems, adapter.nameInput, adapter.regionInput);

      FilterResults filterResults = new FilterResults();
      filterResults.count = adapter.visibleItems.size();
      filterResults.values = adapter.visibleItems;
      return filterResults;
   }

   @Override
   protected void publishResults(CharSequence constraint, FilterResults results) {
      adapter.notifyDataSetChanged();
   }

}
