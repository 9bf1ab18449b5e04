/*
 * Comfort selection list that auto-selects the first item whose code starts with the connector's
 * comfort value, and shows the inherited list only when nothing matches or no comfort is set.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class SelectComfortFragment extends ConnectedListFragment implements AdapterView.OnItemClickListener {

	public SelectComfortFragment() {
		super(4);
	}

	@Override
	public String getTAG() {
		return "SelectComf";
	}

	@Override
	public void populateAdapter() {
		if(connector == null || connector.getComfort() == null)
			super.populateAdapter();
		else {
			String refComf = connector.getComfort();
			for(TicketProperties ti : (List<TicketProperties>) items) {
				// Unlike the area screen, codes are compared as they are, with spaces included and
				// no parenthesis rule.
				if(ti.code.startsWith(refComf)) {
					selectItem(ti, true);
					return;
				}
			}
			
			super.populateAdapter();
		}
	}

}
