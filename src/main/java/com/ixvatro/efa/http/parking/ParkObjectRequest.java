/*
 * Builds and sends a parking-object query for the active profile, either a radial search around a
 * location or a lookup by id, and hands the XML reply to a ParkObjectResponseHandler. The request
 * is its own HTTP listener. On a reply it creates a fresh handler carrying the coordinate-override
 * flag and the live listener, and it reports to the wrapped listener only if parsing was not
 * aborted. abort stops both the connection and any parse in progress.
 */
package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.HashMap;

public class ParkObjectRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

    private ParkObjectResponseHandler handler;
    private final IHttpListener listener;
    private Odv odv = null;
    /**
     * -1 selects a lookup by the odv's id instead of a radial search; the two-argument constructor
     * leaves it at -1.
     */
    int radius = -1;
    int type = -1;
    private boolean doNotOverrideCoords = false;

    public ParkObjectRequest(Odv source, int radius, IHttpListener listener) {
        super(null);
        this.odv = source;
        this.radius = radius;
        this.listener = listener;

        // Starts with an empty map of extra query parameters.
        HashMap<String, String> p = new HashMap<String, String>();
        this.setAdditionalParameters(p);
    }

    public ParkObjectRequest(Odv source, IHttpListener listener) {
        super(null);
        this.odv = source;
        this.listener = listener;

        HashMap<String, String> p = new HashMap<String, String>();
        this.setAdditionalParameters(p);
    }

    @Override
    public void abort() {
        super.abort();

        if (this.handler != null) {
            this.handler.abort();
        }
    }

    @Override
    public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String parkingUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ParkingObjectRequest_BaseUrl;
        // Falls back to the profile's general BaseUrl when no parking-specific base URL is
        // configured.
        String url = parkingUrl == null ? AppConfig.getInstance().EfaConfigs
                .get(efaKey).BaseUrl : parkingUrl;
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += "XML_PARKOBJECT_REQUEST?";
        url += "language=";
        url += I18n.usedLanguage;

        if (this.odv != null) {

            // %3A is a URL-encoded colon, so the origin becomes x:y:mapName:. With a radius of
            // 500, the search covers parkingMinDistance=0 up to parkingMaxDistance=500.
            if (radius != -1) {
                // radial search around the odv's coordinates
                url += "&name_origin=" + this.odv.getCoordX() + "%3A" + this.odv.getCoordY() + "%3A" +
                        AppConfig.getInstance().Map_Name + "%3A";
                url += "&type_origin=coord";
                url += "&doNotSearchForStops_origin=1";
                url += "&hideBannerInfo=1";
                url += "&parkingSearchMethod=RADIAL";
                url += "&parkingType=NEARSTART";
                url += "&parkObjInfo=1";
                url += "&parkObjInfoRealtime=1";
                url += "&parkingMinDistance=0";
                url += "&parkingMaxDistance=" + Integer.toString(radius);
            } else {
                // ParkingObjectRequest
                url += "&paID=" + this.odv.getID();

            }
        }

        // additional parameters
        String additionalParameterString = this.generateAdditionalParameterString();
        if (additionalParameterString != null && additionalParameterString.length() > 0) {
            url += "&" + additionalParameterString;
        }

        // coordinate map format
        if (AppConfig.getInstance().Map_Name != null) {
            url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
        }

        // append additional parameters to the url
        String additionalParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ParkingObjectRequest_AdditionalParameters;
        if (additionalParameters != null) {
            // The configured string is appended as is, and & is added only when it does not
            // already start with one. So both &a=1 and a=1 end up with exactly one separator.
            if (!additionalParameters.startsWith("&")) {
                url += "&";
            }
            url += additionalParameters;
        }

        return url;
    }

    public Odv getOdv() {
        return odv;
    }

    @Override
    public void onAborted(HttpRequest source) {
        if (this.listener != null) {
            // Reports this wrapper, not the raw source, as the aborted request.
            this.listener.onAborted(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest source) {
    }

    @Override
    public void onContentUpdate(Object source, Object newContent) {

        // Only updates whose source is a CoordResponseHandler are passed up, again with this
        // request as the source.
        if (source instanceof CoordResponseHandler) {
            if (this.listener != null) {
                this.listener.onContentUpdate(this); // bubble up the event
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest source) {
        // Replies that arrive after the request went inactive are ignored.
        if (this.isActive()) {
            // A new handler is created for each reply and kept in a field so abort can stop it
            // mid-parse.
            this.handler = new ParkObjectResponseHandler(this.getOdv(), this);
            this.handler.setDoNotOverrideCoords(this.doNotOverrideCoords);
            this.handler.setLiveListener(this.getLiveListener());

            InputStream in = source.getInputStream();
            HttpRequest.parseXmlResponse(in, this.handler);

            // Skipped when abort ran during parsing, so an aborted parse reports nothing.
            if (this.handler.isActive()) {
                if (this.listener != null) {
                    this.listener.onResponseReceived(this);
                }
            }
        }
    }

    public void setDoNotOverrideCoords(boolean doNotOverrideCoords) {
        this.doNotOverrideCoords = doNotOverrideCoords;
    }

    @Override
    public void start() {
        String url = generateUrl();
        this.setActive(true);
        HttpRequest.request(url, false, this);
    }
}
