/*
 * Base of the views a booking client builds for the overlays: a LinearLayout whose subtypes must
 * also be able to show a failed process's error text.
 */
package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The provider's booking overview or confirmation view, shown inside the booking overlays.
 */
public abstract class AbstractVehicleBookingView extends LinearLayout {

	public AbstractVehicleBookingView(Context context) {
		super(context);
	}

	/**
	 * Shows the error text of a failed provider process.
	 */
	public abstract void showError(String message);
}
