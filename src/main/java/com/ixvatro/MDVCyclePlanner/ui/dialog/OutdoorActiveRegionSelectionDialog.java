/*
 * Shows a checklist of regions taken from a caller-supplied ordered map of region to selected
 * flag. Rows follow the map's key order and read their check state from it. A click flips the row,
 * writes the new flag back into the same map and reports the region's id and flag to the listener.
 * Because the map is updated in place, it holds the current selection after each click.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.outdooractive.Region;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OutdoorActiveRegionSelectionDialog {

	public interface OutdoorActiveRegionSelectionListener {
		void onRegionSelectionChanged(String regionId, Boolean selected);
	}
	
	private Context context;
	private OutdoorActiveRegionSelectionListener listener;
	
	public OutdoorActiveRegionSelectionDialog(Context context, final OutdoorActiveRegionSelectionListener listener) {
		
		this.context = context;
		this.listener = listener;
	}
	
	public void show(final LinkedHashMap<Region, Boolean> regions) {
		
		// Build Dialog
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);		
		builder.setContentView(R.layout.dialog_region_selection);        
		builder.setBackground("#FFFFFE");
		final Dialog dlg = builder.create();
		
		ArrayList<Region> regionsList = new ArrayList<Region>();
		// The key list gives the adapter positions; a LinkedHashMap keeps insertion order, so row
		// n is the nth region added.
		regionsList.addAll(regions.keySet());
		

		final ListView lv = (ListView)dlg.findViewById(R.id.regions_listview);
		lv.setAdapter(new ArrayAdapter<Region>(context, android.R.layout.simple_list_item_multiple_choice, regionsList) {
		    @Override
			public View getView(final int position, View convertView, ViewGroup parent) {	
		    	if (convertView == null) {
			    	String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
					convertView = li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
					((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
		    	}

				// Looked up on every bind, so a recycled row shows this region's flag rather than
				// that of the region it showed before.
				Boolean isChecked = regions.get(getItem(position));
				((CheckedTextView) convertView).setChecked(isChecked);
				String text = getItem(position).getTitle();
				((CheckedTextView) convertView).setText(text);
				
				
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						//Toggle content
						((CheckedTextView) v).setChecked(!((CheckedTextView) v).isChecked());
						regions.put(getItem(position), ((CheckedTextView) v).isChecked());
						
						//Notify listener
						listener.onRegionSelectionChanged(getItem(position).getId(), ((CheckedTextView) v).isChecked());
					}
				});
				return convertView;
		    }
		});

		// One TextView per region, in the same key order, is handed to the builder with the
		// checkbox drawable.
		for ( Region region : regions.keySet() ) {
			TextView marker = new TextView(this.context);
			marker.setText(region.getTitle());
			
			builder.addListItem(marker, R.drawable.checkbox, true, true);
		}
		
		//Close button
		final Button closeButton = (Button)dlg.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.hide();
			}
		});
		
		// Show dialog
		dlg.show();
		
		
	}
}
