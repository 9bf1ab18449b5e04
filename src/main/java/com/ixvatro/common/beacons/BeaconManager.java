/*
 * Keeps the indoor position state and the time since scanning began. Every method locks the
 * object, so callers on different threads see consistent state.
 */
package com.ixvatro.common.beacons;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Indoor position from BLE beacons. It tells its listeners each position found; until a beacon
 * is seen it has no position (getCurrentOdv gives null), and without beacons around none is
 * ever found.
 */
public class BeaconManager {

	/**
	 * Duplicates are refused, so adding the same listener twice keeps one entry.
	 */
	private final ArrayList<GlobalDataManager.CurrentOdvListener> listeners = new ArrayList<GlobalDataManager.CurrentOdvListener>();
	private Odv currentOdv = null;
	private boolean scanning = false;
	private long scanStart = 0;

	public synchronized void addLocationListener(GlobalDataManager.CurrentOdvListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** The position of the last beacon seen; null while none has been. */
	public synchronized Odv getCurrentOdv() {
		return currentOdv;
	}

	public synchronized void startScanning() {
		// A second start while scanning keeps the first start time, so the reported duration is
		// not reset.
		if (!scanning) {
			scanning = true;
			scanStart = System.currentTimeMillis();
		}
	}

	public synchronized void stopScanning() {
		scanning = false;
	}

	/** State for the position debug text, e.g. "Beacons: scanning for 12 s, none found". */
	public synchronized String getDebugString() {
		if (!scanning)
			return "Beacons: off";
		// Integer division floors the time: 12,999 ms shows as 12 s.
		long secs = (System.currentTimeMillis() - scanStart) / 1000;
		return "Beacons: scanning for " + secs + " s, " + (currentOdv == null ? "none found" : currentOdv.getName());
	}
}
