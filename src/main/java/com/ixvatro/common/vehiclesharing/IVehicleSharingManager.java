package com.ixvatro.common.vehiclesharing;

/**
 * A vehicle-sharing provider's booking client (AppConfig.VehicleSharingProviders names the
 * implementation per point type).
 */
public interface IVehicleSharingManager {

	/**
	 * Told about each provider process (login, booking...) by its type name.
	 */
	interface VehicleSharingProcessListener {
		void onProcessStarted(String processType);

		void onProcessFinished(String processType);

		void onProcessError(String processType, int httpResponseCode, int errorCode, String message);
	}

	void setListener(VehicleSharingProcessListener listener);

	boolean isLoggedIn();

	void autoLogin();

	/**
	 * Drawable id of the provider's icon, -1 if it has none.
	 */
	int getProviderIconID();

	void prepareVehicleBooking(VehicleBookingData bookingData);

	void bookVehicle(VehicleBookingData bookingData);

	/**
	 * Adds the user's active bookings to the list.
	 */
	void getActiveBookings(java.util.ArrayList<VehicleBookingData> bookings);

	AbstractVehicleBookingView createBookingOverviewView(android.content.Context context, VehicleBookingData bookingData,
			VehicleSharingProcessListener listener);

	AbstractVehicleBookingView createBookingConfirmationView(android.content.Context context, VehicleBookingData bookingData,
			VehicleSharingProcessListener listener);
}
