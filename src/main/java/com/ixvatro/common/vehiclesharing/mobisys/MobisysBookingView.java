/*
 * A vertical LinearLayout whose last child is a hidden red error TextView. addText, addField and
 * addButton insert their views just before it, so the error stays below the content. showError
 * fills it in and reveals it.
 */
package com.ixvatro.common.vehiclesharing.mobisys;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;

/**
 * The provider's views in the booking overlays, built by MobisysVehicleSharingManager from lines
 * of text, input fields and one action button; a process error is shown below them.
 */
public class MobisysBookingView extends AbstractVehicleBookingView {

	private final TextView error;

	MobisysBookingView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		error = new TextView(context);
		error.setId(R.id.vehicle_sharing_error);
		error.setTextColor(Color.RED);
		// GONE means the error view takes no space until showError makes it visible.
		error.setVisibility(GONE);
		addView(error);
	}

	void addText(CharSequence text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		// Index childCount - 1 is the slot just before the error view; when only the error is
		// present, that is index 0.
		addView(view, getChildCount() - 1);
	}

	EditText addField(int id, int hintID, int inputType) {
		EditText field = new EditText(getContext());
		field.setId(id);
		field.setHint(hintID);
		field.setInputType(inputType);
		addView(field, getChildCount() - 1);
		return field;
	}

	void addButton(int textID, View.OnClickListener listener) {
		Button button = new Button(getContext());
		// Every button added gets this same id.
		button.setId(R.id.vehicle_sharing_action_button);
		button.setText(textID);
		button.setOnClickListener(listener);
		addView(button, getChildCount() - 1);
	}

	@Override
	public void showError(String message) {
		error.setText(message);
		error.setVisibility(VISIBLE);
	}
}
