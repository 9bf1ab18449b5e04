/*
 * Abstract map layer that keeps a copy-on-write list of points and draws each one as its icon or
 * as a blue dot, with an optional name. On a tap it finds the nearest point within a touch radius,
 * builds a tooltip for it through the map's TooltipFactory and hands the tooltip to the map. The
 * viewport comes from updateViewport, which the map calls on every change. A click on a shown
 * tooltip reaches whichever tooltip listener is set at click time.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer of points (Odv in map coordinates), drawn with their icon or as a dot. A tap on a point
 * shows its tooltip; a tap on the tooltip goes to the tooltip listener. With showPressedPosition
 * a tap beside every point shows a tooltip for the tapped position itself.
 */
public abstract class PointLayer extends RotatableLayer {

	private static final int DOT_RADIUS_DP = 6;
	private static final int HIT_RADIUS_DP = 20;

	protected Context context;
	protected MdvMap myMapView;
	private final List<Odv> points = new CopyOnWriteArrayList<Odv>();
	/**
	 * Placeholder until the map's first updateViewport, which happens as soon as the layer is
	 * added.
	 */
	private Odv center = new Odv(-1, -1);
	private int zoomlevel = 0;
	private boolean moving = false;
	private final int tooltipStyle;
	private final boolean showPressedPosition;
	private final boolean showNames;
	private TooltipListener tooltipListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean showPressedPosition) {
		this(context, config, tooltipStyle, showPressedPosition, false);
	}

	/**
	 * @param showNames draw each point's name below it
	 */
	public PointLayer(Context context, MapConfiguration config, int tooltipStyle, boolean showPressedPosition,
			boolean showNames) {
		super(config);
		this.context = context;
		this.tooltipStyle = tooltipStyle;
		this.showPressedPosition = showPressedPosition;
		this.showNames = showNames;
		density = context.getResources().getDisplayMetrics().density;
		// Converts a text size in dp to pixels: 12 dp at density 2 draws 24-pixel text.
		paint.setTextSize(12 * density);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void setMapView(MdvMap mapView) {
		myMapView = mapView;
	}

	public void addPoint(Odv odv) {
		points.add(odv);
		setNeedsRepaint(true);
		if (myMapView != null) {
			// postInvalidate queues the redraw, so points may also be added from a background
			// thread.
			myMapView.postInvalidate();
		}
	}

	public boolean containsPoint(Odv odv) {
		for (Odv p : points) {
			if (p.equalsForEFA(odv)) {
				return true;
			}
		}
		return false;
	}

	public List<Odv> getPoints() {
		return points;
	}

	public void removeAll() {
		points.clear();
		setNeedsRepaint(true);
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	public int getZoomlevel() {
		return zoomlevel;
	}

	@Override
	public int getWidth() {
		return viewScreenWidth;
	}

	@Override
	public int getHeight() {
		return viewScreenHeight;
	}

	@Override
	protected double getFactorX() {
		// Uses the same formula as MdvMap.getFactor, so when both share the configuration the
		// scales match; the value is 1 without a configuration.
		return config != null ? config.getFactor(zoomlevel) : 1;
	}

	@Override
	protected double getFactorY() {
		return getFactorX();
	}

	public boolean isMoving() {
		return moving;
	}

	@Override
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		this.center = center;
		this.zoomlevel = zoomlevel;
		setNeedsRepaint(true);
	}

	@Override
	void onNewMapConfig() {
		removeAll();
	}

	@Override
	public void setTooltipListener(TooltipListener listener) {
		tooltipListener = listener;
	}

	@Override
	public void draw(Canvas canvas) {
		for (Odv p : points) {
			int x = toPixelX(p.getCoordX());
			int y = toPixelY(p.getCoordY());
			Bitmap icon = p.getIcon();
			if (icon != null) {
				// Icons are centred on the point. At density 2, a dot has a radius of 12 pixels
				// and the name starts 40 pixels below the point.
				canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);
			} else {
				paint.setColor(Color.BLUE);
				canvas.drawCircle(x, y, DOT_RADIUS_DP * density, paint);
			}
			if (showNames && p.getName() != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(p.getName(), x, y + HIT_RADIUS_DP * density, paint);
			}
		}
		setNeedsRepaint(false);
	}

	/**
	 * The point drawn nearest to the pixel (x, y), if it lies within the touch radius (or within
	 * its icon), else null.
	 */
	public Odv getPointAt(int x, int y) {
		Odv found = null;
		double best = Double.MAX_VALUE;
		for (Odv p : points) {
			double dx = toPixelX(p.getCoordX()) - x;
			double dy = toPixelY(p.getCoordY()) - y;
			// Example at density 2: the radius is 40 pixels, or 50 for a 100x60 icon, because half
			// of the icon's larger side wins.
			double radius = HIT_RADIUS_DP * density;
			if (p.getIcon() != null) {
				radius = Math.max(radius, Math.max(p.getIcon().getWidth(), p.getIcon().getHeight()) / 2);
			}
			// Squared distances avoid a square root. On equal distances the earlier point in the
			// list wins, and an empty list gives null.
			double d = dx * dx + dy * dy;
			if (d <= radius * radius && d < best) {
				best = d;
				found = p;
			}
		}
		return found;
	}

	@Override
	public boolean onTap(int x, int y) {
		// Returning false lets the map offer the tap to the layers below.
		if (!isVisible() || myMapView == null) {
			return false;
		}
		Odv hit = getPointAt(x, y);
		if (hit == null && showPressedPosition) {
			// With showPressedPosition, a miss becomes a new point at the tapped map position, so
			// the tooltip opens at the finger.
			hit = new Odv(toWorldX(x), toWorldY(y));
		}
		if (hit == null) {
			return false;
		}
		final Tooltip tooltip = createTooltip(hit);
		tooltip.setOdv(hit);
		// A final copy is kept for the click listener. The listener field is read on each click,
		// so a later setTooltipListener also applies to a tooltip that is already open.
		final Odv odv = hit;
		tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tooltipListener != null) {
					tooltipListener.onTooltipClicked(odv);
				}
			}
		});
		myMapView.showTooltip(tooltip, toPixelX(hit.getCoordX()), toPixelY(hit.getCoordY()));
		return true;
	}

	/**
	 * The tooltip kind follows the point: park objects, sharing stations, stops, other points.
	 */
	protected Tooltip createTooltip(Odv odv) {
		TooltipFactory factory = myMapView.getTooltipFactory();
		Context themed = new ContextThemeWrapper(context, tooltipStyle);
		// The offset is half the icon width, or the dot radius for plain dots.
		int offset = (int) (DOT_RADIUS_DP * density);
		if (odv.getIcon() != null) {
			offset = odv.getIcon().getWidth() / 2;
		}
		// Checked in this order: a point tagged for both parking and sharing gets the parking
		// tooltip, and tags win over the stop type.
		if (odv.getTags().contains("TAG_PARKING")) {
			return factory.createParkingTooltip(themed, offset, odv);
		}
		if (odv.getTags().contains(VehicleSharingLayer.TAG)) {
			return factory.createVehicleSharingTooltip(themed, offset, odv);
		}
		if (Odv.TYPE_ODV_STOP.equals(odv.getType())) {
			return factory.createDeparturesTooltip(themed, offset, (int) (4 * density), odv.getIcon());
		}
		return factory.createTooltip(themed, offset);
	}
}
