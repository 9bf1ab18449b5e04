/*
 * On submit, either closes the screen unchanged or validates the form and sends the changed data
 * as a setUserData request.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.PersonalData;

class SubmitClickListener implements View.OnClickListener {

	final ChangeUserKmFragment FRAGMENT;
	
	SubmitClickListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onClick(View view) {
		PersonalData m = FRAGMENT.collectFormData();
		
		// Unchanged form data needs no request; the screen just navigates back.
		if(m.equals(FRAGMENT.userData)) {
            SystemListener listener = FRAGMENT.getBackButtonHandler();
            if (listener != null) {
                listener.onBackPressed();
            }
		} else {
			// Medium input is validated first and the validity date second; the request goes out
			// only if both pass.
			if(ChangeUserKmFragment.isInputValid(FRAGMENT, m) && FRAGMENT.validateValidity()) {
				// Change userdata
				
				FRAGMENT.closeOnSuccess = true;
				
				NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(FRAGMENT)
						.withProcess("generic.ChangeUserDataProcess").withPayload(m.toXml(true))
						.withAction("setUserData").withSession(FRAGMENT.getPin())
						.withIdlingResource(FRAGMENT.getIdlingHandler()).build());
			}
		}
	}
}
