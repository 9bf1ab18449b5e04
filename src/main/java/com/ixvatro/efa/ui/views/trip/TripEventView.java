/*
 * Builds and refreshes one row per trip step. The constructor inflates a layout and looks up each
 * part. setTripEvent and setIsMajorEvent store their value and call refreshView, which writes
 * every part that is present from the TripEvent. refreshView then hands the row to the one
 * TripEventViewCustomizer from AppConfig. Every part is null when the layout lacks its id, so each
 * one is checked before use.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

/**
 * One step of a trip (a TripEvent) in the trip details: action and place, time with date and
 * delay, distance, the line taken, and an icon for each configured property the step has. Major
 * steps are set in bold; minor ones (turn instructions) are indented. The app's
 * TripEventViewCustomizer has the last word. Any part missing from the layout is left out.
 */
public class TripEventView extends FrameLayout {
	private TripEvent tripEvent;
	private boolean isMajorEvent = true;
	private final ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();
	private ImageView actionIcon;
	private TextView actionName;
	private TextView distance;
	private TextView time;
	private TextView date;
	private TextView realtimeText;
	private ImageView realtimeIcon;
	private TextView line;
	private ViewGroup propertyIcons;

	public TripEventView(Context context) {
		this(context, R.layout.trip_event_view);
	}

	/**
	 * inflate with attachToRoot true returns this view itself, so the lookups search the inflated
	 * children. A layout without some id leaves that field null, which refreshView tolerates.
	 */
	public TripEventView(Context context, int layoutID) {
		super(context);
		View v = LayoutInflater.from(context).inflate(layoutID, this, true);
		actionIcon = (ImageView) v.findViewById(R.id.trip_event_action_icon);
		actionName = (TextView) v.findViewById(R.id.trip_event_action_name);
		distance = (TextView) v.findViewById(R.id.trip_event_distance);
		time = (TextView) v.findViewById(R.id.trip_event_time);
		date = (TextView) v.findViewById(R.id.trip_event_date);
		realtimeText = (TextView) v.findViewById(R.id.trip_event_realtime_text);
		realtimeIcon = (ImageView) v.findViewById(R.id.trip_event_realtime_icon);
		line = (TextView) v.findViewById(R.id.trip_event_line);
		propertyIcons = (ViewGroup) v.findViewById(R.id.trip_event_property_icons);
	}

	/**
	 * A view per major step of the trip (its turn instructions stay child events), each with icons
	 * for the properties AppConfig.TripEvents_ShowIconsForProperties names.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip) {
		ArrayList<TripEventView> views = new ArrayList<TripEventView>();
		// The property names go in before setTripEvent, because setTripEvent refreshes at once and
		// names added later would not show until another refresh. A null
		// TripEvents_ShowIconsForProperties leaves every row without property icons.
		for (TripEvent event : TripEvent.generateFromTrip(trip, false)) {
			TripEventView view = new TripEventView(context);
			if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null)
				for (String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties)
					view.getPropertiesToShowIconsFor().add(property);
			view.setTripEvent(event);
			views.add(view);
		}
		return views;
	}

	/** Attribute names of the step: an attribute "true" or "1" shows the icon of that name. */
	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	public TextView getActionName() {
		return actionName;
	}

	public TextView getDistance() {
		return distance;
	}

	public TextView getDate() {
		return date;
	}

	public TextView getRealtimeText() {
		return realtimeText;
	}

	public ImageView getRealtimeIcon() {
		return realtimeIcon;
	}

	/**
	 * refreshView never touches actionIcon, so an icon set here stays through later refreshes;
	 * nothing happens when the layout has no such view.
	 */
	public void setActionIcon(Bitmap icon) {
		if (actionIcon != null) {
			actionIcon.setImageBitmap(icon);
			actionIcon.setVisibility(VISIBLE);
		}
	}

