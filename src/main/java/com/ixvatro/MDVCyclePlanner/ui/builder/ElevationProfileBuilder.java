/*
 * Two static helpers for elevation profiles. One wraps already loaded elevation data in an overlay
 * view. The other requests a profile for a trip, with an image width fitted to the screen and the
 * GL texture limit, and reports the result to a listener.
 */
package com.ixvatro.MDVCyclePlanner.ui.builder;

import android.content.Context;
import android.opengl.GLES10;
import android.view.Display;
import android.view.WindowManager;

import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;

public class ElevationProfileBuilder {
	public static ElevationProfileOverlay createElevationOverlayView(final Context context, final ElevationData data)
	{
		final ElevationProfileOverlay v = new ElevationProfileOverlay(context);
		v.showPleaseWait();
		// Data, image and axis are applied in a runnable queued on the view, all at index 0; null
		// data leaves the overlay empty.
		v.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (data != null)
				{
					v.addElevationData(data, 0);
					if (data.getElevationImage() != null)
						v.setElevationImage(context, data.getElevationImage(), 0);
					if (data.getElevationAxis() != null)
						v.setElevationAxis(context, data.getElevationAxis(), 0);
				}
			}
		});
		v.hidePleaseWait();
		return v;
	}

	public static void requestElevationProfile(Trip trip, AppConfig.EfaConfig efaConfig, final ElevationProfileListener listener, Context context)
	{
		// The request names the trip result by session id, request id and result index.
		TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(), trip.getResultIndex());
		// A base URL set only for trip requests takes precedence over the general one.
		if (efaConfig.TripRequest_BaseUrl != null)
			tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
		else
			tr.setBaseUrl(efaConfig.BaseUrl);
		tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth();
		// Two pixels for every ten length units: for a route length of 5000, that gives 1000.
		double imageWidth = (trip.getRouteLength() / 10d) * 2d;
		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		// The first matching branch wins: a width below the display width is raised to it even
		// when the texture limit is smaller, and the fixed width applies only when the width is at
		// least the display width and the limit reads 0.
		if (imageWidth < displayWidth)
		{
			imageWidth = displayWidth;
		}
		else if (imageWidth > maxSize[0] && maxSize[0] > 0)
		{
			imageWidth = maxSize[0];
		}
		else if(maxSize[0]==0)
		{
			// maximum texture size unknown, use a fixed width
			imageWidth=2048;
		}
		MDVLogger.d("ELEVATIONPROFILE","ImageWidth:"+imageWidth);
		// Height is fixed at 300 and the width is truncated to an int.
		tr.setSize((int)imageWidth, 300, -1, -1);
		tr.setListener(new IHttpListener()
		{
			@Override
			public void onAborted(HttpRequest request)
			{
				// An aborted request passes its return code to the listener.
				if (listener != null)
					listener.onElevationDataError(request.getReturnCode());
			}

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}

			@Override
			public void onResponseReceived(HttpRequest request)
			{
				try
				{
					// Any exception while reading the elevation data is printed, and the listener
					// is not called.
					ElevationData data = ((TripRequestCommandElevationProfile)request).getElevationData();
					if (listener != null)
						listener.onElevationDataLoaded(data);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		tr.start();

	}

	public interface ElevationProfileListener
	{
		public void onElevationDataLoaded(ElevationData elevationData);

		public void onElevationDataError(int errorCode);
	}
}
