/*
 * Handles the next button of the region carousel: the pair at the pager's current page supplies
 * the region for the shared selection, parameter 5 is cleared to an empty string, and the step
 * resolver picks the next fragment, which the host switches to with false as second argument.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.util.Pair;
import android.view.View;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;

import java.util.List;

class NextClickListener implements View.OnClickListener {

	final ValidityRegionCarouselFragment host;

	final List items;

	NextClickListener(ValidityRegionCarouselFragment fragment, List items) {
		host = fragment;
		this.items = items;
	}

	public void onClick(View v) {
		// erzeuge die nächste Seite
		TicketSelection currSelection = FragmentFactory.getSelection();
		
		// The items list must follow the pager's page order, and each pair's second value must be
		// a String.
		currSelection.setRegion((String) ((Pair) items.get(host.pager.getCurrentItem())).second);
		currSelection.setParam(5, "");
		
		BaseFragment newFragment = ParamStepResolver.resolveNextStep(null, host);
		host.switch2Next(newFragment, false);
	}
}
