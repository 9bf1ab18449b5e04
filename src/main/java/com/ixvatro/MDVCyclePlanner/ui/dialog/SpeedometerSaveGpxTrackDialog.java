/*
 * Asks for a description and passes it to the listener when the user taps save, with true as the
 * second argument. The keyboard is forced open while the dialog is built. Save and cancel both go
 * through dismiss, so the dismiss listener toggles the keyboard again in either case.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;

public class SpeedometerSaveGpxTrackDialog {
	
	public interface SaveGpxTrackListener {
		void saveGpxTrack(String description, boolean openDialog);
	}
	
	private Context context;
	private SaveGpxTrackListener listener;
	
	public SpeedometerSaveGpxTrackDialog(Context context, SaveGpxTrackListener listener) {
		
		this.context = context;
		this.listener = listener;
	}
	
	public void show() {
		
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);		
		builder.setContentView(R.layout.dialog_speedometer_save_gpx_track);        
		builder.setBackground("#FFFFFE");
		final Dialog dlg = builder.create();
		final EditText descriptionEditText = (EditText)dlg.findViewById(R.id.dialog_save_to_gpx_description);
        // Focus is requested before the keyboard is opened, so typed text goes into the
        // description field.
        descriptionEditText.requestFocus();				

        //Open keyboard
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state; SHOW_FORCED opens it even though the dialog
        // is not yet showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
    	//Add save button
        Button okButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
        // The save button takes the ok button slot of the shared button bar layout.
        okButton.setText(this.context.getString(R.string.save_button));	            
        okButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				//Call listener
				listener.saveGpxTrack(descriptionEditText.getText().toString(), true);
				//Close dialog            	
    			dlg.dismiss();
			}
		});

    	//Add cancel button
        Button cancelButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button); 
        cancelButton.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View v) {
				//Close dialog
				dlg.dismiss();
			}
		});
        
        //Close dialog listener
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {

				// A second toggle here closes the keyboard opened in show(), and runs only while
				// the input method reports itself active.
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}        	
        });
        
        dlg.show();
        
	}
}
