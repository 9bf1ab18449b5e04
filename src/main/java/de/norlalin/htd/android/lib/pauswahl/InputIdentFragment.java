/*
 * Asks the user for one free-text identity value during ticket selection and then hands control to
 * the next parameter step. onResume can load a ticket string from the "currTicket" argument into
 * the shared FragmentFactory selection. It then takes the field's hint from KvpConfig2, keyed by
 * the first filter value. onClick stores the typed text at slot 10 of that selection and lets
 * ParamStepResolver pick the next fragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;

public class InputIdentFragment extends BaseFragment implements View.OnClickListener {


	private EditText inputIdent = null;
	private Button weiterButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		AppLog.debug("InputIdent", "onCreateView()");
		return inflater.inflate(R.layout.frag_form_with_button, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are bound here, and onResume and onClick use them; this relies on the fragment
		// lifecycle calling onActivityCreated before onResume.
		inputIdent = (EditText) findViewById(R.id.inputIdent);
		weiterButton = (Button) findViewById(R.id.btn_Weiter);
		weiterButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		String currTicket = null;
		if(null != getArguments()) {
			currTicket = getArguments().getString("currTicket");
		}
		// Without this argument, the selection FragmentFactory already holds is used unchanged.
		if (currTicket != null) {
			FragmentFactory.getSelection().parse(currTicket);
		}

		int type = (int) FragmentFactory.getSelection().filterValues[0];
		int index = GlobalSettings.log2Ceil(type);
		// The hint also names the field in the missing-input dialog shown by onClick.
		inputIdent.setHint(KvpConfig2.getInstance(getActivity()).getLabel(index, 10));

		AppLog.verbose("InputIdent", "onResume");
		String screenTitle = getString(R.string.menu_TicketErwerb);
		updateHeader(screenTitle);
	}
	
	@Override
	public BaseFragment reset() {
		return null;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == weiterButton.getId()) {
			if (isInputValid()) {
				TicketSelection selection = FragmentFactory.getSelection();
				// The text and its set flag are written into the shared selection before the next
				// step is resolved.
				selection.valueTexts[10] = inputIdent.getText().toString();
				selection.setFlags[10] = true;
				BaseFragment next = ParamStepResolver.resolveNextStep(null, this);
				switch2Next(next);
			} else {
				ErrorDialogs.showMissingInputDialog(getActivity(), inputIdent.getHint());
			}
		}
	}

	private boolean isInputValid() {
		// Any non-empty text counts as valid, including text that is only whitespace.
		return inputIdent.getText().length() > 0;
	}

	@Override
	public String getTAG() {
		return "InputIdent";
	}
}
