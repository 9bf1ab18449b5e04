/*
 * List selection for parameter 0. When an external connector gives a pv code matching a loaded
 * item, that item is selected automatically. With connector start function 12, onResume starts a
 * fresh shared selection, and a pick copies the item's filter values, fixes the order of later
 * parameters and moves to the step resolved from that order.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Iterator;

public class PvSelectionFragment
		extends ConnectedListFragment
		implements AdapterView.OnItemClickListener {

	public PvSelectionFragment() {
		super(0);
	}

	@Override
	public String getTAG() {
		return "SelectPv";
	}
	
	@Override
	public void onResume() {
		// The selection is replaced before super.onResume so the list is built against the empty
		// selection.
		if (connector != null && connector.getStartFunction() == 12) {
			TicketSelection selection = new TicketSelection();
			FragmentFactory.setSelection(selection);
		}
		super.onResume();
		updateHeader(getString(R.string.select_pv_title));
	}

	@Override
	public void populateAdapter() {
		// Items are compared by code; the first match is selected and the list is not populated.
		if (connector != null && connector.getPv() != null && items != null && !items.isEmpty()) {
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				TicketProperties next = (TicketProperties) iterator.next();
				if (next.code.equals(connector.getPv())) {
					selectItem(next, true);
					return;
				}
			}
		}
		super.populateAdapter();
	}

	@Override
	public void selectItem(TicketProperties item, boolean autoquery) {

		if (connector != null && connector.getStartFunction() == 12) {
			TicketSelection select = FragmentFactory.getSelection();
			// Copies as many values as the item has, so filterValues must be at least that long.
			System.arraycopy(item.getValues(), 0, select.filterValues, 0, item.getValues().length);
			// Fixed order of the parameters that follow this step; getNextParams below is read
			// after it is set.
			select.setSelectedIds(new int[] { 2, 1, 7, 9, 11, 3, 6, 5, 4 });
			FragmentFactory.setSelection(select);
			Bundle bun = new Bundle();
			bun.putIntArray("nextParams", select.getNextParams());
			select.setParam(0, item.code);
			switchToNext(bun, autoquery);
		} else {
			super.selectItem(item, autoquery);
		}
	}

	@Override
	public void switchToNext(Bundle nextFragmentArgs, boolean autoquery) {
		// The bundle's nextParams guide ParamStepResolver when it chooses the next fragment.
		switch2Next(ParamStepResolver.resolveNextStep(nextFragmentArgs, this), autoquery);
	}

}
