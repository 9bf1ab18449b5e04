/*
 * Writes every check change of the switch on the server screen straight to GlobalSettings as the
 * turn-off-requests-encoding setting.
 */
package de.norlalin.htd.android.lib;

import android.widget.CompoundButton;

import de.norlalin.htd.android.lib.util.GlobalSettings;

class EncodingToggleListener implements CompoundButton.OnCheckedChangeListener {final ChangeServerFragment fragment;EncodingToggleListener(ChangeServerFragment fragment) {
    this.fragment = fragment;
}@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    GlobalSettings.setTurnOffRequestsEncoding(isChecked);
}

}
