/*
 * Shows trip results for the categories stored under "SelectedTripCategories" in the
 * GlobalDataManager, with one TripListContainerView per category stacked in a single LinearLayout.
 * Each time the overlay comes to front it binds the containers to their categories. If any
 * container already holds trips, the containers are only shown again; otherwise new requests start
 * through each category's trip helper, first waiting up to 60 seconds for a position when the
 * origin is the current position without valid coordinates. Origin, destination, via, date-time
 * and the departure/arrival flag are read from the global store when a request is made. Trip
 * selections come back through onTripSelected and go to the overlay listener as a TRIP_SELECTED
 * command.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Der TripOverviewView ist die Übersicht aller Fahrplanauskünfte einer Anfrage. Das
 * Standard-Layout des TripOverviewView wird in trip_overview_overlay.xml festgelegt.
 */
public class TripOverviewView extends OverlayView implements View.OnClickListener, TripListContainerView.TripSelector,
        IVehicleSharingManager.VehicleSharingProcessListener, IHttpListener {
    /**
     * Parent of all category containers; it is emptied and refilled in onComingToFront and in
     * requestTrips.
     */
    private LinearLayout tripContainerContainer;
    private Button backButton;

    /**
     * Loaded from the global store in onComingToFront and null before that, so hasTrips, onClick,
     * setListener and onGoingInBackground need that call to have run first.
     */
    private ArrayList<TripCategoryMetaData> selectedCategories;

    public TripOverviewView(Context context) {
        super(context);
        init(R.layout.trip_overview_overlay);
    }

    public TripOverviewView(Context context, AttributeSet atts) {
        super(context, atts);
        init(R.layout.trip_overview_overlay);
    }

    public TripOverviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.trip_overview_overlay);
    }

    /**
     * Lets a caller supply another layout, which must still contain the ids back_button and
     * trip_container_container because init looks both up.
     */
    public TripOverviewView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    @Override
    public String getLabel() {
        return I18n.get("Overlay.TripList");
    }

    /**
     *
     * @return true, wenn mindestens eine Kategorie bereits Trips enthält.
     */
    private boolean hasTrips() {
        // Stops at the first category with a non-empty container, so counts 0 and 3 give true at
        // the second category; an empty category list gives false.
        for (TripCategoryMetaData tc : selectedCategories) {
            if (tc.getTripContainer().getTripCount() > 0)
                return true;
        }
        return false;
    }

    private void init(int layoutID) {
        // Full width, with a height that wraps the inflated content.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Inflate layout from xml
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as a child, so the findViewById calls on this
        // overlay find ids inside the layout.
        View v = inflater.inflate(layoutID, null);
        this.addView(v);

        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the overlay listener; without one, the back button does
                // nothing.
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(TripOverviewView.this);
            }
        });

        tripContainerContainer = (LinearLayout)findViewById(R.id.trip_container_container);
    }

    /**
     * Wird aufgerufen, wenn kein gültiger Standort ermittelt werden konnte. Kann von Unterklassen überschrieben werden.
     */
    protected void handleCurrentPositionErrors() {
    }

    /**
     * Shared by vehicleSharingAdditionalSearchParameters, which fills them, and onProcessFinished,
     * which reads them.
     */
    private ArrayList<VehicleBookingData> vehicleSharingReservationList;
    private TripCategoryMetaData vehicleSharingTripCategory;

    /**
     * Bei Click auf einen Trip werden der Trip und der Individualisierer seiner Kategorie an den Listener weitergeleitet.
     * @param v das angeklickte Viewobjekt.
     */
    @Override
    public void onClick(View v) {
        // Finds the trip's category by scanning every container; if no container holds the trip,
        // the individualizer stays null, and if several do, the last match wins.
        if (v instanceof TripView) {
            TripView tv = (TripView) v;
            Trip trip = tv.getTrip();
            TripView.TripViewIndivilualizationBuilder indiv = null;
            for (TripCategoryMetaData tc: selectedCategories) {
                if (tc.getTripContainer() != null) {
                    for (int i = 0; i < tc.getTripContainer().getTripCount(); i++) {
                        // Compares references, so only the exact Trip object shown in a container
                        // matches.
                        if (trip == tc.getTripContainer().getTrip(i)) {
                            indiv = tc.getTripViewIndivilualizationBuilder();
                        }
                    }
                }
            }
            if (listener != null)
                listener.onTripSelected(trip, indiv);
        }
    }

    /**
     * Das onComingToFront Signal wird verwendet um die Kategorien zu suchen und die Views zu befüllen.
     */
    @Override
    public void onComingToFront() {
        // Daten aus Kategorien holen
        selectedCategories = (ArrayList<TripCategoryMetaData>)GlobalDataManager.getInstance().getGlobalValue("SelectedTripCategories");
        // Containers are created once and reused on later visits, so earlier results survive a
        // trip to the background.
        for (TripCategoryMetaData tc : selectedCategories) {
            if (tc.getTripContainer() == null)
                tc.setTripContainer(new TripListContainerView(getContext()));

            // The category's own label key is preferred; otherwise the label from its EFA config
            // is used, and both go through I18n.
            if (tc.getLabel() != null)
                tc.getTripContainer().setLabel(I18n.get(tc.getLabel()));
            else
                tc.getTripContainer().setLabel(I18n.get(tc.getEfaConfig().Label));

            // Registers this overlay again on every visit, replacing any selection listener set
            // earlier through setListener.
            tc.getTripContainer().setSelectionListener(this);
            tc.getTripContainer().setTripViewIndivilualizationBuilder(tc.getTripViewIndivilualizationBuilder());
        }

        // Existing results are shown again without a new request; only when every container is
        // empty are requests started.
        if (hasTrips()) {
            tripContainerContainer.removeAllViews();

            // wir haben bereits Trips, also nur die Container wieder anzeigen
            for (TripCategoryMetaData tc : selectedCategories) {
                tripContainerContainer.addView(tc.getTripContainer());
            }
        }
        else {
            boolean needToRequestGPSOnce = false;
            // andernfalls (re)kreiere alles...
            Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
            // Waits for a position only when the origin is the current position and has no valid
            // coordinates yet; any other origin is requested directly.
            if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION) && !origin.hasValidCoordinates())
                needToRequestGPSOnce = true;

            if (needToRequestGPSOnce)
                requestTripsFromCurrentPositionOnce(); // einmalige Standortsuche, danach Trips anfragen
            else
                requestTrips(); // die Position ist schon ausgefuellt
        }

        // The base class is told only after the containers are bound and the request path has been
        // chosen.
        super.onComingToFront();
    }

    /**
     * Blendet beim Overlaywechsel alle Fortschrittsanzeigen aus.
     */
    @Override
    public void onGoingInBackground() {
        // Dismisses the overlay's progress dialog and the wait indicator of every category
        // container.
        hideProgressDialog();
        for (TripCategoryMetaData tc : selectedCategories) {
            tc.getTripContainer().hidePleaseWait();
        }
    }

    /**
     * weitere Behandlung des onTripSelected Signals.
     * @param trip       the selected trip
     * @param individualizer the TripViewIndivilualizer of which the originating TripContainerView will be taken
     */
    @Override
    public void onTripSelected(Trip trip, TripView.TripViewIndivilualizationBuilder individualizer){
        // The selection is passed on only when an overlay listener exists; otherwise it is
        // dropped.
        if (getOverlayListener() != null) {
            // Propagate selection event to owning activity
            Command cmd = new Command("TRIP_SELECTED");
            cmd.setParameter("TRIP", trip);
            cmd.setParameter("TRIP_INDIVIDUALIZER", individualizer);


            getOverlayListener().onCommandTriggered(this, cmd);
        }

    }

    /**
     * Startet die Trip-Anfragen für alle ausgewählten Kategorien.
     */
    private void requestTrips() {
        Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");

        // Copies the last known position into the shared origin object, so the stored "Origin"
        // value itself is changed.
        if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            // get current gps odv
            Odv current = GlobalDataManager.getInstance().getCurrentOdv();
            origin.setCoords(current.getCoordX(), current.getCoordY());
        }

        tripContainerContainer.removeAllViews();
        boolean isArrival = false;
        // Defaults to now unless "DateTime" is stored; isArrival becomes true only when
        // "DepartureOrArrivalTime" equals "arr", and any other value means departure.
        long dt = DateTimeHelper.now();
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTime"))
            dt = (long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime"))
            isArrival = ((String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")).equals("arr");

        for (TripCategoryMetaData tc : selectedCategories) {
            // Each container is shown, cleared and set to waiting before its request starts, so
            // old results never mix with new ones.
            tripContainerContainer.addView(tc.getTripContainer());
            tc.getTripContainer().reset();
            tc.getTripContainer().showPleaseWait();
            List<ViaPoint> vias = null;
            // A new via list is built for each category because its default via MOT may differ; -1
            // leaves the ViaPoint's MOT unchanged.
            if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
                vias = new ArrayList<ViaPoint>();
                Odv via = (Odv)GlobalDataManager.getInstance().getGlobalValue("Via");
                ViaPoint vp = new ViaPoint(via, 0);
                // Optional MOT of ViaPoint
                if (tc.getDefaultViaMot() != -1)
                    vp.setMot(tc.getDefaultViaMot());

                vias.add(vp);
            }

            // Starts one separate request for each selected category, passing that category's
            // persistent parameters.
            tc.getTripHelper().requestTrips(origin, destination, vias, dt, isArrival, tc.getPersistentTripParameters());
        }
    }

    /**
     * Wartet einmalig (höchstens 60 Sekunden) auf einen gültigen Standort und fragt danach die Trips an.
     */
    private void requestTripsFromCurrentPositionOnce() {
        // The dialog is hidden once a valid position arrives or once updates stop without one.
        showProgressDialog();
        // The second argument is the time limit in milliseconds: 60 * 1000 = 60000.
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {

            @Override
            public void onNewCurrentOdv(Odv current) {
                // Updates without valid coordinates are ignored, and the dialog stays up while
                // more updates are awaited.
                if (current.hasValidCoordinates()) {
                    hideProgressDialog();
                    requestTrips();
                }
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
                Odv oldCurrent = GlobalDataManager.getInstance().getCurrentOdv();
                // When updates stop and the stored position is still invalid, the dialog is hidden
                // and the subclass hook handles the failure.
                if (!oldCurrent.hasValidCoordinates()) {
                    Log.w("GPS", "No position found!");
                    hideProgressDialog();
                    handleCurrentPositionErrors();
                }
            }
        }, 60 * 1000);
    }

    public TripListContainerView.TripSelector getListener() {
        return listener;
    }

    /**
     * Passes the new listener to every category container, so selectedCategories must already be
     * loaded.
     */
    public void setListener(TripListContainerView.TripSelector listener) {
        this.listener = listener;
        for (TripCategoryMetaData tc : selectedCategories) {
            tc.getTripContainer().setSelectionListener(this.listener);
        }
    }
    private TripListContainerView.TripSelector listener = null;

    /**
     * Empty hook that subclasses may override.
     */
    protected void vehicleSharingAdditionalSearchParameters(TripSubcategoryMetaData vehicleSharingCategory) {

    }

    /**
     * Fragt die aktiven Buchungen aller Vehicle-Sharing-Anbieter ab; die Trip-Anfrage folgt in onProcessFinished.
     */
    private void vehicleSharingAdditionalSearchParameters(TripCategoryMetaData tc, Odv origin, Odv destination, List<ViaPoint> vias, long dt, boolean isArrival, HashMap<String, String> persistentTripParameters){
        // Remembers the category and starts an empty booking list, which onProcessFinished reads.
        vehicleSharingTripCategory = tc;
        vehicleSharingReservationList = new ArrayList<VehicleBookingData>();
        
        Set<String> vehicleSharingTypes = CyclePlannerConfig.getInstance().VehicleSharingProviders.keySet();
        // One manager is created for each provider key in the configuration, and all of them fill
        // the same list and report back to this overlay.
        for(String type : vehicleSharingTypes){
            IVehicleSharingManager vehicleSharingManager = VehicleSharing.createVehicleSharingManagerForType(type);
            vehicleSharingManager.setListener(this);
            vehicleSharingManager.getActiveBookings(vehicleSharingReservationList);
            // warte auf Antwort, weiter in onProcessFinished
        }
    }

    /**
     * Vehicle-sharing errors are ignored here.
     */
    @Override
    public void onProcessError(String type, int httpErrorCode, int errorCode, String message) {

    }

    @Override
    public void onProcessFinished(String processType) {

        // Rebuilds the same request parameters as requestTrips, but the via point gets no
        // category-specific MOT.
        Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");

        List<ViaPoint> vias = null;
        if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
            vias = new ArrayList<ViaPoint>();
            Odv via = (Odv)GlobalDataManager.getInstance().getGlobalValue("Via");
            vias.add(new ViaPoint(via, 0));
        }

        if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            // get current gps odv
            Odv current = GlobalDataManager.getInstance().getCurrentOdv();
            // modify odv origin using current position
            origin.setCoords(current.getCoordX(), current.getCoordY());
        }

        long dt = DateTimeHelper.now();
        boolean isArrival = false;
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTime"))
            dt = (long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime"))
            isArrival = ((String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")).equals("arr");

        HashMap<String,String> persistentParameters = new HashMap<String,String>(vehicleSharingTripCategory.getPersistentTripParameters());

        // Koordinatenanfrage nur für die erste Buchung
        VehicleBookingData bookingData = vehicleSharingReservationList.get(0);
        CoordRequest request = new CoordRequest(bookingData.getOdv(), 500, this, getContext());
        request.setMaxObjectNum(500);
        request.addVehicleSharing("bike");

        // Requests trips only for the category stored by vehicleSharingAdditionalSearchParameters,
        // using its persistent parameters.
        vehicleSharingTripCategory.getTripHelper().requestTrips(origin, destination, vias, dt, isArrival, vehicleSharingTripCategory.getPersistentTripParameters());

    }

    @Override
    public void onProcessStarted(String type) {

    }

    /**
     * The HTTP callbacks from IHttpListener do nothing in this overlay.
     */
    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {

    }
}
