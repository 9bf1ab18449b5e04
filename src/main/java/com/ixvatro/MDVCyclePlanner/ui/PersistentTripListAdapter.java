/*
 * Turns a list of PersistentTrip items into PersistentTripView rows and reuses a recycled row when
 * one is passed in. For each position it reads the TILES_SAVED flag from the trip's metadata. It
 * then gives the row the shared description builder, the trip with that flag, and the shared click
 * listener.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

public class PersistentTripListAdapter extends ArrayAdapter<PersistentTrip> {
	private View.OnClickListener listener = null;
    private final int style;
    private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

    public PersistentTripListAdapter(Context context, int style, View.OnClickListener listener,
                                     TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
        super(context, style);
		this.style = style;
		this.listener = listener;
		this.descriptionBuilder = descriptionBuilder;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PersistentTrip pt = getItem(position);
        // True only when the metadata map exists, holds TILES_SAVED, and that value is true; a
        // missing map or key gives false.
        boolean isPersisted = (pt.getMetaData()!=null 
                && pt.getMetaData().get("TILES_SAVED")!=null
                && (boolean)pt.getMetaData().get("TILES_SAVED"));

		View view;
		if (convertView == null) {
			PersistentTripView newView = new PersistentTripView(this.getContext());
			view = newView;
            // The builder is set before the trip, so it is already on the child trip views when
            // setPersistentTrip redraws.
            newView.setDescriptionBuilder(descriptionBuilder);
			newView.setPersistentTrip(pt, isPersisted);
			newView.setOnClickListener(listener);
		} else {
			// The cast relies on this adapter building only PersistentTripView rows; a reused row
			// gets builder, trip and listener again, replacing its previous item.
			view = convertView;
            ((PersistentTripView) convertView).setDescriptionBuilder(descriptionBuilder);
			((PersistentTripView) view).setPersistentTrip(pt, isPersisted);
			convertView.setOnClickListener(listener);
		}

		return view;
	}
}
