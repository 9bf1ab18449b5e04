/*
 * Supplies the pages of a swipeable gallery of one tour's images. Each page is inflated from a
 * layout, its network image is pointed at a URL built from the active profile's base address and
 * the image's id, and a credit line is composed from the image's author, license and source.
 * Images load through a Volley loader on the shared request queue with its own bitmap cache. Pages
 * are added to the pager when created and removed when destroyed, and the page view itself is the
 * key the pager tracks.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.TourImage;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class TourDetailsImageViewPagerAdapter extends PagerAdapter {

	/**
	 * The list given to the constructor replaces this default; its size is the page count and
	 * positions index into it.
	 */
	private ArrayList<TourImage> images = new ArrayList<TourImage>();
	Context context;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	/**
	 * URL template with an IMAGE_ID placeholder, built once per adapter from the base address
	 * configured for the active profile.
	 */
	private String imageUrl;

	public TourDetailsImageViewPagerAdapter(Context context, ArrayList<TourImage> images){
	  this.context = context;
	  this.images = images;
	  this.mRequestQueue = TourListAdapter.requestQueue(context);
      this.mImageLoader = new ImageLoader(mRequestQueue,
				new ImageLoader.ImageCache() {
					// Each adapter owns an in-memory cache holding at most 20 bitmaps keyed by
					// URL; the oldest entries are evicted past that count.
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
      this.imageUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-image/IMAGE_ID/mobile";
  }
	  
	@Override
	public int getCount() {
	  return this.images.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
	  // instantiateItem returns the page layout itself as the key, so an identity comparison is
	  // enough.
	  return view == object;
	  }
	@Override
	public Object instantiateItem(View collection, int position) {
	  LayoutInflater inflater = (LayoutInflater) context
	                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  LinearLayout layout1 = (LinearLayout)inflater.inflate(
	      R.layout.image_view_pager_item, null);
	  // The network image is expected as the first child of the inflated page layout.
	  NetworkImageView tourImage = (NetworkImageView)layout1.getChildAt(0);
	  tourImage.setImageUrl(imageUrl.replace("IMAGE_ID", images.get(position).getImageId()), mImageLoader);
	  // The credit line is set only when at least one of author, license and source is non-empty,
	  // and a comma goes before a part only if an earlier part was present. For example, author A,
	  // no license and source S give "© A, S", while only license L gives " L" with a leading
	  // space.
	  if (!"".equals(images.get(position).getAuthor()) || !"".equals(images.get(position).getLicense()) || !"".equals(images.get(position).getSourceName())){
		  String text = "";
		  if (!"".equals(images.get(position).getAuthor())){
			  text = "© " + images.get(position).getAuthor();
		  }
		  if (!"".equals(images.get(position).getLicense())){
			  if (!"".equals(images.get(position).getAuthor())){
				  text += ",";
			  }
			  text += " " + images.get(position).getLicense();
		  }
		  if (!"".equals(images.get(position).getSourceName())){
			  if (!"".equals(images.get(position).getAuthor()) || !"".equals(images.get(position).getLicense())){
				  text += ",";
			  }
			  text += " " + images.get(position).getSourceName();
		  }
		  TextView copyRightNote = (TextView)layout1.findViewById(R.id.copyright_note);
		  copyRightNote.setText(text);
	  }
	  ((ViewPager) collection).addView(layout1);
	  return layout1;
	}
	  
	@Override
	public void destroyItem(View collection, int position, Object view) {
	  ((ViewPager) collection).removeView((View) view);
	  }
}
