/*
 * Zone selection bound to parameter 7. A connector start zone found in the list is selected
 * automatically, without the base class's check on parameter 9.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class StartZoneSelectionFragment extends FromToZoneSelectionFragment {

	public StartZoneSelectionFragment() {
		super(7);
	}

	public StartZoneSelectionFragment(int presetMode, int[] nextParams) {
		super(7);
		this.presetMode = presetMode;
		// Sets the inherited parameter order that later steps follow.
		m_nextParams = nextParams;
	}

	@Override
	protected void showZoneList() {
		if(connector != null && connector.getStart() != null) {
			String start = connector.getStart();
			if (zones.contains(start)) {
				selectZone(start, true);
				return;
			}
		}

		super.showZoneList();
	}

}
