/*
 * Shows one saved GPX track as a row with its name, its route length in kilometres and, when the
 * track id is all digits, a saved date and time. init looks up four TextViews once, and
 * refreshView fills them from the stored track. setPersistentGpxTrack stores the track and redraws
 * at once. Each write is skipped when its TextView is missing from the layout.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;

public class PersistentGpxTrackView extends ResourceBasedView {
	/**
	 * Null until setPersistentGpxTrack is called; while it is null refreshView changes nothing.
	 */
	private PersistentGpxTrack pGpxTrack;

	private TextView gpxLabel;

	private TextView gpxDistance;

    private TextView savedDate;

    private TextView savedTime;

	public PersistentGpxTrackView(Context context) {
		super(context);
		this.init(R.layout.persistent_gpx_bundle_view);
	}

	public PersistentGpxTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(R.layout.persistent_gpx_bundle_view);
	}

	public PersistentGpxTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(R.layout.persistent_gpx_bundle_view);
	}

	@Override
	protected void init(int layoutID) {
		super.init(layoutID);

		// These lookups run after super.init; a child missing from the layout leaves its field
		// null, and refreshView then skips that field.
		this.gpxLabel = (TextView) this.findView(R.id.persistent_gpx_bundle_label);
		this.gpxDistance = (TextView) this.findView(R.id.persistent_gpx_bundle_distance);
        this.savedDate = (TextView) this.findView(R.id.saved_date);
        this.savedTime = (TextView) this.findView(R.id.saved_time);
	}

	@Override
	protected void refreshView() {
		if (this.pGpxTrack != null) {
			if (this.gpxLabel != null) {
                GPXTrack gpxTrack = this.pGpxTrack.getGpxTrack();
                String labelText = gpxTrack.getName();
				this.gpxLabel.setText(labelText);
			}

			if (this.gpxDistance != null) {
				// The "0.#" pattern keeps at most one decimal and drops a trailing zero.
				DecimalFormat df = new DecimalFormat("0.#");
                // The track becomes a route for the configured map, and its estimated length is
                // divided by 1000, so 12345 gives "12.3 km" and 12000 gives "12 km".
                String distanceText = df.format(this.pGpxTrack.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength() / 1000d) + " km";
				this.gpxDistance.setText(distanceText);
			}

            // matches needs the whole id to be digits, so an empty or mixed id skips both fields
            // and leaves their old text in place; a numeric id is parsed as a long and formatted
            // twice by DateTimeHelper.
            if (pGpxTrack.getId().matches("[0-9]+")) {
                if (this.savedDate != null) {
                    this.savedDate.setText(DateTimeHelper.getDateString(Long.parseLong(pGpxTrack.getId()), "dd.MM.yyyy"));
                }

                if (this.savedTime != null) {
                    this.savedTime.setText(DateTimeHelper.getDateString(Long.parseLong(pGpxTrack.getId()), "HH:mm"));
                }
            }
		}
	}

	public PersistentGpxTrack getPersistentGpxTrack() {
		return this.pGpxTrack;
	}

	public void setPersistentGpxTrack(PersistentGpxTrack pGpxTrack) {
		// The field must be set before refreshView, which reads it.
		this.pGpxTrack = pGpxTrack;
		this.refreshView();
	}
}
