/*
 * Abstract base for map layers that keeps shared view state: visibility, visible zoom range,
 * rotation and zoom centers, scale, screen size and a repaint flag. It also converts between map
 * coordinates and screen pixels. Subclasses supply the center point, the view size and the
 * pixels-per-unit factors. The conversions measure offsets from that center and place them around
 * the middle of the view. Static helpers rotate a point about the origin.
 */
package com.ixvatro.common.map.layer;

import android.view.KeyEvent;

import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public abstract class RotatableLayer implements ILayer {

    /**
     * Holds level 0 only, added in the constructor. getAvailableLevels returns this list itself,
     * so changes made by callers affect the layer.
     */
    private final ArrayList<Integer> availableLevels = new ArrayList<Integer>();
    private boolean hasIndoorLevels = false;
    private boolean isVisible = true;
    private int maxVisibleZoomlevel = Integer.MAX_VALUE;
    private int minVisibleZoomlevel = Integer.MIN_VALUE;
    protected MapConfiguration config;
    private boolean needsRepaint = true;
    private float rotation;
    /**
     * Stays -1 until setScaleFactor is called.
     */
    protected float scaleFactor = -1;
    protected int rotationCenterX = 0;
    protected int rotationCenterY = 0;
    protected int zoomCenterX = 0;
    protected int zoomCenterY = 0;
    protected int viewScreenWidth = 0;
    protected int viewScreenHeight = 0;

    /**
     * Rotates (tempX, tempY) about the origin by -rotation degrees, forming a standard rotation
     * matrix together with getRotatedY. For example, rotation 90 turns (1, 0) into about (0, -1).
     * The angle is held as a float, so results carry float precision.
     */
    public static double getRotatedX(double tempX, double tempY, float rotation) {
        float alpha = (float) (-rotation * Math.PI / 180);
        double result = (+Math.cos(alpha) * tempX - Math.sin(alpha) * tempY);
        return result;
    }

    public static double getRotatedY(double tempX, double tempY, float rotation) {
        float alpha = (float) (-rotation * Math.PI / 180);
        double result = (Math.sin(alpha) * tempX + Math.cos(alpha) * tempY);
        return result;
    }

    @SuppressWarnings("ucd")
    public RotatableLayer(MapConfiguration config) {
        this.config = config;
        availableLevels.add(Integer.valueOf(0));
    }

    @Override
    public ArrayList<Integer> getAvailableLevels() {
        return availableLevels;
    }

    @SuppressWarnings("ucd")
    public int getMaxVisibleZoomlevel() {
        return maxVisibleZoomlevel;
    }

    @SuppressWarnings("ucd")
    public int getMinVisibleZoomlevel() {
        return minVisibleZoomlevel;
    }

    protected float getRotation() {
        return rotation;
    }

    public boolean hasIndoorLevels() {
        return hasIndoorLevels;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public boolean needsRepaint() {
        return needsRepaint;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void resetCanvas() {
    }

    public void setHasIndoorLevels(boolean hasIndoorLevels) {
        this.hasIndoorLevels = hasIndoorLevels;
    }

    /**
     * config is assigned before onNewMapConfig runs, so the hook sees the new configuration.
     */
    public void setMapConfig(MapConfiguration mapConfig) {
        config = mapConfig;
        needsRepaint = true;
        onNewMapConfig();
    }

    abstract void onNewMapConfig();

    public void setMaxVisibleZoomlevel(int level) {
        maxVisibleZoomlevel = level;
    }

    public void setMinVisibleZoomlevel(int level) {
        minVisibleZoomlevel = level;
    }

    @Override
    public void setNeedsRepaint() {
        this.needsRepaint = true;
    }

    /**
     * Unlike the public setNeedsRepaint(), this overload can also clear the flag.
     */
    protected void setNeedsRepaint(boolean needsRepaint) {
        this.needsRepaint = needsRepaint;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setRotationCenter(int x, int y) {
        this.rotationCenterX = x;
        this.rotationCenterY = y;
    }

    @Override
    public void setZoomCenter(int x, int y) {
        this.zoomCenterX = x;
        this.zoomCenterY = y;
    }

    @Override
    public void setScaleFactor(float scale) {
        scaleFactor = scale;
    }

    @Override
    public void setSize(int width, int height) {
        viewScreenWidth = width;
        viewScreenHeight = height;
    }

    @SuppressWarnings("ucd")
    public void setTooltipListener(TooltipListener listener) {
    }

    @Override
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract double getFactorX();

    protected abstract double getFactorY();

    public abstract Odv getCenter();

    /**
     * The pixel is width / 2 + (coord - centerX) * factorX, cast to int, which drops the fraction
     * toward zero. With width 800, centerX 1000, factor 0.5 and coord 1010 this gives 400 + 5 =
     * 405. getCenter() must not be null.
     */
    protected int toPixelX(double coordX) {
        double tempX, returnX;
        tempX = coordX - getCenter().getCoordX();
        returnX = tempX * getFactorX();
        return (int) (getWidth() / 2 + returnX);
    }

    /**
     * Same mapping as toPixelX on the y axis, using height and factorY.
     */
    protected int toPixelY(double coordY) {
        double tempY, returnY;
        tempY = coordY - getCenter().getCoordY();
        returnY = tempY * getFactorY();
        return (int) (getHeight() / 2 + returnY);
    }

    /**
     * This is the inverse of toPixelX: (pixel - width / 2) / factorX + centerX. With the same
     * example, 405 gives (405 - 400) / 0.5 + 1000 = 1010. Because toPixelX truncates, a round trip
     * can be off by less than one pixel's worth of map units. A factor of 0 makes the double
     * division yield infinity or NaN.
     */
    protected double toWorldX(int pixelX) {
        int tempX;
        double worldX;
        tempX = pixelX - getWidth() / 2;

        worldX = tempX / getFactorX();

        worldX += getCenter().getCoordX();
        return worldX;
    }

    /**
     * Same inverse mapping as toWorldX on the y axis, using height and factorY.
     */
    protected double toWorldY(int pixelY) {
        int tempY;
        double worldY;
        tempY = pixelY - getHeight() / 2;

        worldY = tempY / getFactorY();

        worldY += getCenter().getCoordY();
        return worldY;
    }
}