	public void setIsMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
		refreshView();
	}

	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		refreshView();
	}

	/** A distance in metres as text: "350 m", from a kilometre on "1,2 km"; empty when unknown. */
	static String formatDistance(int metres) {
		// Examples: 1000 gives "1,0 km", and 0 or -1 give "". The GERMANY locale fixes the comma
		// as separator whatever the device locale.
		if (metres <= 0)
			return "";
		if (metres < 1000)
			return metres + " m";
		return String.format(java.util.Locale.GERMANY, "%.1f km", metres / 1000.0);
	}

	protected void refreshView() {
		if (tripEvent == null)
			return;
		if (actionName != null) {
			// Example: action name ENTER with place Hbf looks up "TripAction.ENTER.WithLocation"
			// first, then "TripAction.ENTER". With neither translated, the raw action name is
			// shown. The place is appended after a space either way.
			String key = "TripAction." + tripEvent.getActionName();
			String place = tripEvent.getLocationText();
			boolean hasPlace = place != null && place.length() > 0;
			if (hasPlace && I18n.has(key + ".WithLocation"))
				key += ".WithLocation";
			String text = I18n.has(key) ? I18n.get(key) : tripEvent.getActionName();
			if (hasPlace)
				text += " " + place;
			actionName.setText(text);
			actionName.setTypeface(null, isMajorEvent ? Typeface.BOLD : Typeface.NORMAL);
		}
		// Minor steps get 24 dp of left padding. Major steps reset it to 0, so a row switched back
		// to major loses the indent.
		setPadding(isMajorEvent ? 0 : UIHelper.convertDpToPixelAsInt(24, getContext()), 0, 0, 0);
		if (distance != null)
			distance.setText(formatDistance(tripEvent.getDistance()));
		// -1 marks an unknown time: the time text is blanked, and no date or delay is shown.
		long t = tripEvent.getTime();
		if (time != null)
			time.setText(t == -1 ? "" : DateTimeHelper.getTimeString(t, "HH:mm"));
		if (date != null) {
			// The date appears only when the step's calendar day differs from today's, such as the
			// steps after midnight of a trip begun before it.
			boolean otherDay = t != -1 && DateTimeHelper.getDateAsInt(t) != DateTimeHelper.getDateAsInt(DateTimeHelper.now());
			date.setText(otherDay ? DateTimeHelper.getDateString(t, "dd.MM.") : "");
			date.setVisibility(otherDay ? VISIBLE : GONE);
		}
		boolean realtime = tripEvent.isRealtimeMonitored() && t != -1 && tripEvent.getPlannedTime() != -1;
		// Whole minutes, truncated toward zero: 150 s late gives "+2", 90 s early gives "-1", on
		// time gives "+0".
		long delay = realtime ? (t - tripEvent.getPlannedTime()) / 60000 : 0;
		if (realtimeText != null) {
			realtimeText.setText(realtime ? (delay >= 0 ? "+" : "") + delay : "");
			realtimeText.setVisibility(realtime ? VISIBLE : GONE);
		}
		if (realtimeIcon != null)
			realtimeIcon.setVisibility(realtime ? VISIBLE : GONE);
		if (line != null) {
			String lineName = tripEvent.getDisplayLineName();
			// The line appears only on steps that enter a vehicle: the line name, then the
			// translated "towards" word and the direction when there is one.
			if (lineName != null && tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
				if (tripEvent.getTowardsText() != null)
					lineName += " " + I18n.get("towards") + " " + tripEvent.getTowardsText();
				line.setText(lineName);
				line.setVisibility(VISIBLE);
			} else
				line.setVisibility(GONE);
		}
		if (propertyIcons != null) {
			propertyIcons.removeAllViews();
			for (String property : propertiesToShowIconsFor) {
				String value = tripEvent.getAttributes().get(property);
				// Only "true" in any case and "1" count. The bitmap is looked up by the lowercased
				// property name.
				if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
					ImageView icon = new ImageView(getContext());
					icon.setImageBitmap(ImageHelper.getBitmap(getContext(), property.toLowerCase()));
					propertyIcons.addView(icon);
				}
			}
		}

		// This runs last, so the customizer sees everything set above and may override it. One
		// customizer instance serves all rows, and its fields are overwritten for each row just
		// before its refreshView.
		TripEventViewCustomizer customizer = AppConfig.getInstance().TripEventView_Customizer;
		if (customizer != null) {
			customizer.tripEventView = this;
			customizer.tripEvent = tripEvent;
			customizer.refreshView();
		}
	}
}
