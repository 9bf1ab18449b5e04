/*
 * Static Android view helpers. Dp values become whole pixels through the display metrics of the
 * given context, and the separator builder uses that conversion. loadBitmapAsynchronously fetches
 * an image through ImageHelper on a new thread and hands the result to the main looper, because
 * views may only be changed on that thread.
 */
package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ImageHelper;

/**
 * Small UI helpers: dp to pixels, layout parameters, separators, images loaded off the UI thread.
 */
public class UIHelper {

	public static int convertDpToPixelAsInt(float dp, Context context) {
		// applyDimension scales by the screen density and Math.round picks the nearest pixel: 1.5
		// dp at density 2.0 is exactly 3 px, and 1 dp at density 1.5 is 1.5, which rounds to 2.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static int convertDpToPixelAsInt(int dp, Context context) {
		return convertDpToPixelAsInt((float) dp, context);
	}

	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** A 1 dp grey line across its parent. */
	public static View generateSeparatorView(Context context) {
		View v = new View(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				convertDpToPixelAsInt(1, context)));
		v.setBackgroundColor(Color.LTGRAY);
		return v;
	}

	/** Downloads the image on a background thread and then shows it in the view. */
	public static void loadBitmapAsynchronously(final ImageView view, final String url) {
		// The handler is bound to the main looper, so the posted runnable runs on the UI thread
		// whichever thread calls this method.
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = ImageHelper.loadBitmap(url);
				// A null bitmap posts nothing, so the view keeps whatever image it already showed.
				if (b != null) {
					ui.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(b);
						}
					});
				}
			}
		}).start();
	}
}
