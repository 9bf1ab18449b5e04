/*
 * Lets the user pick the start of ticket validity as a date, a time or both, stores it in the
 * shared ticket selection and moves on to the next step. onStart reads the input type, onResume
 * looks up the pickers, loads the date from the calendar field and shows or hides the pickers for
 * that type, and the confirm click reads both pickers back into the calendar.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Calendar;

public class DateTimeInputFragment extends BaseFragment implements View.OnClickListener {

	private Calendar calendar = Calendar.getInstance();

	/**
	 * Input type: 1 shows only the date picker, 2 only the time picker, any other value both; 3 is
	 * the default when no argument is given.
	 */
	private int inputType = 3;

	private Button confirmButton = null;

	private Button resetButton = null;

	private DatePicker datePicker = null;

	private TimePicker timePicker = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug("InputVfd", "onCreate()");
	}

	@Override
	public String getTAG() {
		return "InputVfd";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.debug("InputVfd", "onActivityCreated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_datetimepicker, container, false);
	}

	@Override
	public void onStart() {
		// The type is read here, before onResume sets up the pickers; the fragment needs its
		// arguments set, since getArguments() is used directly.
		super.onStart();

		// den Inputtyp bestimmen
		inputType = getArguments().getInt("keyInputVfdType", 3);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateHeader(getString(R.string.msg_GueltigAb));
		datePicker = (DatePicker) findViewById(R.id.datepick_htd1);
		timePicker = (TimePicker) findViewById(R.id.timepick_htd1);

		refreshDate();

		confirmButton = (Button) findViewById(R.id.dialog_button1);
		confirmButton.setOnClickListener(this);
		resetButton = (Button) findViewById(R.id.dialog_button2);
		resetButton.setOnClickListener(this);

		datePicker.setVisibility(inputType == 2 ? View.GONE : View.VISIBLE);

		// Type 1 hides the time picker and relabels the reset button; all other types show the
		// time picker in 24-hour mode.
		if (inputType == 1) {
			datePicker.requestFocus();

			timePicker.setVisibility(View.GONE);
			resetButton.setText(R.string.lbl_heute);
		} else {
			timePicker.requestFocus();

			timePicker.setVisibility(View.VISIBLE);
			timePicker.setIs24HourView(true);
		}
	}

	public void onClick(View v) {
		if (v == confirmButton) {
			datePicker.clearFocus();
			timePicker.clearFocus();

			// Both pickers are read whatever the type, so for type 1 the hidden time picker's hour
			// and minute still go into the result. DatePicker months are zero-based like
			// Calendar.MONTH, so no conversion is needed.
			calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			calendar.set(Calendar.MONTH, datePicker.getMonth());
			calendar.set(Calendar.YEAR, datePicker.getYear());
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

			TicketSelection props = FragmentFactory.getSelection();

			// Slot 6 gets the moment as milliseconds since the epoch, its flag marks it as set,
			// and the date mode keeps the input type.
			props.filterValues[6] = calendar.getTime().getTime();
			props.setFlags[6] = true;
			props.setDateMode(inputType);

			BaseFragment nextFragment = ParamStepResolver.resolveNextStep(null, this);
			switch2Next(nextFragment);
		} else if (v == resetButton) {
			// Preset aufs aktuelle Datum
			calendar = Calendar.getInstance();
			// Only the date picker is reloaded; the time picker keeps its value.
			refreshDate();
		}
	}

	@Override
	public BaseFragment reset() {
		// Replaces the calendar without touching the pickers; they show the new date when onResume
		// next calls refreshDate.
		calendar = Calendar.getInstance();
		return this;
	}

	private void refreshDate() {
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));
	}
}
