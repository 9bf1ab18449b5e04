/*
 * Fetches a list of themed routes from the server one at a time and reports each resulting trip to
 * a ThemedRoutesListener. loadPredefinedTripsFromServer fills a queue and starts a NetPathRequest
 * for its head. Each response removes the head, stores the trip, starts an elevation request for
 * it and then starts the next route, until the queue is empty and loading is reported finished. An
 * abort retries the current head up to three times before an error is reported. The methods that
 * touch the queue, retry counter and current request are synchronized.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.graphics.Bitmap;

import com.ixvatro.MDVCyclePlanner.http.cycle.NetPathRequest;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler.ThemedRouteInfo;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;

import java.util.ArrayList;

public class PredefinedTripsHelper implements IHttpListener {

    /**
     * The head is the route of the request in flight, and it is removed only when that request's
     * response arrives.
     */
    private ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> remainingRouteInfos = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
    /**
     * Reset on each load and after every response, so each route gets its own three retries.
     */
    private int updateRetryCount = 0;
    private ArrayList<PersistentTrip> trips = new ArrayList<PersistentTrip>();
    private ThemedRoutesListener listener = null;
    private ArrayList<ThemedRouteInfo> currentRouteInfos;
    /**
     * Callbacks from any other NetPathRequest, such as one left over from an earlier load, are
     * ignored.
     */
    private NetPathRequest currentRequest = null;


    public PredefinedTripsHelper(ThemedRoutesListener listener){
        this.listener = listener;
    }


    public synchronized void loadPredefinedTripsFromServer(ArrayList<ThemedRouteInfo> currentRouteInfos){
        remainingRouteInfos.clear();
        remainingRouteInfos.addAll(currentRouteInfos);
        updateRetryCount = 0;
        currentRequest = null;
        updateNextRoute();
    }

    protected synchronized void updateNextRoute(){
        // With an empty list nothing starts and no listener method is called, so an empty load
        // never reports finished.
        if(remainingRouteInfos.size() > 0) {
            ThemedRouteInfo info = remainingRouteInfos.get(0);
            NetPathRequest net = new NetPathRequest(this, info.id);
            currentRequest = net;
            net.start();

        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public synchronized void onResponseReceived(HttpRequest request) {
        if(request instanceof NetPathRequest){
            if(request != currentRequest)
                return;
            // Relies on the response belonging to the head entry. Responses from any request
            // other than the current one are ignored.
            ThemedRouteInfo info = remainingRouteInfos.get(0);
            remainingRouteInfos.remove(0);

            NetPathRequest net = (NetPathRequest)request;
            PersistentTrip pt = net.getPersistentTrip();
            // A response without a trip still drops its route, so that route is skipped, not
            // retried.
            if(pt != null) {
                trips.add(pt);
                // The elevation callback later calls onThemedRoutesUpdated again for this same
                // trip.
                loadElevationProfile(pt, info.id);

                if(pt.getMetaData() == null)
                    pt.setMetaData(new TripMetaData());

                pt.getMetaData().set("LastUpdate", DateTimeHelper.now());
                pt.getMetaData().set("image", info.image);

                if(listener != null)
                    listener.onThemedRoutesUpdated(pt);

            }
            if(remainingRouteInfos.size() == 0){
                if(listener != null)
                    listener.onThemedRoutesLoadingFinished();
            }else {
                updateRetryCount = 0;
                updateNextRoute();
            }
        }
    }

    /**
     * A trip may be reported twice through onThemedRoutesUpdated, first with its metadata and
     * again once its elevation data is set; onThemedRoutesError comes only when retries run out.
     */
    public interface ThemedRoutesListener{
        void onThemedRoutesLoadingFinished();
        void onThemedRoutesUpdated(PersistentTrip themedRoute);
        void onThemedRoutesError();
    }

    protected void loadElevationProfile(final PersistentTrip pt, String pathID){
        ElevationRequest elev = new ElevationRequest(new IHttpListener() {
            @Override
            public void onContentUpdate(HttpRequest request) {

            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                // Any exception, such as from missing elevation data, is printed, and the listener
                // is then not notified.
                try {
                    ElevationRequest elev = (ElevationRequest) request;
                    ElevationData data = elev.getElevationData();
                    pt.setElevationData(data);
                    // The axis image is fetched only when an elevation URL exists; both file names
                    // are appended to the configured images base URL.
                    if (data.getElevationUrl() != null) {
                        String imagesUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
                        if (data.getElevationUrl() != null) {
                            String file = imagesUrl + data.getElevationUrl();
                            Bitmap bm = ImageHelper.loadBitmap(file);
                            data.setElevationImage(bm);
                        }
                        if (data.getDdYAxisImage() != null) {
                            String file = imagesUrl + data.getDdYAxisImage();
                            Bitmap bm = ImageHelper.loadBitmap(file);
                            data.setElevationAxis(bm);
                        }
                    }
                    if (listener != null)
                        listener.onThemedRoutesUpdated(pt);
                }catch(Exception e){e.printStackTrace();}
            }

            @Override
            public void onAborted(HttpRequest request) {

            }
        }, pathID);
        elev.start();

    }


    @Override
    public synchronized void onAborted(HttpRequest request) {
        // A failed read is reported with the inner request rather than the NetPathRequest.
        if(request instanceof NetPathRequest && request != currentRequest)
            return;
        // Trace: aborts take the counter 0→1→2→3, and each one restarts the same head; the fourth
        // abort reports onThemedRoutesError and leaves the queue as it is with nothing started.
        // Aborts from request types other than NetPathRequest also pass the check above and use up
        // the same budget.
        if(updateRetryCount < 3) {
            updateRetryCount++;
            updateNextRoute();
        }else{
            if(listener != null)
                listener.onThemedRoutesError();

        }
    }
}
