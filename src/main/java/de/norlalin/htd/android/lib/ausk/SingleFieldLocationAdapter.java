package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying Location information in a drop down list Before the information is displayed an icon for each location type is added
 *
 */

public class SingleFieldLocationAdapter extends ArrayAdapter implements Filterable {

   /**
    * complete list of all items
    */
   List allItems = new ArrayList();

   /**
    * items filtered by specified criteria
    */
   List visibleItems = new ArrayList();

   private final Context context;

   /**
    * allItems and visibleItems start as copies of the list passed in.
    */
   public SingleFieldLocationAdapter(Context context, List aufloesungen) {
      super(context, R.layout.htd_2zeilen_mit_icon, aufloesungen);
      this.context = context;
      allItems.addAll(aufloesungen);
      visibleItems.addAll(aufloesungen);
   }

   /**
    * Unlike the constructor, both fields now refer to the same list object the caller passed.
    */
   public void updateItems(List acItems) {
      this.allItems=acItems;
      this.visibleItems=acItems;
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return visibleItems != null ? visibleItems.size(): 0;
   }

   public Place2 getLocation(int position) {
      // A position past the end gives null instead of throwing; getView relies on this.
      return (visibleItems.size()>position) ?(Place2) visibleItems.get(position) : null;
   }

   @Override
   public Object getItem(int position) {
      return getLocation(position);
   }

   @Override
   public View getView(int position, View rowView, ViewGroup parent) {

      // Pruefen, ob das umgebende Layout schon existiert. Ansonsten neu anlegen
      AppLog.info("OrtsaufloesungAdapterEinfeld", "getView()");
      SingleFieldViewHolder holder;
      // Rows are inflated once and their views cached in the holder for reuse.
      if (rowView == null) {
         holder = new SingleFieldViewHolder(this);
         LayoutInflater inflater = LayoutInflater.from(context);
         rowView = inflater.inflate(R.layout.htd_1zeile_mit_icon, null);
         holder.nameView = (TextView) rowView.findViewById(R.id.text1);
         holder.regionView = (TextView) rowView.findViewById(R.id.textRegion);
         holder.icon = (ImageView) rowView.findViewById(R.id.imageView1);
         rowView.setTag(holder);
      } else {
         holder = (SingleFieldViewHolder) rowView.getTag();
      }

      // we might have been invoked with an invalid position, which will lead to null return
      Place2 p = getLocation(position);
      if (p!=null) {
         holder.nameView.setText(p.getFullAddress());
         holder.icon.setImageResource(p.getIconRes());

         // The region shown comes from the tariff record for Counters.kvpId, not from the place.
         // With no record, a reused row keeps its old region text.
         KvpRecord tc = DbHandler.getInstance(context).getTarif(Counters.kvpId);
         if (tc!=null) {
            holder.regionView.setText(tc.getRegion());
         }
      }
      return rowView;
   }

   /**
    * Keeps the items whose lower-cased name starts with the lower-cased csPrefix.
    */
   public static List filterByPrefix(List allItems, CharSequence csPrefix){
      List visibleItems = new ArrayList();
      for (Object item : allItems) {
         Place2 entitaet = (Place2) item;
         String compa = entitaet.getFullAddress().toLowerCase();
         AppLog.info("OrtsaufloesungAdapterEinfeld", "compare: " + compa + "-" + csPrefix );
         if (compa.startsWith(csPrefix.toString().toLowerCase())) {
            visibleItems.add(entitaet);
         }
      }
      return visibleItems;
   }

   @Override
   public Filter getFilter() {
      return new SingleFieldFilter(this);
   }

}
