/*
 * Checks the device clock against the NTP pool server 0.de.pool.ntp.org in the background and
 * passes the result to the BooleanListener on the UI thread.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.SntpClient;
import de.norlalin.htd.android.lib.system.BooleanListener;

import java.util.Calendar;

public class SntpClientTask extends AsyncTask<Void, Void, Void> {

	/**
	 * True when the clocks differ by less than 30 seconds, and also when the server cannot be
	 * reached.
	 */
	boolean synced = false;
	private BooleanListener callback;

	public SntpClientTask(final BooleanListener callback) {

		this.callback = callback;
	}

	@Override
	protected Void doInBackground(final Void... params) {

		AppLog.debug("SntpClientTask", "start backgroundTask: synchronize with sntp client");
		final SntpClient sntpClient = new SntpClient();
		if (sntpClient.requestTime("0.de.pool.ntp.org", 5000)) {

			final Calendar cal1 = Calendar.getInstance();
			final Calendar cal2 = Calendar.getInstance();
			try {
				cal2.setTimeInMillis(sntpClient.getTime());
				AppLog.debug("SntpClientTask", "ntp " + Long.toString(cal2.getTimeInMillis()));
				AppLog.debug("SntpClientTask", "dev " + Long.toString(cal1.getTimeInMillis()));
				AppLog.debug("SntpClientTask", "diff " + Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis()));
				// A device 12 seconds behind gives a difference of 12000 and counts as synced,
				// while one 45 seconds off gives 45000 and does not.
				if (Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis()) < 30000) {
					synced = true;
				}
			} catch (final Exception e) {
				AppLog.error("SntpClientTask", "Unexpected error: ", e);
				synced = false;
			}
		} else {
			AppLog.debug("SntpClientTask", "TimeServer nicht erreichbar... Counter läuft trotzdem los!!!");
			synced = true;
		}

		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		// The callback is called without a null check, so a listener must be passed.
		callback.onStateChanged(synced);
	}

}
