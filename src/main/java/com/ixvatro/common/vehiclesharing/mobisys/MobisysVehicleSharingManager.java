/*
 * Runs each booking process (sign-in, availability query, booking, bookings list) as a Step on a
 * new thread, calling the provider's service through HttpURLConnection with form-encoded
 * parameters and JSON replies. start announces the process on the calling thread; report then
 * posts the finish or the error to the main looper, where it is dropped after onCancel or when no
 * listener is set. A 401 reply clears the stored token and parks the failed Step in pendingType
 * and pendingStep, and the listener sees ERROR_LOGIN_NEEDED. autoLogin then signs in with the
 * stored credentials and reruns that Step under its original name.
 */
package com.ixvatro.common.vehiclesharing.mobisys;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Booking client of the vehicle-sharing provider "mobisys" (AppConfig.VehicleSharingProviders):
 * its booking service at BASE_URL (form parameters in, JSON out) and its sign-in, whose session
 * token is kept in the app preferences (mobility_sessiontoken, mobility_username;
 * PREF_VEHICLE_SHARING_LOGIN holds the login for autoLogin). Each process runs on a thread of its
 * own and is reported to the listener on the main thread by its name (login,
 * prepareVehicleBooking, bookVehicle, getActiveBookings); a session the service doesn't know is
 * reported with the code -18, and autoLogin then repeats the process after signing in again.
 */
public class MobisysVehicleSharingManager implements IVehicleSharingManager {

	/**
	 * Also set as the point type of every station built in getActiveBookings.
	 */
	public static final String TYPE = "mobisys";
	/** The provider's booking service. */
	public static String BASE_URL = "https://booking.mobisys.example/api/";
	/** Reported as http code when the provider asks for a new sign-in. */
	public static final int ERROR_LOGIN_NEEDED = -18;
	/** A booking without a time span starts when it is prepared and lasts this long. */
	public static final long DEFAULT_BOOKING_DURATION = 60 * 60 * 1000L;

	/**
	 * Holds the user and the password joined by a newline; autoLogin splits the value at the first
	 * newline.
	 */
	static final String PREF_LOGIN = "PREF_VEHICLE_SHARING_LOGIN";
	/**
	 * isLoggedIn checks whether this preference exists, and a 401 reply removes it.
	 */
	static final String PREF_TOKEN = "mobility_sessiontoken";
	static final String PREF_USER = "mobility_username";

	/** The work of a process against the booking service. */
	private interface Step {
		/**
		 * Runs on the worker thread; any exception it throws becomes an error report in start.
		 */
		void run() throws Exception;
	}

	/** An error answer of the booking service: its http status, error code and text. */
	private static class ProviderException extends Exception {
		/**
		 * The HTTP status of the failed reply; code is the service's own error code, or 0 when the
		 * reply has none.
		 */
		final int httpCode;
		final int code;

		ProviderException(int httpCode, int code, String message) {
			super(message);
			this.httpCode = httpCode;
			this.code = code;
		}
	}

	private final Handler ui = new Handler(Looper.getMainLooper());
	private VehicleSharingProcessListener listener;
	/**
	 * Kept so that sign-in errors are also shown inside the sign-in view (see reportError).
	 */
	private MobisysBookingView loginView;
	/**
	 * Reset by each start and set by onCancel; while it is set, reports still queued are dropped.
	 */
	private volatile boolean cancelled;
	/** The process that failed for want of a session; autoLogin repeats it. */
	private String pendingType;
	/**
	 * Written on the worker thread when a 401 arrives, then read and cleared by autoLogin.
	 */
	private Step pendingStep;

