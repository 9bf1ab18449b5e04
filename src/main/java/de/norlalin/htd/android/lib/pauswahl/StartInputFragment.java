/*
 * Start-location step built on the two-field input. When moving on, it re-parses any ticket string
 * from the arguments, takes the first resolved match as the from place, stores it in the shared
 * selection and returns the next step from ParamStepResolver.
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

public class StartInputFragment extends ZweifeldEingabeFragment {

	@Override
	public Fragment createNextFragment() {
		String from = null;
		Bundle instantParams = getArguments();
		if (instantParams != null) {
			from = instantParams.getString("currTicket");
		}

		if (from != null)
			FragmentFactory.getSelection().parse(from);


		// Requires at least one match; elementAt(0) throws on an empty vector.
		RouteSearchState.setFrom((Place2)RouteSearchState.getFromMatches().elementAt(0));
		FragmentFactory.getSelection().setFromPoint(RouteSearchState.getFrom());

		return ParamStepResolver.resolveNextStep(null, this);
	}

	@Override
	public LocationResolution getSettings() {
		// Resolves the input settings for mode 1 under the start title.
		return LocationResolution.resolveForMode(getContext(), getString(R.string.title_Start), 1);
	}

	@Override
	public String getTAG() {
		return "InputStart";
	}

}
