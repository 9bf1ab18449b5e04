/*
 * Builds the bike settings page. getSettingsLayout inflates it, adds one checkbox per trip
 * subcategory and then sets up the route-type and speed spinners. Checkbox changes update the
 * subcategory's active flag and are saved as "Categories."-prefixed app preferences through
 * ProfileManager. Spinner choices are written to the category's SharedPreferences under
 * "mobileBikeRouteOptimizationMacro" and "mobileBikeSpeedMacro". Before getSettingsLayout, the
 * caller must set categoryPrefs and any flags or subcategories, since the page reads them only
 * while it is being built.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

public class BikeSettings extends AbstractTripCategorySettings implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Gates the speed block in initBikeSpeedSettings; like the route-type flag, it matters only if
     * set before getSettingsLayout.
     */
    private boolean cycleSpeedSettingEnabled = true;
    private boolean cycleRouteTypeSettingEnabled = true;
    private Spinner cycleSpeedSpinner;
    private Spinner bikeRouteTypeSpinner;
    /**
     * Set through setTripCategories; when null, the categories block is not shown and no
     * checkboxes are added.
     */
    private List<TripSubcategoryMetaData> subCategories;

    public BikeSettings(Context context, int categorySettingsTitleResId) {
        super(context, categorySettingsTitleResId);
    }

    @Override
    public LinearLayout getSettingsLayout() {
        // inflate the layout
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsLayout = (LinearLayout) li
                .inflate(R.layout.settings_bike, null);

        TextView title = (TextView) settingsLayout
                .findViewById(R.id.bike_settings_title);
        title.setText(getCategorySettingsTitleResId());

        // insert the trip categories

        int resID = getContext().getResources().getIdentifier(
                "bike_categories_layout", "id",
                getContext().getPackageName());
        // getIdentifier returns 0 for an id the layout lacks, so both a missing block and a
        // missing subcategory list skip the checkboxes.
        if (resID > 0 && subCategories != null) {
            LinearLayout bikeLayout = (LinearLayout) settingsLayout
                    .findViewById(resID);
            bikeLayout.setVisibility(View.VISIBLE);

            for (TripSubcategoryMetaData subTc : subCategories) {
                // The tag lets onCheckedChanged find this subcategory again from the checkbox
                // alone.
                subTc.getCheckBox().setTag(subTc);
                // setChecked runs before the listener is attached, so syncing the box to isActive
                // does not trigger a preference write.
                subTc.getCheckBox().setChecked(subTc.isActive());
                subTc.getCheckBox().setOnCheckedChangeListener(this);
                // The checkboxes are owned by the subcategory objects and reused across builds; a
                // view can have only one parent, so each box is detached from a previously built
                // page before addView, which would otherwise throw.
                ViewGroup parent = (ViewGroup) subTc.getCheckBox()
                        .getParent();
                if (parent != null) {
                    parent.removeView(subTc.getCheckBox());
                }
                bikeLayout.addView(subTc.getCheckBox());
            }

        }

        initBikeRouteTypeSettings();

        // cycle speed
        initBikeSpeedSettings();

        return settingsLayout;
    }

    /**
     * Needs categoryPrefs set, because it reads the stored route type to preselect the spinner.
     */
    protected void initBikeRouteTypeSettings() {
        int resID = getContext().getResources().getIdentifier(
                "bike_routetype_block", "id", getContext().getPackageName());

        if (resID > 0 && cycleRouteTypeSettingEnabled) {
            LinearLayout ll = (LinearLayout) settingsLayout
                    .findViewById(resID);

            // activate the block
            ll.setVisibility(View.VISIBLE);

            resID = getContext().getResources().getIdentifier(
                    "bike_routetype_spinner", "id",
                    getContext().getPackageName());
            if (resID > 0) {
                bikeRouteTypeSpinner = (Spinner) settingsLayout
                        .findViewById(resID);
                bikeRouteTypeSpinner.setVisibility(View.VISIBLE);
                // set the current value
                String routeTypevalue = categoryPrefs
                        .getString("mobileBikeRouteOptimizationMacro", "fastest");
                // Linear search for the stored route type; a match at position 1 selects the
                // spinner's second item, and no match leaves index at -1 and the default item in
                // place.
                int index = -1;
                String[] values = getContext().getResources()
                        .getStringArray(R.array.cycle_route_type_values);
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(routeTypevalue)) {
                        index = i;
                        break;
                    }
                }
                if (index > -1)
                    bikeRouteTypeSpinner.setSelection(index);
                // Registered after the preselection, so onItemSelected handles the user's later
                // choices; a callback for the loaded item would write the same value back.
                bikeRouteTypeSpinner.setOnItemSelectedListener(this);
            }
        }
    }

    /**
     * Mirrors initBikeRouteTypeSettings for the speed block, with "normal" as the default when
     * nothing is stored.
     */
    protected void initBikeSpeedSettings() {
        int resID = getContext().getResources().getIdentifier(
                "cyclespeed_block", "id", getContext().getPackageName());

        if (resID > 0 && cycleSpeedSettingEnabled) {
            LinearLayout ll = (LinearLayout) settingsLayout
                    .findViewById(resID);

            // activate the block
            ll.setVisibility(View.VISIBLE);

            resID = getContext().getResources().getIdentifier("cyclespeed_spinner",
                    "id", getContext().getPackageName());
            if (resID > 0) {
                cycleSpeedSpinner = (Spinner) settingsLayout
                        .findViewById(resID);
                cycleSpeedSpinner.setVisibility(View.VISIBLE);
                // set the current value
                String speedValue = categoryPrefs.getString("mobileBikeSpeedMacro", "normal");
                // For example, a stored value equal to the first entry of cycle_speed_values gives
                // index 0; a value not in the array leaves the spinner unchanged.
                int index = -1;
                String[] values = getContext().getResources()
                        .getStringArray(R.array.cycle_speed_values);
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(speedValue)) {
                        index = i;
                        break;
                    }
                }
                if (index > -1)
                    cycleSpeedSpinner.setSelection(index);
                cycleSpeedSpinner.setOnItemSelectedListener(this);
            }
        }
    }

    public boolean isCycleRouteTypeSettingEnabled() {
        return cycleRouteTypeSettingEnabled;
    }

    public boolean isCycleSpeedSettingEnabled() {
        return cycleSpeedSettingEnabled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons without a subcategory tag are ignored, so only the inserted category checkboxes
        // are handled.
        if (buttonView.getTag() instanceof TripSubcategoryMetaData) {
            TripSubcategoryMetaData category = (TripSubcategoryMetaData) buttonView
                    .getTag();
            // Updates the in-memory subcategory first and then saves it. A subcategory whose
            // getTag() is "x" is stored as key "Categories.x" with the value "true" or "false".
            category.setActive(isChecked);
            // remember the current state in preferences
            ProfileManager.getInstance().setAppPreference("Categories." + category.getTag(), String.valueOf(isChecked));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The shared listener tells the two spinners apart by reference; a parent that is neither
        // spinner writes nothing.
        if (parent == bikeRouteTypeSpinner) {
            SharedPreferences.Editor editor = categoryPrefs.edit();
            int index = bikeRouteTypeSpinner.getSelectedItemPosition();
            String[] values = getContext().getResources()
                    .getStringArray(R.array.cycle_route_type_values);
            // The bounds check skips the put when the position is -1 (nothing selected) or past
            // the values array; commit still runs, with no changes to save.
            if (index > -1 && index < values.length)
                editor.putString("mobileBikeRouteOptimizationMacro",
                        values[index]);
            editor.commit();
        } else if (parent == cycleSpeedSpinner) {
            SharedPreferences.Editor editor = categoryPrefs.edit();
            int index = cycleSpeedSpinner.getSelectedItemPosition();
            String[] values = getContext().getResources()
                    .getStringArray(R.array.cycle_speed_values);
            // The same guard keeps a spinner position with no matching speed value from throwing.
            if (index > -1 && index < values.length)
                editor.putString("mobileBikeSpeedMacro", values[index]);
            editor.commit();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Fluent setter; the flag is read only in initBikeRouteTypeSettings, so it must be set before
     * getSettingsLayout.
     */
    public BikeSettings setCycleRouteTypeSettingEnabled(
            boolean cycleRouteTypeSettingEnabled) {
        this.cycleRouteTypeSettingEnabled = cycleRouteTypeSettingEnabled;
        return this;
    }

    public BikeSettings setCycleSpeedSettingEnabled(boolean cycleSpeedSettingEnabled) {
        this.cycleSpeedSettingEnabled = cycleSpeedSettingEnabled;
        return this;
    }

    /**
     * Stores the caller's list itself; its checkboxes are moved into this page on the next
     * getSettingsLayout.
     */
    public BikeSettings setTripCategories(List<TripSubcategoryMetaData> subCategories) {
        this.subCategories = subCategories;
        return this;
    }

}
