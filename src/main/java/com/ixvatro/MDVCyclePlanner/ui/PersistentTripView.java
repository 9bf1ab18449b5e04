/*
 * Renders one saved trip as a list row. refreshView builds a label from origin, destination and
 * via stops, or falls back to the trip's own label. A single-mode individual-transport trip goes
 * to the ITTripView with one mode badge; any other trip goes to the TripView, whose line badges
 * are moved into this row's FlowLayout. The saved date and time come from the DATETIME_SAVED
 * metadata. Themed routes skip the label, badges and date. setPersistentTrip stores the trip and
 * triggers the redraw; setDescriptionBuilder passes a builder to both child trip views.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;
import com.ixvatro.efa.ui.views.ResourceBasedView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class PersistentTripView extends ResourceBasedView {
	/**
	 * TripView and ITTripView are alternative children; refreshView shows exactly one of them per
	 * trip.
	 */
	private TripView tripView = null;
    private ITTripView itTripView = null;
	private PersistentTrip persistentTrip = null;

	private TextView tripLabel;
    /**
     * Flow of line or mode badges shown under the label, refilled on each refresh.
     */
    private FlowLayout lineList;
    private TextView savedDate;
    private TextView savedTime;
    private boolean isOfflineAvailable;

	public PersistentTripView(Context context) {
		super(context);
		this.init(R.layout.persistent_trip_view);
	}

	public PersistentTripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(R.layout.persistent_trip_view);
	}

	public PersistentTripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(R.layout.persistent_trip_view);
	}

	public PersistentTrip getPersistentTrip() {
		return this.persistentTrip;
	}

	@Override
	protected void init(int layoutID) {
		super.init(layoutID);
		
		this.tripLabel = (TextView) this.findView(R.id.persistent_trip_label);
        // Line list, trip views and saved-time fields come from the same layout; refreshView
        // checks some of them for null before use.
        this.lineList = (FlowLayout) this.findViewById(R.id.lines_group);
		this.tripView = (TripView) this.findView(R.id.pt_trip_view);
        this.itTripView = (ITTripView) this.findView(R.id.it_trip_view);
        this.savedDate = (TextView) this.findView(R.id.saved_date);
        this.savedTime = (TextView) this.findView(R.id.saved_time);
	}

	@Override
	protected void refreshView() {
		if (this.persistentTrip != null) {
            Trip trip = this.persistentTrip.getTrip();

            // Themed routes show no label, line list or saved date (a recycled row is emptied of
            // the trip it showed before); only the trip views are updated.
            boolean isThemedRoute = false;
            if (this.persistentTrip.getMetaData()!=null
                    && this.persistentTrip.getMetaData().get("THEMED_ROUTE")!=null
                    && (boolean)this.persistentTrip.getMetaData().get("THEMED_ROUTE")) {
                isThemedRoute = true;
                this.tripLabel.setText("");
                this.lineList.removeAllViews();
                this.savedDate.setText("");
                this.savedTime.setText("");
            }

			if (this.tripLabel != null && !isThemedRoute) {
                String labelText = "";
                // With partial trips the label is "Origin - Destination", plus a second line of
                // via names. For example, via indices [2, 4] add the via header and then "C - E",
                // where C and E are the origins of partial trips 2 and 4.
                if (trip.getPartialTrips().size() != 0) {
                    labelText = trip.getOrigin().getFullName() + " - " + trip.getDestination().getFullName();
                    if (trip.getViaIndices().size() != 0) {
                        labelText += "<br/>" +  this.getResources().getString(R.string.via_header_text) + " ";
                        for (int i = 0; i < trip.getViaIndices().size(); i++) {
                            PartialTrip viaPt = trip.getPartialTrip(trip.getViaIndices().get(i));
                            if (i != 0) {
                                labelText += " - ";
                            }
                            labelText += viaPt.getOrigin().getFullName();
                        }
                    }
                }

                // Falls back to the trip's own label when the built text is empty or only dashes
                // and spaces, for example when there are no partial trips or every stop name is
                // empty.
                if ("".equals(labelText.replaceAll("-", "").trim()) && this.persistentTrip.getTrip().getLabel() != null && !"".equals(this.persistentTrip.getTrip().getLabel())) {
                    labelText = this.persistentTrip.getTrip().getLabel();
                }

                // Html.fromHtml turns the "<br/>" into a line break; the fallback label is passed
                // through it too.
                this.tripLabel.setText(Html.fromHtml(labelText));
                this.tripLabel.setVisibility(View.VISIBLE);
			}

            // The individual-transport icon is hidden for every trip, whichever child view is
            // shown.
            this.itTripView.findViewById(R.id.it_trip_icon).setVisibility(View.GONE);
            // Only trips that are individual transport and use a single mode take this branch;
            // mixed-mode trips use the TripView below.
            if (this.persistentTrip.getTrip().isIndividualTransportTrip() && !this.persistentTrip.getTrip().containsDifferentMots()) {
                // default means of transport if the trip has no partial trips
                int mot = 107;
                if (this.persistentTrip.getTrip().getPartialTrips().size() > 0) {
                    // The first partial trip's mode stands for the whole trip, since this branch
                    // admits only single-mode trips.
                    mot = this.persistentTrip.getTrip().getPartialTrips().get(0).getMot();
                }

                this.tripView.setVisibility(View.GONE);
                this.itTripView.setVisibility(View.VISIBLE);
                this.itTripView.setRouteThumbnailImage(this.persistentTrip.getImage());
                this.itTripView.setTrip(this.persistentTrip.getTrip());

                // The badge list is rebuilt with one badge for the trip's mode.
                if (this.lineList != null && this.tripView.getLineList() != null && !isThemedRoute) {
                    this.lineList.removeAllViews();

                    ImageWithNameView motView = new ImageWithNameView(this.getContext());
                    motView.setTextSizeSP(16f);
                    motView.setTextColor(this.getContext().getResources().getColor(R.color.trip_view_mot_text_color));
                    String motName = "";
                    // load mot text via resources
                    int motNameId = this.getContext().getResources().getIdentifier("mot" + Integer.toString(mot), "string", this.getContext().getPackageName());
                    if (motNameId > 0) {
                        motName = this.getContext().getResources().getString(motNameId);
                    }
                    motView.setLine(ImageHelper.getMotIcon(this.getContext(), mot), " " + motName);
                    this.lineList.addView(motView);
                    this.lineList.setVisibility(View.VISIBLE);
                }

                if (this.findViewById(R.id.it_trip_label) != null) {
                    // The separate label inside the individual-transport view is shown only for
                    // themed routes, which leave this row's own label empty.
                    this.findViewById(R.id.it_trip_label).setVisibility(isThemedRoute ? View.VISIBLE : View.GONE);
                }

                if (this.findViewById(R.id.it_trip_mot) != null) {
                    // set text
                    ((TextView)this.findViewById(R.id.it_trip_mot)).setText(R.string.bike);
                }
            }
            else {
                this.tripView.setVisibility(View.VISIBLE);
                this.itTripView.setVisibility(View.GONE);
                // The TripView draws its own line list, which is hidden here; its badges appear in
                // this row's FlowLayout instead.
                this.tripView.hideDate = true;
                this.tripView.showDateIfTripIsNotToday = true;
                this.tripView.setTrip(this.persistentTrip.getTrip());
                this.tripView.getLineList().setVisibility(View.GONE);

                if (this.lineList != null && this.tripView.getLineList() != null && !isThemedRoute) {
                    this.lineList.removeAllViews();
                    // Children are first copied into a list, because removing them while indexing
                    // by getChildCount would shift the indices and skip views.
                    ArrayList<View> views = new ArrayList<View>();
                    for (int i=0; i<this.tripView.getLineList().getChildCount(); i++) {
                        views.add(this.tripView.getLineList().getChildAt(i));
                    }
                    for (View v : views) {
                        // Each badge is removed from the TripView's list before it is added here,
                        // because Android refuses to add a view that still has a parent.
                        this.tripView.getLineList().removeView(v);
                        this.lineList.addView(v);
                    }
                    this.lineList.setVisibility(View.VISIBLE);
                }
            }

            if (!isThemedRoute) {
                // The saved timestamp is read from metadata as a long and formatted twice. Without
                // it both fields are hidden, so a reused row shows no stale date.
                if (this.persistentTrip.getMetaData() != null && this.persistentTrip.getMetaData().get("DATETIME_SAVED") != null) {
                    if (this.savedDate != null) {
                        this.savedDate.setText(DateTimeHelper.getDateString((long) this.persistentTrip.getMetaData().get("DATETIME_SAVED"), "dd.MM.yyyy"));
                        this.savedDate.setVisibility(View.VISIBLE);
                    }

                    if (this.savedTime != null) {
                        this.savedTime.setText(DateTimeHelper.getDateString((long) this.persistentTrip.getMetaData().get("DATETIME_SAVED"), "HH:mm"));
                        this.savedTime.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.savedDate != null) {
                        this.savedDate.setVisibility(View.GONE);
                    }

                    if (this.savedTime != null) {
                        this.savedTime.setVisibility(View.GONE);
                    }

                }
            }
		}
	}

    /**
     * Either child may be absent from the layout, so each one is checked before it gets the
     * builder.
     */
    public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
        if (this.itTripView != null)
            this.itTripView.setDescriptionBuilder(descriptionBuilder);
        if (this.tripView != null)
            this.tripView.setDescriptionBuilder(descriptionBuilder);
    }

	/**
	 * Both values are stored before refreshView runs, because refreshView reads the stored trip.
	 */
	public void setPersistentTrip(PersistentTrip persistentTrip, boolean isOfflineAvailable) {
		this.persistentTrip = persistentTrip;
		this.isOfflineAvailable = isOfflineAvailable;
		this.refreshView();
	}

}
