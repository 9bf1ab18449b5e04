/*
 * Builds list rows for saved routes. Each route is either a PersistentTrip or a
 * PersistentGpxTrack, and a convertView is reused only when it is already the matching view class.
 * Trip rows get the shared description builder unless their metadata marks them as THEMED_ROUTE.
 * All rows get the same click listener. isUpdateRequired lets a caller compare a fresh route list
 * with the adapter's current contents.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class PersistentCycleRouteListAdapter extends
		ArrayAdapter<PersistentCycleRoute> {
	private final int style;
	private View.OnClickListener listener = null;
	private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

	public PersistentCycleRouteListAdapter(Context context, int style,
			View.OnClickListener listener,
			TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
		super(context, style);
		this.style = style;
		this.listener = listener;
		this.descriptionBuilder = descriptionBuilder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Any item that is not a PersistentTrip is cast to PersistentGpxTrack, so only these two
		// kinds may be added.
		if (getItem(position) instanceof PersistentTrip) {
			PersistentTrip pt = (PersistentTrip) getItem(position);
			// This is true only when the metadata exists, has the key and holds Boolean true; a
			// missing map or key counts as false.
			boolean tiles_saved = pt.getMetaData() != null
					&& pt.getMetaData().get("TILES_SAVED") != null
					&& ((Boolean) pt.getMetaData().get("TILES_SAVED"));

			// The click listener is set only on a newly created view; a reused PersistentTripView
			// already carries it.
			if (convertView == null || !(convertView instanceof PersistentTripView)) {
				convertView = new PersistentTripView(getContext());
				convertView.setOnClickListener(listener);
			}

			// No route description for themed routes
			if (pt.getMetaData() == null
					|| (pt.getMetaData() != null && !Boolean.TRUE.equals(pt
							.getMetaData().get("THEMED_ROUTE")))) {
				((PersistentTripView) convertView)
						.setDescriptionBuilder(descriptionBuilder);
			} else {
				((PersistentTripView) convertView).setDescriptionBuilder(null);

				// hide the additional right-hand container
				if (((PersistentTripView) convertView)
						.findViewById(R.id.additional_container_right) != null)
					((PersistentTripView) convertView).findViewById(
							R.id.additional_container_right).setVisibility(
							View.GONE);
			}

			((PersistentTripView) convertView).setPersistentTrip(pt, tiles_saved);
			view = convertView;
		} else {
			PersistentGpxTrack gb = (PersistentGpxTrack) getItem(position);
			// GPX rows set the listener on both the reused and the new view.
			if (convertView != null
					&& convertView instanceof PersistentGpxTrackView) {
				((PersistentGpxTrackView) convertView)
						.setPersistentGpxTrack(gb);
				convertView.setOnClickListener(listener);
				view = convertView;
			} else {
				PersistentGpxTrackView gpxBundleView = new PersistentGpxTrackView(
						this.getContext());
				view = gpxBundleView;
				gpxBundleView.setPersistentGpxTrack(gb);
				gpxBundleView.setOnClickListener(listener);
			}
		}
		return view;
	}

	/**
	 * routes must not be null. For example, adapter [A,B] and routes [A,C] differ at index 1, so
	 * the result is true. An empty adapter returns true even when routes is empty.
	 */
	public Boolean isUpdateRequired(ArrayList<PersistentCycleRoute> routes) {
		// An update is required if the adapter is empty, the count of routes differs,
		// or a route's id differs from the item at the same position
		if (getCount() == 0 || getCount() != routes.size())
			return true;

		for (PersistentCycleRoute route : routes) {
			int index = routes.indexOf(route);
			if (!route.getId().equals(this.getItem(index).getId()))

				return true;
		}

		return false;
	}

}
