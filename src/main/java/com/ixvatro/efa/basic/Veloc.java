/*
 * A mutable holder for one vehicle's live state, filled field by field through setters. Only
 * realtimeAvailable can be read back through a getter; the other fields have setters only.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A live vehicle position from the VELOC service. */
public class Veloc implements Serializable {
	private String id;
	private String tripCode;
	private String lineText;
	private String directionText;
	private String productIdentifier;
	/**
	 * mot and delay are 0 until set, so an unset value cannot be told apart from a real 0.
	 */
	private int mot;
	private int delay;
	private boolean atStop;
	/**
	 * This is false until set, so a Veloc built without it reads as having no realtime data.
	 */
	private boolean realtimeAvailable;
	/**
	 * The four Odv positions each stay null until their setter is called; nothing here checks that
	 * they agree with one another.
	 */
	private Odv currentLocation;
	private Odv previousLocation;
	private Odv currentStop;
	private Odv nextStop;

	public void setId(String id) {
		this.id = id;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	public void setLineText(String lineText) {
		this.lineText = lineText;
	}

	public void setDirectionText(String directionText) {
		this.directionText = directionText;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setAtStop(boolean atStop) {
		this.atStop = atStop;
	}

	public boolean isRealtimeAvailable() {
		return realtimeAvailable;
	}

	public void setRealtimeAvailable(boolean realtimeAvailable) {
		this.realtimeAvailable = realtimeAvailable;
	}

	public void setCurrentLocation(Odv currentLocation) {
		this.currentLocation = currentLocation;
	}

	public void setPreviousLocation(Odv previousLocation) {
		this.previousLocation = previousLocation;
	}

	public void setCurrentStop(Odv currentStop) {
		this.currentStop = currentStop;
	}

	public void setNextStop(Odv nextStop) {
		this.nextStop = nextStop;
	}
}
