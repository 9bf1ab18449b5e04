/*
 * Looks up the client class that AppConfig configures for a point type and instantiates it by
 * reflection. A missing entry yields null, and a failed instantiation yields null and is logged.
 */
package com.ixvatro.common.vehiclesharing;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

/**
 * Creates the booking client that AppConfig.VehicleSharingProviders names for a point type.
 */
public class VehicleSharing {

	public static boolean hasVehicleSharingManagerForType(String type) {
		AppConfig config = AppConfig.getInstance();
		return config.VehicleSharingProviders != null && config.VehicleSharingProviders.containsKey(type);
	}

	public static IVehicleSharingManager createVehicleSharingManagerForType(String type) {
		if (!hasVehicleSharingManagerForType(type)) {
			return null;
		}
		try {
			// newInstance needs an accessible no-argument constructor; any exception it throws is
			// caught below and turned into null.
			return AppConfig.getInstance().VehicleSharingProviders.get(type).newInstance();
		} catch (Exception e) {
			MDVLogger.e("VehicleSharing", "no manager for " + type, e);
			return null;
		}
	}
}
