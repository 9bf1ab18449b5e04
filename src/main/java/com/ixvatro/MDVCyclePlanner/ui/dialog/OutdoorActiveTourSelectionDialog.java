/*
 * Shows a dialog that filters tours by maximum distance, maximum rise and category. Each seek bar
 * maps its 0 to 100 progress onto a configured value array, shows the chosen value and reports it
 * to the listener on every change; a bar is set up only when its array is non-empty. The initial
 * values are placed by inverting that mapping. Categories work like a checklist over an ordered
 * map of category to flag: the map is read for check marks, written back on click, and the change
 * is reported with the category id.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.outdooractive.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ArrayUtils;

public class OutdoorActiveTourSelectionDialog {
	
	public interface TourSelectionListener {
		void onCategorySelectionChanged(String categoryId, Boolean selected);
		void onMaxRiseChanged(int maxRise);
		void onMaxDistanceChanged(int maxDistance);
	}
	
	private Context context;
	private TourSelectionListener listener;
	
	public OutdoorActiveTourSelectionDialog(Context context, final TourSelectionListener listener) {
		
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * initMaxDistance and initMaxRise preselect a bar only when they equal an entry of its array;
	 * otherwise the bar keeps its layout progress.
	 */
	public void show(int initMaxDistance, int initMaxRise, final LinkedHashMap<Category, Boolean> categories) {
		
		// Build Dialog
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);		
		builder.setContentView(R.layout.dialog_what_tours);        
		builder.setBackground("#FFFFFE");
		final Dialog dlg = builder.create();
		
		// The whole distance block is skipped when no values are configured, leaving the layout's
		// bar and labels untouched.
		if (CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length > 0) {			
			TextView distanceSeekBarMin = (TextView)dlg.findViewById(R.id.distance_seekbar_min);
			// The min and max labels show the first and last array entries, so the arrays are
			// expected in display order.
			distanceSeekBarMin.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_DistanceValues[0]," km"));        
			TextView distanceSeekBarMax = (TextView)dlg.findViewById(R.id.distance_seekbar_max);
			distanceSeekBarMax.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_DistanceValues[CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length - 1]," km"));        
			final TextView distanceSeekBarValue = (TextView)dlg.findViewById(R.id.distance_seekbar_value);
			SeekBar distanceSeekBar = (SeekBar)dlg.findViewById(R.id.distance_seekbar);
			distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	// Last value as the default, used when the computed index runs past the end.
		        	int distance = CyclePlannerConfig.getInstance().AllTrips_DistanceValues[CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length - 1];
		        	// Splits progress into equal bands, one per array entry: with 5 values,
		        	// progress 50 gives 5/100*50 = 2.5, which truncates to index 2, and progress
		        	// 90 gives 4.5, which truncates to 4.
		        	final int index = (int)((double)CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length/100*progress);
		        	// At progress 100 the index equals the array length, so the guard keeps the
		        	// last value set above.
		        	if (CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length > index) {
		        		distance = CyclePlannerConfig.getInstance().AllTrips_DistanceValues[index];
		        	}
		        	distanceSeekBarValue.setText(context.getString(R.string.outdoor_active_max_distance)+": "+ getSeekBarValueText(distance, " km"));
		        	// fromUser is not checked, so the setProgress call below also reports the
		        	// value whenever it changes the progress.
		        	listener.onMaxDistanceChanged(distance);
		        }
		        public void onStartTrackingTouch(SeekBar seekBar) {}
		        public void onStopTrackingTouch(SeekBar seekBar) {}
		    });
			
			// Init distance
			final int index = ArrayUtils.indexOf(CyclePlannerConfig.getInstance().AllTrips_DistanceValues, initMaxDistance);  
			if (index != ArrayUtils.INDEX_NOT_FOUND) {
				
				// Aims at the middle of the index's progress range. With 5 values, index 2 gives
				// 5*100/10 = 50, which maps back to index 2. With 3 values, the last index gives
				// 500/6 = 83, which maps back to index 2.
				final int progress = (2*index+1)*100/(2*CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length);
				distanceSeekBar.setProgress(progress);
			}
			
		}
		
		// Same setup as for distance, using the rise values and metres.
		if (CyclePlannerConfig.getInstance().AllTrips_RiseValues.length > 0) {			
		
			TextView riseSeekBarMin = (TextView)dlg.findViewById(R.id.rise_seekbar_min);
			riseSeekBarMin.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_RiseValues[0]," m"));        
			TextView riseSeekBarMax = (TextView)dlg.findViewById(R.id.rise_seekbar_max);
			riseSeekBarMax.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_RiseValues[CyclePlannerConfig.getInstance().AllTrips_RiseValues.length - 1]," m"));        
			final TextView riseSeekBarValue = (TextView)dlg.findViewById(R.id.rise_seekbar_value);
			SeekBar riseSeekBar = (SeekBar)dlg.findViewById(R.id.rise_seekbar);	
			riseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	int rise = CyclePlannerConfig.getInstance().AllTrips_RiseValues[CyclePlannerConfig.getInstance().AllTrips_RiseValues.length - 1];
		        	// Same banding as for distance: with 4 values, progress 60 gives 2.4, which
		        	// truncates to index 2.
		        	final int index = (int)((double)CyclePlannerConfig.getInstance().AllTrips_RiseValues.length/100*progress);
		        	if (CyclePlannerConfig.getInstance().AllTrips_RiseValues.length > index) {
		        		rise = CyclePlannerConfig.getInstance().AllTrips_RiseValues[index];
		        	}
		        	riseSeekBarValue.setText(context.getString(R.string.outdoor_active_max_rise)+": "+ getSeekBarValueText(rise, " m"));
		        	listener.onMaxRiseChanged(rise);
		        }
		        public void onStartTrackingTouch(SeekBar seekBar) {}
		        public void onStopTrackingTouch(SeekBar seekBar) {}
		    });
			
			// Init Rise
			final int index = ArrayUtils.indexOf(CyclePlannerConfig.getInstance().AllTrips_RiseValues, initMaxRise);  
			if (index != ArrayUtils.INDEX_NOT_FOUND) {
				
				// Same inverse mapping as for distance.
				final int progress = (2*index+1)*100/(2*CyclePlannerConfig.getInstance().AllTrips_RiseValues.length);
				riseSeekBar.setProgress(progress);
			}
			
		}
		
		ArrayList<Category> categoriesList = new ArrayList<Category>();
		categoriesList.addAll(categories.keySet());
		

		final ListView lv = (ListView)dlg.findViewById(R.id.categories_listview);
		// Row binding and click toggling work as in the region selection: the check state comes
		// from the map and clicks write back into it.
		lv.setAdapter(new ArrayAdapter<Category>(context, android.R.layout.simple_list_item_multiple_choice, categoriesList) {
		    @Override
			public View getView(final int position, View convertView, ViewGroup parent) {	
		    	if (convertView == null) {
			    	String inflater = Context.LAYOUT_INFLATER_SERVICE;
					LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
					convertView = li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
					((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
		    	}

				// Read from the caller's map on every bind, so recycled rows show this category's
				// own flag.
				Boolean isChecked = categories.get(getItem(position));
				((CheckedTextView) convertView).setChecked(isChecked);
				String text = getItem(position).getName();
				((CheckedTextView) convertView).setText(text);
				
				
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						//Toggle content
						((CheckedTextView) v).setChecked(!((CheckedTextView) v).isChecked());
						// Writes the toggled state into the caller's map before notifying, so the
						// map is current when the listener runs.
						categories.put(getItem(position), ((CheckedTextView) v).isChecked());
						
						//Notify listener
						listener.onCategorySelectionChanged(getItem(position).getId(), ((CheckedTextView) v).isChecked());
					}
				});
				return convertView;
		    }
		});
		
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
	
	/**
	 * A value of -1 in the arrays is shown as the "indifferent" string; any other value is shown
	 * as the number followed by a space and the unit.
	 */
	private String getSeekBarValueText(int value, String unit) {
		return (value == -1 ? context.getResources().getString(R.string.indifferent) : (Integer.toString(value)+" "+unit));
	}
}
