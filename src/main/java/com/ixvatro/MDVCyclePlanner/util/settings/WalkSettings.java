/*
 * Builds the walking section of the settings screen, with one spinner for walking speed stored as
 * a string under "changeSpeed" in categoryPrefs. getSettingsLayout selects the entry that matches
 * the stored value, which defaults to "normal", and onItemSelected writes each new choice back and
 * commits it at once.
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

public class WalkSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener
{
	private Spinner walkingSpeedSpinner;
	private boolean walkingSpeedSettingEnabled = true;
	
	public WalkSettings(Context context, int categorySettingsTitleResId)
	{
		super(context, categorySettingsTitleResId);
	}

	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_walk, null);
		
		TextView title = (TextView) settingsLayout.findViewById(R.id.walk_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		// The whole block is skipped when its id is missing or when the setting was disabled
		// before this call.
		int resID = getContext().getResources().getIdentifier("walk_walkingspeed_block", "id", getContext().getPackageName());
		if (resID > 0 && walkingSpeedSettingEnabled)
		{
			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("walk_walkingspeed_spinner", "id", getContext().getPackageName());
			if (resID > 0)
			{
				walkingSpeedSpinner = (Spinner) settingsLayout.findViewById(resID);
				walkingSpeedSpinner.setVisibility(View.VISIBLE);

				String routeTypevalue = "";
				
				routeTypevalue = categoryPrefs.getString("changeSpeed", "normal");
				
				int index = -1;
				final String[] values = getContext().getResources().getStringArray(R.array.setting_walk_speed_values);
				// A stored value that is not in setting_walk_speed_values leaves the spinner at
				// its default position.
				for (int i = 0; i < values.length; i++)
				{
					if (values[i].equals(routeTypevalue))
					{
						index = i;
						break;
					}
				}
				if (index > -1)
					walkingSpeedSpinner.setSelection(index);

				walkingSpeedSpinner.setOnItemSelectedListener(this);
			}
		}
		
		return settingsLayout;
	}
	
	public boolean isWalkingSpeedSettingEnabled()
	{
		return walkingSpeedSettingEnabled;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if ((parent == walkingSpeedSpinner))
		{
			// The value is taken from setting_walk_speed_values by the spinner's position, so the
			// displayed entries must follow that array index for index.
			String selectedVal = getContext().getResources().getStringArray(R.array.setting_walk_speed_values)[walkingSpeedSpinner.getSelectedItemPosition()];
			categoryPrefs.edit().putString("changeSpeed", selectedVal).commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Read only in getSettingsLayout, so it must be set before the layout is built.
	 */
	public WalkSettings setWalkingSpeedSettingEnabled(boolean walkingSpeedSettingEnabled)
	{
		this.walkingSpeedSettingEnabled = walkingSpeedSettingEnabled;
		return this;
	}

}
