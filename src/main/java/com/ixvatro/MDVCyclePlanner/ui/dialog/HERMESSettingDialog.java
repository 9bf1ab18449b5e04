/*
 * Shows the companion mode settings dialog: a battery consumption choice among three mutually
 * exclusive items, a keep screen on toggle (only if the layout defines it) and a warning toggle.
 * The current values are read from the preferences when the dialog is shown and kept in the string
 * fields. Only the start button writes them back, turns the chosen consumption into an update
 * interval and calls the activity to switch the mode on. Cancel dismisses without saving and
 * without calling the dismiss listener.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESSettingDialog
{
	Context context;
	
	/**
	 * Holds "low", "average" or "high" after a click, or whatever was stored in the preference;
	 * all comparisons ignore case.
	 */
	String selectedBatteryConsumption= null;
	/**
	 * Kept as the strings "true" or "false", matching how the preference is stored.
	 */
	String warningEnabled="true";
	/**
	 * Stays "true" when the layout has no keep screen on item, and is saved as is.
	 */
	String keepScreenOnEnabled="true";
	
	public HERMESSettingDialog(Context context)
	{
		this.context = context;
	}
	
	public void show(final CyclePlannerActivity activity, final DialogInterface.OnDismissListener onDismissListener,final Trip  selectedTrip)
	{
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setTitle(R.string.companion_mode);
        builder.setTitleTextColor("#FF000000");
        builder.setTitleDrawable(R.drawable.dialog_hermessettings_title_icon);
        
        builder.setContentView(R.layout.dialog_hermes_settings);
        
        builder.setBackground("#DD545454");
        
        final Dialog dlg = builder.create();
		
		TextView headerHint = (TextView)dlg.findViewById(R.id.dialog_options_header_hint);
		if (headerHint != null)
		{
			String message = context.getString(R.string.dialog_options_header_hint_caption);
			String detailMessage = context.getString(R.string.dialog_hermes_settings_header_hint);

			// The caption is shown in bold, followed by the detail text.
			headerHint.setText(Html.fromHtml("<b>" + message + "</b> " + detailMessage));
		}
		
		final CheckedTextView low = (CheckedTextView)dlg.findViewById(R.id.dialog_hermes_settings_low_battery_consumption);
		final CheckedTextView average = (CheckedTextView)dlg.findViewById(R.id.dialog_hermes_settings_average_battery_consumption);
		final CheckedTextView high = (CheckedTextView)dlg.findViewById(R.id.dialog_hermes_settings_high_battery_consumption);
		
		low.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// Each item sets its own value and checks itself while unchecking the other two,
				// so they act like radio buttons.
				selectedBatteryConsumption="low";
				low.setChecked(true);
				average.setChecked(false);
				high.setChecked(false);
			}
		});
		
		average.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedBatteryConsumption="average";
				low.setChecked(false);
				average.setChecked(true);
				high.setChecked(false);
			}
		});
		
		high.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedBatteryConsumption="high";
				low.setChecked(false);
				average.setChecked(false);
				high.setChecked(true);
			}
		});
		
		// Defaults to "average" when unset; a stored value matching none of the three leaves all
		// items unchecked and is saved back unchanged.
		selectedBatteryConsumption = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_update_interval","average");
		
		if("LOW".equalsIgnoreCase(selectedBatteryConsumption))
		{
			low.setChecked(true);
			average.setChecked(false);
			high.setChecked(false);
		}
		else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption))
		{
			low.setChecked(false);
			average.setChecked(true);
			high.setChecked(false);
		}
		else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption))
		{
			low.setChecked(false);
			average.setChecked(false);
			high.setChecked(true);
		}
        
        // The resource id is looked up by name because the item may be missing from the layout;
        // getIdentifier returns 0 then, and the whole block is skipped.
        int resId = context.getResources().getIdentifier("dialog_hermes_settings_keepScreenOn_title", "id", context.getPackageName());
		if(resId>0)
		{
			final CheckedTextView keepScreenOnCaption = (CheckedTextView)dlg.findViewById(resId);
			TextView keepScreenOnContent = (TextView)dlg.findViewById(context.getResources().getIdentifier("dialog_hermes_settings_keepScreenOn_content", "id", context.getPackageName()));

			keepScreenOnEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_keepscreenonoption_enabled","true");
			keepScreenOnCaption.setChecked("TRUE".equalsIgnoreCase(keepScreenOnEnabled));
			
			View.OnClickListener onClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					keepScreenOnCaption.toggle();
					// The field mirrors the checked state after each toggle; tapping either the
					// caption or the content text toggles it.
					keepScreenOnEnabled = keepScreenOnCaption.isChecked() ? "true" : "false";
				}
			};

			keepScreenOnCaption.setOnClickListener(onClickListener);
			keepScreenOnContent.setOnClickListener(onClickListener);
		}
		
		final CheckedTextView warningCaption = (CheckedTextView)dlg.findViewById(R.id.dialog_hermes_settings_warn_title);
		TextView warningContent = (TextView)dlg.findViewById(R.id.dialog_hermes_settings_warn_content);
		
		warningEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_warning_enabled","true");
		// Any stored value other than "true", in any case, shows the box unchecked.
		warningCaption.setChecked("TRUE".equalsIgnoreCase(warningEnabled));
		
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				warningCaption.toggle();
				warningEnabled = warningCaption.isChecked() ? "true" : "false";
			}
		};

		warningCaption.setOnClickListener(onClickListener);
		warningContent.setOnClickListener(onClickListener);
		
		Button cancelButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
	        @Override
	        public void onClick(View v)
	        {
		        dlg.dismiss();
	        }
        });
        
        Button okButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
        okButton.setText(R.string.start);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The settings are persisted only here, in this order, before the mode is switched
				// on.
				dlg.dismiss();
				
				
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_warning_enabled", warningEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_keepscreenonoption_enabled", keepScreenOnEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval", selectedBatteryConsumption);
				// The interval is in milliseconds: low gives 15*60*1000 = 900000, average 300000,
				// and high or an unmatched value 0.
				long updateRate=0;
				if("LOW".equalsIgnoreCase(selectedBatteryConsumption))
				{
					updateRate=15*60*1000; // every 15 minutes
				}
				else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption))
				{
					updateRate=5*60*1000; // every 5 minutes
				}
				else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption))
				{
					updateRate=0;
				}
				// The warning flag is passed as a boolean parsed from the string field.
				activity.turnHermesOn(updateRate, 100L, "TRUE".equalsIgnoreCase(warningEnabled),selectedTrip);
				
				// The dismiss listener is called by hand, and only after a confirmed start.
				if(onDismissListener!=null)
				{
					onDismissListener.onDismiss(dlg);
				}
			}
		});

		dlg.show();
	}
}
