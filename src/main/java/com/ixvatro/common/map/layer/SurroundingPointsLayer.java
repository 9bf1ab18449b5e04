/*
 * Shows stops, POIs and GIS points around the map center, fetched with a CoordRequest. The
 * request's filters depend on the zoom level and on configured draw classes and hierarchies.
 * Results arrive one at a time through the live callback and are added while the layer is visible
 * and its current request is active; stops are limited to allowed major mots and can get custom
 * icons. Viewport, movement, size and filter changes abort, clear and re-request, and each started
 * request ID is recorded so that hiding the layer can cancel it through HttpRequestManager. Three
 * zoom thresholds gate the whole layer, the POI filters, and the switch from stop to bus-point
 * filtering.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.HttpRequestManager;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.RingBuffer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class SurroundingPointsLayer extends PointLayer implements IHttpListener,
        LiveUpdateListener {

    protected String poiHierarchies = null;
    private CoordRequest request = null;
    protected boolean showStops = true;
    /**
     * Maps a stop ID to the image name used for that stop's icon.
     */
    protected HashMap<String, String> stopsWithCustomIcon;
    /**
     * IDs of started requests, held in a RingBuffer built with capacity 100; setVisible(false)
     * cancels each ID it holds.
     */
    private final RingBuffer<Long> requestIDs = new RingBuffer<Long>(100);

    /**
     * When null, stops of every major mot are shown.
     */
    protected ArrayList<Integer> shownStopMajorMots = null;
    protected String poiDrawClasses;
    private final String gisPointDrawClasses;
    protected int minZoomlevelToShow;
    protected int minZoomlevelToShowPOIs;
    protected int minZoomlevelToShowBusPoints;

    public ArrayList<Integer> getShownStopMajorMots() {
        return shownStopMajorMots;
    }

    public SurroundingPointsLayer(Context context, MapConfiguration config,
            final String poiDrawClasses, final String gisPointDrawClasses,
            int tooltipStyle, boolean showPressedPosition) {
        super(context, config, tooltipStyle, showPressedPosition);
        this.poiDrawClasses = poiDrawClasses;
        this.gisPointDrawClasses = gisPointDrawClasses;
        minZoomlevelToShow = AppConfig.getInstance().Map_Surroundings_MinZoomlevel;
        if (minZoomlevelToShow == -1) {
            // A configured -1 becomes two less than the number of zoom levels, so 20 levels give
            // 18.
            minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
        }
        minZoomlevelToShowPOIs = AppConfig.getInstance().Map_Surroundings_POI_MinZoomlevel;
        if (minZoomlevelToShowPOIs == -1) {
            // A POI threshold of -1 falls back to the general threshold.
            minZoomlevelToShowPOIs = minZoomlevelToShow;
        }
        // A value of -1 is kept; requestPoints treats it as turning bus-point filtering off.
        minZoomlevelToShowBusPoints = AppConfig.getInstance().Map_Surroundings_BusPoint_MinZoomlevel;
    }

    @Override
    public void onAborted(HttpRequest request) {
        Log.d("SurroundingPointsLayer", "Aborted!");
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(Object source, Object newContent) {
        // Content is dropped while the layer is hidden, or once the tracked request has been
        // aborted and set to null.
        if (isVisible() && request != null && request.isActive()
                && newContent instanceof Odv) {
            Odv o = (Odv) newContent;
            if (!containsPoint(o)) {
                String type = o.getType();
                if ("stop".equals(type)) {
                    if (shownStopMajorMots == null
                            || shownStopMajorMots.contains(o.getMajorMot())) {
                        // only show stops whose major mot is allowed
                        if (stopsWithCustomIcon != null
                                && stopsWithCustomIcon.containsKey(o.getID())) {
                            o.setIcon(ImageHelper.getBitmap(context,
                                    stopsWithCustomIcon.get(o.getID())));
                        }
                        addPoint(o);
                    }
                } else {
                    // Any type other than "stop" is added without filtering.
                    addPoint(o);
                }
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        CoordRequest r = (CoordRequest) request;
        MDVLogger.v("SorroundingPointsLayer", "Found "
                + r.getFoundMatches().size() + " points. Size of existing points: " + getPoints().size());
        // Uses the finished request rather than the field, so a newer request keeps its handler.
        r.resetResponseHandler();
    }

    /**
     * requests points inside the current visible viewport
     */
    protected void requestPoints() {
        if (getCenter() != null && !isMoving()) {
            // As in the parking layer, the larger view extent in map units becomes the radius;
            // widths and heights of 540 and 960 units give 960.
            int radiusX = (int) (getWidth() / getFactorX());
            int radiusY = (int) (getHeight() / getFactorY());
            if (getZoomlevel() >= minZoomlevelToShow) {
                // use the larger of both extents as search radius
                int radius = radiusX > radiusY ? radiusX : radiusY;
                request = generateRequest(getCenter(), radius);
                if (showStops) {
                    // Example with a bus-point threshold of 17: zoom 16 uses the "STOP" filter and
                    // zoom 17 or more uses "BUS_POINT". With a threshold of -1 the filter is
                    // always "STOP".
                    if (getZoomlevel() >= minZoomlevelToShowBusPoints
                            && minZoomlevelToShowBusPoints != -1) {
                        request.addFilter("BUS_POINT");
                    } else {
                        request.addFilter("STOP");
                    }
                }
                // POI, area and GIS filters and hierarchies apply only from the POI threshold
                // upward, which defaults to minZoomlevelToShow.
                if (getZoomlevel() >= minZoomlevelToShowPOIs) {
                    if (poiDrawClasses != null && poiDrawClasses.length() > 0) {
                        request.addFilter("POI_POINT", poiDrawClasses);
                        request.addFilter("POI_AREA", poiDrawClasses);
                    }
                    if (gisPointDrawClasses != null
                            && gisPointDrawClasses.length() > 0) {
                        final String excludedLayers = AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers;
                        request.addFilter("GIS_POINT", gisPointDrawClasses,
                                excludedLayers);
                    }
                    if (poiHierarchies != null && poiHierarchies.length() > 0) {
                        request.addHierarchy("POI_POINT", poiHierarchies);
                        request.addHierarchy("POI_AREA", poiHierarchies);
                    }
                }
                // This filter depends only on poiHierarchies containing the configured string, not
                // on the POI zoom threshold.
                final String filterCallABike = AppConfig.getInstance().Map_Surroundings_CallABikePOIHierarchies;
                if(filterCallABike != null && (poiHierarchies != null && poiHierarchies.contains(filterCallABike)))
                    request.addFilter("CALL_A_BIKE");
                // The ID is recorded under the buffer's lock before start, so setVisible(false)
                // can cancel the request later.
                synchronized (requestIDs) {
                    requestIDs.add(request.getRequestID());
                }
                request.start();
            }
        }
    }

    /**
     * Overridable factory that caps results at 500 objects and registers this layer as live
     * listener, so points reach onContentUpdate(Object, Object) as they arrive.
     */
    protected CoordRequest generateRequest(final Odv center, final int radius) {
        final CoordRequest request = new CoordRequest(center, radius, this, getContext());
        request.setMaxObjectNum(500);
        request.setLiveListener(this);
        return request;
    }

    @Override
    public void setMoving(boolean moving) {
        boolean wasMoving = isMoving();
        // super.setMoving must run before requestPoints, which does nothing while the layer is
        // moving.
        super.setMoving(moving);

        // Any running request is aborted on every call, whether movement starts or ends.
        if (request != null) {
            request.abort();
            request = null;
        }

        if (wasMoving && !moving && getZoomlevel() >= minZoomlevelToShow) {
            // request points
            requestPoints();
        }
    }

    public void setPoiDrawClasses(String drawClasses, boolean showStops) {
        this.showStops = showStops;
        // Points are cleared before the new classes take effect. Below minZoomlevelToShow nothing
        // is requested and no repaint is flagged.
        removeAll();
        this.poiDrawClasses = drawClasses;
        if (getZoomlevel() >= minZoomlevelToShow) {
            requestPoints();
            setNeedsRepaint(true);
        }
    }

    public void setPOIHierarchies(String hierarchies, boolean showStops) {
        // Same flow as setPoiDrawClasses, applied to POI hierarchies.
        this.showStops = showStops;
        removeAll();
        this.poiHierarchies = hierarchies;
        if (getZoomlevel() >= minZoomlevelToShow) {
            requestPoints();
            setNeedsRepaint(true);
        }
    }

    public void setShownStopMajorMots(ArrayList<Integer> validMots) {
        // Takes effect only for points received afterwards; points already shown stay.
        this.shownStopMajorMots = validMots;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Requests without clearing, so existing points stay and duplicates are skipped by
        // containsPoint.
        requestPoints();
    }

    public void setStopsWithCustomIcon(
            HashMap<String, String> stopsWithCustomIcon) {
        this.stopsWithCustomIcon = stopsWithCustomIcon;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            // Every recorded ID is cancelled, including those of finished requests, and the buffer
            // is not emptied.
            for (Long id : requestIDs) {
                HttpRequestManager.getInstance().cancelRequest(id);
            }
        }
    }

    @Override
    public void updateViewport(Odv center, int zoomlevel) {
        if (config != null) {
            // These flags are computed before super.updateViewport receives the new values.
            boolean zoomOut = getZoomlevel() > zoomlevel;
            boolean viewportChanged = getZoomlevel() != zoomlevel
                    || getCenter().getCoordX() != center.getCoordX()
                    || getCenter().getCoordY() != center.getCoordY();
            boolean zoomLevelChanged = getZoomlevel() != zoomlevel;
            super.updateViewport(center, zoomlevel);

            if (zoomlevel >= minZoomlevelToShow) {
                // Points are cleared when the zoom level changes and the view either zooms out or
                // arrives exactly at the bus-point threshold, where the stop filter switches
                // between "STOP" and "BUS_POINT". A running request is aborted only when zooming
                // out.
                if ((zoomlevel == minZoomlevelToShowBusPoints || zoomOut)
                        && zoomLevelChanged) {
                    if (request != null && zoomOut) {
                        request.abort();
                        request = null;
                    }
                    removeAll();
                }
                // Unlike ParkingObjectLayer2, a pan at the same zoom level also triggers a request
                // here.
                if (viewportChanged) {
                    requestPoints();
                }
            } else {
                // Below the threshold, any request is stopped and the layer is emptied.
                if (request != null) {
                    request.abort();
                    request = null;
                }
                removeAll();
            }
        }
    }

    /**
     * Aborts the request, resets its response handler and drops the field; after that
     * onContentUpdate ignores further content because request is null.
     */
    public void resetRequest() {
        if (request != null) {
            request.abort();
            request.resetResponseHandler();
            request = null;
        }
    }
}
