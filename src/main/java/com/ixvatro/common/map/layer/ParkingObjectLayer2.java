/*
 * Shows parking objects around the map center as icons whose image reflects realtime occupancy.
 * Points are fetched with a CoordRequest that carries extra parameters asking for parking info.
 * Results arrive one at a time through the live-update callback, are tagged as parking POIs, and
 * are added unless the layer already holds them. Viewport, movement and size changes decide when
 * the single tracked request is aborted, the points cleared and a new request started. Below the
 * minimum zoom level nothing is requested and existing points are removed.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.HashMap;

public class ParkingObjectLayer2 extends PointLayer implements IHttpListener,
        LiveUpdateListener {

    CoordRequest request;
    /**
     * A configured value of -1 is replaced in the constructor by two less than the number of zoom
     * levels, so 18 levels give 16.
     */
    private int minZoomlevelToShow = AppConfig.getInstance().Map_ParkingObject_MinZoomlevel;

    public ParkingObjectLayer2(Context context, MapConfiguration config,
            int tooltipStyle) {
        super(context, config, tooltipStyle, false, true);
        if (minZoomlevelToShow == -1 && config != null) {
            minZoomlevelToShow = config.getNumberOfZoomlevels() - 2;
        }
    }

    protected void requestPoints() {
        if (getCenter() != null
                && !isMoving() && getCenter().hasValidCoordinates()) {
            // Width divided by the pixels-per-unit factor gives the view extent in map units;
            // width 1080 with factor 2.0 gives 540.
            int radiusX = (int) (getWidth() / getFactorX());
            int radiusY = (int) (getHeight() / getFactorY());
            if (getZoomlevel() >= minZoomlevelToShow) {
                // The larger extent serves both as the request radius and as parkingMaxDistance;
                // extents 540 and 960 both give 960.
                request = new CoordRequest(
                        getCenter(),
                        (radiusX > radiusY ? radiusX : radiusY),
                        this, getContext());
                request.setLiveListener(this);
                HashMap<String, String> additionalParameters = new HashMap<String, String>();
                additionalParameters.put("parkingSearchMethod", "RADIAL");
                additionalParameters.put("parkingMinDistance", "0");
                additionalParameters
                        .put("parkingMaxDistance",
                                Integer.toString((radiusX > radiusY ? radiusX
                                        : radiusY)));
                additionalParameters.put("parkingType", "NEARSTART");
                additionalParameters.put("parkObjInfoRealtime", "1");
                additionalParameters.put("parkObjInfo", "1");
                request.setAdditionalParameters(additionalParameters);

                request.start();
            }
        }
    }

    @Override
    public void updateViewport(Odv center, int zoomlevel) {
        if (config != null && center.hasValidCoordinates()) {
            // These flags are computed before super.updateViewport receives the new values, so
            // they describe the change from the old viewport.
            boolean zoomOut = getZoomlevel() > zoomlevel;
            boolean zoomIn = getZoomlevel() < zoomlevel;
            boolean viewportChanged = getZoomlevel() != zoomlevel
                    || getCenter().getCoordX() != center.getCoordX()
                    || getCenter().getCoordY() != center.getCoordY();

            super.updateViewport(center, zoomlevel);

            if (zoomlevel >= minZoomlevelToShow) {
                if (zoomOut) {
                    if (request != null) {
                        request.abort();
                        request = null;
                    }
                    removeAll();
                }
                // A pure pan at an unchanged non-zero zoom level does not request here; points for
                // a pan come from setMoving once movement ends.
                if (viewportChanged && (zoomIn || zoomOut || zoomlevel == 0)) {
                    requestPoints();
                }
            } else {
                if (request != null) {
                    request.abort();
                    request = null;
                }
                removeAll();
            }
        }
    }

    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        return;
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Points were already added as they arrived through the live callback, so only a repaint
        // is flagged here.
        setNeedsRepaint();
    }

    @Override
    public void onContentUpdate(Object source, Object newContent) {
        if (newContent instanceof Odv) {
            // every received point is shown as a parking POI
            Odv o = (Odv) newContent;
            // Tag and type are set before the duplicate check, so they are applied to every
            // incoming Odv.
            o.getTags().add("TAG_PARKING");
            o.setType(Odv.TYPE_ODV_POI);

            if (!containsPoint(o)) {
                String suffix = "";

                // attribute map, e.g. RealtimeAvailable
                if (o.getAttributes() != null
                        && o.getAttributes().containsKey("RealtimeAvailable")
                        && o.getAttributes().get("RealtimeAvailable")
                                .equals("1") && o.getCoordInfoDetails() != null) {
                    double freePlaces = o.getCoordInfoDetails().realTimeInfo.freePlaces;
                    double occPlaces = o.getCoordInfoDetails().realTimeInfo.occupiedPlaces;
                    // If either count is -1, the suffix stays empty and the plain "parking_house"
                    // image is used.
                    if (freePlaces != -1 && occPlaces != -1) {
                        // The occupancy limits are compared against the occupied share of all
                        // places; anything that is neither "_low" nor "_high" gets "_full".
                        double occPercent = occPlaces * 100 / (occPlaces + freePlaces);
                        // For example, 80 occupied and 20 free give 80% and "_low". 190 occupied
                        // and 11 free give about 94.5% and "_high". 5 free always gives "_full".
                        // If both counts are 0, the division yields NaN, both comparisons fail and
                        // the suffix is "_full".
                        if (occPercent < 90 && freePlaces > 10) { // below 90% occupied and more than 10 free places
                            suffix = "_low";
                        } else if (occPercent < 100 && freePlaces > 10) { // below 100% occupied and more than 10 free places
                            suffix = "_high";
                        } else { // all other cases count as full
                            suffix = "_full";
                        }
                    }

                }
                o.setIcon(ImageHelper.getBitmap(getContext(), "parking_house"
                        + suffix));
                addPoint(o);
            }
        }
    }

    @Override
    public void setMoving(boolean moving) {
        boolean wasMoving = isMoving();
        // super.setMoving must run first, because requestPoints skips all work while isMoving() is
        // true.
        super.setMoving(moving);

        // Any running request is aborted on every call, whether movement starts or ends.
        if (request != null) {
            request.abort();
            request = null;
        }
        if (wasMoving && !moving && getZoomlevel() >= minZoomlevelToShow) {
            requestPoints();
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // While the center still holds -1 for both coordinates, the map view is asked to update
        // all layers before the new request is made.
        if (myMapView != null && getCenter().getCoordX() == -1
                && getCenter().getCoordY() == -1) {
            myMapView.updateAllLayers();
        }
        // Clearing first means the request refills the layer for the new size from scratch.
        removeAll();
        requestPoints();
    }

    public void refreshParkingObjects() {
        // Points are not cleared here, so objects already shown stay and repeated ones are skipped
        // by containsPoint.
        requestPoints();
    }

}
