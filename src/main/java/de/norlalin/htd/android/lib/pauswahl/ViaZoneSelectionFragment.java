/*
 * Zone selection bound to parameter 9, using the base class's behaviour unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl;

public class ViaZoneSelectionFragment extends FromToZoneSelectionFragment {

	public ViaZoneSelectionFragment() {
		super(9);
	}
}
