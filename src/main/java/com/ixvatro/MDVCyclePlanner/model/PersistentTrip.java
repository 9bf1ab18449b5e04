/*
 * Stored route built from a planned Trip, together with its elevation data, metadata, two update
 * timestamps and an image. checkTripEquality compares it with another Trip leg by leg, while
 * equals and hashCode use only the id. Route points are the concatenation of every partial trip's
 * route.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.graphics.Bitmap;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class PersistentTrip extends PersistentCycleRoute implements Serializable{
	private Trip trip = null;
	private ElevationData elevationData = null;
	private TripMetaData metaData = null;
	/**
	 * Both timestamps stay at -1 until a setter assigns them.
	 */
	private long lastRouteUpdate = -1;
	private long lastContentUpdate = -1;
	private Bitmap image;
	
	/**
	 * Deletes the mot 99 partial trips from both trips in place, so callers see those trips
	 * changed afterwards.
	 */
	public boolean checkTripEquality(Trip toBeComparedTrip){
		boolean result = false;
		
		Trip thisTrip = getTrip();
		
		// If either trip is null, the result stays false.
		if(thisTrip != null && toBeComparedTrip != null){
			// Remove partial trips with mot 99 from both trips before comparing
			Iterator<PartialTrip> pitThisTrip = thisTrip.getPartialTrips().iterator();
			while(pitThisTrip.hasNext()){
				PartialTrip pt = pitThisTrip.next();
				if(pt.getMot() == 99)
					pitThisTrip.remove();
			}
			
			Iterator<PartialTrip> pitToBeComparedTrip = toBeComparedTrip.getPartialTrips().iterator();
			while(pitToBeComparedTrip.hasNext()){
				PartialTrip pt = pitToBeComparedTrip.next();
				if(pt.getMot() == 99)
					pitToBeComparedTrip.remove();
			}
			
			// A different leg count gives false. Equal counts, zero included, start at true, and
			// any mismatching leg returns false at once.
			if(thisTrip.getPartialTrips().size() == toBeComparedTrip.getPartialTrips().size()){
				result = true;
				for(int i = 0; i < thisTrip.getPartialTrips().size(); i++){
					PartialTrip thisPartialTrip = thisTrip.getPartialTrip(i);
					PartialTrip toBeComparedPartialTrip = toBeComparedTrip.getPartialTrip(i);
					if(thisPartialTrip.getMot() != toBeComparedPartialTrip.getMot())
						return false;
					if(!java.util.Objects.equals(thisPartialTrip.getOrigin().getID(), toBeComparedPartialTrip.getOrigin().getID()))
						return false;
					if(!java.util.Objects.equals(thisPartialTrip.getDestination().getID(), toBeComparedPartialTrip.getDestination().getID()))
						return false;
					// Whether legs are compared by route points or by schedule depends only on
					// this trip being a cycle trip.
					if(thisTrip.isCycleTrip()){
						// Cycle legs must have equal point counts and pairwise equal points in the
						// same order.
						if(thisPartialTrip.getRoute().getPoints().size() != toBeComparedPartialTrip.getRoute().getPoints().size())
							return false;
						for(int k = 0; k < thisPartialTrip.getRoute().getPoints().size();k++){
							RoutePoint rpThisTrip = thisPartialTrip.getRoute().getPoints().get(k);
							RoutePoint rpToBeComparedTrip = toBeComparedPartialTrip.getRoute().getPoints().get(k);
							if(!rpThisTrip.equals(rpToBeComparedTrip))
								return false;
						}

					}else{
						if(thisPartialTrip.getOrigin().getPlannedTime() != toBeComparedPartialTrip.getOrigin().getPlannedTime())
							return false;
						if(thisPartialTrip.getDestination().getPlannedTime() != toBeComparedPartialTrip.getDestination().getPlannedTime())
							return false;
						// Tests containment rather than equality: a stored line id "ab12" passes
						// against a compared id "b1".
						if(!thisPartialTrip.getLine().getId().contains(toBeComparedPartialTrip.getLine().getId()))
							return false;
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PersistentTrip))
        {
            return false;
        }
        PersistentTrip pt = (PersistentTrip)o;
		// Equality uses only the id, which must not be null; hashCode matches it.
		return id.equals(pt.getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public Bitmap getImage() {
		return image;
	}

	public long getLastContentUpdate() {
		return lastContentUpdate;
	}

	public long getLastRouteUpdate() {
		return lastRouteUpdate;
	}

	public TripMetaData getMetaData() {
		return metaData;
	}

	public Trip getTrip() {
		return trip;
	}

	/**
	 * Elevation attributes are merged into the trip's generic attributes only when both exist, so
	 * the trip must already be set before non-null elevation data is passed.
	 */
	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
		if(elevationData != null && this.trip.getGenericAttributes() != null)
			this.trip.getGenericAttributes().putAll(elevationData.toAttributes());
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setLastContentUpdate(long lastContentUpdate) {
		this.lastContentUpdate = lastContentUpdate;
	}

	public void setLastRouteUpdate(long lastRouteUpdate) {
		this.lastRouteUpdate = lastRouteUpdate;
	}

	public void setMetaData(TripMetaData metaData) {
		this.metaData = metaData;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	@Override
	public ArrayList<RoutePoint> getRoutePoints(){
		ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();
		for(PartialTrip pt : this.trip.getPartialTrips()){
			route.addAll(pt.getRoute().getPoints());
		}

		return route;
	}
}
