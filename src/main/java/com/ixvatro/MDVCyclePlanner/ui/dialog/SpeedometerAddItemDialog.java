/*
 * Lists the available speedometer items as tappable rows. Tapping a row either replaces a given
 * item or adds the tapped one through the listener, then dismisses the dialog. When an item to
 * replace is passed, the ok button becomes a delete button and the title reads replace. With null,
 * that button is hidden and the title reads add. A tapped row is matched to its item by its index
 * in the container, so rows are added in list order.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerItem;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.CustomDialogDesigner;

import java.util.ArrayList;

public class SpeedometerAddItemDialog {
	
	public interface AddSpeedometerItemListener {
		void replaceItem(SpeedometerItem itemToRemove, SpeedometerItem itemToAdd);
		void addItem(SpeedometerItem item);
		void deleteItem(SpeedometerItem itemToRemove);
	}
	
	private Context context;
	private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();	
	private AddSpeedometerItemListener listener;
	
	public SpeedometerAddItemDialog(Context context, AddSpeedometerItemListener listener, ArrayList<SpeedometerItem> availableItems) {
		
		this.context = context;
		this.listener = listener;
		this.availableItems = availableItems;
	}
	
	/**
	 * itemToReplace selects the mode: null means add, anything else means replace or delete that
	 * item.
	 */
	public void show(final SpeedometerItem itemToReplace) {
		
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);		
		builder.setContentView(R.layout.dialog_add_speedometer_item);        
		builder.setBackground("#FFFFFE");
		final Dialog dlg = builder.create();
		final LinearLayout availableItemsList = (LinearLayout)dlg.findViewById(R.id.available_items_list);
			
		View.OnClickListener onClickListener = new View.OnClickListener() { 
			
			public void onClick(View view) {
				
				// indexOfChild maps the tapped view back to its item; this holds only while the
				// container has just these rows, in the same order as availableItems.
				final SpeedometerItem itemClicked = availableItems.get(availableItemsList.indexOfChild(view));
				// A null entry in the list makes the tap do nothing and leaves the dialog open.
				if (itemClicked != null) {
					if (itemToReplace != null){
						listener.replaceItem(itemToReplace, itemClicked);
					}
					else {
						listener.addItem(itemClicked);
					}
						
					dlg.dismiss();
				}
			}
		};
			
		// One params object is shared by every row, giving each the full width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			
		//Add available items
		for (int i=0;i<availableItems.size();i++) {
				
			SpeedometerItem item = availableItems.get(i);
			TextView textView = new TextView(context);
			textView.setText(item.getDescriptionText());
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setLayoutParams(params);
			textView.setBackgroundResource(R.drawable.list_item_background);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			textView.setTextColor(Color.BLACK);
			textView.setIncludeFontPadding(false);
			// The dimension resource comes back in pixels and is truncated to an int for the
			// minimum row height.
			textView.setMinHeight((int)context.getResources().getDimension(R.dimen.listItemHeight));
            textView.setOnClickListener(onClickListener);               

			availableItemsList.addView(textView);
				
		}
			
		//Add Delete Button
		Button deleteButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		if (itemToReplace != null) {
			deleteButton.setText(I18n.get("Speedometer.AddItemDialog.Delete"));
			deleteButton.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					// Deletes the item being replaced rather than any tapped row.
					listener.deleteItem(itemToReplace);
					dlg.dismiss();
				}
			});
		}
		else {
			deleteButton.setVisibility(View.GONE);
		}
			
		//Add close button
		Button cancelButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
		// The cancel button is relabelled as close and only dismisses, without calling the
		// listener.
		cancelButton.setText(this.context.getResources().getString(R.string.close));
        cancelButton.setOnClickListener(new View.OnClickListener() { 		
			public void onClick(View v) {
				dlg.dismiss();
			}
        });
        
        if (itemToReplace != null) {
        	builder.setTitle(I18n.get("Speedometer.AddItemDialog.TitleReplace"));
        }
        else {
        	builder.setTitle(I18n.get("Speedometer.AddItemDialog.TitleAdd"));
        }

		dlg.show();	
	}
}
