/*
 * Fills one result-list row from a Trip. setTrip stores the trip and calls refreshView, which
 * writes times, date, duration, length and one icon-and-name view per real leg. Then the
 * description builder and finally the shared TripViewCustomizer may change the row. hideDate,
 * showDateIfTripIsNotToday and the builder are read only during refreshView, so set them before
 * setTrip.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * One trip of a result list: departure and arrival time, date, duration, length, the means of
 * transport of its legs (icon and line name) and an optional description, which a
 * TripViewIndivilualizationBuilder writes. The app's TripViewCustomizer has the last word.
 */
public class TripView extends ResourceBasedView {

	/** Writes the description of a trip row (setDescription) from the row's trip. */
	public interface TripViewIndivilualizationBuilder {
		Map<String, String> getIndividualizationAttributes();

		void setTripDescription(View tripView);
	}

	/** Line names longer than this are cut, with "…". */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 8;

	/** Hide the date; with showDateIfTripIsNotToday it is shown for a trip on another day. */
	public boolean hideDate = false;
	public boolean showDateIfTripIsNotToday = false;

	private Trip trip;
	private TripViewIndivilualizationBuilder descriptionBuilder;
	private TextView times;
	private TextView date;
	private TextView duration;
	private TextView distance;
	private ViewGroup lineList;
	private TextView description;

	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);
	}

	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_view);
	}

	public TripView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_view);
	}

	/**
	 * The views are looked up after super.init and used in refreshView without null checks, so the
	 * layout must contain every id looked up here.
	 */
	@Override
	protected void init(int layoutID) {
		super.init(layoutID);
		times = (TextView) findView(R.id.trip_view_times);
		date = (TextView) findView(R.id.trip_view_date);
		duration = (TextView) findView(R.id.it_trip_duration);
		distance = (TextView) findView(R.id.it_trip_distance);
		lineList = (ViewGroup) findView(R.id.trip_view_lines);
		description = (TextView) findView(R.id.trip_view_description);
	}

	/** The views of the legs' means of transport. */
	public ViewGroup getLineList() {
		return lineList;
	}

	public Trip getTrip() {
		return trip;
	}

	/** Shows the text as HTML; null or empty hides the description. */
	public void setDescription(String text) {
		if (text == null || text.length() == 0) {
			description.setVisibility(GONE);
		} else {
			description.setText(Html.fromHtml(text));
			description.setVisibility(VISIBLE);
		}
	}

	public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		refreshView();
	}

	@Override
	protected void refreshView() {
		if (trip == null)
			return;
		long departure = trip.getRealtimeDepartureStamp();
		long arrival = trip.getRealtimeArrivalStamp();
		times.setText(DateTimeHelper.getTimeString(departure, "HH:mm") + " - " + DateTimeHelper.getTimeString(arrival, "HH:mm"));
		date.setText(DateTimeHelper.getDateString(departure, "dd.MM.yyyy"));
		boolean otherDay = DateTimeHelper.getDateAsInt(departure) != DateTimeHelper.getDateAsInt(DateTimeHelper.now());
		// && binds tighter than ||. The date shows when hideDate is false, or when both flags are
		// set and the departure falls on another day than today.
		date.setVisibility(!hideDate || showDateIfTripIsNotToday && otherDay ? VISIBLE : GONE);

		long d = arrival - departure;
		// A non-positive span is replaced by an estimate from the total length and the first leg's
		// means of transport. A trip without legs keeps the span as computed.
		if (d <= 0 && trip.getPartialTripCount() > 0)
			d = Trip.estimateDuration(trip.getTotalLength(), trip.getPartialTrip(0).getMot());
		duration.setText(AppConfig.getInstance().TripView_ShowDurationWithJustNumbers
				? DateTimeHelper.getDurationStringJustNumbers(d) : DateTimeHelper.getDurationString(d, false));
		// One decimal with the default locale's separator: 1234 m gives 1.2 km or 1,2 km.
		distance.setText(new DecimalFormat("#0.0").format(trip.getTotalLength() / 1000.0) + " km");

		// Cleared first, so that calling setTrip again does not add the legs twice.
		lineList.removeAllViews();
		for (PartialTrip pt : trip.getPartialTrips()) {
			if (pt.isArtificialInterchange())
				continue;
			ImageWithNameView motView = new ImageWithNameView(getContext());
			// The line number comes first and the line name is the fallback. Individual transport
			// legs get an empty name and so show only the icon. A null name becomes empty.
			String name = pt.isIndividualTransport() ? "" : pt.getLine().getNumber();
			if (name == null || name.length() == 0)
				name = pt.isIndividualTransport() ? "" : pt.getLine().getName();
			if (name == null)
				name = "";
			// The limit is static and shared by all rows. Example: "S-Bahn 123X" has 11 characters
			// and becomes "S-Bahn 1…".
			if (name.length() > MAX_MOT_DESCRIPTION_LENGTH)
				name = name.substring(0, MAX_MOT_DESCRIPTION_LENGTH) + "…";
			motView.setLine(ImageHelper.getMotIcon(getContext(), pt.getMot()), name);
			lineList.addView(motView);
		}

		// Without a builder the description is hidden, so a row shown again with another trip does
		// not keep the old text.
		if (descriptionBuilder != null)
			descriptionBuilder.setTripDescription(this);
		else
			setDescription(null);

		// setTripView must come before refreshView, because the customizer reaches the row only
		// through getTripView.
		TripViewCustomizer customizer = AppConfig.getInstance().TripView_Customizer;
		if (customizer != null) {
			customizer.setTripView(this);
			customizer.refreshView();
		}
	}
}
