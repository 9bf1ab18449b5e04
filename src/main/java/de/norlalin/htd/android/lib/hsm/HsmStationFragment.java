/*
 * Stop entry form of the departure monitor: it reuses the two-field entry base, takes its
 * resolution settings from the departure-monitor menu entry and moves on to form 22.
 */
package de.norlalin.htd.android.lib.hsm;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;

/**
 * Eingabe der Haltestelle für den Haltestellenmonitor (Form 20)
 */
public class HsmStationFragment extends ZweifeldEingabeFragment {

	/**
	 * A public no-argument constructor lets the platform recreate the fragment.
	 */
	public HsmStationFragment() {
		super();
	}

	@Override
	public Fragment createNextFragment() {
		// The stop is set already (entry picked, or the only match); the result form asks for its
		// departures.
		return RouteSearchState.getFormForId(22);
	}

	@Override
	public LocationResolution getSettings() {
		// Settings from the first departure-monitor entry (mode 1, cacheable: "hsm" requests).
		return LocationResolution.resolve(getContext(), getString(R.string.menu_HSM));
	}

	@Override
	public String getTAG() {
		return "HSMStation";
	}
}
