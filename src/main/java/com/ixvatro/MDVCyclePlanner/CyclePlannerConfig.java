/*
 * Holds this app's configuration defaults on top of the shared AppConfig singleton and wires in
 * its trip view customizers. It also builds a short text naming the settings the current profile
 * has changed from their defaults.
 */
package com.ixvatro.MDVCyclePlanner;

import android.graphics.RectF;

import com.ixvatro.MDVCyclePlanner.ui.CyclePlannerTripEventViewCustomizer;
import com.ixvatro.MDVCyclePlanner.ui.CyclePlannerTripViewCustomizer;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.Iterator;
import java.util.Map;

public class CyclePlannerConfig extends AppConfig{

    public boolean TripDetailsOverlay_FeedbackEnabled = true;
    
    public boolean TripDetailsOverlay_ShowTripDescription = true;
    
    public boolean AllTrips_EnableOutdoorActive = false;
    
    /**
     * Left null unless assigned elsewhere, as are the two int arrays below.
     */
    public RectF GPXImport_AcceptedBounds;
    
    public int[] AllTrips_DistanceValues;
    public int[] AllTrips_RiseValues;
    
    public int CycleSpeed_DefaultSelectedIndex = 1;
    
    public int Difficulty_DefaultSelectedIndex = 1;
    
    public boolean Settings_DefaultAvoidHills = false;
    
    public boolean Map_ShowBikeSharer = false;
    
    public int DriveSpeed_DefaultSelectedIndex = 1;
    
    public String MessageOfTheDay_URL= null;
    
    public int RouteType_DefaultSelectedIndex = 0;
    
    public int WalkSpeed_DefaultSelectedIndex = 1;
    
    public String Privacy_URL = "";
    
    public boolean ShowPrivacyMenuItem = false;
    
    
	
    protected CyclePlannerConfig()
	{
		this.TripEventView_Customizer = new CyclePlannerTripEventViewCustomizer();
		this.TripView_Customizer = new CyclePlannerTripViewCustomizer();
		this.TripView_ShowDurationParenthesis = true;
		// This is a static field, so the description length cap is lifted for every TripView.
		TripView.MAX_MOT_DESCRIPTION_LENGTH = Integer.MAX_VALUE;
	}

	public static CyclePlannerConfig getInstance()
	{
		// Casts the shared AppConfig singleton, so a ClassCastException follows if that instance
		// is not a CyclePlannerConfig.
		return (CyclePlannerConfig)AppConfig.getInstance();
	}
	
	@Override
	
	public String getCustomChangedSettingsText()
	{

		String settingsList = "";

		Map<String, ?> props = ProfileManager.getInstance().getCurrentEfaPrefs().getAll();
		Iterator<String> it = props.keySet().iterator();

		String key;
		String val;
		while (it.hasNext())
		{
			key = it.next();
			val = props.get(key).toString();

			// Only keys listed in Settings_DifficultyOptions count, and the one at index 0 is
			// skipped. A stored key at index 2 adds its translated text, while the key at index 0
			// adds nothing.
			if (Settings_DifficultyOptions.contains(key))
			{
				if (Settings_DifficultyOptions.indexOf(key) != 0)
				{
					settingsList += I18n.get(key);
				}
			}

		}
		
		if (!settingsList.isEmpty())
			settingsList += ", ";

		// A stored elevFac preference means hills are avoided. Text is added only when this
		// differs from Settings_DefaultAvoidHills: for example, elevFac stored with the default
		// false yields the avoid-hills text.
		if (props.containsKey("elevFac"))
		{
			if (!Settings_DefaultAvoidHills)
				settingsList += I18n.get("ChangedSettings.avoidHills");
		}
		else
		{
			if (Settings_DefaultAvoidHills)
				settingsList += I18n.get("ChangedSettings.dontAvoidHills");
		}


		return settingsList;
	}
	
    
}
