package de.norlalin.htd.android.lib.ausk;

import android.widget.Filter;

import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.ArrayList;

// Filter Class
class SingleFieldFilter extends Filter {
   final SingleFieldLocationAdapter adapter;

   SingleFieldFilter(SingleFieldLocationAdapter adapterEinfeld) {
      this.adapter = adapterEinfeld;
   }

   @Override
   protected FilterResults performFiltering(CharSequence constraint) {

      // Writes the adapter's list straight from the filter's worker thread instead of in
      // publishResults.
      adapter.visibleItems = new ArrayList();

      for (Object item : adapter.allItems) {
         Place2 entitaet = (Place2) item;
         String compa = entitaet.getFullAddress().toLowerCase();
         AppLog.info("OrtsaufloesungAdapterEinfeld", "compare: " + compa + "-" + constraint );
         // Only the name is lower-cased, so an upper-case constraint never matches. A null
         // constraint would throw here.
         if (compa.startsWith(constraint.toString())) {
            adapter.visibleItems.add(entitaet);
         }
      }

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
