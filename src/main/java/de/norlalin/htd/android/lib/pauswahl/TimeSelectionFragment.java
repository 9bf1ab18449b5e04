/*
 * List selection bound to parameter 2; apart from its tag, everything comes from
 * ConnectedListFragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;

public class TimeSelectionFragment
		extends ConnectedListFragment
		implements AdapterView.OnItemClickListener {

	public TimeSelectionFragment() {
		super(2);
	}

	@Override
	public String getTAG() {
		return "SelectTime";
	}

}
