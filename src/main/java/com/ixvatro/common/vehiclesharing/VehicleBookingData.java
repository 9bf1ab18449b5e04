package com.ixvatro.common.vehiclesharing;

import com.ixvatro.efa.basic.Odv;

/**
 * A booking of a shared vehicle: the station or vehicle point and the booked time span.
 */
public class VehicleBookingData {

	private final Odv odv;
	private long timeFrom;
	private long timeTo;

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
}
