package com.ixvatro.common.vehiclesharing;

/**
 * A vehicle-sharing provider's booking client (AppConfig.VehicleSharingProviders names the
 * implementation per point type). The booking and view members come with the vehicle-sharing
 * types.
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
}
