/*
 * Backs the tour list. Each tour row is a reused TourView given its tour and a thumbnail URL, and
 * an empty sentinel Tour at the end of the list is drawn as a load-more button. Every added batch
 * moves that sentinel back to the end, and one click listener serves both the rows and the button.
 * The class also holds the single Volley request queue that the tour detail screens reuse.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Collection;

public class TourListAdapter extends ArrayAdapter<Tour> {

	private View.OnClickListener listener = null;
	/**
	 * Sentinel item recognised in getView with equals, so it must not compare equal to a real
	 * tour.
	 */
	private Tour loadMore;
	private final String imageUrl;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	/**
	 * Shared with TourDetailsOverlay and TourDetailsImageViewPagerAdapter, which reach it through
	 * requestQueue.
	 */
	private static RequestQueue sRequestQueue;

	/** The one request queue of the tour screens, made at first use on the application context. */
	static RequestQueue requestQueue(Context context) {
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sRequestQueue;
	}

	public TourListAdapter(Context context, int textViewResourceId, View.OnClickListener listener) {
		super(context, textViewResourceId);
		this.listener = listener;
		loadMore = new Tour();
	    this.mRequestQueue = requestQueue(getContext());
        this.mImageLoader = new ImageLoader(mRequestQueue,
		new ImageLoader.ImageCache() {
			private final LruCache cache =
					new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return (Bitmap) cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
        
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // The thumbnail template ends at the image id, while the detail screens' template adds a
        // further path segment.
        this.imageUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID";
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tour tour = getItem(position);
         
		// The button row is inflated anew each time rather than reused.
		if (tour.equals(loadMore)){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.load_more_button, null);
			convertView.setOnClickListener(listener);
		}else{
			// A reused button view is not a TourView, so it is replaced instead of being rebound.
			if (convertView == null || (convertView instanceof TourView == false)){
	           convertView = new TourView(getContext());
	           convertView.setOnClickListener(listener);
	        }
	       	 ((TourView)convertView).setTour(tour);
	       	 ((TourView)convertView).setThumbnailImageUrl(imageUrl.replace("IMAGE_ID", tour.getPrimaryImageId()), mImageLoader);
		}
		
         return convertView;
	}

	@Override
	public void addAll(Collection collection) {
		// The sentinel is removed first and added back after the new tours. An empty batch leaves
		// it out, so the button disappears once no more tours arrive.
		remove(loadMore);
		if (collection.size() > 0){
			super.addAll(collection);
			add(loadMore);
		}
	}
}
