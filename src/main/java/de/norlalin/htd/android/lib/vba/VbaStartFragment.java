package de.norlalin.htd.android.lib.vba;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;

/**
 * Fragment für die Eingabe eines Startpunktes
 *  
 *
 */
public class VbaStartFragment extends ZweifeldEingabeFragment {
	/**
	 * Konstruktor
	 */
	public VbaStartFragment() {
		super();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment#createNextFragment()
	 */
	@Override
	public Fragment createNextFragment() {
		// The start is set already: by the entry picked, or by the only match of the reply.
		// Form 10 is the next step after choosing a start point, the same form the overview opens
		// from its start/destination field.
		return RouteSearchState.getFormForId(10);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment#getSettings()
	 */
	@Override
	public LocationResolution getSettings() {
		// Resolution uses the start title, mode 1 and the current start place as the preset
		// record.
		return LocationResolution.resolveWithRecord(getContext(), getString(R.string.title_Start), 1, RouteSearchState.getFrom());
	}

	@Override
	public String getTAG() {
		return "VBAStart";
	}
}
