/*
 * Builds the app-wide settings page; its one option is the available-ticket spinner.
 * getSettingsLayout inflates the page, sets its title and calls initTicketSettings. That method
 * shows the ticket block if the flag allows it, preselects the stored ticket and registers this
 * object as the spinner's listener. onItemSelected saves the chosen value under "available_ticket"
 * through ProfileManager. setAvailableTicketEnabled must be called before getSettingsLayout,
 * because the flag is read only while the page is built.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.efa.profile.ProfileManager;

public class AppSettings extends AbstractTripCategorySettings implements
        AdapterView.OnItemSelectedListener {

    /**
     * Read only in initTicketSettings; when false, the ticket block keeps its layout-defined
     * visibility and no listener is attached.
     */
    private boolean availableTicketEnabled = true;
    private Spinner availableTicketSpinner;

    public AppSettings(Context context, int categorySettingsTitleResId) {
        super(context, categorySettingsTitleResId);
    }

    @Override
    public LinearLayout getSettingsLayout() {
        // inflate the layout
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Assigned before initTicketSettings runs, because that method looks up its views inside
        // settingsLayout.
        settingsLayout = (LinearLayout) li
                .inflate(R.layout.settings_app, null);

        TextView title = (TextView) settingsLayout
                .findViewById(R.id.app_settings_title);
        title.setText(getCategorySettingsTitleResId());

        initTicketSettings();

        return settingsLayout;
    }

    private void initTicketSettings() {
        // getIdentifier returns 0 when the layout defines no such id, so the resID > 0 check skips
        // the whole block for a layout without it.
        int resID = getContext().getResources().getIdentifier(
                "available_ticket_block", "id", getContext().getPackageName());

        if (resID > 0 && availableTicketEnabled) {
            LinearLayout ll = (LinearLayout) settingsLayout
                    .findViewById(resID);

            // activate the block
            ll.setVisibility(View.VISIBLE);

            resID = getContext().getResources().getIdentifier("available_ticket_spinner",
                    "id", getContext().getPackageName());
            if (resID > 0) {
                availableTicketSpinner = (Spinner) settingsLayout
                        .findViewById(resID);
                availableTicketSpinner.setVisibility(View.VISIBLE);
                // set the current value
                String ticket = ProfileManager.getInstance().getAppPreference("available_ticket", "none");
                // Finds the stored ticket in the values array; for example, a stored value that
                // matches the third entry gives index 2, and the spinner shows its third item.
                int index = -1;
                String[] values = getContext().getResources()
                        .getStringArray(R.array.available_ticket_setting_values);
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(ticket)) {
                        index = i;
                        break;
                    }
                }
                // If the stored value (or the "none" default) is not in the array, index stays -1
                // and the spinner keeps its default item.
                if (index > -1)
                    availableTicketSpinner.setSelection(index);
                // Attached after the preselection; if a selection callback for the loaded item is
                // delivered, it only writes the same value back.
                availableTicketSpinner.setOnItemSelectedListener(this);
            }
        }

    }

    public boolean isAvailableTicketEnabled() {
        return availableTicketEnabled;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (parent == availableTicketSpinner) {
            // The spinner position is used directly as an index into the values array, so the
            // spinner entries and the values array must line up item for item.
            String selectedVal = getContext().getResources()
                    .getStringArray(R.array.available_ticket_setting_values)[availableTicketSpinner.getSelectedItemPosition()];
            ProfileManager.getInstance().setAppPreference("available_ticket", selectedVal);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returns this so it can be chained with construction.
     */
    public AppSettings setAvailableTicketEnabled(boolean availableTicketEnabled) {
        this.availableTicketEnabled = availableTicketEnabled;
        return this;
    }
}
