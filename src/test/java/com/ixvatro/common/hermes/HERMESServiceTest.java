/*
 * Records every HERMESService callback as two entries, the header and its first data argument, and
 * writes the header's name into the notification bar. It then calls `locateOnRoute` once with a
 * position and once with null.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.TwoReturnValues;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HERMESServiceTest {

	public static class RecordingHermesService extends HERMESService {
		/**
		 * Two entries per callback: the header, then the first data argument or null.
		 */
		final List<Object> events = new ArrayList<Object>();

		@Override
		public void onSomethingHappened(MessageHeaders msg, Object... data) {
			events.add(msg);
			events.add(data.length > 0 ? data[0] : null);
			// Every callback updates the same notification, so only the text of the last one
			// remains.
			updateNotficationbar(msg.name());
		}

		@Override
		protected int getIconResId() {
			return android.R.drawable.ic_dialog_map;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reportsTheClosestPointOnTheRouteInMetresAndShowsIt() {
		RecordingHermesService service = Robolectric.setupService(RecordingHermesService.class);
		Route route = new Route("MRCV");
		// The route runs along y 12000000 from x 0 to 2000. The position at (1500, 12000100)
		// therefore projects onto (1500, 12000000), 100 units away.
		route.addPoint(0, 12000000);
		route.addPoint(1000, 12000000);
		route.addPoint(2000, 12000000);
		Odv position = new Odv(1500, 12000100);
		position.setMapName("MRCV");

		service.locateOnRoute(position, route);
		// A null position yields NO_CURRENT_POSITION instead of a closest point.
		service.locateOnRoute(null, route);

		assertEquals(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, service.events.get(0));
		TwoReturnValues<RoutePoint, Double> closest = (TwoReturnValues<RoutePoint, Double>) service.events.get(1);
		assertEquals(1500, closest.firstValue.getX(), 1e-6);
		assertEquals(12000000, closest.firstValue.getY(), 1e-6);
		// On the equator one Mercator unit is one metre.
		assertEquals(100, closest.secondValue, 1);
		assertEquals(HermesListener.MessageHeaders.NO_CURRENT_POSITION, service.events.get(2));

		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("NO_CURRENT_POSITION", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
