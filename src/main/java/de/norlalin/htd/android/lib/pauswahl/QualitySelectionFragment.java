/*
 * List selection bound to parameter 5; all behaviour comes from ConnectedListFragment, with only
 * its own tag.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;

public class QualitySelectionFragment
		extends ConnectedListFragment
		implements AdapterView.OnItemClickListener {

	public QualitySelectionFragment() {
		super(5);
	}

	@Override
	public String getTAG() {
		return "SelectQual";
	}

}
