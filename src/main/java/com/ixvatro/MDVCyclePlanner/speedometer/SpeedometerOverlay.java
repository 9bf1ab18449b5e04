/*
 * Shows a grid of up to maxColumns × maxRows speedometer tiles and lets the user add, replace,
 * remove and compact them in an edit mode. It saves the tiles' class names as app preferences so
 * the same tiles return on the next start. availableItems holds every tile instance not in the
 * grid, and addItem, deleteItem and replaceItem each move instances between the grid and that
 * pool. A broadcast receiver keeps the latest GPX track segment sent by SpeedometerService. The
 * reset button sends RESET to the service and clears every tile, and the save button passes the
 * kept segment to the overlay listener as a SAVE_GPX_TRACK command.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.ui.dialog.SpeedometerAddItemDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.SpeedometerSaveGpxTrackDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SpeedometerOverlay extends OverlayView implements View.OnClickListener, SpeedometerAddItemDialog.AddSpeedometerItemListener, View.OnLongClickListener, SpeedometerSaveGpxTrackDialog.SaveGpxTrackListener{
	private LinearLayout speedometerItemsTable;
	/**
	 * Pool of tile instances not shown in the grid; init fills it with one instance per tile
	 * class.
	 */
	private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();
	private ImageButton addButton;
	private ImageButton editButton;
	private ImageButton finishedEditingButton;
	private ImageButton resetButton;
	private ImageButton saveToGpxButton;
	/**
	 * SpeedometerService broadcasts this action with the growing segment under the extra
	 * CURRENT_GPX_TRACK_SEGMENT; the receiver keeps only the latest one.
	 */
	public static final String ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED = "ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED";
	/**
	 * Capacity is maxColumns * maxRows, so 2 by 2 allows four visible tiles; addItem, deleteItem
	 * and changeMode compare the visible count against this product.
	 */
	private int maxColumns = 2;
	private int maxRows = 2;
	// modes
	private int MODE_SHOW = 0;
	private int MODE_EDIT = 1;

	/**
	 * Each received broadcast and each reset replaces this whole object.
	 */
	private GPXTrackSegment currentGpxTrackSegment = new GPXTrackSegment();

	/**
	 * init and onAttachedToWindow both try to register, so this flag stops a second registration
	 * and stops an unregister when nothing is registered.
	 */
	private boolean receiverRegistered = false;
	
	public SpeedometerOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.speedometer_overlay);
	}
	
	public SpeedometerOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.speedometer_overlay);
	}
	
	public SpeedometerOverlay(Context context) {
		super(context);
		init(R.layout.speedometer_overlay);
	}
	
	private void init(int layoutID){
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The view is inflated without a parent and then added, so findViewById below can reach
	    // its rows and buttons through this overlay.
	    View v = inflater.inflate(layoutID, null);
	    addView(v);
		
	    speedometerItemsTable = (LinearLayout) this.findViewById(R.id.speedometer_items_table);
	    
	    addButton = (ImageButton) this.findViewById(R.id.speedometer_add_button);
	    addButton.setOnClickListener(this);
	    
	    editButton = (ImageButton) this.findViewById(R.id.speedometer_edit_button);
	    editButton.setOnClickListener(this);
	    
	    finishedEditingButton = (ImageButton) this.findViewById(R.id.speedometer_finished_editing_button);
	    finishedEditingButton.setOnClickListener(this);
	    
	    resetButton = (ImageButton) this.findViewById(R.id.speedometer_reset_button);
	    resetButton.setOnClickListener(this);
	    
	    saveToGpxButton = (ImageButton) this.findViewById(R.id.speedometer_save_to_gpx_button);
	    saveToGpxButton.setOnClickListener(this);
	    
	    // Order matters, because when no saved tiles exist the fallback below takes the first four
	    // entries of this list.
	    availableItems.add(new SpeedometerItemCurrentSpeed(getContext()));
	    availableItems.add(new SpeedometerItemAverageSpeed(getContext()));
	    availableItems.add(new SpeedometerItemMaxSpeed(getContext()));
	    availableItems.add(new SpeedometerItemCoveredDistance(getContext()));
	    availableItems.add(new SpeedometerItemElevationUp(getContext()));
	    availableItems.add(new SpeedometerItemElevationDown(getContext()));
	    availableItems.add(new SpeedometerItemCompass(getContext()));
	    availableItems.add(new SpeedometerItemMASL(getContext()));
	    availableItems.add(new SpeedometerItemPastTime(getContext()));
	       
	    registerGpxTrackSegmentReceiver();
	    
	    // Each stored string is a fully qualified class name and is matched against the class of
	    // each pooled instance; a name that no longer resolves is skipped by the empty catch.
	    ArrayList<String> classes = loadVisibleItemsFromSharedPreferences();
		ArrayList<SpeedometerItem> items = new ArrayList<SpeedometerItem>();
	    for (String spClass : classes) {
			Class<?> cls;
			try {
				cls = Class.forName(spClass);
				for (SpeedometerItem si : availableItems){
				    if(si.getClass() == cls){
				    	items.add(si);
				    }
				}
			} catch (ClassNotFoundException e) {
			}
			
		}
	    
	    // An empty list, on first run or when no stored name matched, falls back to default tiles.
	    if(items.size() != 0){
	    	for (SpeedometerItem item : items) {
				addItem(item);
			}
	    }
	    else{
		   	// addItem removes the added tile from availableItems, so get(0) yields a different
		   	// tile each time: current speed, average speed, max speed, then covered distance.
		   	addItem(availableItems.get(0));
		    addItem(availableItems.get(0));
		    addItem(availableItems.get(0));
		    addItem(availableItems.get(0));
	    }
	    
	    // Each addItem call switched to edit mode, so show mode is set once filling is done.
	    changeMode(MODE_SHOW);
	}
	
	@Override
	public void addItem(SpeedometerItem item){
		// The tile goes into the first row with a free column; if every row is full, nothing
		// changes and the tile stays in the pool.
		boolean added = false;
    	for (int i=0 ; i < speedometerItemsTable.getChildCount() ; i++) {
    		LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
    		if(row.getChildCount() != maxColumns){
    			row.addView(item);
    			added = true;
    			break;
    		}
		}
		if(added){
		    item.setActive(true);
	    	saveVisibleItemsToSharedPreferences();
	    	availableItems.remove(item);
	    	// With the fourth tile in a 2 by 2 grid the add button is hidden, and changeMode keeps
	    	// it hidden while the grid is full.
	    	if(getVisibleItems().size() == maxColumns * maxRows){
	    		addButton.setVisibility(View.GONE); 
	    	}
	    	changeMode(MODE_EDIT);
		}
	}
	
	/**
	 * changes the mode of the Overlay which toggles editing/viewing
	 * 
	 * @param mode MODE_SHOW or MODE_EDIT
	 */
	private void changeMode(int mode){
		// Edit mode shakes each visible tile and sends taps to onClick, which opens the dialog for
		// that tile; long clicks are dropped so they do not reopen edit mode.
		if(mode == MODE_EDIT){
			if(getVisibleItems().size() != maxColumns * maxRows){
				addButton.setVisibility(View.VISIBLE); 
			}
			editButton.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);
			saveToGpxButton.setVisibility(View.GONE);
			finishedEditingButton.setVisibility(View.VISIBLE);
			for (SpeedometerItem item : getVisibleItems()) {
				Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
				item.startAnimation(shakeAnimation);
				item.setOnClickListener(this);
				item.setOnLongClickListener(null);
			}
		}
		else if(mode == MODE_SHOW){
			// Show mode stops the shaking and leaves only long clicks on tiles, which onLongClick
			// uses to enter edit mode for one tile.
			addButton.setVisibility(View.GONE); 
			finishedEditingButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			resetButton.setVisibility(View.VISIBLE);
			saveToGpxButton.setVisibility(View.VISIBLE);
			for (SpeedometerItem item : getVisibleItems()) {
				item.clearAnimation();
				item.setOnClickListener(null);
				item.setOnLongClickListener(this);
			}
		}
	}
	
	/**
	 * delete an item from the overlay.
	 * 
	 * @param item the item that has to be deleted
	 */
	@Override
	public void deleteItem(SpeedometerItem item){
		// The tile leaves its row and returns to the pool, the preferences are rewritten, and the
		// grid is then compacted so no row above has a gap while a row below holds tiles.
		int index = 0;
		item.setActive(false);
		for (int i=0 ; i < speedometerItemsTable.getChildCount() ; i++) {
			LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
			if((index = row.indexOfChild(item)) != -1){
				row.getChildAt(index).clearAnimation();
				row.getChildAt(index).clearAnimation();
				row.removeViewAt(index);
				break;
			}
		}
		availableItems.add(item);
		saveVisibleItemsToSharedPreferences();
		if(getVisibleItems().size() < maxColumns * maxRows){
			if(addButton.getVisibility() != View.VISIBLE){
				addButton.setVisibility(View.VISIBLE);
			}
		}
		
		// move items up to fill the gaps in the rows above
		for(int rowIndex=speedometerItemsTable.getChildCount()-1; rowIndex > 0 ;rowIndex-- ){
			LinearLayout rowAbove = (LinearLayout) speedometerItemsTable.getChildAt(rowIndex - 1);
			LinearLayout currRow = (LinearLayout) speedometerItemsTable.getChildAt(rowIndex);
			ArrayList<SpeedometerItem> itemsToMoveUp = new ArrayList<SpeedometerItem>();
			for (int y=0; y < currRow.getChildCount(); y++) {
				SpeedometerItem currItem = (SpeedometerItem) currRow.getChildAt(y);
				// Tiles are collected first and moved afterwards, because removing views while
				// indexing currRow would shift the later indices.
				if(rowAbove.getChildCount() + itemsToMoveUp.size() < maxColumns){
					currItem.clearAnimation();
					itemsToMoveUp.add(currItem);
				}
				else{
					break;
				}
			}
			
			for (SpeedometerItem itemToMoveUp : itemsToMoveUp) {
				currRow.removeView(itemToMoveUp);
				rowAbove.addView(itemToMoveUp);
			}
		}
		changeMode(MODE_EDIT);
	}
	
	
	@Override
	public String getLabel() {
		return I18n.get("Overlay.Speedometer");
	}
	
	/**
	 * get all visible Items in every row
	 */
	public ArrayList<SpeedometerItem> getVisibleItems(){
		// Tiles are read row by row, left to right; the preferences store this order, and
		// restoring replays it through addItem.
		ArrayList<SpeedometerItem> items = new ArrayList<SpeedometerItem>();
		for (int i=0 ; i < speedometerItemsTable.getChildCount() ; i++) {
			LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
			if(row.getChildCount() != 0){
				for (int y=0; y < row.getChildCount() ; y++) {
					if(row.getChildAt(y) != null){
						items.add((SpeedometerItem) row.getChildAt(y));
					}
				}
			}
		}
		return items;
	}
	
	/**
	 * load beginning items from sharedPreferences
	 * @return a list with items
	 */
	private ArrayList<String> loadVisibleItemsFromSharedPreferences(){
		ArrayList<String> items = new ArrayList<String>();
		// Without the size key nothing is loaded. Only indices 0 to size - 1 are read, so entries
		// left from a longer earlier list are ignored, and a missing entry is skipped.
		if(ProfileManager.getInstance().hasAppPreference("speedometer_items_size")){
			int size = Integer.parseInt(ProfileManager.getInstance().getAppPreference("speedometer_items_size", "0"));
			for(int i = 0 ; i < size ; i++){
				String item =  ProfileManager.getInstance().getAppPreference("speedometer_item_"+String.valueOf(i), null);
				if(item != null){
					items.add(item);
				}
			}
		}
		return items;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.speedometer_edit_button){
			changeMode(MODE_EDIT);
		}
		else if(v.getId() == R.id.speedometer_finished_editing_button){
			changeMode(MODE_SHOW);
		}
		else if(v.getId() == R.id.speedometer_add_button){
			// show(null) opens the dialog for adding a tile rather than editing one; it opens only
			// while the pool still has a tile to offer.
			if(availableItems.size() >= 1){
				SpeedometerAddItemDialog dlg = new SpeedometerAddItemDialog(getContext(), this, availableItems);
				dlg.show(null);
			}
		}
		else if(v.getId() == R.id.speedometer_reset_button){
			// The RESET broadcast is limited to this package and makes the service clear its
			// counters and track. Locally every tile, shown or pooled, is reset and the kept
			// segment is dropped, so a later save cannot include the old route.
			Intent i = new Intent();
			i.setAction(SpeedometerService.RESET);
			i.setPackage(getContext().getPackageName());
			getContext().sendBroadcast(i);
			
			for (SpeedometerItem item : availableItems) {
				item.reset();
			}
			for (SpeedometerItem item : getVisibleItems()) {
				item.reset();
			}
			
			currentGpxTrackSegment = new GPXTrackSegment();
		} 
		else if(v.getId() == R.id.speedometer_save_to_gpx_button){
			// Saving needs at least two track points; with none or one, only a toast is shown.
			if(currentGpxTrackSegment.getTrackPoints() != null && currentGpxTrackSegment.getTrackPoints().size() >= 2){
				SpeedometerSaveGpxTrackDialog dlg = new SpeedometerSaveGpxTrackDialog(getContext(), this);
				dlg.show();
			}
			else{
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.speedometer_route_to_short), Toast.LENGTH_LONG).show();
			}
		}
		else{
			// Any other view is a tile, because tiles get this listener only in edit mode; the
			// dialog opens for that tile so it can be replaced or removed.
			SpeedometerAddItemDialog dlg = new SpeedometerAddItemDialog(getContext(), this, availableItems);
			dlg.show((SpeedometerItem) v);
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Edit mode is entered first, so the tile shakes while its dialog is open; returning true
		// consumes the long click.
		changeMode(MODE_EDIT);
		SpeedometerAddItemDialog dlg = new SpeedometerAddItemDialog(getContext(), this, availableItems);
		dlg.show((SpeedometerItem) v);
		return true;
	}
	
	@Override
	public void replaceItem(SpeedometerItem oldItem, SpeedometerItem newItem) {
		// The new tile takes the old tile's index in the same row, so layout and saved order stay
		// as they were.
		oldItem.setActive(false);
		newItem.setActive(true);
		for (int i=0 ; i < speedometerItemsTable.getChildCount() ; i++) {
			LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
			int index;
			if((index = row.indexOfChild(oldItem)) != -1){
				row.getChildAt(index).clearAnimation();
				row.removeViewAt(index);
				row.addView(newItem, index);
				break;
			}
		}
		
		// put the replaced item inside the availableItems list again an remove the new item from there
		availableItems.add(oldItem);
		availableItems.remove(newItem);
		
		saveVisibleItemsToSharedPreferences();
		changeMode(MODE_EDIT);
	}
	
	@Override
	public void saveGpxTrack(String name, boolean saveMapTiles) {
		GPXTrack gpxTrack = new GPXTrack();
		// The kept segment becomes the only segment of the new track.
		gpxTrack.addTrackSegment(currentGpxTrackSegment);
		// A non-empty name is used as given. A null or empty name falls back to a timestamp
		// name, for example "20240131-0915" for 09:15 on 31 January 2024.
		if(name != null && !name.isEmpty()){
			gpxTrack.setName(name);
		}
		else{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
			gpxTrack.setName(sdf.format(new Date(DateTimeHelper.now())));
		}
		
		// Storing the track, and map tiles when saveMapTiles is set, is left to the overlay
		// listener that receives the SAVE_GPX_TRACK command.
		PersistentGpxTrack pGpxTrack = new PersistentGpxTrack(gpxTrack, Long.toString(DateTimeHelper.now()));
		Command cmd = new Command("SAVE_GPX_TRACK");
		cmd.setParameter("PERSISTENT_GPX_TRACK", pGpxTrack);
		cmd.setParameter("SAVE_MAP_TILES", saveMapTiles);
		getOverlayListener().onCommandTriggered(this, cmd);
	}
	
	/**
	 * saves the visible items to sharedPreferences 	
	 */
	private void saveVisibleItemsToSharedPreferences(){
		ArrayList<String> items = new ArrayList<String>();
		for (SpeedometerItem item : getVisibleItems()) {
			// Class.toString() gives "class " followed by the fully qualified name, so removing
			// that prefix leaves a name Class.forName in init can resolve.
			items.add(item.getClass().toString().replace("class ", ""));
		}
		
		// Only indices below the new size are written; higher entries from a longer earlier list
		// remain but lie outside the size read on load.
		ProfileManager.getInstance().setAppPreference("speedometer_items_size", Integer.toString(items.size()));
		for(int i = 0 ; i < items.size(); i++){
			ProfileManager.getInstance().setAppPreference("speedometer_item_"+String.valueOf(i), items.get(i));
		}
	}
	
	private void registerGpxTrackSegmentReceiver(){
		if(receiverRegistered){
			return;
		}
		IntentFilter filter = new IntentFilter(ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED);
		// From API 33 a receiver registered on a context must declare its export flag; not
		// exported means only broadcasts from this app arrive, which matches the package the
		// service sets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(receiver, filter);
		}
		receiverRegistered = true;
	}

	/**
	 * The overlay's receiver and its visible items' listeners are released when the overlay leaves
	 * the window, and taken up again when it comes back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver is registered again only if onDetachedFromWindow released it, so the first
		// attach after init does nothing here.
		if(!receiverRegistered){
			registerGpxTrackSegmentReceiver();
			for (SpeedometerItem item : getVisibleItems()) {
				item.setActive(true);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if(receiverRegistered){
			getContext().unregisterReceiver(receiver);
			receiverRegistered = false;
			for (SpeedometerItem item : getVisibleItems()) {
				item.setActive(false);
			}
		}
		super.onDetachedFromWindow();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED))
            {
            	// An update without the segment extra keeps the previous segment.
            	if(intent.getExtras().getSerializable("CURRENT_GPX_TRACK_SEGMENT") != null){
            		currentGpxTrackSegment = (GPXTrackSegment) intent.getExtras().getSerializable("CURRENT_GPX_TRACK_SEGMENT");
            	}
            }
        }
    };
}
