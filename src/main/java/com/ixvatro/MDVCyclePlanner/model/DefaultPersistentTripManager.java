/*
 * Stores routes on external storage under persistantTrips/1, with one subdirectory for custom
 * routes and one for predefined routes. Each route is a group of files sharing a base name: route
 * XML (.trip), elevation XML (.elevation), two elevation PNGs, serialized TripMetaData (.meta) and
 * an optional thumbnail. The init methods scan a directory for .trip files and load each group
 * into the inherited in-memory lists. Save and delete change the disk first and update a list only
 * on success. initAsync must run first because it sets baseDir, on which every path depends.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;
import com.ixvatro.efa.http.trip.TripResponseCreator;
import com.ixvatro.efa.http.trip.TripResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DefaultPersistentTripManager extends PersistentTripManager{
	
	/**
	 * Used as the last directory segment, so a different value points at a separate, empty tree.
	 */
	private final int VERSION = 1;
	private File baseDir;
	
    protected DefaultPersistentTripManager(Context context, OverlayActionListener listener){
        super(context,listener);
    }

    public DefaultPersistentTripManager(Context context, OverlayActionListener listener, CyclePlannerActivity.HomeRegion activeHomeRegion) {
        super(context,listener,activeHomeRegion);
    }
	
	@Override
	public boolean deleteCustomTripLocally(String filename) {
		File dir = getCustomTripsDir();
		if(!deleteTripLocally(filename, dir))
			return false;
		else{
			// The in-memory entry is removed only after the files are gone; a null lookup leaves
			// the list unchanged.
			PersistentTrip trip = getPersistentTrip(filename);
			if(trip != null && customTrips.contains(trip))
				customTrips.remove(trip);
		}
		return true;
	}

	@Override
	public boolean deletePredefinedTripLocally(String filename) {
		File dir = getPredefinedTripsDir();
		if(!deleteTripLocally(filename, dir))
			return false;
		else{
			PersistentTrip trip = getPersistentTrip(filename);
			if(trip != null && predefinedTrips.contains(trip))
				predefinedTrips.remove(trip);
		}
		return true;
	}

	/**
	 * Deletes the five companion files in a fixed order, skipping missing ones so a repeated
	 * delete still succeeds; the first failed delete returns false and leaves the later files in
	 * place.
	 */
	protected boolean deleteTripLocally(String filename, File dir) {
		try{
			File f = new File(dir,filename +".trip");
			if(f.exists()){
				if(!f.delete())
					return false;
			}				
			f = new File(dir,filename +".elevation");
			if(f.exists()){
				if(!f.delete())
					return false;
			}
			f = new File(dir,filename +".elevation.png");
			if(f.exists()){
				if(!f.delete())
					return false;
			}
			f = new File(dir,filename +".elevationAxis.png");
			if(f.exists()){
				if(!f.delete())
					return false;
			}
			f = new File(dir,filename +".meta");
			if(f.exists()){
				if(!f.delete())
					return false;
			}
		}catch(Exception e){
			return true;
		}
		return true;
		
	}

	/**
	 * Depends on baseDir, which initAsync sets.
	 */
	protected File getCustomTripsDir() {
		File dir =  new File(baseDir,"customTrips");
		return dir;
	}


	protected File getPredefinedTripsDir() {
		File dir = new File(baseDir,"predefinedTrips");
		return dir;
	}

	@Override
	public void initAsync() {
		//Determine dir
		File externalFilesDir = getContext().getExternalFilesDir(null);
		// Resulting layout: external files dir, then persistantTrips, then the VERSION directory.
		File file = new File(externalFilesDir,"persistantTrips");
		baseDir = new File(file,VERSION+"");
		
		// baseDir is set before super.initAsync so that anything it starts already sees the final
		// directories.
		super.initAsync();
	}

	@Override
	public boolean initCustomTrips() {
		// Cleared first, so when storage is unavailable the method returns false with an empty
		// list.
		customTrips.clear();
		if(isExternalStorageAvailable){
			String[] files = getCustomTripsDir().list();
			if(files != null){
				for (String f : files) {
					if(f.endsWith(".trip")){
						// Cuts the five characters of ".trip" to get the base name; for example
						// "ride.trip" becomes "ride".
						PersistentTrip pt = loadCustomTripLocally(f.substring(0,f.length() -5));
						if(pt!= null){
							customTrips.add(pt);
						}
					}
				}
			}
		}else
			return false;
		return true;
	}

	@Override
	public boolean initPredefinedTripsListing() {
		predefinedTrips.clear();
		if(isExternalStorageAvailable){
			String[] files = getPredefinedTripsDir().list();
			if(files != null){
				for (String f : files) {
					if(f.endsWith(".trip")){
						PersistentTrip pt = loadPredefinedTripLocally(f.substring(0,f.length() -5));
						if(pt!= null){
							predefinedTrips.add(pt);
							//Predefined trips without a themed flag are marked as themed routes.
							if(pt.getMetaData()!= null){
								// A missing THEMED_ROUTE flag is set to true in memory only; the
								// .meta file is not rewritten here.
								Object bool = pt.getMetaData().get("THEMED_ROUTE");
							
								if(bool == null){
									pt.getMetaData().set("THEMED_ROUTE",true);
								}
								boolean tilesSaved= false;
								bool = pt.getMetaData().get("TILES_SAVED");
								if(bool != null){
									// Unboxing cast: the stored value must be a Boolean.
									tilesSaved = (boolean) bool;
								}
								//Offline tiles have been saved. make sure overlay is populated in UI
								if(listener != null  && tilesSaved == true){
									// For each predefined route whose tiles are saved, a
									// SAVE_THEMED_ROUTE command carrying its Trip goes to the
									// listener with a null first argument.
									Command cmd = new Command("SAVE_THEMED_ROUTE");
									cmd.setParameter("TRIP", pt.getTrip());
									listener.onCommandTriggered(null, cmd);
								}
							}
						}
					}
				}
			}
			// Fires once after the whole directory has been scanned, and only when storage is
			// available.
			if(onPredefinedTripsInitialisedListener != null)
				onPredefinedTripsInitialisedListener.onPredefinedTripsInitialised();
		}else
			return false;
		return true;
	}

	@Override
	public PersistentTrip loadCustomTripLocally(String filename) {
		File dir = getCustomTripsDir();
		return loadTripLocally(dir, filename);
	}


	@Override
	public PersistentTrip loadPredefinedTripLocally(String filename) {
		File dir = getPredefinedTripsDir();
		return loadTripLocally(dir, filename);
	}

	/**
	 * Rebuilds a route from its file group; the id becomes the base name, and every part except
	 * the .trip file is optional.
	 */
	protected PersistentTrip loadTripLocally(File dir, String filename) {
		PersistentTrip trip = new PersistentTrip();
		trip.setId(filename);
		//Trip
		File f = new File(dir,filename +".trip");
		// The .trip file is treated as required: its text is parsed without a null check.
		String xml = readFromFile(f);
		ArrayList<Trip> trips = new ArrayList<Trip>();
		TripResponseHandler handler = new TripResponseHandler(trips);
		
		// Parsed as UTF-8, and only the first Trip found is kept.
		HttpRequest.parseXmlResponse(xml.getBytes(),Xml.Encoding.UTF_8, handler);
		if(trips.size()>0){
			trip.setTrip(trips.get(0));
		}

		//Elevation
		f = new File(dir,filename +".elevation");
		xml = readFromFile(f);
		if(xml != null){
			ElevationData data = new ElevationData();
			ElevationRequestResponseHandler elevHandler = new ElevationRequestResponseHandler(data);
			
			// Elevation data is kept only if parsing produced an elevation URL; the images are
			// loaded only in that case.
			HttpRequest.parseXmlResponse(xml.getBytes(),elevHandler);
			if(data.getElevationUrl() != null){
				trip.setElevationData(data);	
				
				//ElevationImage
				f = new File(dir,filename +".elevation.png");
				Bitmap bitmap = ImageHelper.loadBitmap(f);
				data.setElevationImage(bitmap);

				//ElevationAxis
				f = new File(dir,filename +".elevationAxis.png");
				bitmap = ImageHelper.loadBitmap(f);
				data.setElevationAxis(bitmap);
			}
		}
		//TripMetaData
		f = new File(dir, filename +".meta");
		// Read by Java deserialization; a null result or any object that is not TripMetaData
		// leaves the route without metadata.
		Serializable obj = readFromSerializableFile(f);
		if(obj instanceof TripMetaData){
			trip.setMetaData((TripMetaData)obj);
		}
		if(trip.getMetaData()!= null && trip.getMetaData().get("image")!= null){
			String imageFilename = filename;
			//If the base URL is empty, simply use the route name.
			if("".equalsIgnoreCase(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl))
				imageFilename = filename;
			else
				imageFilename = trip.getMetaData().get("image").toString();
			f = new File(dir,imageFilename);
			Bitmap bm = ImageHelper.loadBitmap(f);
			trip.setImage(bm);
		}
		return trip;
	}

	
	/**
	 * Returns null when the file cannot be opened or read, which the elevation branch relies on.
	 */
	protected String readFromFile(File f) {
		FileInputStream in = null;
		String text = null;
		try {
			in = new FileInputStream(f);
			text = TextHelper.readFully(in);
		} catch (IOException e1) {
			return null;
		}finally{
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text;
	}

	 /**
	  * Any failure, including a missing file or an unknown class, is printed and yields null.
	  */
	 protected Serializable readFromSerializableFile(File f){
			ObjectInputStream in = null;
			Serializable obj = null;
			try {
				in = new ObjectInputStream(new FileInputStream(f));
				obj  = (Serializable) in.readObject();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					if(in!= null)
						in.close();
				} catch (IOException e) {
				}
			}
			return obj;
	}

	@Override
	public boolean saveCustomTripLocally(PersistentTrip trip, String filename) {
		File dir = getCustomTripsDir();
		// Creates the directory tree first because FileWriter and FileOutputStream do not create
		// parent directories.
		dir.mkdirs();
		if(!saveTripLocally(trip, dir, filename))
			return false;
		else{
			// Custom routes are appended only if not already present; predefined routes below
			// replace an equal entry with the new object.
			if(!customTrips.contains(trip)){
				customTrips.add(trip);
			}
		}
		return true;
	}

	@Override
	public boolean savePredefinedTripLocally(PersistentTrip trip, String filename) {
		File dir = getPredefinedTripsDir();
		dir.mkdirs();
		if(!saveTripLocally(trip, dir, filename))
			return false;
		else{
			if(predefinedTrips.contains(trip)){
				predefinedTrips.set(predefinedTrips.indexOf(trip), trip);
			}else
				predefinedTrips.add(trip);
		}
		return true;
	}

	/**
	 * Writes the route XML, the elevation XML and PNGs, the thumbnail, then the metadata,
	 * returning false at the first failed XML or metadata write and keeping the files already
	 * written. The PNG and thumbnail saves do not affect the result.
	 */
	protected boolean saveTripLocally(PersistentTrip trip, File dir,
			String filename) {
		// Trip
		TripResponseCreator creator = new TripResponseCreator(trip.getTrip());
		long begin = System.currentTimeMillis();
		XmlElement xml = creator.toXml();
		MDVLogger.d("DefaultPersistent","Save: Create XML "+(System.currentTimeMillis() - begin)+"ms");
		
		begin = System.currentTimeMillis();
		String text = xml.toString();
		MDVLogger.d("DefaultPersistent","Save: to string "+(System.currentTimeMillis() - begin)+"ms");
		
		File f= new File(dir,filename +".trip");
		if (!writeToFile(f, text))
			return false;
		
		// Elevation
		if(trip.getElevationData() != null){
			ElevationResponseCreator elevCreator = new ElevationResponseCreator(trip.getElevationData());
			text = elevCreator.toXml().toString();
			f= new File(dir,filename +".elevation");
			if (!writeToFile(f, text))
				return false;
			
			//ElevationImage
			f = new File(dir,filename +".elevation.png");
			ImageHelper.saveBitmap(f,trip.getElevationData().getElevationImage());
			
			//ElevationAxis
			f = new File(dir,filename +".elevationAxis.png");
			ImageHelper.saveBitmap(f,trip.getElevationData().getElevationAxis());
		}
		
		
		// Image
		if(trip.getMetaData().get("image")!= null){
			if(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl != null){
				String imageFilename =  trip.getMetaData().get("image").toString();
	            // Loads the thumbnail from the base URL plus the image name; with base "" and
	            // image "x.png" it loads "x.png" and stores it under the route's base name.
	            Bitmap bm = ImageHelper.loadBitmap(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl+imageFilename);
	            //If the base URL is empty, use the route id as image name.
	            if("".equalsIgnoreCase(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl))
	            	imageFilename = filename;
	            if(bm != null){
	            	f = new File(dir,imageFilename);
					ImageHelper.saveBitmap(f, bm);
					trip.setImage(bm);
	            }
			}
		}
			
		//TripMetaData
		f = new File(dir,filename +".meta");
		// A Serializable argument selects the private ObjectOutputStream overload.
		if(!writeToFile(f, trip.getMetaData()))
			return false;
		
		return true;
	}
	
    /**
     * Writes one object with Java serialization; any exception is printed and reported as false.
     */
    private boolean writeToFile(File f, Serializable data){
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(data);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		return true;
    }
    
    /**
     * FileWriter uses the platform default charset, which on Android is UTF-8, matching the UTF-8
     * parse in loadTripLocally.
     */
    protected boolean writeToFile(File f, String text){
		FileWriter writer = null;
		try {
			writer = new FileWriter(f);
			writer.write(text);
		} catch (IOException e) {
			return false;
		}finally{
			try {
				if(writer != null)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
    }
}
