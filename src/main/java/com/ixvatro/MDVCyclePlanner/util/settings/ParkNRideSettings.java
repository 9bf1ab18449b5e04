/*
 * Builds the park-and-ride section of the settings screen: checkboxes for trip subcategories and a
 * spinner of parking stations fetched over HTTP. getSettingsLayout inflates the view and, while no
 * stations are known, starts a coordinate request. The response arrives in onResponseReceived,
 * which stores the stations and fills the spinner through a Handler post. The spinner choice is
 * saved in categoryPrefs as a station id plus a macro value, while subcategory checks go to the
 * app preferences through ProfileManager. setCategoryPreferences must run before the layout is
 * used, because the spinner fill and the listeners read and write categoryPrefs.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParkNRideSettings extends AbstractTripCategorySettings implements IHttpListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener
{
	private List<TripSubcategoryMetaData> subCategories;

	private Spinner stationsSpinner;
	/**
	 * Null until the first response arrives; holds the matches in display order, shifted by one
	 * position in the spinner.
	 */
	private ArrayList<Odv> stations;
	private boolean pnrStationsEnabled = true;

	/**
	 * A Handler created with no arguments binds to the looper of the constructing thread, so
	 * runnables posted to it run on that thread.
	 */
	protected Handler ui = new Handler();

	public ParkNRideSettings(Context context, int categorySettingsTitleResId)
	{
		super(context, categorySettingsTitleResId);
		ui = new Handler();
	}

	/**
	 * Sends a coordinate request around the point 0,0, carrying the parking search parameters
	 * below, with this object as listener; the result is handled asynchronously in
	 * onResponseReceived.
	 */
	private void getPNRStations()
	{
		Odv fakeOdv = new Odv("WGS84[dd.ddddd]");
		fakeOdv.setCoords(0.0, 0.0);

		CoordRequest coordRequest = new CoordRequest(fakeOdv, Integer.MAX_VALUE, this, getContext());

		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		additionalParameters.put("parkingSearchMethod", "RADIAL");
		additionalParameters.put("parkingObjectType", "3");
		additionalParameters.put("parkingMaxSizeHitList", "-1");

		coordRequest.setAdditionalParameters(additionalParameters);
		coordRequest.setIgnorePermanentAdditionalParameters(true);

		coordRequest.start();
	}

	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_pnr, null);

		TextView title = (TextView) settingsLayout.findViewById(R.id.pnr_settings_title);
		title.setText(getCategorySettingsTitleResId());

		int resID = getContext().getResources().getIdentifier("pnr_categories_layout", "id", getContext().getPackageName());
		if (resID > 0 && subCategories != null)
		{
			LinearLayout catLayout = (LinearLayout) settingsLayout.findViewById(resID);
			catLayout.setVisibility(View.VISIBLE);
			catLayout.removeAllViews();

			for (TripSubcategoryMetaData subTc : subCategories)
			{
				// Each checkbox belongs to its metadata object and is reused across layouts, and
				// the tag lets onCheckedChanged find that metadata again. The checked state is set
				// before the listener so that showing it writes nothing back.
				subTc.getCheckBox().setTag(subTc);
				subTc.getCheckBox().setChecked(subTc.isActive());
				subTc.getCheckBox().setOnCheckedChangeListener(this);

				// A view can have only one parent, and addView throws IllegalStateException
				// otherwise, so a checkbox still attached to an earlier layout is detached first.
				ViewGroup parent = (ViewGroup) subTc.getCheckBox().getParent();
				if (parent != null)
					parent.removeView(subTc.getCheckBox());

				catLayout.addView(subTc.getCheckBox());
			}
		}

		resID = getContext().getResources().getIdentifier("station_block", "id", getContext().getPackageName());
		// The station block is shown whenever its id exists, but the spinner is created and given
		// an adapter only while stations are enabled.
		if (resID > 0)
		{
			LinearLayout ll = (LinearLayout) settingsLayout.findViewById(resID);
			ll.setVisibility(View.VISIBLE);

			resID = getContext().getResources().getIdentifier("station_spinner", "id", getContext().getPackageName());
			if (resID > 0 && pnrStationsEnabled)
			{
				stationsSpinner = (Spinner) settingsLayout.findViewById(resID);
				stationsSpinner.setVisibility(View.VISIBLE);

				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
						R.layout.settings_pnr_stationspinner_item);
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				stationsSpinner.setAdapter(spinnerAdapter);
			}
		}

		// The stations are requested only once; later layouts reuse the list to fill the spinner.
		if (pnrStationsEnabled && (stations == null || stations.size() == 0))
		{
			getPNRStations();
		}
		else if (pnrStationsEnabled)
		{
			initStationSpinner();
		}

		return settingsLayout;
	}

	/**
	 * Returns without doing anything before stations arrive or when the spinner was never created.
	 * The fill is posted to ui because this method is also called from the HTTP callback.
	 */
	private void initStationSpinner()
	{
		if (stations == null || stationsSpinner == null)
			return;

		ui.post(new Runnable()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void run()
			{
				String persistentSelectedStationID = categoryPrefs.getString("paID", null);
				// If the saved paID matches the third station (i = 2), selectedIndex becomes 3;
				// with no match or no saved id it stays 0.
				int i = 0, selectedIndex = 0;

				ArrayAdapter<String> adapter = (ArrayAdapter<String>) stationsSpinner.getAdapter();
				adapter.clear();
				adapter.add(getContext().getString(R.string.pnr_stations_best_spot));

				for (Odv station : stations)
				{
					// position 0 is the "best spot" entry, so stations start at 1
					if (station.getID().equals(persistentSelectedStationID))
						selectedIndex = i + 1;

					adapter.add(station.getName());
					++i;
				}

				adapter.notifyDataSetChanged();

				if (selectedIndex < adapter.getCount())
					stationsSpinner.setSelection(selectedIndex);

				// Attached after setSelection, using ParkNRideSettings.this because this inside
				// the Runnable refers to the Runnable itself.
				stationsSpinner.setOnItemSelectedListener(ParkNRideSettings.this);
			}
		});
	}

	public boolean isPnrStationsEnabled()
	{
		return pnrStationsEnabled;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getTag() instanceof TripSubcategoryMetaData)
		{
			TripSubcategoryMetaData category = (TripSubcategoryMetaData) buttonView.getTag();
			category.setActive(isChecked);

			// Stored as "true" or "false" under "Categories." plus the subcategory tag, in the app
			// preferences rather than categoryPrefs.
			ProfileManager.getInstance().setAppPreference("Categories." + category.getTag(), String.valueOf(isChecked));
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if ((parent == stationsSpinner))
		{
			SharedPreferences.Editor editor = categoryPrefs.edit();

			// Position 0 clears the station id and selects the bestspot macro; position k stores
			// the id of stations.get(k - 1) with the custom macro, and the size check skips
			// positions that have no station.
			int index = stationsSpinner.getSelectedItemPosition();
			if (index == 0)
			{
				editor.remove("paID");
				editor.putString("mobilePRMacro", "bestspot");
				editor.commit();
			}
			else if (index > 0 && stations != null && stations.size() > (index - 1))
			{
				editor.putString("paID", stations.get(index - 1).getID());
				editor.putString("mobilePRMacro", "custom");
				editor.commit();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (request instanceof CoordRequest)
		{
			CoordRequest req = (CoordRequest) request;
			// Replaces any earlier list; an empty result makes the next getSettingsLayout call
			// send the request again.
			stations = req.getFoundMatches();
			initStationSpinner();
		}
	}

	@Override
	public void setCategoryPreferences(SharedPreferences categoryPrefs)
	{
		super.setCategoryPreferences(categoryPrefs);
		// Defaults the macro to bestspot so it has a value before the user picks anything; an
		// existing value is kept.
		if (!categoryPrefs.contains("mobilePRMacro"))
		{
			SharedPreferences.Editor editor = this.categoryPrefs.edit();
			editor.putString("mobilePRMacro", "bestspot");
			editor.commit();
		}
	}

	public ParkNRideSettings setPnrStationsEnabled(boolean pnrStationsEnabled)
	{
		this.pnrStationsEnabled = pnrStationsEnabled;
		return this;
	}

	/**
	 * Stores the list as given; it is read only when the layout is built, so it must be set
	 * beforehand.
	 */
	public ParkNRideSettings setTripCategories(List<TripSubcategoryMetaData> subCategories)
	{
		this.subCategories = subCategories;
		return this;
	}
}
