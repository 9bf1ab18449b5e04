/*
 * Settings screen fragment that keeps route-planning options in fields, shows them in views,
 * updates the fields from user input, and writes them to the shared preferences in saveSettings.
 * onCreateView reads every stored value into fields and binds the views. onActivityCreated hides
 * options that AppMetaConfig turns off and pushes the field values into the views. onResume
 * reloads the stored town into the text input. onPause hands this fragment to a save-confirmation
 * dialog. The default town field is filled only by saveDefaultTown, which copies the input text
 * and runs at the end of every event handler.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NumberUtil;

/**
 * Bildschirm zum Anpassen der Grundeinstellungen.
 */
public class AppConfigFragment extends BaseFragment implements View.OnClickListener,
		View.OnKeyListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Only source for defaultLocation after loading: saveDefaultTown copies this input's text into
	 * the field.
	 */
	private EditText defaultTownInput = null;
	private ImageButton vehicleButton01 = null;
	private ImageButton vehicleButton02 = null;
	private ImageButton vehicleButton03 = null;
	private ImageButton vehicleButton04 = null;
	private ImageButton vehicleButton10 = null;
	private ImageButton vehicleButton11 = null;
	private ImageButton vehicleButton19 = null;
	private ImageButton vehicleButton50 = null;
	private ImageButton vehicleButton51 = null;
	private ImageButton bicycleButton = null;
	private Button routeTypeButton = null;
	private TextView maxChangesText = null;
	private SeekBar maxChangesSeekBar = null;
	private TextView walkOptionsText = null;
	private SeekBar walkOptionsSeekBar = null;
	private CheckBox noStepCheck = null;
	private CheckBox smallStepCheck = null;
	private CheckBox noStairsCheck = null;
	private CheckBox noRollStairsCheck = null;
	private CheckBox lowFloorCheck = null;
	private Button defaultLocationButton = null;
	private Button hubButton = null;

	/**
	 * One flag per vehicle button, in the order 01, 02, 03, 04, 10, 11, 19, 50, 51, bicycle
	 * (indices 0 to 9). onClick toggles it, updateVehicleIcons draws it, and saveSettings stores
	 * it as a comma-separated string.
	 */
	private boolean[] vehicleTypes = null;
	/**
	 * Five flags in checkbox order: noStepCheck, smallStepCheck, noStairsCheck, noRollStairsCheck,
	 * lowFloorCheck.
	 */
	private boolean[] mobilityRestrictions = null;
	/**
	 * Loaded from preferences in onCreateView; afterwards only saveDefaultTown overwrites it, with
	 * whatever the input holds at that moment.
	 */
	private String defaultLocation = "";
	/**
	 * Values 1 to 3 each have a label in updateRouteTypeLabel; onClick cycles through them.
	 */
	private int routeType = 1;
	private int maxChanges = 5;
	private int walkOption = 2;
	/**
	 * 1 marks the default-location button as chosen; any other value marks the hub button. onClick
	 * only ever sets 1 or 2.
	 */
	private int defaultLayout = 1;
	/**
	 * Set in onCreateView and used only as a guard in saveSettings, so a save attempted before the
	 * view exists is logged and skipped.
	 */
	private Context context = null;
	private View mobilityContainer = null;

	@Override
	public void onPause() {
		super.onPause();
		// onPause itself writes nothing. The dialog receives this fragment through
		// AppConfigLeaveListener.
		InfoDialogs.showSaveSettingsConfirm(getContext(), new AppConfigLeaveListener(this));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View ret = inflater.inflate(R.layout.screen_app_cfg, container, false);

		// The arrays must be loaded before onActivityCreated runs, because updateVehicleIcons and
		// updateMobilityChecks index into them.
		vehicleTypes = loadVehicleTypes();
		mobilityRestrictions = loadMobilityRestrictions();
		context = getActivity().getApplicationContext();

		// load profile
		final SharedPreferences settings = GlobalSettings.getPrefs();
		// The region code selects only the key for the default location; the other settings use
		// fixed keys shared by all regions.
		final int kvpCode = settings.getInt("ACTIVE_KVP", 0);
		defaultLayout = settings.getInt("_DEFAULT_VBA_LAYOUT", 1);
		routeType = settings.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
		maxChanges = settings.getInt("VBA_MAX_UMSTIEGE", 5);
		walkOption = settings.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
		// Only the field is filled here; the text input is filled later in onResume.
		defaultLocation = settings.getString(
				NumberUtil.padNumber(kvpCode, 5) + "_DEFAULT_LOC",
				"");
		
		defaultLocationButton = (Button) ret.findViewById(R.id.btn_vba_default);
		defaultLocationButton.setOnClickListener(this);

		hubButton = (Button) ret.findViewById(R.id.btn_vba_knoten);
		hubButton.setOnClickListener(this);

		routeTypeButton = (Button) ret.findViewById(R.id.btn_route_type);
		routeTypeButton.setOnClickListener(this);

		maxChangesText = (TextView) ret.findViewById(R.id.tvMaxUmstiege);
		maxChangesSeekBar = (SeekBar) ret.findViewById(R.id.sbAnzUmstiege);
		maxChangesSeekBar.setOnSeekBarChangeListener(this);

		walkOptionsText = (TextView) ret.findViewById(R.id.tvGehOptionen);
		walkOptionsSeekBar = (SeekBar) ret.findViewById(R.id.sbGehOptionen);
		walkOptionsSeekBar.setOnSeekBarChangeListener(this);

		// Kept as a plain View because it is only ever shown or hidden.
		mobilityContainer = (LinearLayout) ret.findViewById(R.id.mobilEinschraenkung);
		noStepCheck = (CheckBox) ret.findViewById(R.id.chkKeineStufe);
		smallStepCheck = (CheckBox) ret.findViewById(R.id.chkKleineStufe);
		noStairsCheck = (CheckBox) ret.findViewById(R.id.chkKeineTreppe);
		noRollStairsCheck = (CheckBox) ret.findViewById(R.id.chkKeineRollTreppe);
		lowFloorCheck = (CheckBox) ret.findViewById(R.id.chkNiederflur);

		// Click listeners fire on user taps only, so setChecked in updateMobilityChecks does not
		// reach onClick.
		noStepCheck.setOnClickListener(this);
		smallStepCheck.setOnClickListener(this);
		noStairsCheck.setOnClickListener(this);
		noRollStairsCheck.setOnClickListener(this);
		lowFloorCheck.setOnClickListener(this);
		

		// Each vehicle button gets both listeners: a click toggles its flag and a long click shows
		// its name.
		this.vehicleButton01 = (ImageButton) ret.findViewById(R.id.btn_fz01);
		this.vehicleButton01.setOnClickListener(this);
		this.vehicleButton01.setOnLongClickListener(this);

		this.vehicleButton02 = (ImageButton) ret.findViewById(R.id.btn_fz02);
		this.vehicleButton02.setOnClickListener(this);
		this.vehicleButton02.setOnLongClickListener(this);

		this.vehicleButton03 = (ImageButton) ret.findViewById(R.id.btn_fz03);
		this.vehicleButton03.setOnClickListener(this);
		this.vehicleButton03.setOnLongClickListener(this);

		this.vehicleButton04 = (ImageButton) ret.findViewById(R.id.btn_fz04);
		this.vehicleButton04.setOnClickListener(this);
		this.vehicleButton04.setOnLongClickListener(this);

		this.vehicleButton10 = (ImageButton) ret.findViewById(R.id.btn_fz10);
		this.vehicleButton10.setOnClickListener(this);
		this.vehicleButton10.setOnLongClickListener(this);

		this.vehicleButton11 = (ImageButton) ret.findViewById(R.id.btn_fz11);
		this.vehicleButton11.setOnClickListener(this);
		this.vehicleButton11.setOnLongClickListener(this);

		this.vehicleButton19 = (ImageButton) ret.findViewById(R.id.btn_fz19);
		this.vehicleButton19.setOnClickListener(this);
		this.vehicleButton19.setOnLongClickListener(this);

		this.vehicleButton50 = (ImageButton) ret.findViewById(R.id.btn_fz50);
		this.vehicleButton50.setOnClickListener(this);
		this.vehicleButton50.setOnLongClickListener(this);

		this.vehicleButton51 = (ImageButton) ret.findViewById(R.id.btn_fz51);
		this.vehicleButton51.setOnClickListener(this);
		this.vehicleButton51.setOnLongClickListener(this);

		this.bicycleButton = (ImageButton) ret.findViewById(R.id.btn_fahrrad);
		this.bicycleButton.setOnClickListener(this);
		this.bicycleButton.setOnLongClickListener(this);

		this.defaultTownInput = (EditText) ret.findViewById(R.id.inputDefaultTown);
		// The key listener catches back, enter and menu to capture the typed town.
		this.defaultTownInput.setOnKeyListener(this);

		return ret;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hiding these controls affects only the screen; maxChanges is still loaded and saved.
		if (!AppMetaConfig.getInstance(getContext()).isMaxUmstiegeVisible()) {
			this.maxChangesSeekBar.setVisibility(View.GONE);
			this.maxChangesText.setVisibility(View.GONE);
		}

		if (!AppMetaConfig.getInstance(getContext()).isMobilEinschraenkungenVisible()) {
			this.mobilityContainer.setVisibility(View.GONE);
		}

		// apply loaded settings to the views
		updateDefaultButtons();
		// If the stored value lies outside the seek bar's range, setProgress inside
		// updateMaxChangesLabel clamps it and fires onProgressChanged. That writes the clamped
		// value back into maxChanges and also runs saveDefaultTown.
		updateRouteTypeLabel();
		updateMaxChangesLabel();
		updateWalkOptionLabel();
		updateMobilityChecks();
		updateVehicleIcons(vehicleTypes);
	}

	@Override
	public void onResume() {
		super.onResume();

		final SharedPreferences settings = GlobalSettings.getPrefs();
		// This read falls back to 0, like the loads in onCreateView and saveSettings.
		final int kvpCode = settings.getInt("ACTIVE_KVP", 0);

		// The stored town is re-read on every resume. The defaultLocation field changes only on
		// the next saveDefaultTown.
		final String stadt = settings.getString(
								NumberUtil.padNumber(kvpCode, 5) + "_DEFAULT_LOC",
								"");
		this.defaultTownInput.setText(stadt);
		// The label above the input is hidden while the stored town is empty.
		this.findViewById(R.id.tvDefaultTown).setVisibility(stadt.length() == 0 ? View.GONE : View.VISIBLE);

		updateHeader(getString(R.string.menu_Einstellungen));
		updateDefaultButtons();
	}

	@Override
	public BaseFragment reset() {
		return this;
	}

	@Override
	protected String getTAG() {
		return "AppConfig";
	}

	/**
	 * Writes seven values with commit, which is synchronous; its boolean result is ignored. The
	 * default-location key uses ACTIVE_KVP as read at save time, which need not be the code read
	 * in onCreateView.
	 */
	final void saveSettings() {
		if (context == null) {
			AppLog.error(getTAG(), "NO CONTEXT. AppConfig was not saved");
		} else {
			final SharedPreferences settings = GlobalSettings.getPrefs();
			final int kvpCode = settings.getInt("ACTIVE_KVP", 0);

			final SharedPreferences.Editor editor = settings.edit();

			editor.putString(NumberUtil.padNumber(kvpCode, 5) + "_DEFAULT_LOC",
					this.defaultLocation);
			editor.putInt("VBA_SELECTED_ROUTE_TYPE", this.routeType);
			editor.putInt("VBA_MAX_UMSTIEGE", this.maxChanges);
			editor.putInt("VBA_GEH_GESCHWINDIGKEIT", this.walkOption);
			editor.putInt("_DEFAULT_VBA_LAYOUT", defaultLayout);
			// Flags are stored in the same comma-separated "true"/"false" format as the defaults
			// in loadVehicleTypes and loadMobilityRestrictions.
			editor.putString("VBA_SELECTED_VEHICLE_TYPE",
					toFlagString(vehicleTypes));
			editor.putString("VBA_MOBILITAETSEINSCHR",
					toFlagString(mobilityRestrictions));

			editor.commit();
			AppLog.info(getTAG(), "AppConfig gespeichert");
		}
	}

	@Override
	public void onClick(final View v) {
		if (v == routeTypeButton) {
			// Cycles 1→2→3→1. For example, pressing at 3 gives 1, and the label is refreshed
			// immediately.
			routeType = routeType == 3 ? 1 : routeType + 1;
			updateRouteTypeLabel();

		} else if (v == defaultLocationButton) {
			defaultLayout = 1;
			updateDefaultButtons();

		} else if (v == hubButton) {
			defaultLayout = 2;
			updateDefaultButtons();

		} else if (v instanceof ImageButton) {
			// Example: tapping vehicleButton19 flips index 6, and a second tap restores it.
			if (v == vehicleButton01) {
				vehicleTypes[0] = !vehicleTypes[0];
			} else if (v == vehicleButton02) {
				vehicleTypes[1] = !vehicleTypes[1];
			} else if (v == vehicleButton03) {
				vehicleTypes[2] = !vehicleTypes[2];
			} else if (v == vehicleButton04) {
				vehicleTypes[3] = !vehicleTypes[3];
			} else if (v == vehicleButton10) {
				vehicleTypes[4] = !vehicleTypes[4];
			} else if (v == vehicleButton11) {
				vehicleTypes[5] = !vehicleTypes[5];
			} else if (v == vehicleButton19) {
				vehicleTypes[6] = !vehicleTypes[6];
			} else if (v == vehicleButton50) {
				vehicleTypes[7] = !vehicleTypes[7];
			} else if (v == vehicleButton51) {
				vehicleTypes[8] = !vehicleTypes[8];
			} else if (v == bicycleButton) {
				vehicleTypes[9] = !vehicleTypes[9];
			}
			// All ten icons are redrawn after any toggle.
			updateVehicleIcons(vehicleTypes);

		} else if (v == noStepCheck || v == smallStepCheck || v == noStairsCheck
				|| v == noRollStairsCheck || v == lowFloorCheck) {
			// All five flags are re-read from the checkboxes, not just the tapped one, so the
			// array always equals what the screen shows.
			mobilityRestrictions[0] = noStepCheck.isChecked();
			mobilityRestrictions[1] = smallStepCheck.isChecked();
			mobilityRestrictions[2] = noStairsCheck.isChecked();
			mobilityRestrictions[3] = noRollStairsCheck.isChecked();
			mobilityRestrictions[4] = lowFloorCheck.isChecked();
		}

		// Every click ends by copying the input text, so a town typed without pressing a key is
		// still captured once any other control is touched.
		saveDefaultTown();
	}

	private boolean[] loadVehicleTypes() {
		// The default has ten entries, matching indices 0 to 9 used by onClick and
		// updateVehicleIcons; every type is on except the bicycle.
		return GlobalSettings.getBooleanArray(getActivity(), "VBA_SELECTED_VEHICLE_TYPE",
				"true,true,true,true,true,true,true,true,true,false");
	}

	private boolean[] loadMobilityRestrictions() {
		// Five entries, one per checkbox, all off by default.
		return GlobalSettings.getBooleanArray(getActivity(), "VBA_MOBILITAETSEINSCHR",
				"false,false,false,false,false");
	}

	/**
	 * Joins flags with commas and no trailing comma. For example, {true, false, true} gives
	 * "true,false,true", and an empty array gives "".
	 */
	private String toFlagString(final boolean[] options) {
		final StringBuilder flag = new StringBuilder();
		for (int i = 0; i < options.length; i++) {
			flag.append(options[i]);
			if (i < options.length - 1) {
				flag.append(",");
			}
		}
		return flag.toString();
	}

	/**
	 * The parameter hides the field of the same name; callers pass the field.
	 */
	private void updateVehicleIcons(boolean[] vehicleTypes) {
		this.vehicleButton01.setImageDrawable(vehicleTypes[0] ? getResources().getDrawable(R.drawable.btn_fz_typ_01) : getResources().getDrawable(R.drawable.btn_fz_typ_01_dis));
		this.vehicleButton02.setImageDrawable(vehicleTypes[1] ? getResources().getDrawable(R.drawable.btn_fz_typ_02) : getResources().getDrawable(R.drawable.btn_fz_typ_02_dis));
		this.vehicleButton03.setImageDrawable(vehicleTypes[2] ? getResources().getDrawable(R.drawable.btn_fz_typ_03) : getResources().getDrawable(R.drawable.btn_fz_typ_03_dis));
		this.vehicleButton04.setImageDrawable(vehicleTypes[3] ? getResources().getDrawable(R.drawable.btn_fz_typ_04) : getResources().getDrawable(R.drawable.btn_fz_typ_04_dis));
		this.vehicleButton10.setImageDrawable(vehicleTypes[4] ? getResources().getDrawable(R.drawable.btn_fz_typ_10) : getResources().getDrawable(R.drawable.btn_fz_typ_10_dis));
		this.vehicleButton11.setImageDrawable(vehicleTypes[5] ? getResources().getDrawable(R.drawable.btn_fz_typ_11) : getResources().getDrawable(R.drawable.btn_fz_typ_11_dis));

		// region 6108 uses its own icons for vehicle type 19
		if (Counters.kvpId == 6108) {
			this.vehicleButton19.setImageDrawable(vehicleTypes[6] ? getResources().getDrawable(R.drawable.btn_fz_typ_19_vbb) : getResources().getDrawable(R.drawable.btn_fz_typ_19_vbb_dis));
		} else {
			this.vehicleButton19.setImageDrawable(vehicleTypes[6] ? getResources().getDrawable(R.drawable.btn_fz_typ_19) : getResources().getDrawable(R.drawable.btn_fz_typ_19_dis));
		}

		this.vehicleButton50.setImageDrawable(vehicleTypes[7] ? getResources().getDrawable(R.drawable.btn_fz_typ_50) : getResources().getDrawable(R.drawable.btn_fz_typ_50_dis));
		this.vehicleButton51.setImageDrawable(vehicleTypes[8] ? getResources().getDrawable(R.drawable.btn_fz_typ_51) : getResources().getDrawable(R.drawable.btn_fz_typ_51_dis));
		this.bicycleButton.setImageDrawable(vehicleTypes[9] ? getResources().getDrawable(R.drawable.fahrrad_m) : getResources().getDrawable(R.drawable.fahrrad_m_dis));
	}

	private void updateRouteTypeLabel() {
		// A routeType outside 1 to 3 hits the default branch and leaves the button text unchanged.
		final String prefix = getText(R.string.opt_vba_routeOption) + ": ";
		switch (routeType) {
		case 1:
			this.routeTypeButton.setText(prefix
					+ getText(R.string.opt_vba_routeSchnell));
			break;
		case 2:
			this.routeTypeButton.setText(prefix
					+ getText(R.string.opt_vba_routeKurz));
			break;
		case 3:
			this.routeTypeButton.setText(prefix
					+ getText(R.string.opt_vba_routeMinUmstiege));
			break;
        default:
            break;
		}
	}

	private void updateMaxChangesLabel() {
		// setProgress clamps to the bar's range and, when the progress changes, calls
		// onProgressChanged. That handler assigns maxChanges and calls this method again; the
		// second setProgress uses the same value, so no further callback follows.
		this.maxChangesSeekBar.setProgress(maxChanges);
		this.maxChangesText.setText(getText(R.string.opt_vba_maxAnzUmstiege)
				+ ": " + maxChanges);
	}

	private void updateWalkOptionLabel() {
		String prefix = getText(R.string.opt_vba_gehOptionen) + ": ";
		// Same feedback loop as in updateMaxChangesLabel, through walkOption.
		this.walkOptionsSeekBar.setProgress(walkOption);

		// Values 0 to 3 append one of four resource strings; any other value leaves just the
		// prefix.
		switch (walkOption) {
		case 0:
			prefix += getText(R.string.opt_vba_gehOptionSehrlangsam);
			break;
		case 1:
			prefix += getText(R.string.opt_vba_gehOptionLangsam);
			break;
		case 2:
			prefix += getText(R.string.opt_vba_gehOptionNormal);
			break;
		case 3:
			prefix += getText(R.string.opt_vba_gehOptionSchnell);
			break;
        default:
            break;
		}
		this.walkOptionsText.setText(prefix);
	}

	/**
	 * Vergleich der Defaultbutton: wenn der Defaultbutton gedrueckt wird, soll
	 * der andere deaktiviert werden
	 */
	private void updateDefaultButtons() {
		// Exactly one of the two buttons is enabled; the disabled one marks the current choice.
		if (this.defaultLayout == 1) {
			this.defaultLocationButton.setEnabled(false);
			this.hubButton.setEnabled(true);
		} else {
			this.defaultLocationButton.setEnabled(true);
			this.hubButton.setEnabled(false);
		}
	}

	private void updateMobilityChecks() {
		this.noStepCheck.setChecked(mobilityRestrictions[0]);
		this.smallStepCheck.setChecked(mobilityRestrictions[1]);
		this.noStairsCheck.setChecked(mobilityRestrictions[2]);
		this.noRollStairsCheck.setChecked(mobilityRestrictions[3]);
		this.lowFloorCheck.setChecked(mobilityRestrictions[4]);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		// Reads getProgress, which equals the progress argument. fromUser is ignored, so
		// programmatic setProgress calls are handled like drags.
		if (seekBar == maxChangesSeekBar) {
			this.maxChanges = seekBar.getProgress();
			updateMaxChangesLabel();
		} else if (seekBar == walkOptionsSeekBar) {
			this.walkOption = seekBar.getProgress();
			updateWalkOptionLabel();
		}
		saveDefaultTown();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// Only captures the typed town; the values are taken in onProgressChanged and
		// onStopTrackingTouch.
		saveDefaultTown();
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Repeats the assignment from onProgressChanged when the finger lifts, so the final
		// position is stored even if no intermediate change fired.
		if (seekBar == maxChangesSeekBar) {
			this.maxChanges = seekBar.getProgress();
			updateMaxChangesLabel();
		} else if (seekBar == walkOptionsSeekBar) {
			this.walkOption = seekBar.getProgress();
			updateWalkOptionLabel();
		}
		saveDefaultTown();
	}

	@Override
	public boolean onLongClick(final View v) {
		// Returning true consumes the long press, so showing a name never also toggles the flag
		// through onClick.
		if (v instanceof ImageButton) {
			if (v == vehicleButton01) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_01), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton02) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_02), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton03) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_03), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton04) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_04), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton10) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_10), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton11) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_11), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton19) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_19), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton50) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_50), Toast.LENGTH_LONG)
						.show();
			} else if (v == vehicleButton51) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fz_51), Toast.LENGTH_LONG)
						.show();
			} else if (v == bicycleButton) {
				Toast.makeText(getActivity(),
						getText(R.string.opt_vba_fahrradmitnahme),
						Toast.LENGTH_LONG).show();
			}
		}
		saveDefaultTown();
		return true;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Runs for both key down and key up, so one press can copy the text twice; each copy only
		// overwrites the field.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
			saveDefaultTown();
			break;
        default:
            break;
		}
		// Returning false leaves the event unconsumed, so the input and the activity still handle
		// enter, back and menu normally.
		return false;
	}

	/**
	 * Stadt für die VBA die beim aufrufen dieser angezeigt wird
	 */
	private void saveDefaultTown() {
		// Copies into the field only. Nothing is written to preferences here; that happens in
		// saveSettings.
		this.defaultLocation = this.defaultTownInput.getText().toString();
		AppLog.info(getTAG(), "Default town saved");
	}

}
