/*
 * Zone selection bound to parameter 8. When an external connector supplies an end zone that is in
 * the loaded list, that zone is selected automatically instead of the list being shown.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class EndZoneSelectionFragment extends FromToZoneSelectionFragment {

	public EndZoneSelectionFragment() {
		super(8);
	}

	public EndZoneSelectionFragment(int presetMode) {
		super(8);
		this.presetMode = presetMode;
	}

	@Override
	protected void showZoneList() {
		if(connector != null && connector.getEnd() != null) {
			String end = connector.getEnd();
			// The end zone must match a loaded list entry exactly. Otherwise the normal list with
			// its filter is shown.
			if (zones.contains(end)) {
				selectZone(end, true);
				return;
			}
		}
		super.showZoneList();
	}
}
