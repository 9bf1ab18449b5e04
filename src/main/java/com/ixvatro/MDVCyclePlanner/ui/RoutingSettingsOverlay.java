/*
 * Builds a routing-settings panel whose spinners and checkboxes write routing parameters straight
 * into the current profile's shared preferences as the user changes them. init inflates the
 * layout, copies each AppConfig option list into a position-indexed map, looks up each optional
 * widget by resource name, and registers this object as its listener. When a spinner item is
 * selected, every key of that option group is removed and only the key at the selected position is
 * written; checkboxes add or remove fixed keys. The spinner positions are saved as app preferences
 * when the overlay goes to the background and restored when it comes to the front.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Overlay to select advanced routing settings
 *
 */
public class RoutingSettingsOverlay extends OverlayView implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Each map links a spinner position to the preference key written when that position is
	 * chosen; init fills them in list order, so position 0 holds the first configured option.
	 */
	private final HashMap<Integer,String> cycleSpeeds = new HashMap<Integer,String>();
	private final HashMap<Integer,String> driveSpeeds = new HashMap<Integer,String>();
	private final HashMap<Integer,String> routeTypes = new HashMap<Integer,String>();
	private final HashMap<Integer,String> walkSpeeds = new HashMap<Integer,String>();
	private final HashMap<Integer,String> difficulties = new HashMap<Integer,String>();
	
	/**
	 * Read only in onCheckedChanged, to find out whether any category checkbox tagged PtOnly or
	 * ParkAndRide is checked.
	 */
	private ArrayList<TripCategoryMetaData> categories;

	/**
	 * Each of these widgets is looked up by name in init and stays null when the layout lacks that
	 * id, so every later use checks for null or compares by identity.
	 */
	private Spinner
		cycleSpeed,
		driveSpeed,
		difficulty,
		routeType,
		walkSpeed;
	private CheckBox
		excludeMOT15And16,
		avoidHills;
	private LinearLayout settingsContent;
	private ImageButton difficultyHelpButton;
	private final Handler ui = new Handler();

	public RoutingSettingsOverlay(Context context) {
		super(context);

		init(R.layout.routing_settings_overlay);
	}

	/**
	 * The given layout must still contain cancel_button and submit_button, because init looks them
	 * up by R id and uses them without a null check.
	 */
	public RoutingSettingsOverlay(Context context, int layoutID) {
		super(context);

		init(layoutID);
	}

	public RoutingSettingsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(R.layout.routing_settings_overlay);
	}

	public RoutingSettingsOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(R.layout.routing_settings_overlay);
	}


	@Override
	public String getLabel() {
		return I18n.get("Overlay.AdvancedSettings");
	}

	@SuppressWarnings("unchecked")
	private void init(int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and then added to this overlay, so the later findViewById
		// calls on this also find views inside the inflated tree.
		View v = inflater.inflate(layoutID, null);

		settingsContent = (LinearLayout) v.findViewById(R.id.routing_settings_content);

		this.addView(v);
		
		Button cancel = (Button) v.findViewById(R.id.cancel_button);
		// Cancel and submit both only close the overlay; settings have already been committed as
		// each widget changed, so neither button stores or reverts anything.
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(RoutingSettingsOverlay.this);
			}
		});
		
		Button submit = (Button) v.findViewById(R.id.submit_button);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(RoutingSettingsOverlay.this);
			}
		});
		
        // Position-indexed copy of each option list, e.g. options [a, b, c] give {0:a, 1:b, 2:c},
        // and choosing spinner position 1 later writes key b; the raw iterator is cast to String,
        // so the lists must hold strings.
        int ix = 0;
        Iterator iter = AppConfig.getInstance().Settings_CycleSpeedOptions.iterator();
        while (iter.hasNext()) {
        	String opt = (String) iter.next();
        	cycleSpeeds.put(ix, opt);
        	ix++;
        }
        
        ix = 0;
        iter = AppConfig.getInstance().Settings_DriveSpeedOptions.iterator();
        while (iter.hasNext()) {
        	String opt = (String) iter.next();
        	driveSpeeds.put(ix, opt);
        	ix++;
        }
        
        ix = 0;
        iter = AppConfig.getInstance().Settings_WalkSpeedOptions.iterator();
        while (iter.hasNext()) {
        	String opt = (String) iter.next();
        	walkSpeeds.put(ix, opt);
        	ix++;
        }
        
        ix = 0;
        iter = AppConfig.getInstance().Settings_DifficultyOptions.iterator();
        while (iter.hasNext()) {
        	String opt = (String) iter.next();
        	difficulties.put(ix, opt);
        	ix++;
        }
        
        ix = 0;
        iter = AppConfig.getInstance().Settings_RouteTypeOptions.iterator();
        while (iter.hasNext()) {
        	String opt = (String) iter.next();
        	routeTypes.put(ix, opt);
        	ix++;
        }
        
        // getIdentifier returns 0 when no resource of that name exists, so a layout that leaves
        // out a widget simply skips its setup.
        int resID = getResources().getIdentifier("avoid_hills", "id", getContext().getPackageName());
        if (resID > 0) {
        	avoidHills = (CheckBox) findViewById(resID);
        	// The box is checked whenever the "elevFac" key is present, whatever value it holds.
        	avoidHills.setChecked(ProfileManager.getInstance().getCurrentEfaPrefs().contains("elevFac"));
        	// The listener is attached after setChecked, so the initial state does not cause a
        	// preferences write.
        	avoidHills.setOnCheckedChangeListener(this);
        }
        
        resID = getResources().getIdentifier("cycle_speed_spinner", "id", getContext().getPackageName());
        if (resID > 0) {
        	cycleSpeed = (Spinner) findViewById(resID);
        	// The listener is attached before the default selection is set, so the default
        	// position is also passed to onItemSelected when the spinner reports it.
        	cycleSpeed.setOnItemSelectedListener(this);
        	cycleSpeed.setSelection(CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex);
        }
        
        resID = getResources().getIdentifier("drive_speed_spinner", "id", getContext().getPackageName());
        if (resID > 0) {
        	driveSpeed = (Spinner) findViewById(resID);
        	driveSpeed.setOnItemSelectedListener(this);
        	driveSpeed.setSelection(CyclePlannerConfig.getInstance().DriveSpeed_DefaultSelectedIndex);
        }
        
        resID = getResources().getIdentifier("walk_speed_spinner", "id", getContext().getPackageName());
        if (resID > 0) {
        	walkSpeed = (Spinner) findViewById(resID);
        	walkSpeed.setOnItemSelectedListener(this);
        	walkSpeed.setSelection(CyclePlannerConfig.getInstance().WalkSpeed_DefaultSelectedIndex);
        }
        
        resID = getResources().getIdentifier("difficulty_spinner", "id", getContext().getPackageName());
        if (resID > 0) {
        	difficulty = (Spinner) findViewById(resID);
        	// The difficulty spinner gets no configured default here; its position comes only from
        	// a stored DifficultyIndex in onComingToFront.
        	difficulty.setOnItemSelectedListener(this);
        }
        
        resID = getResources().getIdentifier("difficulty_help_button", "id", getContext().getPackageName());
        if (resID > 0) {
        	difficultyHelpButton = (ImageButton) findViewById(resID);
        	difficultyHelpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getOverlayListener() != null) {
						// A SHOW_HELP command with HELP_PAGE set is passed to the overlay
						// listener; if no listener is set, the click does nothing.
						Command cmd = new Command("SHOW_HELP");
						cmd.setParameter("HELP_PAGE", "RoutingDifficulty");
						getOverlayListener().onCommandTriggered(RoutingSettingsOverlay.this, cmd);
					}
				}
			});
        }
        
        resID = getResources().getIdentifier("route_type_spinner", "id", getContext().getPackageName());
        if (resID > 0) {
        	routeType = (Spinner) findViewById(resID);
        	routeType.setOnItemSelectedListener(this);
        	routeType.setSelection(CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex);
        }
        
        resID = getResources().getIdentifier("exclude_MOT_15And16", "id", getContext().getPackageName());
        if (resID > 0) {
        	excludeMOT15And16 = (CheckBox) findViewById(resID);
        	// The checked state is read from "exclMOT_15" alone, although checking the box writes
        	// both the 15 and 16 keys.
        	excludeMOT15And16.setChecked(ProfileManager.getInstance().getCurrentEfaPrefs().contains("exclMOT_15"));
            excludeMOT15And16.setOnCheckedChangeListener(this);
        }
	}
	
	@Override
	public void onComingToFront() {
		if (driveSpeed != null) {
			String s = ProfileManager.getInstance().getAppPreference("DriveSpeedIndex");
			if (s != null) {
				try {
					int ix = Integer.parseInt(s);
					driveSpeed.setSelection(ix);
				}
				catch (Exception ex) {}
			}
		}
		
		if (walkSpeed != null) {
			String s = ProfileManager.getInstance().getAppPreference("WalkSpeedIndex");
			if (s != null) {
				try {
					int ix = Integer.parseInt(s);
					walkSpeed.setSelection(ix);
				}
				catch (Exception ex) {}
			}
		}
		
		if (cycleSpeed != null) {
			String s = ProfileManager.getInstance().getAppPreference("CycleSpeedIndex");
			if (s != null) {
				try {
					int ix = Integer.parseInt(s);
					cycleSpeed.setSelection(ix);
				}
				catch (Exception ex) {}
			}
		}
		
		if (difficulty != null) {
			String s = ProfileManager.getInstance().getAppPreference("DifficultyIndex");
			if (s != null) {
				try {
					int ix = Integer.parseInt(s);
					difficulty.setSelection(ix);
				}
				catch (Exception ex) {}
			}
		}
		
		if (routeType != null) {
			String s = ProfileManager.getInstance().getAppPreference("RouteTypeIndex");
			if (s != null) {
				try {
					int ix = Integer.parseInt(s);
					routeType.setSelection(ix);
				}
				catch (Exception ex) {}
			}
		}
		
		super.onComingToFront();
	}
	
	@Override
	public void onGoingInBackground() {
		if (driveSpeed != null) {
			ProfileManager.getInstance().setAppPreference("DriveSpeedIndex", "" + driveSpeed.getSelectedItemPosition());
		}
		
		if (walkSpeed != null) {
			ProfileManager.getInstance().setAppPreference("WalkSpeedIndex", "" + walkSpeed.getSelectedItemPosition());
		}
		
		if (cycleSpeed != null) {
			ProfileManager.getInstance().setAppPreference("CycleSpeedIndex", "" + cycleSpeed.getSelectedItemPosition());
		}
		
		if (difficulty != null) {
			ProfileManager.getInstance().setAppPreference("DifficultyIndex", "" + difficulty.getSelectedItemPosition());
		}
		
		if (routeType != null) {
			ProfileManager.getInstance().setAppPreference("RouteTypeIndex", "" + routeType.getSelectedItemPosition());
		}
		
		super.onGoingInBackground();
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == avoidHills) {
			if (avoidHills.isChecked()) {
				// Checking stores elevFac as the int 0, and unchecking removes the key; because
				// init tests only for presence, the value 0 still reads back as checked.
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("elevFac", 0).commit();
			}
			else {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("elevFac").commit();
			}
		}
		else if (buttonView == excludeMOT15And16) {
			if (excludeMOT15And16.isChecked()) {
				// Each key uses its own editor and commit, so two separate writes happen.
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_15", 1).commit();
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_16", 1).commit();
			}
			else {
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("exclMOT_15").commit();
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("exclMOT_16").commit();
			}
		}
		else if (buttonView.getTag() == "PtOnly" || buttonView.getTag() == "ParkAndRide") {
			if (excludeMOT15And16 != null) {
				boolean isMinOneChecked = false;
				Iterator<TripCategoryMetaData> iter = categories.iterator();
				while (iter.hasNext()) {
					TripCategoryMetaData tc = iter.next();
					if ((tc.getTag() == "PtOnly" || tc.getTag() == "ParkAndRide") && tc.getCheckBox().isChecked()) {
						isMinOneChecked = true;
					}
				}
				if (isMinOneChecked) {
					excludeMOT15And16.setVisibility(View.VISIBLE);
				} else {
					excludeMOT15And16.setVisibility(View.GONE);
				}
			}
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> source, View text, int pos, long id) {
		if (source == difficulty) {
			SharedPreferences.Editor edit = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
	                
			Iterator<String> iter = difficulties.values().iterator();
	    	while (iter.hasNext()) {
	    		String param = iter.next();
	    		edit.remove(param);
	    	}
	    	
	    	String param = difficulties.get(pos);
	    	
	    	if (param != null) {
	    		edit.putString(param, "true");
	    		edit.commit();
	    	}
		}
		else if (source == routeType) {
			SharedPreferences.Editor edit = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
            
			Iterator<String> iter = routeTypes.values().iterator();
	    	while (iter.hasNext()) {
	    		String param = iter.next();
	    		edit.remove(param);
	    	}
	    	
	    	String param = routeTypes.get(pos);
	    	
	    	if (param != null) {
	    		// An option containing "Macro" is stored as its own "true" flag and the
	    		// "routeType" key is removed; any other option is stored as the value of the
	    		// "cycle_mode" key.
	    		if (param.contains("Macro")) {
	    			edit.putString(param, "true");
	    	    	edit.remove("routeType");
	    		}
	    		else
	    			edit.putString("cycle_mode", param);
	    		edit.commit();
	    	}
		}
		else if (source == cycleSpeed) {
			SharedPreferences.Editor edit = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
            
			Iterator<String> iter = cycleSpeeds.values().iterator();
	    	while (iter.hasNext()) {
	    		String param = iter.next();
	    		edit.remove(param);
	    	}
	    	
	    	String param = cycleSpeeds.get(pos);
	    	if (param != null) {
	    		// Speed options are written as "1", unlike the "true" used for difficulty and
	    		// route types.
	    		edit.putString(param, "1");
	    		edit.commit();
	    	}
		}
		
		// This starts a new if chain, but source equals at most one spinner, so only one group is
		// updated per call.
		if (source == walkSpeed) {
			SharedPreferences.Editor edit = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
            
			Iterator<String> iter = walkSpeeds.values().iterator();
	    	while (iter.hasNext()) {
	    		String param = iter.next();
	    		edit.remove(param);
	    	}
	    	
	    	String param = walkSpeeds.get(pos);
	    	
	    	if (param != null) {
	    		edit.putString(param, "1");
	    		edit.commit();
	    	}
		}
		else if (source == driveSpeed) {
			SharedPreferences.Editor edit = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
            
			Iterator<String> iter = driveSpeeds.values().iterator();
	    	while (iter.hasNext()) {
	    		String param = iter.next();
	    		edit.remove(param);
	    	}
	    	
	    	String param = driveSpeeds.get(pos);
	    	
	    	if (param != null) {
	    		edit.putString(param, "1");
	    		edit.commit();
	    	}
		}
		
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
