/*
 * Holds user-made custom trips and predefined themed routes in two in-memory lists, and leaves
 * storage to subclasses through abstract load, save, delete and listing hooks. init, run directly
 * or on a new thread by initAsync, creates the two update helpers, reads the external storage
 * state and lists predefined trips. If that listing succeeds, it fetches the themed-route index
 * for the home region, then loads custom trips. checkPredefinedTrips compares the index with each
 * stored trip's "LastUpdate" metadata and hands routes to a route or content helper, whose
 * listener callbacks re-save the trips. The helpers exist only after init, so the list form of
 * checkPredefinedTrips must not run before it.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.os.Environment;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesRequest;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler;
import com.ixvatro.MDVCyclePlanner.util.PredefinedTripsHelper;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

public abstract class PersistentTripManager
{
	/**
	 * The shown getters take a sorting value but return their lists in stored order.
	 */
	public enum PersistentTripSorting {BY_NAME, BY_DURATION, BY_LENGTH, BY_ELEVATION, BY_SAVE_TIMESTAMP};
	
	
	private CyclePlannerActivity.HomeRegion activeHomeRegion;
	
	/**
	 * Listener of the route helper, for full re-downloads: it carries the old TILES_SAVED flag
	 * over to the new trip, replaces the trip in the list and in storage, and re-triggers tile
	 * saving when tiles had been saved. It is synchronized on the listener object, not on the
	 * manager.
	 */
	private final PredefinedTripsHelper.ThemedRoutesListener completeUptateListener = new PredefinedTripsHelper.ThemedRoutesListener()
	{
		@Override
		public synchronized void onThemedRoutesUpdated(PersistentTrip pt)
		{
			boolean tilesSaved = false;
			PersistentTrip oldPT = getPersistentTrip(pt.getId());
			if (oldPT != null)
			{
				// Metadata values are plain Objects, so the flag is cast to Boolean; an absent key
				// leaves tilesSaved false.
				Object bool = oldPT.getMetaData().get("TILES_SAVED");
				if (bool != null)
					tilesSaved = (Boolean)bool;
			}
			{
				pt.getMetaData().set("THEMED_ROUTE", true);
				pt.getMetaData().set("TILES_SAVED", tilesSaved);
				// When no old trip exists, oldPT is null and removing it leaves the list
				// unchanged, so a new route is simply appended.
				predefinedTrips.remove(oldPT);
				deletePredefinedTripLocally(pt.getId());
				predefinedTrips.add(pt);
				savePredefinedTripLocally(pt, pt.getId());
				if (listener != null)
				{
					if(tilesSaved)
					{
						// Sent only if the old trip had saved tiles, so map data is fetched again
						// for the changed route geometry; the command carries the new trip under
						// "TRIP".
						Command cmd = new Command("SAVE_THEMED_ROUTE");
						cmd.setParameter("TRIP", pt.getTrip());
						listener.onCommandTriggered(null, cmd);
					}
				}
			}
				
		}

		@Override
		public void onThemedRoutesError(){ }

		@Override
		public void onThemedRoutesLoadingFinished() { }
	};
	
	/**
	 * Listener of the content helper: it keeps TILES_SAVED and re-saves to storage, but does not
	 * swap the in-memory entry. It reads oldPT without a null check, relying on
	 * checkPredefinedTrips queueing content updates only for ids already in predefinedTrips.
	 */
	private final PredefinedTripsHelper.ThemedRoutesListener contentOnlyUptateListener = new PredefinedTripsHelper.ThemedRoutesListener()
	{
		@Override
		public synchronized void onThemedRoutesUpdated(PersistentTrip pt)
		{
			PersistentTrip oldPT = getPersistentTrip(pt.getId());
			boolean tilesSaved = false;
			Object bool = oldPT.getMetaData().get("TILES_SAVED");
			if(bool != null)
				tilesSaved = (Boolean)bool;
			pt.getMetaData().set("THEMED_ROUTE", true);
			pt.getMetaData().set("TILES_SAVED", tilesSaved);
			savePredefinedTripLocally(pt, pt.getId());
		}

		@Override
		public void onThemedRoutesError(){ }

		@Override
		public void onThemedRoutesLoadingFinished() { }
	};
	
	private PredefinedTripsHelper predefinedTripsContentUpdater;
	private PredefinedTripsHelper predefinedTripsRouteUpdater;

	protected OverlayActionListener listener;
	protected ArrayList<PersistentTrip> customTrips = new ArrayList<PersistentTrip>();
	protected ArrayList<PersistentTrip> predefinedTrips = new ArrayList<PersistentTrip>();
	protected OnPredefinedTripsInitialisedListener onPredefinedTripsInitialisedListener;
	
	private Context context = null;

	protected boolean isExternalStorageAvailable = false;
	protected boolean isExternalStorageWriteable = false;
	/**
	 * Read once, when the object is created, so init judges storage by the state at construction
	 * time.
	 */
	private final String state = Environment.getExternalStorageState();
	
	
	/**
	 * Returns an instance of the persistent trip manager indicated by the provided name.
	 * @param name Name identifying the persistent trip manager.
	 * @return A persistent trip manager instance or null if no such manager could be found.
	 */
	public static PersistentTripManager create(Context context, String name, OverlayActionListener listener)
	{
		// A null name or "default" in any letter case yields the default manager; any other name
		// yields null.
		if (name != null && !name.equalsIgnoreCase("default"))
			return null;
 
		return new DefaultPersistentTripManager(context, listener);
	}
	

	public static PersistentTripManager create(Context context, String name, OverlayActionListener listener, CyclePlannerActivity.HomeRegion homeRegion)
	{
		if (name != null && !name.equalsIgnoreCase("default"))
			return null;
 
		return new DefaultPersistentTripManager(context, listener, homeRegion);
	}
	
	
	/**
	 * Neither constructor calls init; callers start loading with init or initAsync.
	 */
	protected PersistentTripManager(Context context, OverlayActionListener listener)
	{
		setContext(context);
		this.listener = listener;
	}	

	/**
	 * The home region supplies the themed-routes URL; without one, the request is built with a
	 * null URL.
	 */
	public PersistentTripManager(Context context, OverlayActionListener listener, CyclePlannerActivity.HomeRegion homeRegion)
	{
		setActiveHomeRegion(homeRegion);
		setContext(context);
		this.listener = listener;
	}


	public void checkPredefinedTrips()
	{
		String url = null;

		if(activeHomeRegion != null)
			url = activeHomeRegion.getThemedRoutesURL();

		// The index arrives asynchronously. A response without route infos is ignored, and an
		// aborted request only logs its return code.
		ThemedRoutesRequest trr = new ThemedRoutesRequest(url, new IHttpListener()
		{
			@Override
			public void onResponseReceived(HttpRequest request)
			{
				ThemedRoutesRequest trr = (ThemedRoutesRequest) request;
				ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> routeInfos = trr.getThemedRouteInfos();

				if(routeInfos != null)
					checkPredefinedTrips(routeInfos);
			}

			@Override
			public void onAborted(HttpRequest request)
			{
				MDVLogger.e("ThemedRoutes", "Error " + request.getReturnCode());
			}

			@Override
			public void onContentUpdate(HttpRequest request) {}
		});

		trr.start();
	}

	/**
	 * Sorts each server route into one bucket. With a stored LastUpdate of 100: lastRouteUpdate
	 * 150 gives a route update; a route value of 90 with a content value of 120 gives a content
	 * update; both at or below 100 with a different image also gives a content update.
	 */
	protected void checkPredefinedTrips(ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> currentRouteInfos)
	{
		ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> routeUpdateRequired = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
		ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> contentUpdateRequired = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
		ArrayList<String> deleteRequired = new ArrayList<String>();

		for (PersistentTrip pt: predefinedTrips)
		{
			long lastUpdate = 0;

			// With no metadata, lastUpdate stays 0, so any positive server timestamp forces a full
			// route update.
			if(pt.getMetaData() != null)
			{
				lastUpdate = (Long) pt.getMetaData().get("LastUpdate");
			}

			boolean stillExists = false;

			for (ThemedRoutesResponseHandler.ThemedRouteInfo info : currentRouteInfos)
			{
				if (pt.getId().equals(info.id))
				{
					stillExists = true;

					if(info.lastRouteUpdate > lastUpdate)
						routeUpdateRequired.add(info);
					else
					if (info.lastContentUpdate > lastUpdate)
						contentUpdateRequired.add(info);
					else
						if (info.image != null && ! info.image.equals(pt.getMetaData().get("image")))
							contentUpdateRequired.add(info);
					break;
				}
			}

			// Routes the server no longer lists are removed from storage.
			if(! stillExists)
			{
				deleteRequired.add(pt.getId());
			}

		}

		// Server routes not yet stored are queued for full download. Stored routes are skipped
		// here, so none is queued twice.
		for (ThemedRoutesResponseHandler.ThemedRouteInfo info : currentRouteInfos)
		{
			if(! deleteRequired.contains(info.id) && !contentUpdateRequired.contains(info) && ! containsPredefinedTrip(info.id))
			{
				routeUpdateRequired.add(info);
			}
		}

		for (String routeID : deleteRequired)
		{
			deletePredefinedTripLocally(routeID);
		}

		// Both helpers receive their lists even when empty.
		predefinedTripsRouteUpdater.loadPredefinedTripsFromServer(routeUpdateRequired);
		predefinedTripsContentUpdater.loadPredefinedTripsFromServer(contentUpdateRequired);
	}

	protected boolean containsPredefinedTrip(String id)
	{
		for (PersistentTrip pt: predefinedTrips)
			if(pt.getId().equals(id))
				return true;

		return false;
	}


	public CyclePlannerActivity.HomeRegion getActiveHomeRegion()
	{
		return activeHomeRegion;
	}


	public Context getContext()
	{
		return context;
	}

	/**
	 * Returns the list of trips created by the user and saved in the persistent storage.
	 */
	public ArrayList<PersistentTrip> getCustomTrips(PersistentTripSorting sorting)
	{
		// Returns the live list, so caller changes alter the manager's state.
		return customTrips;
	}
	
	/**
	 * The key is the trip's hashCode written as a decimal string.
	 */
	protected String getHash(PersistentTrip trip)
	{
		return trip.hashCode() + "";
	}
	
	
	/**
	 * Predefined trips are searched before custom ones, and entries with a null id are skipped.
	 */
	protected PersistentTrip getPersistentTrip(String id)
	{
		for (PersistentTrip trip : predefinedTrips)
			if (trip.getId() != null && trip.getId().equals(id))
				return trip;
		
		for (PersistentTrip trip : customTrips)
			if (trip.getId() != null && trip.getId().equals(id))
				return trip;
		
		return null;
	}
	
	

	/**
	 * Custom trips come first here; a match needs either equals or checkTripEquality.
	 */
	public PersistentTrip getPersistentTrip(Trip trip)
	{
		for (PersistentTrip pt: customTrips)
			if (pt.getTrip().equals(trip) || pt.checkTripEquality(trip))
				return pt;
		
		for (PersistentTrip pt: predefinedTrips)
			if (pt.getTrip().equals(trip) || pt.checkTripEquality(trip))
				return pt;

		return null;
	}
	
	
	/**
	 * Returns a shallow copy made under the manager's lock, so callers can iterate while the lists
	 * change.
	 */
	public synchronized ArrayList<PersistentTrip> getPredefinedTrips(PersistentTripSorting sorting)
	{
		ArrayList<PersistentTrip> list = new ArrayList<PersistentTrip>();
		list.addAll(predefinedTrips);
		return list;
	}
	

	public abstract boolean initCustomTrips();
	
	
	protected void init()
	{
		predefinedTripsContentUpdater = new PredefinedTripsHelper(contentOnlyUptateListener);
		predefinedTripsRouteUpdater = new PredefinedTripsHelper(completeUptateListener);

		// Mounted means read and write, mounted read-only means read only, and any other state
		// means neither; the protected flags let subclasses choose where to store trips.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			isExternalStorageWriteable = true;
			isExternalStorageAvailable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			isExternalStorageAvailable = true;
			isExternalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			isExternalStorageWriteable = false;
			isExternalStorageAvailable = false;
		}

		// The server is queried only when the subclass could list its predefined trips; custom
		// trips load either way.
		if(initPredefinedTripsListing())
			checkPredefinedTrips();

		initCustomTrips();
	}

	public void initAsync()
	{
		// Runs all of init on a separate thread, so the fields it sets are written off the
		// caller's thread.
		new Thread()
		{
			public void run()
			{
				init();
			};
		}.start();
	}

	public boolean isTripPersisted(Trip trip)
	{
		for (PersistentTrip pt: customTrips)
			if (pt.getTrip().equals(trip) || pt.checkTripEquality(trip))
				return true;
		
		// A predefined trip equal to the given one counts only when its map data is saved, while a
		// checkTripEquality match counts regardless.
		for (PersistentTrip pt: predefinedTrips)
			if (
					(pt.getTrip().equals(trip) && pt.isMapDataSaved())
					|| pt.checkTripEquality(trip)
				)
				return true;
		
 		return false;
	}
	
	
	public void setActiveHomeRegion(CyclePlannerActivity.HomeRegion activeHomeRegion)
	{
		this.activeHomeRegion = activeHomeRegion;
	}
	


	public void setContext(Context context)
	{
		this.context = context;
	}
	
	
	public void setOnPredefinedTripsInitialisedListener(OnPredefinedTripsInitialisedListener onPredefinedTripsInitialisedListener )
	{
		this.onPredefinedTripsInitialisedListener = onPredefinedTripsInitialisedListener;
	}
	
	
	
	/**
	 * Saves changes to the given custom trip in the persistent storage.
	 * @param trip The custom trip object.
	 * @return An indicator of whether the save operation was successful.
	 */
	public abstract boolean saveCustomTripLocally(PersistentTrip trip, String fileName);
	
	
	/**
	 * Loads a given trip from the persistent storage and returns it in an object. <br>
	 * If no such trip exists, it returns null.
	 * @param id The unique object identifier.
	 * @return The object from storage, if it exists, or otherwise null.
	 */
	public abstract PersistentTrip loadCustomTripLocally(String id);

	public abstract boolean deleteCustomTripLocally(String id);
	
	public abstract PersistentTrip loadPredefinedTripLocally(String id);
	
	public abstract boolean savePredefinedTripLocally(PersistentTrip trip, String fileName);

	protected  abstract boolean deletePredefinedTripLocally(String id);
	
	public abstract boolean initPredefinedTripsListing();

	
	/**
	 * Stored by setOnPredefinedTripsInitialisedListener in a protected field, for subclasses to
	 * signal that predefined trips are ready.
	 */
	public static interface OnPredefinedTripsInitialisedListener
	{
		void onPredefinedTripsInitialised();
	}
}
