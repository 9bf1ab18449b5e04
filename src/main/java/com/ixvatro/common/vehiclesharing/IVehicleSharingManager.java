/*
 * The contract of a vehicle-sharing booking client. Its methods start processes such as sign-in,
 * preparing and booking a vehicle and listing bookings, and each process is reported through the
 * VehicleSharingProcessListener given to setListener. The create methods supply the views the
 * overlays show. Because the client is also a dialog cancel listener, it can be handed to a
 * progress dialog directly.
 */
package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A vehicle-sharing provider's booking client (AppConfig.VehicleSharingProviders names the
 * implementation per point type). The overlays hand it to their progress dialog: cancelling the
 * dialog cancels the running process.
 */
public interface IVehicleSharingManager extends DialogInterface.OnCancelListener {

	/**
	 * Told about each provider process (login, booking...) by its type name.
	 */
	interface VehicleSharingProcessListener {
		void onProcessStarted(String processType);

		void onProcessFinished(String processType);

		/**
		 * httpResponseCode and errorCode describe the failure; the client shown replaces a 401
		 * with its own ERROR_LOGIN_NEEDED and sends -1 for failures that have no HTTP status.
		 */
		void onProcessError(String processType, int httpResponseCode, int errorCode, String message);
	}

	void setListener(VehicleSharingProcessListener listener);

	boolean isLoggedIn();

	/**
	 * In the client shown, this signs in with the stored login and then reruns a process that
	 * failed for want of a session.
	 */
	void autoLogin();

	/**
	 * Drawable id of the provider's icon, -1 if it has none.
	 */
	int getProviderIconID();

	/**
	 * In the client shown, this fills in the vehicle that bookVehicle later sends, so it has to
	 * finish before booking.
	 */
	void prepareVehicleBooking(VehicleBookingData bookingData);

	void bookVehicle(VehicleBookingData bookingData);

	/**
	 * Adds the user's active bookings to the list.
	 */
	void getActiveBookings(java.util.ArrayList<VehicleBookingData> bookings);

	/**
	 * The view of a place's booking; its booking button goes to the click listener.
	 */
	AbstractVehicleBookingView createBookingOverviewView(Context context, VehicleBookingData bookingData,
			View.OnClickListener listener);

	/**
	 * The view of a prepared booking; its confirm button goes to the click listener.
	 */
	AbstractVehicleBookingView createBookingConfirmationView(Context context, VehicleBookingData bookingData,
			View.OnClickListener listener);

	/**
	 * The provider's sign-in view; the sign-in process is reported to the listener.
	 */
	AbstractVehicleBookingView createBookingLoginView(Context context, String type, VehicleSharingProcessListener listener);
}
