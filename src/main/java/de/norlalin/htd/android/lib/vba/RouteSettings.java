/*
 * Two-field entry fragment for the route's destination: it labels the entry with the destination
 * title, resolves it against the destination stored in RouteSearchState, and moves on to form 10.
 */
package de.norlalin.htd.android.lib.vba;

import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;

/**
 * Fragment für die Eingabe eines Zielpunktes (Form 12)
 */
public class RouteSettings extends ZweifeldEingabeFragment {

	public RouteSettings() {
		super();
	}

	@Override
	public Fragment createNextFragment() {
		// The destination is set already: by the entry picked, or by the only match of the reply.
		return RouteSearchState.getFormForId(10);
	}

	@Override
	public LocationResolution getSettings() {
		// RouteSearchState.getTo() is read on each call, so the resolution starts from the
		// destination set at that moment.
		return LocationResolution.resolveWithRecord(getContext(), getString(R.string.title_Ziel), 2, RouteSearchState.getTo());
	}

	@Override
	public String getTAG() {
		return "VBAZiel";
	}
}
