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

      // Builds a separate list on the filter's worker thread; publishResults hands it to the
      // adapter.
      ArrayList treffer = new ArrayList();

      for (Object item : adapter.allItems) {
         Place2 entitaet = (Place2) item;
         String compa = entitaet.getFullAddress().toLowerCase();
         AppLog.info("OrtsaufloesungAdapterEinfeld", "compare: " + compa + "-" + constraint );
         // Name and constraint are both lower-cased. A null
         // constraint would throw here.
         if (compa.startsWith(constraint.toString().toLowerCase())) {
            treffer.add(entitaet);
         }
      }

      FilterResults filterResults = new FilterResults();
      filterResults.count = treffer.size();
      filterResults.values = treffer;
      return filterResults;
   }

   @Override
   protected void publishResults(CharSequence constraint, FilterResults results) {
      adapter.visibleItems = (ArrayList) results.values;
      adapter.notifyDataSetChanged();
   }

}
