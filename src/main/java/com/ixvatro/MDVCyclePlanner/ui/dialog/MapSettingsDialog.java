/*
 * Builds and shows a dialog with up to two checklists: the map types the caller can switch
 * between, and the POI categories whose visibility can be toggled. The constructor keeps the layer
 * list only when it holds more than one entry, so a single layer leaves the map type section
 * hidden, and an empty category list hides the POI section. Each row reads its checked state fresh
 * when drawn, from the listener's current layer or from the category's own flag. A click calls the
 * listener and then redraws the list so the marks follow the new state.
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
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class MapSettingsDialog {
	
	/**
	 * Callbacks the dialog relies on; getCurrentTiledLayer is called for every map type row drawn,
	 * so it must return a layer while the dialog is open.
	 */
	public interface MapSettingsListener {
		void switchMapType(int position);	
		TiledLayer getCurrentTiledLayer();
		void onOdvTypeSelectionChanged();
	}

	private Context context;
	private MapSettingsListener listener;
	/**
	 * Stays an empty list unless the constructor receives more than one layer; show() uses that
	 * emptiness to decide whether to reveal the map types section.
	 */
	private List<TiledLayer> tiledLayers = new ArrayList<TiledLayer>();
	private List<POICategory> poiCategories = new ArrayList<POICategory>();
	
	public MapSettingsDialog(Context context, final MapSettingsListener listener, List<TiledLayer> tiledLayers, List<POICategory> poiCategories) {
		this.context = context;
		this.listener = listener;			
		// With zero or one layer there is nothing to choose, so the default empty list is kept; a
		// null list would throw here on size().
		if (tiledLayers.size() > 1) {
			this.tiledLayers = tiledLayers;
		}		
		// Stored as given; toggles in show() change these same category objects, so the caller
		// sees the new visibility flags.
		this.poiCategories = poiCategories;
	}

	public void show() {
		
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);		
		builder.setContentView(R.layout.dialog_map_settings);        
		builder.setBackground("#FFFFFE");
		final Dialog dlg = builder.create();
		
		// The title is set only when the layout provides a main_title view.
		if (dlg.findViewById(R.id.main_title) != null)
			((TextView)dlg.findViewById(R.id.main_title)).setText(I18n.get("Map.MapSettingsDialog.Title"));
				
		// Map types
		if (this.tiledLayers.size() != 0) {
			
			//Show map types container
			dlg.findViewById(R.id.map_types_container).setVisibility(View.VISIBLE);
			
			final TextView title = (TextView)dlg.findViewById(R.id.map_types_list_title);
			title.setText(I18n.get("Map.MapTypeDialog.Title"));
			final ListView lv = (ListView)dlg.findViewById(R.id.map_types_listview);
			lv.setAdapter(new ArrayAdapter<TiledLayer>(context, android.R.layout.simple_list_item_multiple_choice, this.tiledLayers) {
			    @Override
				public View getView(final int position, View convertView, ViewGroup parent) {	
			    	// A row is inflated only when the list offers no recycled view; the checkbox
			    	// drawable is applied once at inflation and stays on reuse.
			    	if (convertView == null) {
				    	String inflater = Context.LAYOUT_INFLATER_SERVICE;
						LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
						convertView = li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
						((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
			    	}
	
					final TiledLayer tiledLayer = getItem(position);		
					// Compared with the listener's current layer on every draw, so after a switch
					// a redraw moves the check mark to the newly current type.
					Boolean isChecked = tiledLayer.getMapType() == listener.getCurrentTiledLayer().getMapType();
					((CheckedTextView) convertView).setChecked(isChecked);
					
					// getIdentifier returns 0 when no such string resource exists
					if (context.getResources().getIdentifier("map_type_"+tiledLayer.getMapType(), "string", context.getPackageName()) > 0) {
						((CheckedTextView) convertView).setText(context.getResources().getIdentifier("map_type_"+tiledLayer.getMapType(), "string", context.getPackageName()));
					} else {
						((CheckedTextView) convertView).setText(tiledLayer.getMapType());
					}	
					// A new listener is set on each bind, so a recycled row always reports the
					// position it currently shows.
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							listener.switchMapType(position);
							// Redraws every row so the mark leaves the old layer and lands on the
							// new one.
							notifyDataSetChanged();
						}
					});

					return convertView;
			    }
			});
		}
		
		// ODV's
		if (this.poiCategories.size() != 0) {
			
			//Show POI container
			dlg.findViewById(R.id.pois_container).setVisibility(View.VISIBLE);
			
			final TextView title = (TextView)dlg.findViewById(R.id.poi_list_title);
			title.setText(I18n.get("Map.OdvTypeDialog.Title"));
			final ListView lv = (ListView)dlg.findViewById(R.id.poi_list_view);			
			lv.setAdapter(new ArrayAdapter<POICategory>(context, android.R.layout.simple_list_item_multiple_choice, this.poiCategories) {
			    @Override
				public View getView(final int position, View convertView, ViewGroup parent) {	
			    	if (convertView == null) {
				    	String inflater = Context.LAYOUT_INFLATER_SERVICE;
						LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
						convertView = li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
						((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
			    	}
		
					// Reads from the same list the adapter was given, so position maps straight to
					// a category.
					POICategory poiCategory = poiCategories.get(position);
					((CheckedTextView) convertView).setChecked(poiCategory.isVisible());
					((CheckedTextView) convertView).setText(poiCategory.getName());
					
					convertView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							//Toggle OdvType
							POICategory poiCategory = poiCategories.get(position);
							// The flag on the category is the only record of the state; getView
							// reads it back on redraw.
							poiCategory.setVisible(!poiCategory.isVisible());							
							
							//Notify listener
							listener.onOdvTypeSelectionChanged();
							
							//Re-render listview
							notifyDataSetChanged();
						}
					});
					return convertView;
			    }				
				
			});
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
