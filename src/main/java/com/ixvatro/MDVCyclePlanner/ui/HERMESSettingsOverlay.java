/*
 * A collapsible settings overlay for turning HERMES on and off. init inflates the layout and
 * offers an average or high battery consumption choice, pre-selected from the stored preference.
 * It also wires a ride button whose label and action follow the hosting CyclePlannerActivity's
 * isHermesRunning. Turning on saves the choices to ProfileManager preferences and sends
 * ACTIVATE_HERMES with the trip and an update rate; turning off sends DEACTIVATE_HERMES. Taps on
 * the drag area switch the settings container between maximised and minimised and report the
 * change to the overlay listener.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESSettingsOverlay extends OverlayView implements
		View.OnClickListener {

	public static final String STATE_HERMESSETTINGS = "HERMESSETTINGS";

	public static final String STATE_MINIMIZED = "MINIMIZED";


	private LinearLayout hermesSettingsContainer;
	private LinearLayout dragArea;
	private ImageView dragImage;
	/**
	 * Stored under prefs_key_hermes_update_interval; set from that preference in init and by the
	 * two option taps, then mapped to an update rate when HERMES is turned on.
	 */
	private String selectedBatteryConsumption = null;
	/**
	 * Kept as strings because they are written straight into string preferences; nothing in this
	 * class changes them from "true".
	 */
	private String warningEnabled = "true";
	private String keepScreenOnEnabled = "true";
	/**
	 * Only hideHermesSettings and showHermesSettings change this flag, which getCurrentState turns
	 * into a state name.
	 */
	private boolean isMaximised = false;
	/**
	 * Stays null unless the Trip constructor is used; it is passed as it is in the ACTIVATE_HERMES
	 * command.
	 */
	private Trip trip;

	private Button rideButton;

	/**
	 * This Constructor creates the HERMES setting view where the battery profile is set
	 * @param context
	 */
	public HERMESSettingsOverlay(Context context) {
		super(context);
		init(R.layout.hermes_settings_overlay);
	}

	public HERMESSettingsOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public HERMESSettingsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.hermes_settings_overlay);
	}

	public HERMESSettingsOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.hermes_settings_overlay);
	}

	/**
	 * This Constructor creates the HERMES setting view where the battery profile is set
	 * but the also sends the trip as parameter to activate the HERMES settings
	 * @param context
	 */
	public HERMESSettingsOverlay(Context context, Trip trip) {
		super(context);
		this.trip = trip;
		init(R.layout.hermes_settings_overlay);
	}

	@Override
	public String getCurrentState() {
		return isMaximised?STATE_HERMESSETTINGS:STATE_MINIMIZED;
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.HermesSettings");
	}

	/**
	 * The flag is cleared outside the posted Runnable. The arrow is elevation_down when closed and
	 * elevation_up when open, the reverse of the icons ElevationProfileOverlay uses.
	 */
	public void hideHermesSettings() {
		UI.post(new Runnable() {
			public void run() {
				hermesSettingsContainer.setVisibility(View.GONE);
				dragImage.setImageResource(R.drawable.elevation_down);
			}
		});
		isMaximised = false;
	}

	/**
	 * The context must be a CyclePlannerActivity, since init and the ride button both cast it to
	 * one to call isHermesRunning.
	 */
	private void init(int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);

		hermesSettingsContainer = (LinearLayout) findViewById(R.id.hermes_settings_container);
		// The hint is optional in the layout; when it is present, the caption is shown in bold
		// before the detail text.
		TextView headerHint = (TextView) findViewById(R.id.dialog_options_header_hint);
		if (headerHint != null) {
			String message = getContext().getString(
					R.string.dialog_options_header_hint_caption);
			String detailMessage = getContext().getString(
					R.string.dialog_hermes_settings_header_hint);
			headerHint.setText(Html.fromHtml(("<b>" + message + "</b> "
					+ detailMessage)));
		}

		final CheckedTextView average = (CheckedTextView) findViewById(R.id.dialog_hermes_settings_average_battery_consumption);
		final CheckedTextView high = (CheckedTextView) findViewById(R.id.dialog_hermes_settings_high_battery_consumption);

		// The two options act as a radio pair: each tap records its value and unchecks the other.
		average.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedBatteryConsumption = "average";
				average.setChecked(true);
				high.setChecked(false);
			}
		});

		high.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedBatteryConsumption = "high";
				average.setChecked(false);
				high.setChecked(true);
			}
		});

		// The stored value picks the initial check, compared ignoring case. Any value other than
		// average or high leaves both options unchecked while selectedBatteryConsumption still
		// holds it.
		selectedBatteryConsumption = ProfileManager
				.getInstance()
				.getEfaPreferences()
				.getString(
						"prefs_key_hermes_update_interval",
						"average");
		
		if ("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
			average.setChecked(true);
			high.setChecked(false);
		} else if ("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
			average.setChecked(false);
			high.setChecked(true);
		}
		
		
		rideButton = (Button) v.findViewById(R.id.hermes_settings_overlay_ride_button);
		if (((CyclePlannerActivity)getContext()).isHermesRunning()){
			rideButton.setText(R.string.turn_off);
		}
		else{
			rideButton.setText(R.string.turn_on);
		}
		
		rideButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The panel collapses in both branches. Turning off sets the label to ride_button
				// rather than turn_on.
				hideHermesSettings();
				if (((CyclePlannerActivity)getContext()).isHermesRunning()){
					rideButton.setText(R.string.ride_button);
					Command cmd = new Command("DEACTIVATE_HERMES");
					getOverlayListener().onCommandTriggered(HERMESSettingsOverlay.this, cmd);
				}
				else{
					// Preferences are saved before the command is sent, so the chosen value is
					// what init pre-selects next time.
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_warning_enabled",warningEnabled);
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_keepscreenonoption_enabled",keepScreenOnEnabled);
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval",selectedBatteryConsumption);

					// LOW maps to 900000, AVERAGE to 300000 and HIGH to 0; any other value, null
					// included, keeps 0 because equalsIgnoreCase returns false for it.
					long updateRate= 0l;
					if ("LOW".equalsIgnoreCase(selectedBatteryConsumption)) {
						updateRate = 900000L;
					} else if ("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
						updateRate = 300000L;
					} else if ("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
						updateRate = 0L;
					}
					
					
					rideButton.setText(R.string.turn_off);
					Command cmd = new Command("ACTIVATE_HERMES");
					cmd.setParameter("TRIP", trip);
					cmd.setParameter("HERMES_UPDATERATE", updateRate);
					// The string flag becomes a boolean here, true only for "true" in any case.
					cmd.setParameter("HERMES_WARNING_ENABLED", "TRUE".equalsIgnoreCase(warningEnabled));
					getOverlayListener().onCommandTriggered(HERMESSettingsOverlay.this, cmd);
				}
			}
		});

		dragArea = (LinearLayout) findViewById(R.id.drag_area);
		// Toggles the panel by the isMaximised flag, not by the container's visibility, and tells
		// the overlay listener when one is set.
		dragArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMaximised) {
					hideHermesSettings();
				} else {
					showHermesSettings();
				}
				if (getOverlayListener() != null) {
					getOverlayListener().onOverlayStateChanged(
							HERMESSettingsOverlay.this);
				}
			}
		});
		dragImage = (ImageView) findViewById(R.id.drag_image);

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();

	}

	public void showError(int returnCode) {
	}

	/**
	 * The flag is set outside the posted Runnable, so getCurrentState reports the new state at
	 * once.
	 */
	protected void showHermesSettings() {
		UI.post(new Runnable() {
			public void run() {
				hermesSettingsContainer.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_up);
			}
		});
		isMaximised = true;
	}


}
