/*
 * Passenger-count step: one row with a seek bar for each user type that the configuration lists in
 * item group 3 and that filter slot 3 of the selection allows, up to six rows. onActivityCreated
 * builds the rows from the configuration and the selection's option counts, onResume restores the
 * selection and draws the rows, seek bar moves update the row maps, and the next button writes the
 * counts back to the selection by original position before resolving the next step. With all
 * counts at zero the next button only shows a hint.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UserCountFragment extends BaseFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Verwaltet eine Liste von möglichen Nutzern zur Auswahl je nach
	 * Tarifsituation
	 */

	private Button nextButton = null;

	/**
	 * Configuration items for group 3; those the filter does not allow are removed from this clone
	 * in onActivityCreated.
	 */
	private List userTypes = null;

	/**
	 * One map per shown user type: "num" is the count, "multi" and "single" the labels, "pos" the
	 * type's index in the unfiltered configuration list. Row index j drives layout slot j
	 * (llUserType0 to llUserType5).
	 */
	private ArrayList rows = new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		AppLog.debug(getTAG(), "onCreateView()");

		return inflater.inflate(R.layout.frag_multi_user_2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		nextButton = (Button) findViewById(R.id.btn_weiter);
		nextButton.setOnClickListener(this);

		// Cleared here so that running this again builds the rows anew instead of appending.
		rows = new ArrayList();

		KvpConfig2 kvpConfig = FragmentFactory.getPreferenceHelper(getActivity());
		TicketSelection props = FragmentFactory.getSelection();

		// Variablen aus vorhergehendem Schritt initialisieren
		Bundle paras = getArguments();

		if (paras != null) {
			props.parse(paras.getString("currTicket"));
		}

		userTypes = (List) kvpConfig.getItems(3).clone();

		// Bit mask of allowed user types: bit n set allows type n. Example: 5 (binary 101) allows
		// types 0 and 2; type 1 gives 5 & 2 = 0 and is removed.
		long filter = props.filterValues[3];

		int[] optionCounts = props.getOptionCounts();

		int count = 0;

		for (Iterator iter = userTypes.iterator(); iter.hasNext();) {
			TicketProperties currUser = (TicketProperties) iter.next();

			if ((filter & (1 << currUser.getType())) > 0) {
				// hinzufügen
				int currCount = optionCounts[count];
				Map map = new HashMap();
				map.put("num", new Integer(currCount));
				map.put("multi", currUser.getName());
				map.put("single", currUser.getName());
				map.put("pos", count);

				rows.add(map);
			} else {
				// entfernen
				iter.remove(); // die anderen Nutzer werden gar nicht erst
								// angezeigt, wenn sie nicht ausgewählt werden
								// können
			}

			count++;
		}

		// When every count is zero the first row is preset to 1; this expects at least one allowed
		// user type, since row 0 is read.
		if (!hasAnyUserCount()) {
			Map map = (Map) rows.get(0);
			map.put("num", 1);
			rows.set(0, map);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Variablen aus vorhergehendem Schritt initialisieren
		Bundle paras = getArguments();
		// The selection is restored on every resume, but the rows are not rebuilt, so the drawn
		// counts come from the row maps.
		String iniString = paras != null ? paras.getString("currTicket") : null;

		if (iniString != null) {
			FragmentFactory.getSelection().parse(iniString);
		}

		updateUserRows();
		updateHeader(getString(R.string.menu_TicketErwerb));
	}

	protected void updateUserRows() {
		// All six slots are hidden first, then one per row is shown again; rows past the sixth get
		// no slot.
		findViewById(R.id.llUserType0).setVisibility(View.GONE);
		findViewById(R.id.llUserType1).setVisibility(View.GONE);
		findViewById(R.id.llUserType2).setVisibility(View.GONE);
		findViewById(R.id.llUserType3).setVisibility(View.GONE);
		findViewById(R.id.llUserType4).setVisibility(View.GONE);
		findViewById(R.id.llUserType5).setVisibility(View.GONE);

		for (int j = 0; j < rows.size(); j++) {
			Map currRow = (Map) rows.get(j);
			int currCount = ((Integer) currRow.get("num")).intValue();
			String nameVal = (String) currRow.get("multi");
			String singleNameVal = (String) currRow.get("single");

			TextView textView = null;
			SeekBar seekBarView = null;

			if (j == 0) {
				findViewById(R.id.llUserType0).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType0);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType0);
			} else if (j == 1) {
				findViewById(R.id.llUserType1).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType1);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType1);
			} else if (j == 2) {
				findViewById(R.id.llUserType2).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType2);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType2);
			} else if (j == 3) {
				findViewById(R.id.llUserType3).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType3);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType3);
			} else if (j == 4) {
				findViewById(R.id.llUserType4).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType4);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType4);
			} else if (j == 5) {
				findViewById(R.id.llUserType5).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.tvUserType5);
				seekBarView = (SeekBar) findViewById(R.id.sbUserType5);
			}

			if (textView != null) {
				// A count of 1 uses the "single" label, any other count, including 0, the "multi"
				// label.
				textView.setText("" + currCount + " "
						+ (currCount == 1 ? singleNameVal : nameVal));
			}

			if (seekBarView != null) {
				seekBarView.setProgress(currCount);
				seekBarView.setOnSeekBarChangeListener(this);
			}
		}
	}

	@Override
	public BaseFragment reset() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// ins nächste Fragmentsegment wechseln

		if (v.getId() == nextButton.getId()) {
			// Prüfung, ob mindestens ein Nutzer ausgewählt wurde
			if (!hasAnyUserCount()) {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.msg_NutzerEingeben), Toast.LENGTH_SHORT).show();
			} else {
				TicketSelection props = FragmentFactory.getSelection();

				// Each count goes to its user type's position; the types the filter removed
				// count 0.
				Vector optionCounts = new Vector(Collections.nCopies(props.getOptionCounts().length, 0));

				for (Iterator iter = rows.iterator(); iter.hasNext();) {
					Map currRow = (Map) iter.next();

					optionCounts.set((Integer) currRow.get("pos"), currRow.get("num"));
				}

				props.setOptionCounts(optionCounts);

				BaseFragment nextFragment = ParamStepResolver.resolveNextStep(null, this);

				switch2Next(nextFragment);
			}
		}
	}

	/**
	 * Returns true at the first row with a count above zero, false for no rows or all zero.
	 */
	private boolean hasAnyUserCount() {

		boolean anyOne = false;

		for (int i = 0; i < rows.size(); i++) {
			Map map = (Map) rows.get(i);

			int count = 0;

			try {
				count = ((Integer) map.get("num")).intValue();
			} catch (NumberFormatException e) {
				// nix
			}

			if (count > 0) {
				anyOne = true;

				break;
			}
		}

		return anyOne;
	}

	@Override
	public String getTAG() {
		return "InputUser";
	}

	/**
	 * Maps the seek bar's id to its slot index and label, stores the progress as that row's count
	 * and relabels it; the slot index equals the row index, as set up in updateUserRows.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int pos = -1;
		TextView textView = null;

		if (seekBar.getId() == R.id.sbUserType0) {
			pos = 0;
			textView = (TextView) findViewById(R.id.tvUserType0);
		}

		if (seekBar.getId() == R.id.sbUserType1) {
			pos = 1;
			textView = (TextView) findViewById(R.id.tvUserType1);
		}

		if (seekBar.getId() == R.id.sbUserType2) {
			pos = 2;
			textView = (TextView) findViewById(R.id.tvUserType2);
		}

		if (seekBar.getId() == R.id.sbUserType3) {
			pos = 3;
			textView = (TextView) findViewById(R.id.tvUserType3);
		}

		if (seekBar.getId() == R.id.sbUserType4) {
			pos = 4;
			textView = (TextView) findViewById(R.id.tvUserType4);
		}

		if (seekBar.getId() == R.id.sbUserType5) {
			pos = 5;
			textView = (TextView) findViewById(R.id.tvUserType5);
		}

		Map row = (Map) rows.get(pos);
		row.put("num", new Integer(progress));
		rows.set(pos, row);

		textView.setText("" + progress + " "
				+ (progress == 1 ? (String) row.get("single") : (String) row.get("multi")));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// nix
	}

	/**
	 * Only refreshes the label from the final progress; the row's count was already stored by
	 * onProgressChanged.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		int pos = -1;
		TextView textView = null;

		if (seekBar.getId() == R.id.sbUserType0) {
			pos = 0;
			textView = (TextView) findViewById(R.id.tvUserType0);
		}

		if (seekBar.getId() == R.id.sbUserType1) {
			pos = 1;
			textView = (TextView) findViewById(R.id.tvUserType1);
		}

		if (seekBar.getId() == R.id.sbUserType2) {
			pos = 2;
			textView = (TextView) findViewById(R.id.tvUserType2);
		}

		if (seekBar.getId() == R.id.sbUserType3) {
			pos = 3;
			textView = (TextView) findViewById(R.id.tvUserType3);
		}

		if (seekBar.getId() == R.id.sbUserType4) {
			pos = 4;
			textView = (TextView) findViewById(R.id.tvUserType4);
		}

		if (seekBar.getId() == R.id.sbUserType5) {
			pos = 5;
			textView = (TextView) findViewById(R.id.tvUserType5);
		}

		Map row = (Map) rows.get(pos);

		int progress = seekBar.getProgress();
		
		textView.setText("" + progress + " "
				+ (progress == 1 ? (String) row.get("single") : (String) row.get("multi")));
	}
}
