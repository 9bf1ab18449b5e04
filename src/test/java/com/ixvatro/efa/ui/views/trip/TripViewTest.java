/*
 * Checks how TripView renders a trip: the time span and duration, one badge per leg with the line
 * name cut to TripView.MAX_MOT_DESCRIPTION_LENGTH, the call to the configured TripViewCustomizer,
 * and when the date row is shown. The customizer set in configure() records every view it
 * refreshes. MAX_MOT_DESCRIPTION_LENGTH is a static field that a test changes, so reset() puts it
 * back after each test.
 */
package com.ixvatro.efa.ui.views.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A trip row of the result list and of the saved trips. */
@RunWith(RobolectricTestRunner.class)
public class TripViewTest {
	/**
	 * The customizer fills this list on each refreshView, in call order.
	 */
	private final ArrayList<TripView> customized = new ArrayList<TripView>();

	@Before
	public void configure() {
		AppConfig.init(new AppConfig() {
		});
		AppConfig.getInstance().TripView_Customizer = new TripViewCustomizer() {
			@Override
			public void refreshView() {
				customized.add(getTripView());
			}
		};
	}

	@After
	public void reset() {
		// 8 is the limit under which the first test expects the line name to be cut to Schnellb….
		TripView.MAX_MOT_DESCRIPTION_LENGTH = 8;
	}

	/**
	 * Builds a 25-minute leg followed by a 5-minute walk of 400, so the whole trip spans 30
	 * minutes from departure.
	 */
	private static Trip trip(long departure) {
		Trip trip = new Trip();
		PartialTrip bus = new PartialTrip();
		bus.setMot(5);
		bus.setLineName("Schnellbus X10 Flughafen");
		bus.getOrigin().setPlannedTime(departure);
		bus.getDestination().setPlannedTime(departure + 25 * 60000);
		trip.addPartialTrip(bus);
		PartialTrip walk = new PartialTrip();
		walk.setMot(100);
		walk.setITDistance(400);
		walk.getOrigin().setPlannedTime(departure + 25 * 60000);
		walk.getDestination().setPlannedTime(departure + 30 * 60000);
		trip.addPartialTrip(walk);
		return trip;
	}

	@Test
	public void showsTimesDurationAndOneBadgePerLegThenLetsTheAppCustomize() {
		TripView view = new TripView(RuntimeEnvironment.getApplication());
		long departure = DateTimeHelper.parseDate("202503010805", "yyyyMMddHHmm");
		view.setTrip(trip(departure));

		// Departure 08:05 plus the 30 minutes of both legs gives the arrival 08:35 and a duration
		// of 30 min.
		assertEquals("08:05 - 08:35", ((TextView) view.findViewById(R.id.trip_view_times)).getText().toString());
		assertEquals("30 min", ((TextView) view.findViewById(R.id.it_trip_duration)).getText().toString());
		// The walk gets a badge of its own, so the line list has two children.
		assertEquals(2, view.getLineList().getChildCount());
		ImageWithNameView bus = (ImageWithNameView) view.getLineList().getChildAt(0);
		// The first 8 characters of the line name, followed by an ellipsis.
		assertEquals("Schnellb…", ((TextView) bus.findViewById(R.id.image_with_name_view_name)).getText().toString());
		// setTrip ran the customizer with this very view.
		assertSame(view, customized.get(0));

		// With no effective limit, the full line name shows.
		TripView.MAX_MOT_DESCRIPTION_LENGTH = Integer.MAX_VALUE;
		view.setTrip(trip(departure));
		bus = (ImageWithNameView) view.getLineList().getChildAt(0);
		assertEquals("Schnellbus X10 Flughafen", ((TextView) bus.findViewById(R.id.image_with_name_view_name)).getText().toString());
	}

	@Test
	public void aHiddenDateShowsAgainOnlyForATripOnAnotherDay() {
		TripView view = new TripView(RuntimeEnvironment.getApplication());
		View date = view.findViewById(R.id.trip_view_date);
		// hideDate removes the date row; showDateIfTripIsNotToday brings it back only when the
		// trip's day differs from today.
		view.hideDate = true;
		view.showDateIfTripIsNotToday = true;

		view.setTrip(trip(DateTimeHelper.now()));
		assertEquals(View.GONE, date.getVisibility());
		// Two days ahead is another day at any time of day, so the result does not depend on when
		// the test runs.
		view.setTrip(trip(DateTimeHelper.now() + 2 * 24 * 3600 * 1000L));
		assertEquals(View.VISIBLE, date.getVisibility());
		view.showDateIfTripIsNotToday = false;
		view.setTrip(trip(DateTimeHelper.now() + 2 * 24 * 3600 * 1000L));
		assertEquals(View.GONE, date.getVisibility());
	}
}
