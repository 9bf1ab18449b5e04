/*
 * A trip list container that builds an ITTripView for each added trip and passes taps on those
 * views to the selection listener. addTrip creates and binds the view at once but adds it to the
 * inherited container inside a posted Runnable.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.efa.basic.Trip;

public class ITTripListContainerView extends TripListContainerView {

	
	public ITTripListContainerView(Context context) {
		super(context);
	}

	public ITTripListContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ITTripListContainerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ITTripListContainerView(Context context, int layoutID) {
		super(context);
	}


	public void addTrip(final Trip trip) {
		final ITTripView tv = new ITTripView(getContext());
		tv.setOnClickListener(this);
		tv.setTrip(trip);
		
		UI.post(new Runnable() {
			
			@Override
			public void run() {
				container.addView(tv);
				container.postInvalidate();
				postInvalidate();
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only ITTripView taps are handled. The trip goes out with the builder from
		// getTripViewIndivilualizationBuilder, and nothing happens while selectionListener is
		// null.
		if (v instanceof ITTripView) {
			ITTripView tv = (ITTripView) v;
			if (selectionListener != null) {
				selectionListener.onTripSelected(tv.getTrip(),getTripViewIndivilualizationBuilder());
			}
		}
	}

}
