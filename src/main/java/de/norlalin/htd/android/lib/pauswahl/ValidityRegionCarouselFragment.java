/*
 * Shows the validity regions for a region passed through newInstance. onCreateView starts a
 * RegionListTask, which reports back through setValue with a list of pairs. populate then fills a
 * pager with one tab per pair's first value and a spinner with "valid in region" plus each pair's
 * second value. The confirm button and spinner are hidden until at least one region arrives. The
 * header comes from the configured label for parameter 1.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.FragmentTabAdapter;
import de.norlalin.htd.android.lib.adapter.RegionListTask;
import de.norlalin.htd.android.lib.client.api.ApiValueListener;
import de.norlalin.htd.android.lib.pageindicator.CirclePageIndicator;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;

import java.util.ArrayList;
import java.util.List;

public class ValidityRegionCarouselFragment extends BaseFragment implements ApiValueListener {

	/**
	 * Set from the arguments in onCreate; passed to the task and shown in the start text.
	 */
	private String region;

	ViewPager pager;

	private TextView startText;
	private TextView detailsText;
	Spinner spinner;

	private CirclePageIndicator pageIndicator;

	private Button confirmButton;

	public static ValidityRegionCarouselFragment newInstance(String region) {
		Bundle args = new Bundle();
		// Kept in the arguments so onCreate can read it; creating the fragment without newInstance
		// leaves getArguments null.
		args.putString("extra_region", region);
		ValidityRegionCarouselFragment fragment = new ValidityRegionCarouselFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		Bundle bundle = this.getArguments();
		region = bundle.getString("extra_region");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.frag_image_carousel, container, false);
		pager = (ViewPager) view.findViewById(R.id.pager);
		startText = (TextView)view.findViewById(R.id.start_text);
		detailsText = (TextView) view.findViewById(R.id.details_text);
		spinner = (Spinner) view.findViewById(R.id.pager_item_spinner);
		confirmButton = (Button) view.findViewById(R.id.btn_confirm);

		// Both stay hidden until populate receives a non-empty list.
		confirmButton.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		spinner.setOnItemSelectedListener(new TabSpinnerListener(this));

		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		pager.addOnPageChangeListener(new PagePageChangeListener(this));

		// Loaded asynchronously; results arrive through setValue.
		RegionListTask regionListTask = new RegionListTask(this, getContext(), region);
		regionListTask.execute(new String[0]);

		return view;
	}

	@Override
	public void setText(String key, String value) {
		// nothing to do here...
	}

	@Override
	public void setValue(String key, Object data) {
		// The data is cast unchecked to a list of string pairs; the key is passed on as the tag.
		onRegionsLoaded(key, (List<Pair<String, String>>) data);
	}

	@Override
	public BaseFragment reset() {
		return null;
	}

	@Override
	public String getTAG() {
		return "SelectValidityRegion";
	}

	private void populate(List<Pair<String, String>> validityAreas) {

		ArrayList<String> spinnerItems = new ArrayList<>();
		ArrayList<String> tabItems = new ArrayList<>();
		// Tab and spinner entries share the same index for each region.
		for (Pair<String, String> values : validityAreas) {
			tabItems.add(values.first);
			spinnerItems.add(getString(R.string.valid_in_region) + values.second);
		}

		ArrayAdapter spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item_aligned, spinnerItems);
		spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_item_two_lines);

		// With an empty list, the button, spinner and texts stay as initialized, but the empty
		// adapters below are still attached.
		if(tabItems.size() > 0) {
			confirmButton.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.VISIBLE);
			startText.setText(getText(R.string.vba_start) + " " + region);
			detailsText.setText(R.string.select_region_hint);
			// The listener receives the full list of regions.
			confirmButton.setOnClickListener(new NextClickListener(this, validityAreas));
		}

		spinner.setAdapter(spinnerAdapter);

		pager.setAdapter(new FragmentTabAdapter(getChildFragmentManager(), tabItems));
		pageIndicator.setViewPager(pager);

		// set headline
		KvpConfig2 kvpConfig  = KvpConfig2.getInstance(getActivity());
		// Same header rule as the zone selection: the label row comes from the first filter value.
		int        paramValue = GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]);
		updateHeader(kvpConfig.getLabel(paramValue, 1));
	}

	public void onRegionsLoaded(final String tag, final List<Pair<String, String>> currentValidityAreas) {
		// Ignores results that arrive after the fragment is detached, when its views and context
		// may be gone.
		if (isAdded()) {
			populate(currentValidityAreas);
		}
	}


}
