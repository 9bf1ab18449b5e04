/*
 * Builds the public-transport section of the trip settings screen and keeps it in step with the
 * inherited categoryPrefs store. Callers first collect options through the chained add and set
 * methods. getSettingsLayout then inflates the view, adds one toggle per transport option, and
 * runs the route type, walk time and mobility initialisers in turn. Each initialiser loads the
 * current preference value into its widget before attaching a listener. Every listener writes
 * straight back to categoryPrefs and commits on each change, so there is no separate save step,
 * and the enable flags are read only while the layout is built.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.MotOption;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the item listener for both of its spinners; onItemSelected tells them apart by
 * comparing the parent view.
 */
public class PTSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener
{
	private Spinner routeTypeSpinner;
	private boolean maxWalkTimeSettingsEnabled = true;
	private boolean routeTypeSettingsEnabled = true;
	private Spinner maxWalkTimeSpinner;
	
	/**
	 * Transport options in the order their toggle buttons are laid out; duplicates are kept, and
	 * each gets its own button bound to the same preference key.
	 */
	private final List<MotOption> motsForSettings = new ArrayList<MotOption>();

	private boolean mobilityRestrictionsEnabled = true;

	
	public PTSettings(Context context, int categorySettingsTitleResId)
	{
		super(context, categorySettingsTitleResId);
	}
	
	/**
	 * Returns this so calls can be chained; an option appears only if it is added before
	 * getSettingsLayout runs.
	 */
	public PTSettings addOption(MotOption option)
	{
		motsForSettings.add(option);
		return this;
	}
	
	/**
	 * A null array adds nothing, but null elements inside the array are added as they are, and
	 * getSettingsLayout later calls getMot on them.
	 */
	public PTSettings addOptions(MotOption... options)
	{
		if(options != null)
			motsForSettings.addAll(Arrays.asList(options));
		
		return this;
	}

