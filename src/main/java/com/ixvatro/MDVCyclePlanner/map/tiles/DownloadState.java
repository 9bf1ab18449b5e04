/*
 * Mutable record of one queued tile job for a route: its id, the route, a state code from the
 * constants below, progress and total counters, an error count and the last error code. Equality
 * and hashing use only the route and the id, so the same job still matches in a collection while
 * its state and progress change. The copy constructor gives an independent snapshot of the
 * counters.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;

class DownloadState {
	/**
	 * Stays -1 until an id is given through the three-argument constructor or setId.
	 */
	long id = -1;
	private PersistentCycleRoute trip;
	int state;
	long progress;
	long total;
	int errorCounter;
	int lastErrorCode;
	
	/**
	 * State codes stored in the int field state.
	 */
	public static final int STATE_PAUSE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_ENQUEUED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_ERROR = 4;

	public DownloadState(){}
	public DownloadState(long id,PersistentCycleRoute trip, int state){
		this.id = id;
		this.trip = trip;
		this.state = state;
	}

	/**
	 * Copies all seven fields; the route object itself is shared with the source, because its
	 * getter returns the field as it is.
	 */
	public DownloadState(DownloadState ds){
		this.id = ds.getId();
		this.trip = ds.getPersistentCycleRoute();
		this.state = ds.getState();
		this.progress = ds.getProgress();
		this.total = ds.getTotal();
		this.errorCounter = ds.getErrorCounter();
		this.lastErrorCode = ds.getLastErrorCode();
	}

	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public PersistentCycleRoute getPersistentCycleRoute() {
		return trip;
	}
	public void setPersistentCycleRoute(PersistentCycleRoute trip) {
		this.trip = trip;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getProgress() {
		return progress;
	}
	public void setProgress(long progress) {
		this.progress = progress;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	
	
	/**
	 * Combines the route's hash with the 64-bit id folded to 32 bits, matching equals; the route
	 * is dereferenced, so a state needs a route before hashing.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + trip.hashCode();
		// XOR of the high and low halves of id; for example id 5 folds to 5, and id -1 folds to 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a DownloadState.
		if (getClass() != obj.getClass())
			return false;
		DownloadState other = (DownloadState) obj;
		if (!trip.equals(other.getPersistentCycleRoute()))
			return false;
		if (id != other.id)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "DownloadState [id=" + id + ", trip=" + trip.toString() + ", state="
				+ state + ", progress=" + progress + ", total=" + total
				+ ", errorCounter=" + errorCounter + ", lastErrorCode="
				+ lastErrorCode + "]";
	}
	public int getErrorCounter() {
		return errorCounter;
	}
	public void setErrorCounter(int errorCounter) {
		this.errorCounter = errorCounter;
	}
	public int getLastErrorCode() {
		return lastErrorCode;
	}
	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}
	
	/**
	 * Float division, then truncation: progress 30 of total 120 gives 0.25 and so 25. With total
	 * 0, progress 0 gives NaN, which casts to 0, and any positive progress gives Infinity, which
	 * casts to Integer.MAX_VALUE.
	 */
	public int progressPercent(){
		return (int) (((float)progress/(float)total) * 100f);
	}

}