	@Override
	public void setListener(VehicleSharingProcessListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isLoggedIn() {
		// Only checks that a token is stored, not that the service still accepts it; a later 401
		// removes it.
		return ProfileManager.getInstance().hasAppPreference(PREF_TOKEN);
	}

	@Override
	public int getProviderIconID() {
		return R.drawable.mobisys;
	}

	/** Signs in again with the stored login, then repeats the process that wanted it. */
	@Override
	public void autoLogin() {
		// A split limit of 2 keeps any newline in the password: a stored value of user, newline,
		// "a", newline, "b" gives the password "a", newline, "b".
		final String[] login = ProfileManager.getInstance().getAppPreference(PREF_LOGIN).split("\n", 2);
		// The parked step is captured and cleared before the new process starts, so a 401 during
		// the rerun can park a fresh step.
		final Step repeat = pendingStep;
		// The rerun reports under the failed process's name; with nothing parked, it reports as
		// login.
		String type = pendingType != null ? pendingType : "login";
		pendingType = null;
		pendingStep = null;
		start(type, new Step() {
			@Override
			public void run() throws Exception {
				// Signing in first means the repeated step reads the new token, because token() is
				// called when the step runs.
				signIn(login[0], login[1]);
				if (repeat != null) {
					repeat.run();
				}
			}
		});
	}

	/** Signs in with the login the sign-in view sends. */
	public void login(final String user, final String password) {
		start("login", new Step() {
			@Override
			public void run() throws Exception {
				signIn(user, password);
			}
		});
	}

	private void signIn(String user, String password) throws Exception {
		JSONObject reply = call("login", "user=" + encode(user) + "&password=" + encode(password), true);
		ProfileManager profile = ProfileManager.getInstance();
		// If the reply has no token, getString throws before anything is stored, and start reports
		// the failure with http code -1.
		profile.setAppPreference(PREF_TOKEN, reply.getString("token"));
		profile.setAppPreference(PREF_USER, user);
		profile.setAppPreference(PREF_LOGIN, user + "\n" + password);
	}

	/** Asks the service for a vehicle of the place free for the time span, kept in the booking. */
	@Override
	public void prepareVehicleBooking(final VehicleBookingData bookingData) {
		// A start time of 0 means no span was chosen, so the booking runs from now for one hour;
		// for example, now = 1,000,000 gives to = 4,600,000. This is set on the calling thread,
		// before the request is made.
		if (bookingData.getTimeFrom() == 0) {
			long now = System.currentTimeMillis();
			bookingData.setTimeFrom(now);
			bookingData.setTimeTo(now + DEFAULT_BOOKING_DURATION);
		}
		start("prepareVehicleBooking", new Step() {
			@Override
			public void run() throws Exception {
				// If the reply offers no vehicle, this throws and the booking keeps its previous
				// vehicle.
				JSONObject vehicle = call("availability", bookingParameters(bookingData), false).getJSONObject("vehicle");
				bookingData.setVehicle(vehicle.getString("id"), vehicle.getString("name"));
			}
		});
	}

	/** Books the prepared vehicle for the time span. */
	@Override
	public void bookVehicle(final VehicleBookingData bookingData) {
		start("bookVehicle", new Step() {
			@Override
			public void run() throws Exception {
				// Sends the vehicle id set by prepareVehicleBooking; encode sends a null id as an
				// empty value.
				call("booking", bookingParameters(bookingData) + "&vehicle=" + encode(bookingData.getVehicleID()), true);
			}
		});
	}

	@Override
	public void getActiveBookings(final ArrayList<VehicleBookingData> bookings) {
		start("getActiveBookings", new Step() {
			@Override
			public void run() throws Exception {
				JSONArray list = call("bookings", "token=" + encode(token()), false).getJSONArray("bookings");
				// Entries are added to the caller's list on the worker thread before the finish is
				// posted. A malformed entry ends the loop with the earlier entries already added,
				// and an error is reported.
				for (int i = 0; i < list.length(); i++) {
					JSONObject booking = list.getJSONObject(i);
					Odv station = new Odv();
					station.setID(booking.getString("station"));
					station.setName(booking.getString("stationName"));
					station.setPlaceName(booking.getString("place"));
					station.setCoords(booking.getDouble("x"), booking.getDouble("y"));
					station.setType(TYPE);
					VehicleBookingData data = new VehicleBookingData(station);
					data.setTimeFrom(booking.getLong("from"));
					data.setTimeTo(booking.getLong("to"));
					data.setVehicle(booking.getString("vehicle"), booking.getString("vehicleName"));
					bookings.add(data);
				}
			}
		});
	}

	/** Cancelling the progress dialog drops the reports of the running process. */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The worker thread keeps running; only the reports still queued are suppressed, until the
		// next start clears the flag.
		cancelled = true;
	}

	@Override
	public AbstractVehicleBookingView createBookingOverviewView(Context context, VehicleBookingData bookingData,
			View.OnClickListener listener) {
		MobisysBookingView view = new MobisysBookingView(context);
		Odv station = bookingData.getOdv();
		view.addText(station.getFullName());
		// freePlaces stays at -1 until it is set, so the count line appears only when a value is
		// present; 3.0 is shown as 3 after the int cast.
		if (station.getCoordInfoDetails() != null && station.getCoordInfoDetails().realTimeInfo.freePlaces != -1) {
			view.addText(context.getString(R.string.vehicle_sharing_free_vehicles,
					(int) station.getCoordInfoDetails().realTimeInfo.freePlaces));
		}
		// The time line is left out while no span is chosen.
		if (bookingData.getTimeFrom() != 0) {
			view.addText(timeSpan(bookingData));
		}
		view.addButton(R.string.vehicle_sharing_book, listener);
		return view;
	}

