/*
 * Shows one ListView that switches between saved predefined cycle routes and paged OutdoorActive
 * tour search results by swapping its adapter. The search filter lives in fields: max distance,
 * max rise, and a selected flag for each category and region. Two selection dialogs edit that
 * filter by calling back into this class, and each change rebuilds the label of the matching
 * filter button. Category and region lists are restored from cached JSON preferences in init and
 * refetched over HTTP each time the overlay comes to front. Tour searches run through one reused
 * request whose page counter advances after each response.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager.OnPredefinedTripsInitialisedListener;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveRegionSelectionDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveRegionSelectionDialog.OutdoorActiveRegionSelectionListener;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveTourSelectionDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveTourSelectionDialog.TourSelectionListener;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveCategoriesRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveRegionsRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveTourDetailsRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveToursRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView.TripViewIndivilualizationBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public class AllTripsListOverlay extends OverlayView implements
		OnClickListener, IHttpListener, TourSelectionListener, OutdoorActiveRegionSelectionListener, OnPredefinedTripsInitialisedListener {
	/**
	 * Adapter for the saved routes; setDescriptionBuilder replaces it, and showFeaturedList puts
	 * whichever instance is current into the list.
	 */
	private PersistentCycleRouteListAdapter ptAdapter;
	private ListView listView;
	private TripViewIndivilualizationBuilder descriptionBuilder;
	
	private TourListAdapter tourListAdapter;
	/**
	 * One request object is reused for every tour search, so its isActive flag is what blocks a
	 * second search while one is running.
	 */
	private OutdoorActiveToursRequest request;
	/**
	 * Maps each category to its selected flag; insertion order sets the order of names in the
	 * button label and of the entries passed to the dialog. The response handler replaces the
	 * whole map rather than editing it.
	 */
	private volatile LinkedHashMap<Category, Boolean> categories = new LinkedHashMap<Category, Boolean>();
	/**
	 * -1 means no limit; the label reads as the "all" string only while both limits are -1 and no
	 * category is selected.
	 */
	private int maxDistance = -1;
	private int maxRise = -1;
	private TextView whatToursButton;
	private PersistentTripManager persistentTripManager = null;
	private volatile LinkedHashMap<Region, Boolean> regions = new LinkedHashMap<Region, Boolean>();
	private TextView whereButton;
	private Button resetButton;
	private Button sendRequestButton;
	private LinearLayout outdoorActiveContainer;
	/**
	 * Zero-based page to ask for next: the search button resets it to 0 and each tours response
	 * increments it.
	 */
	private int outDoorActiveCurrentPage = 0;

	public AllTripsListOverlay(Context context) {
		super(context);
		init(R.layout.all_trips_list_overlay);
	}

	public AllTripsListOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public AllTripsListOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.all_trips_list_overlay);
	}

	public AllTripsListOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(R.layout.all_trips_list_overlay);
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.TripList");
	}

	/**
	 * Builds the filter label in the order distance, rise, then selected category names, joined by
	 * ", ". For example, maxDistance 50, maxRise -1 and one selected category A give "<max
	 * distance text>: 50 km, A".
	 */
	private void updateWhatToursButtonText() {
		String text = "";
		boolean minOneCategorySelected = false;
		for (Boolean value : categories.values())
			if (value) {
				minOneCategorySelected = true;
				break;
			}
		if(this.maxRise == -1 && this.maxDistance == -1 && ! minOneCategorySelected) {
			text = getContext().getResources().getString(R.string.all);
		} else {
			if (this.maxDistance != -1) {
				text += getResources().getString(R.string.outdoor_active_max_distance);
				text += ": " + this.maxDistance + " km";
			}
			if (this.maxRise != -1) {
				if (!"".equals(text))
					text += ", ";
				text += getResources().getString(R.string.outdoor_active_max_rise);
				text += ": " + this.maxRise + " m";
			}
			for (Entry<Category, Boolean> e : categories.entrySet()) {
				if (e.getValue()) {
					if (!"".equals(text))
						text += ", ";
					text += e.getKey().getName();
				}
			}
		}
		whatToursButton.setText(text);
	}
	
	/**
	 * Joins the titles of the selected regions in map order, e.g. two selected give "T1, T2"; with
	 * none selected it shows the "all" string.
	 */
	private void updateWhereButtonText() {
		String text = "";
		for (Entry<Region, Boolean> e : regions.entrySet()) {
			if (e.getValue()) {
				if (!text.equals("")) {
					text += ", ";
				}
				text += e.getKey().getTitle();
			}
		}
		if("".equals(text)) {
			text = getContext().getResources().getString(R.string.all);
		}
		whereButton.setText(text);
	}
	
	/**
	 * The descriptionBuilder field is still null while the constructor runs, so ptAdapter is first
	 * built without a builder. The filter block runs only when the config flag is set and the
	 * layout has the container; otherwise the filter button fields stay null, which onAborted
	 * checks.
	 */
	protected void init(int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// inflate the given layout
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(layoutID, null);
		addView(v);
		this.request = new OutdoorActiveToursRequest(this, 20);
		this.ptAdapter = new PersistentCycleRouteListAdapter(getContext(),
				R.style.EfaView, this, descriptionBuilder);
		this.tourListAdapter= new TourListAdapter(getContext(),
                R.style.EfaView, this); 
		this.listView = (ListView) findViewById(R.id.persistent_trips_list_view);
		
		this.outdoorActiveContainer = (LinearLayout) findViewById(R.id.outdoor_active_container);
		if(CyclePlannerConfig.getInstance().AllTrips_EnableOutdoorActive && this.outdoorActiveContainer != null) {
			this.outdoorActiveContainer.setVisibility(View.VISIBLE);
			Gson gson = new Gson();
			// Cached categories come back with every flag false, so no selection survives a new
			// instance. On malformed JSON the exception is logged and the map is left empty,
			// because it was cleared first.
			if(ProfileManager.getInstance().getAppPreferences().contains("OutdoorActive.Categories")) {
				this.categories.clear();
				try {
					Type type = new TypeToken<ArrayList<Category>>(){}.getType();
					ArrayList<Category> cList = gson.fromJson(ProfileManager.getInstance().getAppPreferences().getString("OutdoorActive.Categories", ""), type);
					if(cList != null) {
						for(Category c : cList) {
							this.categories.put(c, false);
						}
					}
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				}
			}
			this.whatToursButton = (TextView) findViewById(R.id.categories_button);
			this.whatToursButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OutdoorActiveTourSelectionDialog oATSD;
					oATSD = new OutdoorActiveTourSelectionDialog(getContext(), AllTripsListOverlay.this);
					oATSD.show(AllTripsListOverlay.this.maxDistance, AllTripsListOverlay.this.maxRise, categories);
				}
			});
			// The label can be set only after whatToursButton has been looked up above.
			this.updateWhatToursButtonText();
			if(ProfileManager.getInstance().getAppPreferences().contains("OutdoorActive.Regions")) {
				try {
					Type type = new TypeToken<ArrayList<Region>>(){}.getType();
					ArrayList<Region> rList = gson.fromJson(ProfileManager.getInstance().getAppPreferences().getString("OutdoorActive.Regions", ""), type);
					if(rList != null) {
						for(Region r : rList) {
							this.regions.put(r, false);
						}
					}
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				}
			}
			this.whereButton = (TextView) findViewById(R.id.regions_button);
			this.whereButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OutdoorActiveRegionSelectionDialog oARSD;
					oARSD = new OutdoorActiveRegionSelectionDialog(getContext(), AllTripsListOverlay.this);
					oARSD.show(regions);
				}
			});
			this.updateWhereButtonText();
			this.resetButton = (Button) findViewById(R.id.reset_button);
			// Reset clears all limits and flags and returns to the saved-routes list without
			// sending any request.
			this.resetButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AllTripsListOverlay.this.maxDistance = -1;
					AllTripsListOverlay.this.maxRise = -1;
					for(Category key: categories.keySet()) {
						categories.put(key, false);
					}
					updateWhatToursButtonText();
					for(Region key : regions.keySet()) {
						regions.put(key, false);
					}
					updateWhereButtonText();
					showFeaturedList();
				}
			});
			this.sendRequestButton = (Button) findViewById(R.id.search_button);
			this.sendRequestButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks during a running search are ignored. A new search starts at page 0
					// with the tour list emptied, so older results are not mixed in.
					if(! AllTripsListOverlay.this.request.isActive()) {
						AllTripsListOverlay.this.outDoorActiveCurrentPage = 0;
						AllTripsListOverlay.this.tourListAdapter.clear();
						sendOutdoorActiveToursRequest();
					}
				}
			});
			
		}
	}


	/**
	 * A saved-route view issues LOAD_PERSISTENT_TRIP straight away. A tour view first fetches the
	 * tour's details behind a progress dialog, and the command follows in onResponseReceived.
	 */
	public void onClick(View v) {
		if(v instanceof PersistentTripView) {
			PersistentTripView ptv = (PersistentTripView) v;
			if (getOverlayListener() != null) {
		        Command cmd = new Command("LOAD_PERSISTENT_TRIP");
		        cmd.setParameter("TRIP", ptv.getPersistentTrip());
		        getOverlayListener().onCommandTriggered(this, cmd);
		    }
		} else if (v instanceof TourView) {
			TourView tourView = (TourView) v;
			Tour tour = tourView.getTour();
			showProgressDialog();
			OutdoorActiveTourDetailsRequest request = new OutdoorActiveTourDetailsRequest(this, tour);
			request.start();
		} else if(v instanceof Button && ! this.request.isActive()) {
			sendOutdoorActiveToursRequest();
		}
	}

	/**
	 * The saved-routes list is filled only the first time, while the list has no adapter.
	 * persistentTripManager must be set before this runs; the listener is registered here and
	 * cleared in onGoingInBackground, so trip callbacks reach this view only while it is in front.
	 */
	@Override
	public void onComingToFront() {
		super.onComingToFront();
		if(this.listView.getAdapter() == null){
			showFeaturedList();
	        postInvalidate();
		}
		this.persistentTripManager.setOnPredefinedTripsInitialisedListener(this);
		if(CyclePlannerConfig.getInstance().AllTrips_EnableOutdoorActive) {
			OutdoorActiveCategoriesRequest oACategoriesRequest = new OutdoorActiveCategoriesRequest(this);
			oACategoriesRequest.start();
			OutdoorActiveRegionsRequest oARegionsRequest = new OutdoorActiveRegionsRequest(this);
			oARegionsRequest.start();
		}
	}
	
	@Override
	public void onGoingInBackground() {
		this.persistentTripManager.setOnPredefinedTripsInitialisedListener(null);
		super.onGoingInBackground();
	}
	
	/**
	 * Any aborted request hides the progress dialog. A failed category or region fetch hides the
	 * whole row that holds the matching button; this assumes the button's parent is a
	 * LinearLayout.
	 */
	public void onAborted(HttpRequest request) {
		UI.post(new Runnable() {
			public void run() {
				AllTripsListOverlay.this.hideProgressDialog();
			}
		});
		if(request instanceof OutdoorActiveCategoriesRequest) {
			if(this.whatToursButton != null)
				UI.post(new Runnable() {		
					@Override
					public void run() {
						((LinearLayout) AllTripsListOverlay.this.whatToursButton.getParent()).setVisibility(View.GONE);					
					}
				});
		} else if(request instanceof OutdoorActiveRegionsRequest) {
			if(this.whereButton != null)
				UI.post(new Runnable() {		
					@Override
					public void run() {
						((LinearLayout) AllTripsListOverlay.this.whereButton.getParent()).setVisibility(View.GONE);					
					}
				});
		}
	}

	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * Called off the UI thread; map updates and cache writes run here, view updates are posted.
	 * The maps are filled anew and then swapped in, so the UI thread never iterates a map that is
	 * being changed.
	 */
	public void onResponseReceived(HttpRequest request) {
		// Each flag starts false, so any selection made before this response arrives is dropped.
		// The JSON written to preferences is what the next init reads back.
		if(request instanceof OutdoorActiveCategoriesRequest) {
			LinkedHashMap<Category, Boolean> categories = new LinkedHashMap<Category, Boolean>();
			for(Category c : ((OutdoorActiveCategoriesRequest) request).getCategories()) {
				categories.put(c, false);
			}
			this.categories = categories;
			Gson gson = new Gson();
			String json = gson.toJson(((OutdoorActiveCategoriesRequest) request).getCategories());
			ProfileManager.getInstance().getAppPreferences().edit().putString("OutdoorActive.Categories", json).commit();
			
			UI.post(new Runnable() {					
				@Override
				public void run() {
					updateWhatToursButtonText();
				}
			});
		} else if(request instanceof OutdoorActiveRegionsRequest) {
			ArrayList<Region> list = ((OutdoorActiveRegionsRequest) request).getRegions();
			// The comparator uses String.compareTo, so regions sort case-sensitively by title.
			Collections.sort(list, new Comparator<Region>() {

				@Override
				public int compare(Region o1, Region o2) {
					return o1.getTitle().compareTo(o2.getTitle());
				}
			});
			LinkedHashMap<Region, Boolean> regions = new LinkedHashMap<Region, Boolean>();
			for(Region r : ((OutdoorActiveRegionsRequest) request).getRegions()) {
				regions.put(r, false);
			}
			this.regions = regions;
			Gson gson = new Gson();
			String json = gson.toJson(((OutdoorActiveRegionsRequest) request).getRegions());
			ProfileManager.getInstance().getAppPreferences().edit().putString("OutdoorActive.Regions", json).commit();
			UI.post(new Runnable() {					
				@Override
				public void run() {
					updateWhereButtonText();
				}
			});	
		} else if(request instanceof OutdoorActiveToursRequest) {
			// The list switches to the tour adapter on the first response, and later pages are
			// appended to what is shown. The page counter advances only once the posted runnable
			// has run.
			final ArrayList<Tour> tours = ((OutdoorActiveToursRequest) request).getTours();
				UI.post(new Runnable() {
					
					@Override
					public void run() {
						if(AllTripsListOverlay.this.tourListAdapter != AllTripsListOverlay.this.listView.getAdapter()) {
							AllTripsListOverlay.this.listView.setAdapter(AllTripsListOverlay.this.tourListAdapter);
						}
						AllTripsListOverlay.this.tourListAdapter.addAll(tours);
						AllTripsListOverlay.this.tourListAdapter.notifyDataSetChanged();
						AllTripsListOverlay.this.outDoorActiveCurrentPage++;
						AllTripsListOverlay.this.hideProgressDialog();
					}
				});
		} else if(request instanceof OutdoorActiveTourDetailsRequest) {
			// The fetched details replace the list entry's tour in the LOAD_TOUR command.
			final Tour tour = ((OutdoorActiveTourDetailsRequest) request).getTour();
				UI.post(new Runnable() {
					@Override
					public void run() {
						if (getOverlayListener() != null) {
					        Command cmd = new Command("LOAD_TOUR");
					        cmd.setParameter("TOUR", tour);
					        getOverlayListener().onCommandTriggered(AllTripsListOverlay.this, cmd);
					        hideProgressDialog();
					    }
					}
				});
		}
	}


	/**
	 * Only stores the value and refreshes the label; nothing is searched until the search button
	 * is pressed.
	 */
	public void onMaxDistanceChanged(int value) {
		this.maxDistance = value;
		updateWhatToursButtonText();
	}


	public void onMaxRiseChanged(int value) {
		this.maxRise = value;
		updateWhatToursButtonText();
	}
	
	@Override
	public void onCategorySelectionChanged(String id, Boolean value) {
		for(Category key : this.categories.keySet()) {
			if(key.getId().equals(id)) {
				this.categories.put(key, value);
				updateWhatToursButtonText();
				break;
			}
		}
		
	}
	
	@Override
	public void onRegionSelectionChanged(String id, Boolean value) {
		for(Region key : this.regions.keySet()) {
			if(key.getId().equals(id)) {
				this.regions.put(key, value);
				updateWhereButtonText();
				break;
			}
		}
		
	}

	/**
	 * Selected categories and regions are collected in map order. The filter is applied before
	 * start, which requests the page held in outDoorActiveCurrentPage.
	 */
	private void sendOutdoorActiveToursRequest() {
		showProgressDialog();
		ArrayList<Category> selectedCategories = new ArrayList<Category>();
		for(Category c : this.categories.keySet()) {
			if(this.categories.get(c))
				selectedCategories.add(c);
		}
		ArrayList<Region> selectedRegions = new ArrayList<Region>();
		for(Region r : this.regions.keySet()) {
			if(this.regions.get(r))
				selectedRegions.add(r);
		}
		this.request.applyFilter(this.maxDistance, this.maxRise, selectedCategories, selectedRegions);
		this.request.start(this.outDoorActiveCurrentPage);
	}
	
	/**
	 * The new adapter reaches the screen on the next showFeaturedList call, which swaps it in
	 * because it differs from the list's current adapter.
	 */
	public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
		this.ptAdapter = new PersistentCycleRouteListAdapter(getContext(),
				R.style.EfaView, this, descriptionBuilder);
        this.descriptionBuilder = descriptionBuilder; 
    }

	public void setPersistentTripManager(PersistentTripManager persistentTripManager) {
		this.persistentTripManager = persistentTripManager;
	}

	/**
	 * Trips are sorted by save timestamp. Contents are replaced only when the manager returns at
	 * least one trip and the adapter reports a change, so an empty result leaves the previous
	 * entries on screen.
	 */
	protected void showFeaturedList() {
		if(ptAdapter != this.listView.getAdapter()) {
			this.listView.setAdapter(ptAdapter);
		}
		this.listView.setVisibility(View.VISIBLE);
		ArrayList<PersistentCycleRoute> trips = new ArrayList<PersistentCycleRoute>();
		trips.addAll(this.persistentTripManager.getPredefinedTrips(PersistentTripManager.PersistentTripSorting.BY_SAVE_TIMESTAMP));
		
		if (trips.size() > 0 && this.ptAdapter.isUpdateRequired(trips)) {
			this.ptAdapter.clear();
			this.ptAdapter	.addAll(trips);
            this.ptAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPredefinedTripsInitialised() {
		// The list update is posted to the UI thread because it touches views.
		UI.post(new Runnable() {
			
			@Override
			public void run() {
				showFeaturedList();
			}
		});
		
	}
}
