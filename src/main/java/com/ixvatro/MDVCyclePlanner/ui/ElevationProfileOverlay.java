/*
 * A collapsible overlay that shows an elevation profile image and a table of elevation statistics
 * for a trip. It moves through three states kept in the static currentState string: minimized,
 * profile shown, and profile plus data table. Each tap on the drag area advances that state, and
 * from the data state it asks the overlay listener to hide the whole overlay; after every tap it
 * reports the change to the overlay listener. Callers hand in the statistics with addElevationData
 * and the bitmaps with setElevationImage and setElevationAxis. A tap on the profile image is
 * turned into a distance along the selected trip and sent as an ELEVATION_PROFILE_CLICKED command
 * carrying that point's coordinates.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.text.DecimalFormat;

public class ElevationProfileOverlay extends OverlayView implements View.OnClickListener, View.OnTouchListener {

	public static final String STATE_ELEVATIONPROFILE = "ELEVATIONPROFILE";
	public static final String STATE_ELEVATIONDATA = "ELEVATIONDATA";
	public static final String STATE_MINIMIZED = "MINIMIZED";

	/**
	 * Static, so every instance reads and writes the same state; it starts as STATE_MINIMIZED but
	 * init moves it on through showElevationProfile.
	 */
	public static String currentState = STATE_MINIMIZED;
	private ElevationProfileInteractionListener listener = null;
	private TextView elevationDataInfoView;
	private TextView elevationImageInfoView;
	/**
	 * Read by showElevationData to fill the table and by onTouch to scale a tap into a distance;
	 * while it is null, showElevationData shows the info text in place of the table.
	 */
	private ElevationData elevationData;
	private LinearLayout elevationDataContainer;
	private RelativeLayout elevationScrollerContainer;
	private RelativeLayout elevationScrollerFrame;
	private ImageView dragImage;
	private LinearLayout dragArea;
	private LinearLayout pleaseWaitGroup;
	private TableLayout elevationDataTable;
	private TextView totalLength, totalIncline, totalDecline, totalUpward, totalDownward, originHeight, destinationHeight,
			maxIncline, maxDecline, maxHeight, minHeight;

	public ElevationProfileOverlay(Context context) {
		super(context);
		init(R.layout.elevation_profile_overlay);
	}

	public ElevationProfileOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public ElevationProfileOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.elevation_profile_overlay);
	}

	public ElevationProfileOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.elevation_profile_overlay);
	}

	/**
	 * Only stores the statistics; the table is filled from them on the next showElevationData, not
	 * here.
	 */
	public void addElevationData(ElevationData data, int index) {
		elevationData = data;
	}

	public String getCurrentState() {
		return currentState;
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.Elevation");
	}

	public ElevationProfileInteractionListener getListener() {
		return listener;
	}

	/**
	 * The overlay listener must be set, as it is called without a check; currentState is left as
	 * it is here.
	 */
	public void hideAll() {
		Command cmd = new Command("HIDE_ELEVATION_PROFILE_OVERLAY");
		getOverlayListener().onCommandTriggered(this, cmd);
	}

	/**
	 * The state is set outside the posted Runnable, the same as in the other show and hide
	 * methods.
	 */
	protected void hideElevationData() {
		UI.post(new Runnable() {
			public void run() {
				elevationDataContainer.setVisibility(View.GONE);
				dragImage.setImageResource(R.drawable.elevation_up);
			}
		});
		currentState = STATE_ELEVATIONPROFILE;
	}

	public void hidePleaseWait() {
		UI.post(new Runnable() {
			public void run() {
				pleaseWaitGroup.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Inflates the layout into this overlay, looks up each child view that later methods use,
	 * wires the drag-area tap and ends by showing the profile; the lookups have no null checks, so
	 * a layout passed to the two-argument constructor must provide all these ids.
	 */
	private void init(int layoutID) {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);

		elevationScrollerContainer = (RelativeLayout) findViewById(R.id.elevation_scroller_container);
		elevationImageInfoView = (TextView) elevationScrollerContainer
				.findViewById(R.id.elevation_image_infoview);
		elevationScrollerFrame = (RelativeLayout) findViewById(R.id.elevation_scroller_frame);

		pleaseWaitGroup = (LinearLayout) findViewById(R.id.please_wait_group);

		elevationDataContainer = (LinearLayout) findViewById(R.id.elevation_data_container);
		elevationDataTable = (TableLayout) elevationDataContainer
				.findViewById(R.id.elevation_data_table);

		elevationDataInfoView = (TextView) findViewById(R.id.elevation_data_infoview);
		totalLength = (TextView) findViewById(R.id.length);
		minHeight = (TextView) findViewById(R.id.minHeight);
		maxHeight = (TextView) findViewById(R.id.maxHeight);
		originHeight = (TextView) findViewById(R.id.originHeight);
		destinationHeight = (TextView) findViewById(R.id.destinationHeight);
		totalIncline = (TextView) findViewById(R.id.totalIncline);
		totalDecline = (TextView) findViewById(R.id.totalDecline);
		maxDecline = (TextView) findViewById(R.id.maxDecline);
		maxIncline = (TextView) findViewById(R.id.maxIncline);
		totalUpward = (TextView) findViewById(R.id.totalUpward);
		totalDownward = (TextView) findViewById(R.id.totalDownward);

		dragArea = (LinearLayout) findViewById(R.id.drag_area);
		// Tap cycle: minimized goes to profile, profile goes to profile plus data, and data hides
		// the whole overlay through hideAll; the overlay listener hears of the change only after
		// that step.
		dragArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentState.equals(STATE_ELEVATIONDATA)) {
					hideAll();
				} else if (currentState.equals(STATE_ELEVATIONPROFILE)) {
					showElevationData();
				} else if (currentState.equals(STATE_MINIMIZED)) {
					showElevationProfile();
				}
				if (getOverlayListener() != null) {
					getOverlayListener().onOverlayStateChanged(
							ElevationProfileOverlay.this);
				}
			}
		});
		dragImage = (ImageView) findViewById(R.id.drag_image);

		// Sets currentState to STATE_ELEVATIONPROFILE; if the scroller container holds no
		// ImageView yet, this also opens the data panel, which shows the info text while
		// elevationData is null.
		showElevationProfile();

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();

	}

	/**
	 * ACTION_DOWN is claimed so that the later ACTION_UP reaches this listener. On ACTION_UP over
	 * the profile image, the tap's share of the image width scales the route length. For example,
	 * a tap at x=150 on a 600-pixel-wide image of a 12000 m route gives offset 0.25 and dist 3000.
	 * The route point found at that length becomes the ODV sent in the command.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean res = false;
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			res = true;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			res = false;
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				double offset = e.getX() / iv.getWidth();
				double dist = elevationData.getLength() * offset;
				// The trip comes from the global value "SelectedTrip", not from elevationData, so
				// both must describe the same route for the distance to land on it.
				Trip trip = (Trip) GlobalDataManager.getInstance()
						.getGlobalValue("SelectedTrip");
				RoutePoint rp = trip.findOdvFromLength(dist);
				Odv odv = new Odv();
				odv.setCoords(rp.x, rp.y);
				Command cmd = new Command("ELEVATION_PROFILE_CLICKED");
				cmd.setParameter("ODV", odv);
				getOverlayListener().onCommandTriggered(this, cmd);

			}
			res = true;
		}
		return res;
	}

	/**
	 * The axis goes into the scroller frame, not the scroller container, so it gets no touch
	 * listener and does not count as a profile in showElevationProfile.
	 */
	public void setElevationAxis(final Context context, final Bitmap b,
			final int speed) {
		UI.post(new Runnable() {
			public void run() {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				iv.setImageBitmap(b);
				elevationScrollerFrame.addView(iv);
				ElevationProfileOverlay.this.postInvalidate();
			}
		});

	}

	/**
	 * The profile is inserted at index 0, so it is drawn beneath the container's other children,
	 * and its touches come to onTouch. If the data panel was open, the profile and the data are
	 * shown again so the info text hides and the panel stays open.
	 */
	public void setElevationImage(final Context context, final Bitmap b,
			final int speed) {
		UI.post(new Runnable() {
			public void run() {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				iv.setImageBitmap(b);
				iv.setOnTouchListener(ElevationProfileOverlay.this);
				elevationScrollerContainer.addView(iv, 0);
				ElevationProfileOverlay.this.postInvalidate();
				// showElevationProfile on its own sets STATE_ELEVATIONPROFILE; calling
				// showElevationData after it sets STATE_ELEVATIONDATA again.
				if (currentState.equals(STATE_ELEVATIONDATA)) {
					showElevationProfile();
					showElevationData();
				}
			}
		});
	}

	public void setListener(ElevationProfileInteractionListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills the table from elevationData, or with no data shows the info text in its place; either
	 * way the container opens and the drag arrow points down.
	 */
	protected void showElevationData() {
		UI.post(new Runnable() {
			public void run() {
				if (elevationData != null) {
					elevationDataInfoView.setVisibility(View.GONE);
					elevationDataTable.setVisibility(View.VISIBLE);
					// Length is in metres, so the 0.001 factor with "#0.0" gives kilometres to one
					// decimal, e.g. 12345 becomes "12.3 km".
					DecimalFormat decimalFormat = new DecimalFormat("#0.0");
					String lengthText = decimalFormat
							.format(elevationData.getLength() * 0.001d)
							+ " km";

					totalLength.setText(lengthText);
					// The int casts truncate toward zero, e.g. 99.9 is shown as "99 m".
					minHeight.setText((int) elevationData.getMinHeightMeters()
							+ " m");
					maxHeight.setText((int) elevationData.getMaxHeightMeters()
							+ " m");
					originHeight.setText((int) elevationData
							.getOrigHeightMeter() + " m");
					destinationHeight.setText((int) elevationData
							.getDestHeightMeter() + " m");
					totalDownward.setText((int) elevationData
							.getTotalDownwardMeters() + " m");
					totalUpward.setText((int) elevationData
							.getTotalUpwardMeters() + " m");

					// When the total incline or decline truncates to 0 the whole incline/decline row is
					// hidden and its texts are left unset.
					if ((int) elevationData.getTotalInclineMeter() == 0 ||
							(int) elevationData.getTotalDeclineMeters() == 0) {

						TableRow row = (TableRow) findViewById(R.id.totalInclineDeclineRow);
						row.setVisibility(View.GONE);
					} else {
						totalIncline.setText((int) elevationData
								.getTotalInclineMeter() + " m");
						totalDecline.setText((int) elevationData
								.getTotalDeclineMeters() + " m");
					}

					// Percentages are appended exactly as returned, without the int cast used for
					// the metre values.
					maxIncline.setText(elevationData.getMaxInclinePercent()
							+ "%");
					maxDecline.setText(elevationData.getMaxDeclinePercent()
							+ "%");

				} else {
					elevationDataInfoView.setVisibility(View.VISIBLE);
					elevationDataTable.setVisibility(View.GONE);
				}
				elevationDataContainer.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_down);
			}
		});
		currentState = STATE_ELEVATIONDATA;
	}

	/**
	 * The info text is hidden once any direct child of the scroller container is an ImageView.
	 * Without a profile this also calls showElevationData, which sets currentState to
	 * STATE_ELEVATIONDATA.
	 */
	protected void showElevationProfile() {
		UI.post(new Runnable() {
			public void run() {
				boolean profilePresent = false;
				for (int i = 0; i < elevationScrollerContainer.getChildCount(); i++) {
					if (elevationScrollerContainer.getChildAt(i) instanceof ImageView) {
						profilePresent = true;
					}
				}
				if (profilePresent) {
					elevationImageInfoView.setVisibility(View.GONE);
				} else {
					elevationImageInfoView.setVisibility(View.VISIBLE);
				}
				elevationScrollerFrame.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_up);

				if (!profilePresent) {
					showElevationData();
				}

			}
		});
		currentState = STATE_ELEVATIONPROFILE;
	}

	public void showError(int returnCode) {
	}

	/**
	 * Only toggles the wait indicator; currentState is not touched.
	 */
	public void showPleaseWait() {
		UI.post(new Runnable() {
			public void run() {
				pleaseWaitGroup.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Callback for a tap on the profile, carrying the ODV at the tapped point; it is stored and
	 * read through setListener and getListener.
	 */
	public interface ElevationProfileInteractionListener {
		public void onElevationProfileClicked(ElevationProfileOverlay source,
				Odv odv);


	}

}
