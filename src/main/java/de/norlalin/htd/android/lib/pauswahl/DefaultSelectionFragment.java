/*
 * Adds no members; all behaviour is inherited from PriceLevelFragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

public class DefaultSelectionFragment
		extends PriceLevelFragment
		implements AdapterView.OnItemClickListener {
			
}
