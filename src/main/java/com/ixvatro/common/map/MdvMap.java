/*
 * Custom FrameLayout that keeps a viewport (a centre in map units plus a zoom level) and converts
 * between pixels and map units using the configuration's factor. Every viewport change is pushed
 * to the layers by updateAllLayers, followed by invalidate. Touches go to a GestureDetector:
 * scrolling pans and flags the layers as moving until the finger lifts, a double tap zooms at the
 * tapped spot, and a confirmed single tap is offered to the layers from the top down. The tooltip
 * is a child view laid over the drawn layers.
 */
package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map view: a stack of layers over one viewport, a centre in map coordinates (those of
 * AppConfig.Map_Name: x east, y south) and a zoom level of the map configuration's grid. A
 * drag pans, a double tap zooms in around the tapped spot, a tap goes to the layers from the top
 * (a point layer shows the tapped point's tooltip). The map draws only what its layers hold.
 */
public class MdvMap extends FrameLayout {

	public static final String TYPE_STANDARD = "map";

	/**
	 * The list is copy-on-write, so layers can be added while a pass is iterating over the list.
	 * add also attaches the layer, so it receives the map, the current viewport and the current
	 * size at once.
	 */
	private final List<ILayer> layers = new CopyOnWriteArrayList<ILayer>() {
		@Override
		public boolean add(ILayer layer) {
			boolean added = super.add(layer);
			attach(layer);
			return added;
		}
	};
	private MapConfiguration mapConfig;
	private double centerX = 0;
	private double centerY = 0;
	private int zoomlevel = 0;
	private boolean moving = false;
	private TooltipFactory tooltipFactory = new TooltipFactory();
	private Tooltip tooltip;
	private final GestureDetector gestures;

	public MdvMap(Context context) {
		this(context, null);
	}

	public MdvMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw by default; without this call, the layers would never be drawn.
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event keeps the gesture detector receiving the rest
				// of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setMoving(true);
				// distanceX is the old finger position minus the new one, so its negation is the
				// drag in pixels that pan expects.
				pan(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tap((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomAt((int) e.getX(), (int) e.getY(), zoomlevel + 1);
				return true;
			}
		});
	}

	public List<ILayer> getLayers() {
		return layers;
	}

	private void attach(ILayer layer) {
		layer.setMapView(this);
		layer.updateViewport(getCenter(), zoomlevel);
		// Before the first layout the width is 0; onSizeChanged sizes the layer later.
		if (getWidth() > 0) {
			layer.setSize(getWidth(), getHeight());
		}
		invalidate();
	}

	public void setMapConfig(MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;
		updateAllLayers();
		// point layers size their requests by the grid's scale: once it has come in, they ask again
		mapConfig.setOnLoaded(new Runnable() {
			@Override
			public void run() {
				// onLoaded runs on the loading thread, so the layer updates are posted to the main
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						for (ILayer layer : layers) {
							layer.setSize(getWidth(), getHeight());
						}
					}
				});
			}
		});
	}

	public MapConfiguration getMapConfig() {
		return mapConfig;
	}

	public void setTooltipFactory(TooltipFactory tooltipFactory) {
		this.tooltipFactory = tooltipFactory;
	}

	public TooltipFactory getTooltipFactory() {
		return tooltipFactory;
	}

	/**
	 * The centre as a point (in the default map coordinate system of Odv).
	 */
	public Odv getCenter() {
		return new Odv(centerX, centerY);
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public void setCenter(double x, double y) {
		centerX = x;
		centerY = y;
		updateAllLayers();
	}

	public int getZoomlevel() {
		return zoomlevel;
	}

	/**
	 * Clamped to the zoom levels of the map configuration once it is known.
	 */
	public void setZoomlevel(int zoomlevel) {
		this.zoomlevel = clampZoomlevel(zoomlevel);
		updateAllLayers();
	}

	private int clampZoomlevel(int z) {
		if (mapConfig != null && mapConfig.getNumberOfZoomlevels() > 0) {
			// Example: with 5 zoom levels, 7 becomes 4 and -1 becomes 0. Without a loaded
			// configuration, only the lower bound applies.
			return Math.max(0, Math.min(mapConfig.getNumberOfZoomlevels() - 1, z));
		}
		return Math.max(0, z);
	}

	public void zoomIn() {
		setZoomlevel(zoomlevel + 1);
	}

	public void zoomOut() {
		setZoomlevel(zoomlevel - 1);
	}

	/**
	 * Changes the zoom level so that the map point under the pixel (x, y) stays there.
	 */
	public void zoomAt(int x, int y, int newZoomlevel) {
		double worldX = toWorldX(x);
		double worldY = toWorldY(y);
		double oldFactor = getFactor();
		zoomlevel = clampZoomlevel(newZoomlevel);
		double ratio = oldFactor / getFactor();
		// Example: a factor of 1 at the old level and 2 at the new one gives a ratio of 0.5. A tap
		// at world x 100 with the centre at 0 moves the centre to 50, and x 100 stays at the same
		// pixel, width/2 + 100.
		centerX = worldX - (worldX - centerX) * ratio;
		centerY = worldY - (worldY - centerY) * ratio;
		updateAllLayers();
	}

	/**
	 * Drags the map content by (dx, dy) pixels: the centre moves the other way.
	 */
	public void pan(float dx, float dy) {
		double factor = getFactor();
		// Example: at factor 2, a 10-pixel drag to the right moves the centre 5 map units to the
		// left.
		centerX -= dx / factor;
		centerY -= dy / factor;
		hideTooltip();
		updateAllLayers();
	}

	/**
	 * Screen pixels per map unit at the current zoom level.
	 */
	public double getFactor() {
		// Before a configuration is set, one pixel equals one map unit.
		return mapConfig != null ? mapConfig.getFactor(zoomlevel) : 1;
	}

	public int toPixelX(double x) {
		// Example: with width 400, centre 1000 and factor 0.5, map x 1100 lands at pixel 200 + 50
		// = 250, and toWorldX(250) gives 1100 back.
		return (int) (getWidth() / 2 + (x - centerX) * getFactor());
	}

	public int toPixelY(double y) {
		return (int) (getHeight() / 2 + (y - centerY) * getFactor());
	}

	public double toWorldX(int pixelX) {
		return centerX + (pixelX - getWidth() / 2) / getFactor();
	}

	public double toWorldY(int pixelY) {
		return centerY + (pixelY - getHeight() / 2) / getFactor();
	}

	/**
	 * Tells every layer the current viewport and redraws.
	 */
	public void updateAllLayers() {
		Odv center = getCenter();
		for (ILayer layer : layers) {
			layer.updateViewport(center, zoomlevel);
		}
		invalidate();
	}

	private void setMoving(boolean moving) {
		// Layers are told only about changes, not about every scroll event.
		if (this.moving != moving) {
			this.moving = moving;
			for (ILayer layer : layers) {
				layer.setMoving(moving);
			}
		}
	}

	/**
	 * Offers a tap to the layers from the top; a tap nobody takes closes the tooltip.
	 */
	public boolean tap(int x, int y) {
		// The last layer in the list is drawn last, so it is treated as the topmost and asked
		// first; hidden layers are skipped.
		for (int i = layers.size() - 1; i >= 0; i--) {
			ILayer layer = layers.get(i);
			if (layer.isVisible() && layer.onTap(x, y)) {
				return true;
			}
		}
		hideTooltip();
		return false;
	}

	/**
	 * Shows the tooltip beside the pixel (x, y), in place of the one shown before.
	 */
	public void showTooltip(Tooltip tooltip, int x, int y) {
		// Only one tooltip is shown at a time: the old view is removed before the new one is
		// added.
		hideTooltip();
		this.tooltip = tooltip;
		addView(tooltip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tooltip.setTranslationX(x + tooltip.getDrawableHorizontalOffset());
		tooltip.setTranslationY(y);
	}

	public Tooltip getShownTooltip() {
		return tooltip;
	}

	public void hideTooltip() {
		if (tooltip != null) {
			removeView(tooltip);
			tooltip = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (ILayer layer : layers) {
			layer.setSize(w, h);
		}
		updateAllLayers();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (ILayer layer : layers) {
			if (layer.isVisible()) {
				layer.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestures.onTouchEvent(event);
		// The gesture detector does not report the end of a scroll, so lifting or cancelling ends
		// the moving state here.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setMoving(false);
		}
		return handled || super.onTouchEvent(event);
	}
}
