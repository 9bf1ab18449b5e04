/*
 * Forwards the command picked in the history popup to the fragment's handlePopupCommand. The
 * keyword is ignored.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class VbaParamsPopupCallback implements PopupSelectListener {
	final VbaParamsFragment fragment;

	VbaParamsPopupCallback(VbaParamsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(String keyword, String command) {
		this.fragment.handlePopupCommand(command);
	}

}
