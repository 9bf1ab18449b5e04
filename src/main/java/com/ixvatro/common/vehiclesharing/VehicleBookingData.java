/*
 * A mutable holder passed between a booking client and the overlays. The point is fixed when the
 * object is built, while the time span and the vehicle are filled in as the booking is prepared.
 */
package com.ixvatro.common.vehiclesharing;

import com.ixvatro.efa.basic.Odv;

/**
 * A booking of a shared vehicle: the station or vehicle point, the booked time span (ms, 0 while
 * unset) and the vehicle the provider offers for it.
 */
public class VehicleBookingData {

	private final Odv odv;
	/**
	 * Epoch milliseconds; 0 means no span has been chosen yet, and prepareVehicleBooking tests for
	 * exactly that.
	 */
	private long timeFrom;
	private long timeTo;
	private String vehicleID;
	private String vehicleName;

	public VehicleBookingData(Odv odv) {
		this.odv = odv;
	}

	public Odv getOdv() {
		return odv;
	}

	public void setTimeFrom(long timeFrom) {
		this.timeFrom = timeFrom;
	}

	public void setTimeTo(long timeTo) {
		this.timeTo = timeTo;
	}

	public long getTimeFrom() {
		return timeFrom;
	}

	public long getTimeTo() {
		return timeTo;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	/**
	 * Sets the id and the name together; both stay null until a vehicle is offered.
	 */
	public void setVehicle(String vehicleID, String vehicleName) {
		this.vehicleID = vehicleID;
		this.vehicleName = vehicleName;
	}
}
