/*
 * A FrameLayout that inflates a layout with an icon, a name text and, if the app defines one, a
 * blinker image, then fills them through setLine. Text size is applied in init and by
 * setTextSizeSP. A text color is applied only when non-zero, in init and on every setLine. The
 * blinker is shown and animated only for realtime-monitored entries.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;

public class ImageWithNameView extends FrameLayout{

	private ImageView icon;
	private TextView name;
	private ImageView blinker;
	/**
	 * 0 means no override, so the layout's own color stays.
	 */
	private int textColor = 0;
	/**
	 * Default 14 sp; the int-size constructor sets it before init so init applies it.
	 */
	private float textSizeSP = 14;
	
	public ImageWithNameView(Context context, int textSizeSP) {
		super(context);
		this.textSizeSP = textSizeSP;
		init();
	}

	public ImageWithNameView(Context context) {
		super(context);
		init();
	}
	
	public ImageWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageWithNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * removeAllViews keeps a second call from stacking layouts. The blinker is found by resource
	 * name; getIdentifier returns 0 when the id is absent, which leaves blinker null.
	 */
	protected void init() {
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.image_with_name_view, null);
		
		this.addView(v);
		
		icon = (ImageView) v.findViewById(R.id.image_with_name_view_icon);
		name = (TextView) v.findViewById(R.id.image_with_name_view_name);
		
		int resID = getResources().getIdentifier("blinker_image_view_with_name", "id", getContext().getPackageName());
		if (resID > 0) blinker = (ImageView) v.findViewById(resID);
		
		if(textColor != 0) {
			name.setTextColor(textColor);
		}
		name.setTextSize(textSizeSP);
	}

	public ImageView getIcon() {
		return icon;
	}

	public TextView getName() {
		return name;
	}

	public ImageView getBlinker() {
		return blinker;
	}

	public int getTextColor() {
		return textColor;
	}


	/**
	 * Only stored; it takes effect on the next setLine.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}	
	
	public void setTextSizeSP(float textSizeSP) {
		this.textSizeSP = textSizeSP;
		// Relies on init having already found the name view.
		name.setTextSize(textSizeSP);
	}	

	public void setLine(Bitmap icon, String name) {
		setLine(icon, name, false);
	}	
	
	public void setLine(Bitmap icon, String name, boolean isRealtimeMonitored) {
		if(this.icon != null){
			this.icon.setImageBitmap(icon);
		}
		
		if(this.name != null){
			this.name.setText(name);
			
			if(textColor != 0){
				this.name.setTextColor(textColor);
			}
		}
		
		// A false flag does not hide or stop a blinker that an earlier call started.
		if(blinker != null && isRealtimeMonitored) {
			blinker.setVisibility(View.VISIBLE);
			// The animation is resolved by name from the app's own package.
			int resID = getResources().getIdentifier("blinking_animation", "anim", getContext().getPackageName());
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), resID); 
			blinker.startAnimation(startAnimation);
		}
		
	    requestLayout();
	}
	
	public void setLine(int resId, String name) {
		setLine(resId, name, false);
	}	
	
	/**
	 * Same steps as the Bitmap variant, with the icon taken from a drawable resource id.
	 */
	public void setLine(int resId, String name, boolean isRealtimeMonitored) {
		if(icon != null){
			icon.setImageResource(resId);
		}
		
		if(this.name != null){
			this.name.setText(name);
			
			if(textColor != 0){
				this.name.setTextColor(textColor);
			}
		}
		
		if(blinker != null && isRealtimeMonitored) {
			blinker.setVisibility(View.VISIBLE);
			int resID = getResources().getIdentifier("blinking_animation", "anim", getContext().getPackageName());
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), resID); 
			blinker.startAnimation(startAnimation);
		}
		
	    requestLayout();
	}	
}
