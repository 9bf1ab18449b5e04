/*
 * Start-location step of the ticket flow, built on the two-field input fragment. When the next
 * fragment is requested, it first restores the shared selection from the "currTicket" argument if
 * one is given, then takes the first location match as the start place, makes it the selection's
 * region and lets the step resolver choose the following fragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;

public class StartInputFragment2 extends ZweifeldEingabeFragment {

	@Override
	public Fragment createNextFragment() {
		String lastData = null;

		Bundle paras = getArguments();

		if (paras != null) {
			lastData = paras.getString("currTicket");
		}

		if (lastData != null) {
			FragmentFactory.getSelection().parse(lastData);
		}

		// Element 0 is taken without a size check, so at least one match is expected here.
		RouteSearchState.setFrom((Place2) RouteSearchState.getFromMatches()
				.elementAt(0));

		FragmentFactory.getSelection().setRegion(RouteSearchState.getFrom());
		Fragment nextFragment = ParamStepResolver.resolveNextStep(null, this);

		return nextFragment;
	}

	@Override
	public String getTAG() {
		return "InputZone";
	}
	
	@Override
	public LocationResolution getSettings() {
		// Location lookup uses the start title and mode 1.
		return LocationResolution.resolveForMode(getContext(), getString(R.string.title_Start), 1);
	}
}
