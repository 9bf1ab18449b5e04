/*
 * Shows Place2 entries as two-line rows with an icon and narrows them by two text fields at once.
 * allItems holds the full list and visibleItems the rows on display. getCount, getLocation and
 * getView all read visibleItems. DualFieldFilter works out the matches through the static
 * filterByInputs and then swaps in a new visibleItems list. updateItems resets both lists, which
 * drops any active filter.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for displaying Location information in a drop down list Before the information is displayed an icon for each location type is added
 *
 */


public class DualFieldLocationAdapter extends ArrayAdapter implements Filterable {

   EditText nameInput = null;
   EditText regionInput = null;
   private final Context context;

   /**
    * complete list of all items
    */
   List allItems;

   /**
    * items filtered by specified criteria
    */
   List visibleItems;

   private Locale locale = Locale.getDefault();

   /**
    * Constructor for the Adapter
    */
   public DualFieldLocationAdapter(Context context, List itemsList, EditText nameInput, EditText regionInput) {
      // allItems and visibleItems start as the same list reference as the one passed to the
      // ArrayAdapter superclass, so nothing is filtered at first.
      super(context, R.layout.htd_2zeilen_mit_icon, itemsList);
      this.context = context;

      allItems = itemsList;
      visibleItems = itemsList;

      this.nameInput = nameInput;
      this.regionInput = regionInput;
   }

   /**
    * Both fields point to the new list, so a filter result shown before this call is thrown away
    * until the next filter run.
    */
   public void updateItems(List acItems) {
      this.allItems=acItems;
      this.visibleItems=acItems;
      notifyDataSetChanged();
   }
   @Override
   public int getCount() {
      // A null visibleItems counts as zero rows instead of throwing.
      return visibleItems != null ? visibleItems.size(): 0;
   }

   public Place2 getLocation(int position) {
      // A position at or past the end of visibleItems gives null, and getView then leaves the
      // row's content unchanged.
      return (visibleItems != null && !visibleItems.isEmpty() && visibleItems.size()>position) ?(Place2) visibleItems.get(position) : null;
   }

   @Override
   public Object getItem(int position) {
      return getLocation(position);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      // Pruefen, ob das umgebende Layout schon existiert. Ansonsten neu anlegen
      AppLog.info("OrtsaufloesungAdapterZweifeld", "getView()");
      DualFieldViewHolder holder;
      // A recycled row carries its DualFieldViewHolder in its tag, so findViewById runs only once
      // for each inflated row.
      if (convertView == null) {
         holder = new DualFieldViewHolder(this);
         LayoutInflater inflater = LayoutInflater.from(context);
         convertView = inflater.inflate(R.layout.htd_2zeilen_mit_icon, null);
         holder.nameView = (TextView) convertView.findViewById(R.id.text1);
         holder.regionView = (TextView) convertView.findViewById(R.id.text2);
         holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
         convertView.setTag(holder);
      } else {
         holder = (DualFieldViewHolder) convertView.getTag();
      }

      Place2 p = getLocation(position);
      // When p is null, a reused row keeps the texts and icon it showed before.
      if (p!=null) {

            holder.nameView.setText(p.getOrt());

            // ohne Adressstring wird "..." angezeigt
            holder.regionView.setText(StringUtils.hasText(p.getStreet())?p.getStreet(): "...");
            // The icon resource comes from the place itself, so each location type brings its own
            // image.
            holder.icon.setImageResource(p.getIconRes());

      }
      return convertView;

   }

   /**
    * Works in two passes, each comparing lower-cased text with contains and the default locale.
    * The first pass keeps places whose name contains the name input. The second keeps, from those,
    * places whose street, or their name when the street is blank, contains the region input. An
    * empty input matches everything. Example: name "Bonn", blank street, inputs "bo" and "nn":
    * pass one keeps it because "bonn" contains "bo", and pass two compares "bonn" with "nn" and
    * keeps it.
    */
   public static List filterByInputs(List allItems, EditText nameInput, EditText regionInput) {
      String resortierClauseName, resortierClauseRegion;
      List visibleItems = new ArrayList();
      Locale locale = Locale.getDefault();
      ArrayList arrTemp = new ArrayList();

      for (Object item : allItems) {
         Place2 place = (Place2) item;
         resortierClauseName = place.getOrt().toLowerCase(locale);
         AppLog.info("OrtsaufloesungAdapterZweifeld", "compare: " + resortierClauseName + "-" + nameInput.getText().toString().toLowerCase(locale));
         if (resortierClauseName.contains(nameInput.getText().toString().toLowerCase(locale))) {
            arrTemp.add(place);
         }
      }

      // Only places that passed the name test get here, so both inputs must match.
      for (Object item : arrTemp) {
         Place2 place = (Place2) item;
         String addr = place.getStreet();
         if (StringUtils.isBlank(addr)) {
            addr = place.getOrt();
         }
         resortierClauseRegion = addr.toLowerCase(locale);
         AppLog.info("OrtsaufloesungAdapterZweifeld", "compare: " + resortierClauseRegion + "-" + regionInput.getText().toString().toLowerCase(locale));
         if (resortierClauseRegion.contains(regionInput.getText().toString().toLowerCase(locale))) {
            visibleItems.add(place);
         }
      }

      return visibleItems;

   }

   @Override
   public Filter getFilter() {
      // Each call creates a new filter bound to this adapter.
      return new DualFieldFilter(this);
   }

}
