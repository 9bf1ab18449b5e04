/*
 * List selection bound to parameter 3; apart from its tag, everything comes from
 * ConnectedListFragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;

public class UserSelectionFragment
		extends ConnectedListFragment
		implements AdapterView.OnItemClickListener {

	public UserSelectionFragment() {
		super(3);
	}

	@Override
	public String getTAG() {
		return "SelectUser";
	}

}
