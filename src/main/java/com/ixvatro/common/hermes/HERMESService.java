/*
 * Abstract bound service that follows the user along a route. locateOnRoute finds the closest
 * route point, measures its distance on the globe and reports the result through the service's own
 * onSomethingHappened; when warnings are on, it also shows an off-route notice.
 * setMainActivityClass must be called before updateNotficationbar for the notification to open an
 * activity. All notifications share one id, so each update replaces the previous text, and
 * onDestroy removes it.
 */
package com.ixvatro.common.hermes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

/**
 * HERMES route tracking: locates the current position on the route being followed, tells itself
 * (as HermesListener) what it found, and shows a status line in the notification bar, or a warning
 * while the position lies off the route (if asked to warn); tapping it opens the main activity.
 * Bound through {@link LocalBinder}.
 */
public abstract class HERMESService extends Service implements HermesListener {
	/**
	 * One fixed id is used for both notify and cancel, so there is never more than one HERMES
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 4711;
	private static final String CHANNEL_ID = "HERMES";

	/**
	 * Supports in-process binding only: a client casts the IBinder it receives to LocalBinder and
	 * gets this very service object.
	 */
	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private Class<?> mainActivityClass;
	private String mainActivityAction;
	private boolean offRouteWarning;
	private long minDistance;

	/**
	 * The small icon of the notification.
	 */
	protected abstract int getIconResId();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	/**
	 * Finds the point of the route closest to the position and reports it as
	 * CLOSEST_POINT_ON_ROUTE_CALCULATED with its distance in metres, or NO_CURRENT_POSITION if there
	 * is no position. Position and route are in the same map coordinate system (the position's).
	 * 
	 * @return the point and its distance, or null
	 */
	public TwoReturnValues<RoutePoint, Double> locateOnRoute(Odv position, Route route) {
		// Without a usable position the listener hears NO_CURRENT_POSITION and the caller gets
		// null, and the notification is left as it is. When MathHelper finds no point, nothing is
		// reported at all.
		if (position == null || !position.hasValidCoordinates()) {
			onSomethingHappened(MessageHeaders.NO_CURRENT_POSITION);
			return null;
		}
		TwoReturnValues<RoutePoint, Double> closest = MathHelper.getClosestPointOnRoute(position, route);
		if (closest == null) {
			return null;
		}
		try {
			// Map units are metres only on the equator of a Mercator map: measure on the globe.
			CoordinateTransformer toWgs84 = new CoordinateTransformer(position.getMapName(), "WGS84[DD.ddddd]");
			// Coordinates are built as (x, y) and come back in WGS84 with x as longitude and y as
			// latitude, which is why getY goes first into distanceBetween.
			Coordinate a = toWgs84.transformCoordinate(new Coordinate(position.getCoordX(), position.getCoordY()));
			Coordinate b = toWgs84.transformCoordinate(new Coordinate(closest.firstValue.getX(), closest.firstValue.getY()));
			float[] distance = new float[1];
			Location.distanceBetween(a.getY(), a.getX(), b.getY(), b.getX(), distance);
			// Replaces MathHelper's distance in map units with the geodesic distance in metres
			// that Location.distanceBetween wrote into distance[0].
			closest.secondValue = (double) distance[0];
		} catch (IllegalArgumentException e) {
			// A system not known to the transformer: its units are taken as metres.
		}
		onSomethingHappened(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, closest);
		// Example: with minDistance 50, a distance of 57.8 m shows the warning with 57, because
		// intValue truncates; exactly 50.0 m shows nothing.
		if (offRouteWarning && closest.secondValue > minDistance) {
			updateNotficationbar(getString(R.string.hermes_off_route_warning, closest.secondValue.intValue()));
		}
		return closest;
	}

	/**
	 * Whether locateOnRoute warns, in place of the status line, while the position lies more than
	 * minDistance metres off the route.
	 */
	public void setOffRouteWarning(boolean enabled, long minDistance) {
		this.offRouteWarning = enabled;
		this.minDistance = minDistance;
	}

	/**
	 * The activity the notification opens, started with the given intent action.
	 */
	public void setMainActivityClass(Class<?> mainActivityClass, String action) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityAction = action;
	}

	/**
	 * Shows the text as the HERMES notification, replacing the previous one.
	 */
	public void updateNotficationbar(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
		// From Android O on, a notification needs an existing channel. Creating one with an id
		// that already exists does not add a second channel, so this can run on every update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
		}
		// setOngoing keeps the user from swiping the notification away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(getIconResId())
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(true);
		if (mainActivityClass != null) {
			Intent intent = new Intent(this, mainActivityClass);
			intent.setAction(mainActivityAction);
			// CLEAR_TOP together with SINGLE_TOP brings a running instance of the activity to the
			// front and hands it the intent, instead of stacking a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_IMMUTABLE is required for pending intents from Android 12 on.
			// FLAG_UPDATE_CURRENT makes the existing pending intent carry the latest action.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
