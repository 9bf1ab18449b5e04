/*
 * Area selection list. When the connector already carries an area, it picks the matching item
 * automatically instead of showing the list; otherwise it falls back to the inherited list.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.widget.AdapterView;

import de.norlalin.htd.android.lib.pauswahl.base.ConnectedListFragment;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

public class SelectAreaFragment extends ConnectedListFragment implements AdapterView.OnItemClickListener {

	public SelectAreaFragment() {
		super(1);
	}

	@Override
	public String getTAG() {
		return "SelectArea";
	}

	@Override
	public void populateAdapter() {
		if(connector == null || connector.getArea() == null || connector.getArea().length() <= 0 || items == null || items.isEmpty())
			super.populateAdapter();
		else {
			String refArea = connector.getArea();
			// A one-character area must match a code exactly, while a longer one matches as a
			// prefix of codes without parentheses, after spaces are removed. Example: "AB" matches
			// "AB 1" but not "AB (x)", and "A" does not match "AB".
			boolean isCompleteValue = refArea.length() > 1;
			for(TicketProperties ti : (List<TicketProperties>) items) {
				String compareArea = ti.code.replace(" ", "");
				if(!isCompleteValue) {
					if(compareArea.equals(refArea)) {
						selectItem(ti, true);
						return;
					}
				} else {
					if(compareArea.startsWith(refArea) && !compareArea.contains("(")) {
						selectItem(ti, true);
						return;
					}
				}
			}
			
			super.populateAdapter();
		}
	}

}
