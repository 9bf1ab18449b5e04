/*
 * Keeps an in-memory list of stored GPX tracks that mirrors external app storage, where each track
 * has its own id-named subdirectory holding "<id>.gpx". The constructor starts a background thread
 * that checks the storage state and then loads the first .gpx file of each subdirectory into the
 * list. Saving writes the track file and then appends to the list. Deleting removes the
 * directory's files, then the directory, and only then the list entry. Callers get a copy of the
 * list sorted by numeric id.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.os.Environment;

import com.ixvatro.common.gpx.GPXFileWriter;
import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.exception.GPXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PersistentGpxTrackManager {
	private File baseDir;
    private ArrayList<PersistentGpxTrack> persistentGpxTracks = new ArrayList<PersistentGpxTrack>();
    /**
     * Captured once when the object is created, so init judges the storage state as of
     * construction.
     */
    private final String state = Environment.getExternalStorageState();
    private boolean isExternalStorageAvailable = false;
    private boolean isExternalStorageWriteable = false;
	private Context context;

	public PersistentGpxTrackManager(Context context){
		this.context = context;
		baseDir = new File(getContext().getExternalFilesDir(null),"persistentGpxTracks");
		initAsync();
	}

	public boolean deleteGpxTrackLocally(PersistentGpxTrack persistentGpxTrack){

		boolean wasDeleted = false;

		// Returns true only if the directory existed and its own delete succeeded; otherwise the
		// list is left unchanged.
		File gpxTrackDirectory = new File(baseDir,persistentGpxTrack.getId());
		if(gpxTrackDirectory.exists()){
			File[] files = gpxTrackDirectory.listFiles();
			// Files are removed first because File.delete fails on a directory that is not empty.
			for(int i=0;i<files.length;i++){
				files[i].delete();
			}

			if(gpxTrackDirectory.delete()){
				// Neither route class overrides equals, so removal matches the same object
				// instance.
				persistentGpxTracks.remove(persistentGpxTrack);
				wasDeleted = true;
			}
		}

		return wasDeleted;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * The listing is loaded off the calling thread, so the constructor returns before the list is
	 * filled.
	 */
	private void initAsync() {
		new Thread()
		{
			@Override
			public void run() {
				init();
			}
		}.start();
	}

	/**
	 * Maps the three storage cases: mounted gives read and write, read-only mounted gives read
	 * only, and anything else gives neither.
	 */
	private void init() {
		// checking the availability state of the External Storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			isExternalStorageWriteable = isExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			isExternalStorageAvailable = true;
			isExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			isExternalStorageWriteable = isExternalStorageAvailable = false;
		}

		initGpxTrackListing();
	}

	private void initGpxTrackListing() {
		if (isExternalStorageAvailable) {
			if (baseDir.exists()) {

				GPXManager gpxManager = new GPXManager(getContext());

				// Every entry under baseDir is treated as one track directory.
				for (File persistentGpxTrackDir : baseDir.listFiles()) {

					List<GPX> importedGpxList = new ArrayList<GPX>();
					String id = "";

					// Only the first file ending in ".gpx" is read. Its id is the file name with
					// ".gpx" removed, so "1500.gpx" gives "1500".
					for (File f : persistentGpxTrackDir.listFiles()) {
						if (f.getName().endsWith(".gpx")) {
							try {
								FileInputStream inputStream = new FileInputStream(f);
								// If opening or parsing fails, the list stays empty and the
								// directory is skipped, even though id was set.
								importedGpxList = gpxManager.importGPXFile(inputStream, null);
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (GPXException e) {
								e.printStackTrace();
							}
							id = f.getName().replace(".gpx","");
							break;
						}
					}

					if (importedGpxList != null && importedGpxList.size() != 0) {
						// Only the first track of the first parsed GPX is kept.
						PersistentGpxTrack persistentGpxTrack = new PersistentGpxTrack(importedGpxList.get(0).getTracks().get(0), id);
						persistentGpxTracks.add(persistentGpxTrack);
					}
				}
			}
		}
	}

	public ArrayList<PersistentGpxTrack> getPersistentGpxTracks() {
		// Sorts a copy, so callers can reorder it without touching the stored list.
		ArrayList<PersistentGpxTrack> persistentGpxTracks = new ArrayList<PersistentGpxTrack>();
		persistentGpxTracks.addAll(this.persistentGpxTracks);
		Collections.sort(persistentGpxTracks, new Comparator<PersistentGpxTrack>() {
			@Override
			public int compare(PersistentGpxTrack b1, PersistentGpxTrack b2) {

				int result = 0;

				try{
					// Ids are compared as longs, so "3" sorts before "20". Any pair with a
					// non-numeric id compares as equal.
					long timeStampB1 = Long.parseLong(b1.getId());
					long timeStampB2 = Long.parseLong(b2.getId());
					if(timeStampB1 < timeStampB2)
						result = -1;
					else if(timeStampB1 > timeStampB2)
						result = 1;
				}catch(NumberFormatException e){}

				return result;
			}
		});
        return persistentGpxTracks;
	}

	public boolean saveGpxTrackLocally(PersistentGpxTrack persistentGpxTrack) {
		// When storage is not writable, nothing is written, yet the track is still listed and true
		// is returned.
		if(isExternalStorageWriteable){
			File persistentGpxTrackDir = new File(baseDir,persistentGpxTrack.getId());
			persistentGpxTrackDir.mkdirs();

			GPX gpx = new GPX();
			gpx.addTrack(persistentGpxTrack.getGpxTrack());
			gpx.setFilename(persistentGpxTrack.getId());
			GPXFileWriter gpxFileWriter = new GPXFileWriter();
			File fileToWrite = new File(persistentGpxTrackDir, persistentGpxTrack.getId()+".gpx");
			// If the write fails, the method returns false and the list is unchanged.
			if(!gpxFileWriter.writeToFile(gpx, fileToWrite)){
				return false;
			}
		}
		persistentGpxTracks.add(persistentGpxTrack);
		return true;
	}
}
