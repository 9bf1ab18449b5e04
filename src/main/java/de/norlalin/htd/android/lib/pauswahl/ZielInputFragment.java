/*
 * Destination step of the ticket flow, built on the two-field input fragment. When the next
 * fragment is requested, it restores the shared selection from the "currTicket" argument if given,
 * takes the first entry of the location match list as destination, passes it to the selection as
 * pricing data and lets the step resolver choose the following fragment. The base view is built
 * first and removeCurrentFromResults is called on it.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.ZweifeldEingabeFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;

public class ZielInputFragment extends ZweifeldEingabeFragment {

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

		// Element 0 of the match list is taken without a size check, so at least one match is
		// expected.
		RouteSearchState.setTo((Place2) RouteSearchState.getFromMatches()
				.elementAt(0));

		TicketSelection selection = FragmentFactory.getSelection();

		selection.setPricingData(RouteSearchState.getTo());

		Fragment nextFragment = ParamStepResolver.resolveNextStep(null, this);

		return nextFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Called only after the base class has built the view.
		removeCurrentFromResults();

		return view;
	}

	@Override
	public String getTAG() {
		return "InputZiel";
	}
	
	@Override
	public LocationResolution getSettings() {
		// Location lookup uses the destination title and mode 1.
		return LocationResolution.resolveForMode(getContext(), getString(R.string.title_Ziel), 1);
	}
}
