/*
 * Runs on the timer's background thread and hands each tick to the main thread through a Handler
 * bound to the main looper.
 */
package de.norlalin.htd.android.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * One tick of the ticket counter: when the timer fires, the listener is called on the main thread
 * (it redraws the counter and schedules the next tick).
 */
public class CountDownTask extends TimerTask {

	private TaskListener listener = null;

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Copied to a local so the posted runnable calls the listener that was set when the timer
		// fired, even if setListener changes it before the main thread runs; with no listener set,
		// the tick is dropped.
		final TaskListener target = listener;
		if (target != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					target.onFinished();
				}
			});
		}
	}
}
