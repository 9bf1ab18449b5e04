/*
 * Pairs a via Odv with a means-of-transport code, which stays -1 when the one-argument constructor
 * is used.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A via point of a trip request: the point and the means of transport used to reach it. */
public class ViaPoint implements Serializable {
	private Odv point;
	private int mot = -1;

	public ViaPoint(Odv point) {
		this.point = point;
	}

	public ViaPoint(Odv point, int mot) {
		this.point = point;
		this.mot = mot;
	}

	/**
	 * Builds a new ViaPoint from point.copy() and the same mot; a null point stays null.
	 */
	public ViaPoint copy() {
		return new ViaPoint(point != null ? point.copy() : null, mot);
	}

	public Odv getPoint() {
		return point;
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}
}
