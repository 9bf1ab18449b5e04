/*
 * Shows one tour as a list row: title, distance, duration, ascent, descent, difficulty, source and
 * a network thumbnail. setTour stores the tour and redraws every field from it. Each branch either
 * sets or clears its field, so a row reused for another tour keeps no leftover text. The thumbnail
 * is set separately, with an image loader supplied by the caller.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;

public class TourView extends ResourceBasedView {

	private TextView tourLabel;
	private TextView distance;
	private TextView duration;
	private TextView ascent;
	private TextView descent;
	private TextView difficulty;
	private TextView category;
	private NetworkImageView thumbnail;
	private Tour tour;
	private TextView tourSource;

	
	public TourView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.tour_view);
	}
	
	public TourView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.tour_view);
	}
	
	public TourView(Context context) {
		super(context);
		init(R.layout.tour_view);	
	}

	@Override
	protected void init(int layoutID){
		// The base init receives the layout id first, and the lookups below expect its views to be
		// present.
		super.init(layoutID);
		
		this.tourLabel = (TextView)findViewById(R.id.tour_label);
		this.thumbnail = (NetworkImageView)findViewById(R.id.thumbnail);
		this.distance = (TextView)findViewById(R.id.distance);
		this.duration = (TextView)findViewById(R.id.duration);
		this.ascent = (TextView)findViewById(R.id.ascent);
		this.descent = (TextView)findViewById(R.id.descent);
		this.category = (TextView)findViewById(R.id.category);
		this.difficulty = (TextView)findViewById(R.id.difficulty);
		this.tourSource = (TextView)findViewById(R.id.tour_source);
	}
	
	public Tour getTour(){
		return this.tour;
	}
	
	@Override
	protected void refreshView() {
		// A null tour leaves every field unchanged.
		if (this.tour != null){
			this.tourLabel.setText(tour.getTitle());
			// -1 means unknown and clears the field, here and for duration, ascent and descent.
			// For example, 2500 m gives "2.5 km", and 0 or less gives "0 km".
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
				// Minutes to milliseconds: 45 becomes 2,700,000.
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
			
			// Outside the range 1 to 3 the difficulty text is cleared.
			if (tour.getDifficulty() <= 3 && tour.getDifficulty() >= 1){
				this.difficulty.setText(getContext().getString(R.string.difficulty_label) + " " + I18n.get("OutdoorActive.Difficulty." + tour.getDifficulty()));
			}else{
				this.difficulty.setText(null);
			}

			// Source is hidden when the tour has none, so a recycled row does not keep the
			// previous tour's source.
			if (!"".equals(tour.getSourceName())){
				tourSource.setText(tour.getSourceName());
				tourSource.setVisibility(View.VISIBLE);
			}else{
				tourSource.setText(null);
				tourSource.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The field is stored before redrawing because refreshView reads it.
	 */
	public void setTour(Tour tour){
		this.tour = tour;
		refreshView();
	}

	/**
	 * The given loader does the fetching and caching, so rows passed the same loader share its
	 * 20-bitmap cache.
	 */
	public void setThumbnailImageUrl(String url, ImageLoader mImageLoader) {
		thumbnail.setImageUrl(url, mImageLoader);
	}
}