	@Override
	public AbstractVehicleBookingView createBookingConfirmationView(Context context, VehicleBookingData bookingData,
			View.OnClickListener listener) {
		MobisysBookingView view = new MobisysBookingView(context);
		view.addText(context.getString(R.string.vehicle_sharing_offered, bookingData.getVehicleName(),
				bookingData.getOdv().getFullName()));
		view.addText(timeSpan(bookingData));
		view.addButton(R.string.vehicle_sharing_confirm, listener);
		return view;
	}

	@Override
	public AbstractVehicleBookingView createBookingLoginView(Context context, String type,
			VehicleSharingProcessListener listener) {
		// Replaces any listener set before, so sign-in and all later processes report to this one.
		setListener(listener);
		loginView = new MobisysBookingView(context);
		final EditText user = loginView.addField(R.id.vehicle_sharing_user, R.string.vehicle_sharing_user,
				InputType.TYPE_CLASS_TEXT);
		final EditText password = loginView.addField(R.id.vehicle_sharing_password, R.string.vehicle_sharing_password,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginView.addButton(R.string.login, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field texts are read when the button is clicked, not when the view is built.
				login(user.getText().toString(), password.getText().toString());
			}
		});
		return loginView;
	}

	private static String timeSpan(VehicleBookingData bookingData) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return format.format(new Date(bookingData.getTimeFrom())) + " - " + format.format(new Date(bookingData.getTimeTo()));
	}

	private static String token() {
		// With no stored token, requests go out with an empty token and the service's answer is
		// reported like any other.
		return ProfileManager.getInstance().getAppPreference(PREF_TOKEN, "");
	}

	private static String bookingParameters(VehicleBookingData bookingData) throws Exception {
		return "token=" + encode(token()) + "&station=" + encode(bookingData.getOdv().getID()) + "&from="
				+ bookingData.getTimeFrom() + "&to=" + bookingData.getTimeTo();
	}

	private static String encode(String value) throws Exception {
		// A null value is sent as an empty string, not as the text "null".
		return URLEncoder.encode(value != null ? value : "", "UTF-8");
	}

	/** One call of the booking service; an answer other than 200 is thrown as ProviderException. */
	private static JSONObject call(String operation, String parameters, boolean post) throws Exception {
		// For GET the parameters go into the query string; for POST the URL is just the operation
		// and the parameters go in the body.
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + operation + (post ? "" : "?" + parameters))
				.openConnection();
		conn.setConnectTimeout(HttpRequest.CONNECTION_TIMEOUT);
		conn.setReadTimeout(HttpRequest.CONNECTION_TIMEOUT);
		if (post) {
			// setDoOutput has to come before getOutputStream, and writing a body makes
			// HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(parameters.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		// Statuses of 400 and above are read from the error stream, because getInputStream throws
		// for them.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		// With no body, the reply parses as an empty object, so the error carries code 0 and the
		// text "HTTP " followed by the status.
		JSONObject reply = new JSONObject(in != null ? new String(HttpRequest.readStreamToArray(in), "UTF-8") : "{}");
		// Any status other than 200, including other 2xx statuses, is thrown with the parsed code
		// and message.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new ProviderException(status, reply.optInt("code"), reply.optString("message", "HTTP " + status));
		}
		return reply;
	}

	/** Started on the main thread: the start is told before any end can be. */
	private void start(final String type, final Step step) {
		cancelled = false;
		// Called synchronously on the caller's thread, so onProcessStarted comes before any posted
		// finish or error.
		if (listener != null) {
			listener.onProcessStarted(type);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					step.run();
					report(new Runnable() {
						@Override
						public void run() {
							listener.onProcessFinished(type);
						}
					});
				} catch (ProviderException e) {
					int httpCode = e.httpCode;
					// A 401 drops the token, so isLoggedIn turns false, and parks the step so
					// autoLogin can repeat it.
					if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						ProfileManager.getInstance().removeAppPreference(PREF_TOKEN);
						pendingType = type;
						pendingStep = step;
						httpCode = ERROR_LOGIN_NEEDED;
					}
					reportError(type, httpCode, e.code, e.getMessage());
				} catch (Exception e) {
					// Network, JSON and encoding failures carry http code -1 and code 0; a null
					// message becomes the text "null".
					reportError(type, -1, 0, String.valueOf(e.getMessage()));
				}
			}
		}).start();
	}

	private void reportError(final String type, final int httpCode, final int code, final String message) {
		report(new Runnable() {
			@Override
			public void run() {
				// A failure named login is also shown in the sign-in view, including an autoLogin
				// that had nothing parked.
				if (type.equals("login") && loginView != null) {
					loginView.showError(message);
				}
				listener.onProcessError(type, httpCode, code, message);
			}
		});
	}

	private void report(final Runnable callback) {
		ui.post(new Runnable() {
			@Override
			public void run() {
				// The check runs on the main thread when the report executes, so a cancel made
				// after posting still drops it.
				if (!cancelled && listener != null) {
					callback.run();
				}
			}
		});
	}
}
