/*
 * Builds the car section of the trip settings screen and keeps it in sync with stored preferences.
 * It inflates a layout and shows only the blocks whose enabled flag is set and whose view id
 * resolves by name. Each control is seeded from categoryPrefs, or from ProfileManager for the
 * subcategory boxes and the vehicle sharing login, and every change is written straight back.
 * Spinners store the string at the selected position of a resource array; checkboxes store 1 or
 * remove their key. The setters return this for chaining and must run before getSettingsLayout,
 * because the flags are only read while the views are built.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

/**
 * Acts as the single listener for every spinner and checkbox it shows, telling them apart by
 * comparing the event source with its own fields or by the checkbox tag.
 */
public class CarSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Stays null when the constructor's context is not an Activity; the login branch of the
	 * vehicle sharing button casts it to CyclePlannerActivity.
	 */
	private Activity activity;
	
	/**
	 * All flags default to true. They are read only while getSettingsLayout runs, so changing one
	 * afterwards has no effect until the layout is built again.
	 */
	private boolean carTypeSettingEnabled = true;
	private boolean carRouteTypeSettingEnabled = true;
	private boolean carDrivingSpeedSettingEnabled = true;
	private boolean carAvoidHighwaysSettingEnabled = true;
	private boolean carAvoidTollRoadsSettingEnabled = true;
	private boolean carViaServiceStationSettingEnabled = true;
	private boolean vehicleSharingSettingEnabled = true;

	/**
	 * Assigned only when their block is built; until then they are null and never match the event
	 * source in the listener methods.
	 */
	private Spinner carTypeSpinner;
	private Spinner carRouteTypeSpinner;
	private Spinner carDrivingSpeedSpinner;
	private CheckBox carAvoidHighwaysButton;
	private CheckBox carAvoidTollRoadsButton;
	private CheckBox carViaServiceStationButton;
	
	private View vehicleSharingLoginLayout;
	private Button vehicleSharingLoginButton;
	private TextView vehicleSharingSettingStatusText;
	/**
	 * Supplied through setTripCategories. The same CheckBox objects are reused on every build,
	 * which is why they are detached from any old parent below.
	 */
	private List<TripSubcategoryMetaData> subCategories;

	public CarSettings(Context context, int categorySettingsTitleResId) {
		super(context, categorySettingsTitleResId);
		if (context instanceof Activity)
			this.activity = (Activity) context;
	}
	
	

	@Override
	public LinearLayout getSettingsLayout() {
		// Each call inflates a fresh layout and replaces settingsLayout. The init methods called
		// later look their views up in settingsLayout, so they must run after this assignment.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_car, null);

		TextView title = (TextView) settingsLayout.findViewById(R.id.car_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		// getIdentifier returns 0 when no id of that name exists, so each block here is skipped
		// when the layout does not define it.
		int resID = getContext().getResources().getIdentifier("car_categories_layout", "id", getContext().getPackageName());
		if (resID > 0 && subCategories != null) {
			LinearLayout carLayout = (LinearLayout) settingsLayout.findViewById(resID);
			carLayout.setVisibility(View.VISIBLE);
			carLayout.removeAllViews();
			for (TripSubcategoryMetaData subTc : subCategories) {
				// The tag is what onCheckedChanged uses to recognise a subcategory box and to
				// reach its metadata.
				subTc.getCheckBox().setTag(subTc);
				subTc.getCheckBox().setChecked(subTc.isActive());
				subTc.getCheckBox().setOnCheckedChangeListener(this);
				// A view can have only one parent, and addView throws if the box is still attached
				// to the layout from an earlier build, so it is detached first.
				ViewGroup parent = (ViewGroup) subTc.getCheckBox().getParent();
				if (parent != null) parent.removeView(subTc.getCheckBox());
				carLayout.addView(subTc.getCheckBox());
			}
		}
		initCarRouteTypeSettings();
		initCarTypeSettings();
		initDrivingSpeedSettings();

		resID = getContext().getResources().getIdentifier("car_avoid_highways_button", "id", getContext().getPackageName());
		if (resID > 0 && carAvoidHighwaysSettingEnabled) {
			carAvoidHighwaysButton = (CheckBox) settingsLayout.findViewById(resID);
			carAvoidHighwaysButton.setVisibility(View.VISIBLE);
			// The flag is stored as an int. A missing key reads as 0 and leaves the box unchecked;
			// only a value of exactly 1 checks it.
			int noHighwaysValue = categoryPrefs.getInt("noHighwayCar", 0);
			carAvoidHighwaysButton.setChecked(noHighwaysValue == 1 ? true : false);
			// The listener is attached after setChecked, so seeding the freshly inflated box does
			// not write back to the preferences.
			carAvoidHighwaysButton.setOnCheckedChangeListener(this);
		}

		resID = getContext().getResources().getIdentifier("car_avoid_tollroads_button",	"id", getContext().getPackageName());
		if (resID > 0 && carAvoidTollRoadsSettingEnabled) {
			carAvoidTollRoadsButton = (CheckBox) settingsLayout.findViewById(resID);
			carAvoidTollRoadsButton.setVisibility(View.VISIBLE);
			int noTollRoadsValue = categoryPrefs.getInt("noTollRoadCar", 0);
			carAvoidTollRoadsButton.setChecked(noTollRoadsValue == 1 ? true : false);
			carAvoidTollRoadsButton.setOnCheckedChangeListener(this);
		}

		resID = getContext().getResources().getIdentifier("car_via_servicestation_button", "id", getContext().getPackageName());
		if (resID > 0 && carViaServiceStationSettingEnabled) {
			carViaServiceStationButton = (CheckBox) settingsLayout.findViewById(resID);
			carViaServiceStationButton.setVisibility(View.VISIBLE);
			int viaServiceStationValue = categoryPrefs.getInt("mobileCarRoutePrefServiceStationMacro", 0);
			carViaServiceStationButton.setChecked(viaServiceStationValue == 1 ? true : false);
			carViaServiceStationButton.setOnCheckedChangeListener(this);
		}

		resID = getContext().getResources().getIdentifier("car_vehicle_sharing_login_logout_layout", "id", getContext().getPackageName());
		// The preference is read from categoryPrefs on every build, defaulting to true when the
		// key is absent, and the block is shown only if both it and the value given to
		// setVehicleSharingSettingEnabled allow it.
		boolean vehicleSharingPrefEnabled = categoryPrefs.getBoolean("Categories.Mobility", true);
		if (resID > 0 && vehicleSharingSettingEnabled && vehicleSharingPrefEnabled) {
			vehicleSharingLoginLayout = settingsLayout.findViewById(resID);
			// These two views are found by fixed R ids rather than by name, so this block needs
			// them whenever car_vehicle_sharing_login_logout_layout resolves.
			vehicleSharingLoginButton = (Button) settingsLayout.findViewById(R.id.car_vehicle_sharing_login_logout_button);
			
			// Logs out if a vehicle sharing login is stored, otherwise opens the login view
			vehicleSharingLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Being logged in means only that PREF_VEHICLE_SHARING_LOGIN is present.
					// Logging out removes it together with the session token and username, then
					// updates the labels at once.
					if (ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN")) {
						
						ProfileManager.getInstance().removeAppPreference("PREF_VEHICLE_SHARING_LOGIN");
						ProfileManager.getInstance().removeAppPreference("mobility_sessiontoken");
						ProfileManager.getInstance().removeAppPreference("mobility_username");
						
						switchVehicleSharingLoginStatus(false);
					} else {
						// Login is handed to the activity as a command carrying a TYPE parameter.
						// Nothing here refreshes the labels afterwards, so they show the new state
						// on the next build.
						Command cmd = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
						cmd.setParameter("TYPE", "mobisys");
						((CyclePlannerActivity)activity).onCommandTriggered(null, cmd);
					}
				}
			});
			
			vehicleSharingSettingStatusText = (TextView) settingsLayout.findViewById(R.id.car_vehicle_sharing_login_status_text);
			boolean isLoggedIn = ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN");
			switchVehicleSharingLoginStatus(isLoggedIn);
		}
		
		
		return settingsLayout;
	}

	
	/**
	 * Reveals the route type block only when it is enabled and defined. It then preselects the
	 * spinner entry whose stored value matches the preference, defaulting to "fastest".
	 */
	protected void initCarRouteTypeSettings() {
		int resID = getContext().getResources().getIdentifier("car_routetype_block", "id", getContext().getPackageName());
		if (resID > 0 && carRouteTypeSettingEnabled) {

			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("car_routetype_spinner", "id", getContext().getPackageName());
			if (resID > 0) {
				carRouteTypeSpinner = (Spinner) settingsLayout.findViewById(resID);
				carRouteTypeSpinner.setVisibility(View.VISIBLE);

				resID = getContext().getResources().getIdentifier("car_routetype_label", "id", getContext().getPackageName());
				if (resID > 0) {
					TextView label = (TextView) settingsLayout.findViewById(resID);
					label.setVisibility(View.VISIBLE);
				}
				// car_routetype_values is indexed in step with the spinner positions;
				// onItemSelected relies on the same pairing when it maps a position back to a
				// string.
				String routeTypevalue = categoryPrefs.getString("mobileCarRouteOptimizationMacro", "fastest");
				int index = -1;
				String[] values = getContext().getResources().getStringArray(R.array.car_routetype_values);
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(routeTypevalue)) {
						index = i;
						break;
					}
				}
				// If the stored string is not in the array, index stays -1 and the spinner keeps
				// its inflated default position. For example, a value missing from a three-entry
				// array is left unmatched after all three comparisons.
				if (index > -1) carRouteTypeSpinner.setSelection(index);
				
				carRouteTypeSpinner.setOnItemSelectedListener(this);
			}
		}
	}
	
	
	/**
	 * Same pattern as the route type block, for the carType key with default "sum M" matched
	 * against car_type_values.
	 */
	protected void initCarTypeSettings() {
		int resID = getContext().getResources().getIdentifier("car_type_block", "id", getContext().getPackageName());
		if (resID > 0 && carTypeSettingEnabled) {

			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("car_type_spinner", "id", getContext().getPackageName());
			if (resID > 0) {
				carTypeSpinner = (Spinner) settingsLayout.findViewById(resID);
				carTypeSpinner.setVisibility(View.VISIBLE);

				resID = getContext().getResources().getIdentifier("car_type_label", "id", getContext().getPackageName());
				if (resID > 0) {
					TextView label = (TextView) settingsLayout.findViewById(resID);
					label.setVisibility(View.VISIBLE);
				}
				String carType = categoryPrefs.getString("carType", "sum M");
				int index = -1;
				String[] values = getContext().getResources().getStringArray(R.array.car_type_values);
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(carType)) {
						index = i;
						break;
					}
				}
				if (index > -1) carTypeSpinner.setSelection(index);
				
				carTypeSpinner.setOnItemSelectedListener(this);
			}
		}
	}

	/**
	 * Same pattern again, for mobileCarSpeedMacro with default "normal" matched against
	 * car_drivespeed_values.
	 */
	protected void initDrivingSpeedSettings() {
		int resID = getContext().getResources().getIdentifier("car_drivingspeed_block", "id", getContext().getPackageName());
		if (resID > 0 && carDrivingSpeedSettingEnabled) {

			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("car_drivingspeed_spinner", "id", getContext().getPackageName());
			if (resID > 0) {
				carDrivingSpeedSpinner = (Spinner) settingsLayout.findViewById(resID);
				carDrivingSpeedSpinner.setVisibility(View.VISIBLE);

				resID = getContext().getResources().getIdentifier("car_drivingspeed_label", "id", getContext().getPackageName());
				if (resID > 0) {
					TextView label = (TextView) settingsLayout.findViewById(resID);
					label.setVisibility(View.VISIBLE);
				}
				String speedValue = categoryPrefs.getString("mobileCarSpeedMacro", "normal");
				int index = -1;
				String[] values = getContext().getResources().getStringArray(R.array.car_drivespeed_values);
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(speedValue)) {
						index = i;
						break;
					}
				}
				if (index > -1) carDrivingSpeedSpinner.setSelection(index);
				
				carDrivingSpeedSpinner.setOnItemSelectedListener(this);
			}
		}
	}

	/**
	 * These getters report only the configured flags, not whether the matching view was actually
	 * found and shown.
	 */
	public boolean isCarAvoidHighwaysSettingEnabled() {
		return carAvoidHighwaysSettingEnabled;
	}

	public boolean isCarAvoidTollRoadsSettingEnabled() {
		return carAvoidTollRoadsSettingEnabled;
	}

	public boolean isCarDrivingSpeedSettingEnabled() {
		return carDrivingSpeedSettingEnabled;
	}

	public boolean isCarRouteTypeSettingEnabled() {
		return carRouteTypeSettingEnabled;
	}

	public boolean isCarTypeSettingEnabled() {
		return carTypeSettingEnabled;
	}
	
	public boolean isCarViaServiceStationSettingEnabled() {
		return carViaServiceStationSettingEnabled;
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Subcategory boxes are checked first by tag. Their state goes to the metadata object and
		// to ProfileManager app preferences as a string, not to categoryPrefs. For example, tag X
		// checked stores "Categories.X" = "true".
		if (buttonView.getTag() instanceof TripSubcategoryMetaData) {
			TripSubcategoryMetaData category = (TripSubcategoryMetaData)buttonView.getTag();
			category.setActive(isChecked);
			ProfileManager.getInstance().setAppPreference("Categories."+category.getTag(), String.valueOf(isChecked));
		} else if (buttonView == carAvoidHighwaysButton) {
			
			SharedPreferences.Editor editor = categoryPrefs.edit();
			
			// Unchecking removes the key rather than writing 0; the builder's default of 0 reads
			// the missing key back as unchecked.
			if (buttonView.isChecked())
				editor.putInt("noHighwayCar", 1);
			else
				editor.remove("noHighwayCar");
			
			// commit writes synchronously on the calling thread before the listener returns.
			editor.commit();
			
		} else if (buttonView == carAvoidTollRoadsButton) {
			
			SharedPreferences.Editor editor = categoryPrefs.edit();
			
			if (buttonView.isChecked())
				editor.putInt("noTollRoadCar", 1);
			else
				editor.remove("noTollRoadCar");
			
			editor.commit();
			
		} else if (buttonView == carViaServiceStationButton) {
			
			SharedPreferences.Editor editor = categoryPrefs.edit();
			
			if (buttonView.isChecked())
				editor.putInt("mobileCarRoutePrefServiceStationMacro", 1);
			else
				editor.remove("mobileCarRoutePrefServiceStationMacro");
			
			editor.commit();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		if (parent == carRouteTypeSpinner) {
			SharedPreferences.Editor editor = categoryPrefs.edit();
			// The position is read from the spinner itself rather than from the position argument.
			// The bounds check skips the write for -1 or for a position beyond the values array,
			// though commit still runs with no change.
			int index = carRouteTypeSpinner.getSelectedItemPosition();
			String[] values = getContext().getResources().getStringArray(R.array.car_routetype_values);
			if (index > -1 && index < values.length) {
				editor.putString("mobileCarRouteOptimizationMacro", values[index]);
			}
			editor.commit();
		
		} else  if (parent == carDrivingSpeedSpinner) {
			SharedPreferences.Editor editor = categoryPrefs.edit();
			int index = carDrivingSpeedSpinner.getSelectedItemPosition();
			String[] values = getContext().getResources().getStringArray(R.array.car_drivespeed_values);
			if (index > -1 && index < values.length) {
				editor.putString("mobileCarSpeedMacro", values[index]);
			}
			editor.commit();
			
		} else  if (parent == carTypeSpinner) {
			SharedPreferences.Editor editor = categoryPrefs.edit();
			int index = carTypeSpinner.getSelectedItemPosition();
			String[] values = getContext().getResources().getStringArray(R.array.car_type_values);
			if (index > -1 && index < values.length) {
				editor.putString("carType", values[index]);
			}
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	

	/**
	 * The setters only record flags and return this, so calls can be chained before
	 * getSettingsLayout reads them.
	 */
	public CarSettings setCarAvoidHighwaysSettingEnabled(boolean carAvoidHighwaysSettingEnabled) {
		this.carAvoidHighwaysSettingEnabled = carAvoidHighwaysSettingEnabled;
		return this;
	}

	public CarSettings setCarAvoidTollRoadsSettingEnabled(boolean carAvoidTollRoadsSettingEnabled) {
		this.carAvoidTollRoadsSettingEnabled = carAvoidTollRoadsSettingEnabled;
		return this;
	}

	public CarSettings setCarDrivingSpeedSettingEnabled(boolean carDrivingSpeedSettingEnabled) {
		this.carDrivingSpeedSettingEnabled = carDrivingSpeedSettingEnabled;
		return this;
	}

	public CarSettings setCarRouteTypeSettingEnabled(boolean carRouteTypeSettingEnabled) {
		this.carRouteTypeSettingEnabled = carRouteTypeSettingEnabled;
		return this;
	}

	public CarSettings setCarTypeSettingEnabled(boolean carTypeSettingEnabled) {
		this.carTypeSettingEnabled = carTypeSettingEnabled;
		return this;
	}

	public CarSettings setCarViaServiceStationSettingEnabled(boolean carViaServiceStationSettingEnabled) {
		this.carViaServiceStationSettingEnabled = carViaServiceStationSettingEnabled;
		return this;
	}
	
	/**
	 * When the list is null, the subcategory layout is neither filled nor made visible by
	 * getSettingsLayout.
	 */
	public CarSettings setTripCategories(List<TripSubcategoryMetaData> subCategories) {
		this.subCategories = subCategories;
		return this;
	}

	public CarSettings setVehicleSharingSettingEnabled(boolean vehicleSharingSettingEnabled) {
		this.vehicleSharingSettingEnabled = vehicleSharingSettingEnabled;
		return this;
	}
	
	/**
	 * Requires vehicleSharingLoginButton and vehicleSharingSettingStatusText, which are set only
	 * in the vehicle sharing block of getSettingsLayout. When logged in, the status reads the
	 * mobility number label, a space, then the stored username.
	 */
	private void switchVehicleSharingLoginStatus(boolean isLoggedIn) {
		if (isLoggedIn) {
			String userName = ProfileManager.getInstance().getAppPreference("mobility_username");
			vehicleSharingSettingStatusText.setText(getContext().getResources().getString(R.string.vehicle_sharing_mobility_number) + " " + userName);
			vehicleSharingLoginButton.setText(getContext().getResources().getString(R.string.logout));
		} else {
			vehicleSharingSettingStatusText.setText(getContext().getResources().getString(R.string.vehicle_sharing_please_login));
			vehicleSharingLoginButton.setText(getContext().getResources().getString(R.string.login));
		}
	}
	
	
}