	/**
	 * Inflates a fresh layout on every call and replaces settingsLayout, so the init methods
	 * below, which look views up in settingsLayout, work on the view built here.
	 */
	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_pt, null);
		
		TextView title = (TextView) settingsLayout.findViewById(R.id.pt_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		// Views are resolved by name through getIdentifier, which returns 0 when no such id
		// exists, so a layout without this block skips it.
		int resID = getContext().getResources().getIdentifier("pt_mot_layout", "id", getContext().getPackageName());
		if (resID > 0 && motsForSettings != null)
		{
			FlowLayout motLayout = (FlowLayout) settingsLayout.findViewById(resID);
			motLayout.setVisibility(View.VISIBLE);
			motLayout.removeAllViews();
			
			for (MotOption option : motsForSettings)
			{
				ToggleButton tb = new ToggleButton(getContext());
	
				tb.setTag(option);

				// The label comes from a string resource named "settingsmot_" plus the option's
				// mode, and the same text is used for the on, off and current states so the
				// caption stays the same when toggled; a mode with no matching string makes
				// getText throw Resources.NotFoundException.
				tb.setTextOff(getContext().getText(getContext().getResources().getIdentifier("settingsmot_" + option.getMot(), "string", getContext().getPackageName())));
				tb.setTextOn(getContext().getText(getContext().getResources().getIdentifier("settingsmot_" + option.getMot(), "string", getContext().getPackageName())));
				tb.setText(getContext().getText(getContext().getResources().getIdentifier("settingsmot_" + option.getMot(), "string", getContext().getPackageName())));
				
				String key = option.getParamter();
				// A stored key shows the button unchecked only when the stored string is exactly
				// "true"; any other stored string counts as checked.
				if(categoryPrefs.contains(key))
				{
					try
					{
						boolean isExcluded = categoryPrefs.getString(key, "false").equals("true");
						tb.setChecked(!isExcluded);
					}
					catch(Exception e)
					{
						tb.setChecked(true);
					}
				}
				else
				{
					// With no stored key, a macro option writes its on value at once so the
					// preference exists from the first display, while a plain option stays unset;
					// both appear checked.
					if(option.isMakro())
					{
						categoryPrefs.edit().putString(option.getParamter(), option.getOnValue()).commit();
						tb.setChecked(true);
					}
					else
						tb.setChecked(true);
				}
				// The listener is attached only after the initial setChecked calls, so showing the
				// stored state does not write anything back to the preferences.
				tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// One editor per change, committed synchronously at the end; a tag that is
						// not a MotOption leaves the preferences untouched.
						SharedPreferences.Editor editor = categoryPrefs.edit();
						if (buttonView.getTag() instanceof MotOption)
						{	
							MotOption cur = (MotOption) buttonView.getTag();


							// Makro options store their on value while checked and their off
							// value while unchecked (an absent key means never set); plain options
							// store their off value only while unchecked.
							if (buttonView.isChecked() && cur.isMakro())
							{
								editor.remove(cur.getParamter());
								editor.putString(cur.getParamter(), cur.getOnValue());
							}
							else if (!buttonView.isChecked() && cur.isMakro())
							{
								editor.remove(cur.getParamter());
								editor.putString(cur.getParamter(), cur.getOffValue());
							}
							else if (!buttonView.isChecked() && !cur.isMakro())
							{
								editor.remove(cur.getParamter());
								editor.putString(cur.getParamter(), cur.getOffValue());
							}
							else if (buttonView.isChecked() && !cur.isMakro())
							{
								// A checked plain option keeps no stored value at all, which the
								// initial read above shows as checked.
								editor.remove(cur.getParamter());
							}
							editor.commit();
						}

					}
				});
	
				motLayout.addView(tb);
			}
		}
		
		// All three need settingsLayout, which is assigned above, so they must run after the
		// inflate.
		initRouteTypeSettings();
		initWalkTimeSettings();
		initMobilityRestrictions();
		
		return settingsLayout;
	}

	/**
	 * Binds five checkboxes, each to its own boolean key. A checked box stores true and an
	 * unchecked one removes the key, so an absent key reads as false through getBoolean's default.
	 * When mobilityRestrictionsEnabled is false, none of the boxes are loaded or given listeners.
	 */
	private void initMobilityRestrictions()
	{
		int resID = getContext().getResources().getIdentifier("pt_mobility_no_stairs", "id", getContext().getPackageName());
		if (resID > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox cb = (CheckBox) settingsLayout.findViewById(resID);
			
			boolean b = categoryPrefs.getBoolean("noSolidStairs", false);
			cb.setChecked(b);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						categoryPrefs.edit().putBoolean("noSolidStairs", isChecked).commit();
					else
						categoryPrefs.edit().remove("noSolidStairs").commit();
				}
			});
		}
		
		resID = getContext().getResources().getIdentifier("pt_mobility_no_lifts", "id", getContext().getPackageName());
		if (resID > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox cb = (CheckBox) settingsLayout.findViewById(resID);
			
			boolean b = categoryPrefs.getBoolean("noElevators", false);
			cb.setChecked(b);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						categoryPrefs.edit().putBoolean("noElevators", isChecked).commit();
					else
						categoryPrefs.edit().remove("noElevators").commit();
				}
			});
		}

		
		resID = getContext().getResources().getIdentifier("pt_mobility_no_escalators", "id", getContext().getPackageName());
		if (resID > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox cb = (CheckBox) settingsLayout.findViewById(resID);
			
			boolean b = categoryPrefs.getBoolean("noEscalators", false);
			cb.setChecked(b);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						categoryPrefs.edit().putBoolean("noEscalators", isChecked).commit();
					else
						categoryPrefs.edit().remove("noEscalators").commit();
				}
			});
		}
		
		resID = getContext().getResources().getIdentifier("pt_mobility_need_low_platform", "id", getContext().getPackageName());
		if (resID > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox cb = (CheckBox) settingsLayout.findViewById(resID);
			
			boolean b = categoryPrefs.getBoolean("lowPlatformVhcl", false);
			cb.setChecked(b);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						categoryPrefs.edit().putBoolean("lowPlatformVhcl", isChecked).commit();
					else
						categoryPrefs.edit().remove("lowPlatformVhcl").commit();
				}
			});
		}
		
		resID = getContext().getResources().getIdentifier("pt_mobility_need_wheelchair", "id", getContext().getPackageName());
		if (resID > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox cb = (CheckBox) settingsLayout.findViewById(resID);
			
			boolean b = categoryPrefs.getBoolean("wheelchair", false);
			cb.setChecked(b);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						categoryPrefs.edit().putBoolean("wheelchair", isChecked).commit();
					else
						categoryPrefs.edit().remove("wheelchair").commit();
				}
			});
		}
	}

	/**
	 * Shows the route type block and selects the spinner entry that matches the stored value; a
	 * stored value with no matching entry leaves the spinner at its default position.
	 */
	protected void initRouteTypeSettings()
	{
		int resID = getContext().getResources().getIdentifier("pt_routetype_block", "id", getContext().getPackageName());
		if (resID > 0 && routeTypeSettingsEnabled)
		{
			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("pt_routetype_spinner", "id", getContext().getPackageName());
			if (resID > 0)
			{
				routeTypeSpinner = (Spinner) settingsLayout.findViewById(resID);
				routeTypeSpinner.setVisibility(View.VISIBLE);

				String routeTypevalue = "";
				
				// The route type can live under two keys. A stored macro is rebuilt into the
				// "key=value" form used in route_type_values, so a macro of FASTEST is looked up
				// as "mobilePTRouteTypeMacro=FASTEST". Otherwise the plain routeType value, or the
				// app-wide default, is matched as it is.
				if(categoryPrefs.contains("mobilePTRouteTypeMacro"))
					routeTypevalue = "mobilePTRouteTypeMacro="+categoryPrefs.getString("mobilePTRouteTypeMacro", "FASTEST");
				else
					routeTypevalue = categoryPrefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType);

				int index = -1;
				final String[] values = getContext().getResources().getStringArray(R.array.route_type_values);
				for (int i = 0; i < values.length; i++)
				{
					if (values[i].equals(routeTypevalue))
					{
						index = i;
						break;
					}
				}
				if (index > -1)
					routeTypeSpinner.setSelection(index);

				routeTypeSpinner.setOnItemSelectedListener(this);
			}
		}
	}
	
	protected void initWalkTimeSettings()
	{
		int resID = getContext().getResources().getIdentifier("pt_maxwalktime_block", "id", getContext().getPackageName());
		if (resID > 0 && maxWalkTimeSettingsEnabled)
		{
			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("pt_maxwalktime_spinner", "id", getContext().getPackageName());
			if (resID > 0)
			{
				maxWalkTimeSpinner = (Spinner) settingsLayout.findViewById(resID);
				maxWalkTimeSpinner.setVisibility(View.VISIBLE);

				// The walk time is stored as an int but compared as text, so a stored 10 is looked
				// up as "10" in duration_values.
				String duration = String.valueOf(categoryPrefs.getInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime));
				int index = -1;
				final String[] values = getContext().getResources().getStringArray(R.array.duration_values);
				for (int i = 0; i < values.length; i++)
				{
					if (values[i].equals(duration))
					{
						index = i;
						break;
					}
				}
				if (index > -1)
					maxWalkTimeSpinner.setSelection(index);

				maxWalkTimeSpinner.setOnItemSelectedListener(this);
			}
		}
		
	}
	
	public boolean isMaxWalkTimeSettingsEnabled()
	{
		return maxWalkTimeSettingsEnabled;
	}

	public boolean isMobilityRestrictionsEnabled()
	{
		return mobilityRestrictionsEnabled;
	}

	public boolean isRouteTypeSettingsEnabled()
	{
		return routeTypeSettingsEnabled;
	}
	
	/**
	 * Route type values are read from route_type_values by position, so the spinner's entries must
	 * line up index for index with that array. The walk time branch parses the selected entry's
	 * text with Integer.parseInt, so those entries must be plain integers, and stores the result
	 * under the int key that initWalkTimeSettings reads.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if ((parent == routeTypeSpinner))
		{
			// Both route type keys are cleared first so that only the one matching the new choice
			// remains; each remove and put is committed on its own.
			categoryPrefs.edit().remove("routeType").commit();
			categoryPrefs.edit().remove("mobilePTRouteTypeMacro").commit();
			
			// values of the form "key=value" are stored under their own key
			String selectedVal = getContext().getResources().getStringArray(R.array.route_type_values)[routeTypeSpinner.getSelectedItemPosition()];
			// The split is at the first '=', so "mobilePTRouteTypeMacro=FASTEST" stores FASTEST
			// under mobilePTRouteTypeMacro.
			if (selectedVal.indexOf('=') != -1)
			{
				int ix = selectedVal.indexOf('=');
				String k = selectedVal.substring(0, ix);
				String v = selectedVal.substring(ix + 1);
				categoryPrefs.edit().putString(k, v).commit();
			}
			else
				categoryPrefs.edit().putString("routeType", selectedVal).commit();
		}
		else if ((parent == maxWalkTimeSpinner))
			categoryPrefs.edit().putInt("trITMOTvalue100", Integer.parseInt(maxWalkTimeSpinner.getSelectedItem().toString())).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	/**
	 * Takes effect at the next getSettingsLayout call; a layout that is already built does not
	 * change.
	 */
	public PTSettings setMaxWalkTimeSettingsEnabled(boolean maxWalkTimeSettingsEnabled)
	{
		this.maxWalkTimeSettingsEnabled = maxWalkTimeSettingsEnabled;
		return this;
	}
	
	public PTSettings setMobilityRestrictionsEnabled(boolean mobilityRestrictionsEnabled)
	{
		this.mobilityRestrictionsEnabled = mobilityRestrictionsEnabled;
		return this;
	}

	public PTSettings setRouteTypeSettingsEnabled(boolean routeTypeSettingsEnabled)
	{
		this.routeTypeSettingsEnabled = routeTypeSettingsEnabled;
		return this;
	}

}
