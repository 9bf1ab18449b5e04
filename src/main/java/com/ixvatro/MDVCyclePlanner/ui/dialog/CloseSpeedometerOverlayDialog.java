/*
 * Builds a two-button dialog from a custom layout, with a localized title and localized yes and no
 * labels. The listener given by the caller is its only outlet, and only the no button calls it.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerItem;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.CustomDialogDesigner;

import java.util.ArrayList;

/**
 * Asks whether the speedometer should keep running: "yes" keeps it, "no" stops the service and
 * closes the overlay.
 */
public class CloseSpeedometerOverlayDialog {
	
	/**
	 * Used for the dialog builder and for reading the button label strings.
	 */
	private Context context;
	/**
	 * Called only from the no button; it has to be non-null by the time that button is pressed.
	 */
	private CloseSpeedometerOverlayDialog.StopSpeedometerServiceListener listener;
	
	private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();
	
	public interface StopSpeedometerServiceListener {
		
		void stopSpeedometerService();
		
	}
	
	public CloseSpeedometerOverlayDialog(final Context context, CloseSpeedometerOverlayDialog.StopSpeedometerServiceListener listener) {
		
		this.context = context;
		this.listener = listener;
		
	}
	

	public void show() {
		
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
		
		
		builder.setContentView(R.layout.dialog_close_speedometer);
		
		builder.setTitle(I18n.get("Speedometer.CloseSpeedometerOverlayDialog.Title"));
		builder.setBackground("#FFFFFE");
		
		// The buttons are looked up on the created dialog, so create must come before the
		// findViewById calls.
		final Dialog dlg = builder.create();
		
		Button yesButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		yesButton.setText(context.getString(R.string.yes_button));
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Yes only dismisses, so no callback is made and the speedometer state is left
				// unchanged.
				dlg.dismiss();
			
			}
			
		});
		
		Button noButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
		noButton.setText(context.getString(R.string.no_button));
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The service is stopped before the dialog is dismissed.
				listener.stopSpeedometerService();
				
				dlg.dismiss();
				
			}
			
		});
		
		dlg.show();
		
	}
	
}
