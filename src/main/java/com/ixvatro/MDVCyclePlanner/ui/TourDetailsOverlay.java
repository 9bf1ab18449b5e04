/*
 * Shows the full details of the tour stored under the global key "SelectedTour": an image gallery
 * with page indicators, key figures, altitude range, difficulty, category, elevation profile, HTML
 * description, source and author. init builds the layout, reads the tour once and wires up the
 * gallery and buttons. onComingToFront fills in the texts and images each time the overlay comes
 * to the front. The buttons act only through the overlay listener, sending commands to reset the
 * map, share the GPX track or show it on the map.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.DecimalFormat;

public class TourDetailsOverlay extends OverlayView implements View.OnClickListener {

	private final static String LOG_TAG = TourDetailsOverlay.class.getSimpleName();
	/**
	 * Read once in init; all later display and commands use this same object.
	 */
	private Tour tour;
	private TextView distance;
	private TextView duration;
	private Button backButton;
	private Button showOnMapButton;
	private Button shareButton;
	private ViewPager imageViewPager;
	private RadioGroup indicatorRadioGroup;
	private TextView tourLabel;
	private TextView ascent;
	private TextView descent;
	private TextView lowestPoint;
	private TextView highestPoint;
	private TextView category;
	private TextView difficulty;
	private NetworkImageView elevationProfile;
	private WebView description;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	private TextView tourSource;
	private NetworkImageView tourSourceLogo;
	private TextView tourAuthor;

	
	public TourDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.tour_details_overlay);
	}
	
	public TourDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.tour_details_overlay);
	}
	
	public TourDetailsOverlay(Context context) {
		super(context);
		init(R.layout.tour_details_overlay);	
	}
	
	/**
	 * Lets a caller inflate a different layout, which must still contain every view id looked up
	 * in init.
	 */
	public TourDetailsOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);	
	}

	private void init(int layoutID){
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(layoutID, null);
		addView(v);
		// The global value must already hold a Tour when the overlay is built, because the adapter
		// setup below dereferences it.
		tour = (Tour)GlobalDataManager.getInstance().getGlobalValue("SelectedTour");

	    this.mRequestQueue = TourListAdapter.requestQueue(getContext());
	    this.mImageLoader = new ImageLoader(mRequestQueue,
				new ImageLoader.ImageCache() {
					// Serves the elevation profile and source logo images and is separate from the
					// gallery adapter's own cache.
					private final LruCache cache =
							new LruCache<String, Bitmap>(20);

					@Override
					public Bitmap getBitmap(String url) {
						return (Bitmap) cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}
				});

		this.imageViewPager = (ViewPager)findViewById(R.id.image_view_pager);
		// The adapter receives the tour's image list directly, so the gallery's page count is that
		// list's size.
		this.imageViewPager.setAdapter(new TourDetailsImageViewPagerAdapter(this.getContext(), this.tour.getImages()));
		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrollStateChanged(int arg) {
	        }
	        @Override
	        public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
	        @Override
	        public void onPageSelected(int page) {   
	        	// The group is read when a page is selected, by which time init has assigned it
	        	// below. It stays empty for a single image, which this check covers.
	        	if (indicatorRadioGroup.getChildCount() != 0){
	        		RadioButton radioButton = (RadioButton)(indicatorRadioGroup.getChildAt(page));
	        		radioButton.setChecked(true);
	        	}
	        }
	   });
		
		this.indicatorRadioGroup = (RadioGroup)findViewById(R.id.indicator_radio_group);
		// Indicators appear only for two or more images, one per image in page order, so page n
		// checks button n. They are disabled so they only mirror swiping and cannot be tapped.
		if (tour.getImages().size() > 1){
			for(int i=0; i<tour.getImages().size(); i++){
				RadioButton radioButton = new RadioButton(getContext());
				radioButton.setPadding(3, 0, 3, 0);
				radioButton.setButtonDrawable(R.drawable.view_pager_indicator);
				radioButton.setEnabled(false);
				indicatorRadioGroup.addView(radioButton);
			}
			
			// The gallery starts on its first page, so that indicator starts checked.
			RadioButton radioButton = (RadioButton)indicatorRadioGroup.getChildAt(0);
			radioButton.setChecked(true);
		}
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// Without a listener the button does nothing. The overlay is closed first, then
	    		// the map reset command is sent through the same listener.
	    		if (getOverlayListener() != null){
	    			getOverlayListener().onCloseOverlay(TourDetailsOverlay.this);
					Command cmd = new Command("RESET_MAP");
					getOverlayListener().onCommandTriggered(TourDetailsOverlay.this, cmd);
	    		}
			}
		});

		shareButton = (Button)findViewById(R.id.share_button);
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		if (getOverlayListener() != null){
	    			Command cmd = new Command("DOWNLOAD_AND_SHARE_GPX_TRACK");
	    			// The whole tour goes with the command so that the receiver can fetch and
	    			// share its track.
	    			cmd.setParameter("TOUR", tour);
	    			getOverlayListener().onCommandTriggered(TourDetailsOverlay.this, cmd);
	    		}
			}
		});

		showOnMapButton = (Button)findViewById(R.id.map_button);
		showOnMapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// showGpxTrackOnMap repeats this listener check.
	    		if (getOverlayListener() != null){
	    			showGpxTrackOnMap();
	    		}
			}
		});
		
		tourLabel = (TextView)findViewById(R.id.tour_label);
		distance = (TextView)findViewById(R.id.distance);
		duration = (TextView)findViewById(R.id.duration);
		ascent = (TextView)findViewById(R.id.ascent);
		descent = (TextView)findViewById(R.id.descent);
		lowestPoint = (TextView)findViewById(R.id.lowest_point);
		highestPoint = (TextView)findViewById(R.id.highest_point);
		category = (TextView)findViewById(R.id.category);
		difficulty = (TextView)findViewById(R.id.difficulty);
		elevationProfile = (NetworkImageView)findViewById(R.id.elevation_profile);
		description = (WebView)findViewById(R.id.description_webview);
		// Set before loading so the description HTML with non-ASCII text renders correctly.
		description.getSettings().setDefaultTextEncodingName("utf-8");
		tourSource = (TextView)findViewById(R.id.tour_source);
		tourSourceLogo = (NetworkImageView)findViewById(R.id.tour_source_logo);
		tourAuthor = (TextView)findViewById(R.id.tour_author);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComingToFront() {
		// Runs on every return to the front, so each field is written again from the tour. Fields
		// not reached by a branch keep whatever they showed before.
		super.onComingToFront();
		
		tourLabel.setText(tour.getTitle());
		
		// A length of -1 means unknown and clears the text. Metres become km with at most one
		// decimal: 12345 gives 12.345, formatted as "12.3 km", and zero or less gives "0 km".
		if (tour.getLength() != -1){
        	DecimalFormat df = new DecimalFormat("#.#");
        	String distanceText = getContext().getString(R.string.outdoor_active_distance) + ": ";
        	if (tour.getLength() > 0) distanceText += df.format(((double)tour.getLength()/1000)) + " km";
        	else distanceText += df.format(0) + " km";  
			this.distance.setText(distanceText);
		}else{
			this.distance.setText(null);
		}

		if (tour.getDuration() != -1){
			// Duration is in minutes and is converted to milliseconds for the helper: 90 gives
			// 90*60*1000 = 5,400,000.
			String durationText = getContext().getString(R.string.outdoor_active_duration) + ": " + DateTimeHelper.getDurationString((long)(tour.getDuration()*60*1000), true);
			this.duration.setText(durationText);
		}else{
			this.duration.setText(null);
		}
		
		if (tour.getAscent() != -1){
			String ascentText = getContext().getString(R.string.outdoor_active_ascent) + ": " + tour.getAscent() + " m";
			this.ascent.setText(ascentText);
		}else{
			this.ascent.setText(null);
		}
		
		if (tour.getDescent() != -1){
			String descentText = getContext().getString(R.string.outdoor_active_descent) + ": " + tour.getDescent() + " m";
			this.descent.setText(descentText);
		}else{
			this.descent.setText(null);
		}
		
		// The altitude range comes from the first track segment only. If that segment has no
		// points, the MAX/MIN starting values remain and both labels keep their old text. For
		// example, altitudes 120.7, 95.2 and 310.9 give lowest 95 m and highest 310 m, because the
		// int cast drops the fraction.
		if (tour.getGpxTrack().getTrackSegments().size() > 0){
			double lowestPointDouble = Integer.MAX_VALUE;
			double highestPointDouble = Integer.MIN_VALUE;
			for (GPXWaypoint wp : tour.getGpxTrack().getTrackSegments().get(0).getTrackPoints()){
				if (wp.getAltitude() > highestPointDouble) highestPointDouble = wp.getAltitude();  
				if (wp.getAltitude() < lowestPointDouble) lowestPointDouble = wp.getAltitude();  
			}
			if (lowestPointDouble != Integer.MAX_VALUE){
				String lowestPointText = getContext().getString(R.string.outdoor_active_lowest_point) + ": " + (int)lowestPointDouble + " m";
				this.lowestPoint.setText(lowestPointText);
			}
			if (highestPointDouble != Integer.MIN_VALUE){
				String highestPointText = getContext().getString(R.string.outdoor_active_highest_point) + ": " + (int)highestPointDouble + " m";
				this.highestPoint.setText(highestPointText);
			}
		}
		
		// Only difficulties 1 to 3 have a translated name, found by appending the number to a
		// fixed key prefix. Other values leave the text as it was.
		if (tour.getDifficulty() <= 3 && tour.getDifficulty() >= 1){
			this.difficulty.setText(getContext().getString(R.string.difficulty_label) + " " + I18n.get("OutdoorActive.Difficulty." + tour.getDifficulty()));
		}

		if (!"".equals(tour.getCategoryName())){
			this.category.setText(getContext().getString(R.string.outdoor_active_category) + ": " + tour.getCategoryName());
			this.category.setVisibility(View.VISIBLE);
		}

		// The profile block is shown only when the tour has a profile image, whose id goes into
		// the same URL template the gallery uses.
		if (!"".equals(tour.getElevationProfileImageId())){
			LinearLayout elevationProfileContainer = (LinearLayout)findViewById(R.id.elevation_profile_container);
			elevationProfileContainer.setVisibility(View.VISIBLE);
		    String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		    String imageUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
			imageUrl = imageUrl.replace("IMAGE_ID", tour.getElevationProfileImageId());
			this.elevationProfile.setImageUrl(imageUrl, mImageLoader);
		}
		
		// Short text and additional text are joined with a line break into one HTML page. When
		// both are empty, the description block is hidden instead.
		if ((tour.getShortText().length()+tour.getAdditionalText().length()) == 0){
			LinearLayout descriptionContainer = (LinearLayout)findViewById(R.id.description_container);
			descriptionContainer.setVisibility(View.GONE);
		}else{
			String html = "<html><body style='margin:0;padding:0;'>" + tour.getShortText() + "<br/>"+ tour.getAdditionalText() + "</body></html>";
			this.description.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		if (!"".equals(tour.getSourceName())){
			String sourceText = getContext().getString(R.string.outdoor_active_source) + " " + tour.getSourceName();
			this.tourSource.setText(sourceText);
			// The source line becomes a link only when a URL exists, and tapping it hands the URL
			// to whichever app can view it.
			if (!"".equals(tour.getSourceUrl())){
				this.tourSource.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(tour.getSourceUrl()));
						getContext().startActivity(i);
					}
				});
			}
			this.tourSource.setVisibility(View.VISIBLE);
		}
		
		// The logo uses the same URL template, filled with the logo's image id.
		if (!"".equals(tour.getSourceLogoImageId())){
		    String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		    String imageUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
			imageUrl = imageUrl.replace("IMAGE_ID", tour.getSourceLogoImageId());
			this.tourSourceLogo.setImageUrl(imageUrl, mImageLoader);
		}
		
		if (!"".equals(tour.getAuthor())){
			String authorText = getContext().getString(R.string.outdoor_active_author) + ": " + tour.getAuthor();
			this.tourAuthor.setText(authorText);
			this.tourAuthor.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void showGpxTrackOnMap(){
		// Sends only the tour's GPX track, not the whole tour, for the receiver to draw.
		if (getOverlayListener() != null){
			Command cmd = new Command("SHOW_GPX_TRACK_ON_MAP");
			cmd.setParameter("GPX_TRACK", this.tour.getGpxTrack());
			getOverlayListener().onCommandTriggered(TourDetailsOverlay.this, cmd);
		}
	}
	
	@Override
	public String getLabel() {
		// Falls back to an empty label when no tour was found.
		return tour != null ? tour.getTitle() : "";
	}
}
