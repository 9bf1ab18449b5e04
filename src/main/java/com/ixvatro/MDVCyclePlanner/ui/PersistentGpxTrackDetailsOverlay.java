package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;

/**
 * Shows one saved GPX track, taken from the global value "SelectedPersistentGpxTrack" when the
 * overlay is built, as a summary view with back, share, map and delete buttons. Each button turns
 * into a Command for the overlay listener. Share and delete send the whole PersistentGpxTrack
 * under "PERSISTENT_GPX_TRACK", and the map button sends only its GPX track under "GPX_TRACK". The
 * global value must be set before construction, because it is read only once.
 */
public class PersistentGpxTrackDetailsOverlay extends OverlayView {
	private Button backButton;
	private Button shareButton, mapButton, deleteButton;
	private PersistentGpxTrack persistentGpxTrack;

	public PersistentGpxTrackDetailsOverlay(Context context) {
		super(context);
		init(R.layout.gpx_bundle_details_overlay);
	}

	public PersistentGpxTrackDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.gpx_bundle_details_overlay);
	}

	public PersistentGpxTrackDetailsOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.gpx_bundle_details_overlay);
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.TripDetails");
	}

	private void init(int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);

		// Read once here, so selecting another track later needs a new overlay.
		persistentGpxTrack = (PersistentGpxTrack) GlobalDataManager.getInstance()
				.getGlobalValue("SelectedPersistentGpxTrack");

		backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is closed first and RESET_MAP is sent afterwards, and both happen
				// only when a listener is attached.
				if (getOverlayListener() != null) {
					getOverlayListener().onCloseOverlay(PersistentGpxTrackDetailsOverlay.this);
					//When clicking back, the map will be reset
					Command cmd = new Command("RESET_MAP");
					getOverlayListener().onCommandTriggered(PersistentGpxTrackDetailsOverlay.this, cmd);
				}
			}
		});

		shareButton = (Button) this.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					Command cmd = new Command("SHARE_GPX");
					cmd.setParameter("PERSISTENT_GPX_TRACK", persistentGpxTrack);
					getOverlayListener().onCommandTriggered(PersistentGpxTrackDetailsOverlay.this, cmd);
				}		
			}
		});
		
		mapButton = (Button) this.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					showGpxTrackOnMap();
				}		
			}
		});
		
		deleteButton = (Button) this.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					deleteGpxTrack();
				}		
			}
		});

		LinearLayout detailsContainer = (LinearLayout) findViewById(R.id.gpx_bundle_details_container);
		// The summary reuses the list-row view class. The hidden container is looked up without a
		// null check, so that view's layout must contain additional_container_right.
		PersistentGpxTrackView gpxTrackSummary = new PersistentGpxTrackView(
				getContext());
		gpxTrackSummary.setPersistentGpxTrack(persistentGpxTrack);
		
		//hide the additional right-hand container of the summary
		gpxTrackSummary.findViewById(R.id.additional_container_right).setVisibility(View.GONE);
		detailsContainer.addView(gpxTrackSummary);

	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}
	
	private void deleteGpxTrack(){
		if (getOverlayListener() != null) {
			Command cmd = new Command("DELETE_GPX_TRACK");
			cmd.setParameter("PERSISTENT_GPX_TRACK", persistentGpxTrack);
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}

	private void showGpxTrackOnMap(){
		if (getOverlayListener() != null) {
			Command cmd = new Command("SHOW_GPX_TRACK_ON_MAP");
			// Calls getGpxTrack on the stored track, so the global value must not have been null
			// at construction.
			cmd.setParameter("GPX_TRACK", persistentGpxTrack.getGpxTrack());
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}
}
