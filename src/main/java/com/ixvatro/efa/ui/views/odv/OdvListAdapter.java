/*
 * Adapter for point lists that keeps its items in the chosen sort order as they are added and
 * draws each one with a recycled OdvView.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.Comparator;
import java.util.HashMap;

/**
 * The points of a suggestion or history list, one OdvView per point. Sort orders:
 * "SERVER_ORDER" keeps the order the points were added in; any other ("CLIENT_GUESS", the
 * default of AppConfig.OdvSuggest_SortedBy) ranks the points by the rank of their type in
 * AppConfig.OdvSuggest_CustomSort_Map (lower first, types not in it last) and then by the match
 * quality the server gave (best first); equal points keep their order.
 */
public class OdvListAdapter extends ArrayAdapter<Odv> {
	private static final String SERVER_ORDER = "SERVER_ORDER";

	/**
	 * Starts in server order, so items keep their arrival order until setSortOder sets another
	 * value.
	 */
	private String sortOrder = SERVER_ORDER;
	private View.OnClickListener viewOnClickListener;

	/**
	 * For example, with the map {Stop: 1, POI: 2}, a POI of quality 900, a Stop of 500 and a point
	 * whose type is not in the map with 1000 sort as Stop, POI, then that point; two Stops of 500
	 * and 800 sort 800 first.
	 */
	private final Comparator<Odv> guess = new Comparator<Odv>() {
		@Override
		public int compare(Odv a, Odv b) {
			int byType = Integer.compare(rank(a), rank(b));
			return byType != 0 ? byType : Integer.compare(b.getMatchQuality(), a.getMatchQuality());
		}

		private int rank(Odv odv) {
			HashMap<String, Integer> ranks = AppConfig.getInstance().OdvSuggest_CustomSort_Map;
			Integer rank = ranks != null ? ranks.get(odv.getType()) : null;
			// Types missing from the map, or every type when the map is null, rank
			// Integer.MAX_VALUE and so come last.
			return rank != null ? rank : Integer.MAX_VALUE;
		}
	};

	public OdvListAdapter(Context context) {
		super(context, 0);
	}

	/** Adds the point at its place in the sort order. */
	@Override
	public void add(Odv odv) {
		// Turned off so that super.add does not notify before the sort; notifyDataSetChanged then
		// tells the list once and turns notifying back on.
		setNotifyOnChange(false);
		super.add(odv);
		if (!SERVER_ORDER.equals(sortOrder))
			sort(guess);
		notifyDataSetChanged();
	}

	/**
	 * Only later adds apply the new order; items already present are not re-sorted until the next
	 * add.
	 */
	public void setSortOder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** Gets the clicks on the rows. */
	public void setViewOnClickListener(View.OnClickListener viewOnClickListener) {
		this.viewOnClickListener = viewOnClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is recycled only when the old view is an OdvView; otherwise a new one is built.
		OdvView view = convertView instanceof OdvView ? (OdvView) convertView : new OdvView(getContext());
		view.setOdv(getItem(position));
		// All rows share one listener, which can read a row's point through OdvView.getOdv.
		view.setOnClickListener(viewOnClickListener);
		return view;
	}
}
