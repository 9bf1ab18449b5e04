/*
 * Lists saved trips and saved GPX tracks together, sortable by length, save time or estimated
 * duration. Each time the overlay comes to front it reloads both kinds from their managers into
 * cycleRoutes. It then sorts them with the choice stored in the app preferences and hands them to
 * the adapter through showList. The sorting spinner re-sorts the same list and stores the new
 * choice. Both managers must be set before the overlay first comes to front. Taps on a row become
 * a load command for the overlay listener.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyTripsListOverlay extends OverlayView implements View.OnClickListener
{
    private PersistentTripManager persistentTripManager = null;
    private PersistentGpxTrackManager persistentGpxTrackManager = null;
    private ListView listView;
    private PersistentCycleRouteListAdapter ptAdapter;
    private TextView emptyListWarningsTextView;
    private Spinner sortingSpinner;
    /**
     * Raw list shared by the spinner listener and onComingToFront; it holds PersistentTrip and
     * PersistentGpxTrack entries, which the comparators in sortList cast to.
     */
    private ArrayList cycleRoutes = new ArrayList();
    private Handler ui;

    /**
     * Passed to the adapter only when the adapter is created, so a builder set after that does not
     * reach an existing adapter.
     */
    private TripView.TripViewIndivilualizationBuilder descriptionBuilder;


    public MyTripsListOverlay(Context context)
    {
        super(context);
        ui = new Handler();
        init(R.layout.my_trips_list_overlay);
    }

    public MyTripsListOverlay(Context context, int layoutID)
    {
        super(context);
        init(layoutID);
    }

    public MyTripsListOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(R.layout.my_trips_list_overlay);
    }

    public MyTripsListOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.my_trips_list_overlay);
    }

    public String getLabel()
    {
        return I18n.get("Overlay.TripList");
    }

    public PersistentCycleRouteListAdapter getPtAdapter()
    {
        return ptAdapter;
    }

    protected void init(int layoutID)
    {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        emptyListWarningsTextView = (TextView) findViewById(R.id.empty_list_warning);

        sortingSpinner =  (Spinner) findViewById(R.id.sorting_spinner);
        // A new selection re-sorts the current entries in place and refreshes the rows only while
        // the overlay is on screen. It also stores the position under MY_TRIPS_LIST_SORTING, which
        // onComingToFront reads back.
        sortingSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(cycleRoutes.size() > 0)
                {
                    sortList(position, cycleRoutes);
                }
                if (isShown())
                {
                    showList(cycleRoutes);
                }
                ProfileManager.getInstance().getAppPreferences().edit().putInt("MY_TRIPS_LIST_SORTING",position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // A saved-trip row sends LOAD_PERSISTENT_TRIP with parameter TRIP, and a GPX-track row
        // sends LOAD_PERSISTENT_GPX_TRACK with parameter PERSISTENT_GPX_TRACK. Other views, or a
        // missing listener, produce no command.
        if (v instanceof PersistentTripView)
        {
            PersistentTripView ptv = (PersistentTripView) v;

            if (getOverlayListener() != null)
            {
                Command cmd = new Command("LOAD_PERSISTENT_TRIP");
                cmd.setParameter("TRIP", ptv.getPersistentTrip());
                getOverlayListener().onCommandTriggered(this, cmd);
            }
        }
        else if (v instanceof PersistentGpxTrackView)
        {
            PersistentGpxTrackView gbv = (PersistentGpxTrackView) v;

            if (getOverlayListener() != null)
            {
                Command cmd = new Command("LOAD_PERSISTENT_GPX_TRACK");
                cmd.setParameter("PERSISTENT_GPX_TRACK", gbv.getPersistentGpxTrack());
                getOverlayListener().onCommandTriggered(this, cmd);
            }
        }
    }

    @Override
    public void onComingToFront()
    {
        super.onComingToFront();

        // The adapter is built on first showing, or again if the list view holds another adapter;
        // it gets this overlay as its click listener and the current description builder.
        if (ptAdapter == null || listView.getAdapter() != ptAdapter)
        {
            ptAdapter = new PersistentCycleRouteListAdapter(getContext(), R.style.EfaView, this, descriptionBuilder);
            listView = (ListView) findViewById(R.id.persistent_trips_list_view);
            listView.setAdapter(ptAdapter);
        }

        // Rebuilt on every showing: saved trips first, ordered by save timestamp by their manager,
        // then GPX tracks, before the stored sorting reorders them all.
        cycleRoutes.clear();
        cycleRoutes.addAll(persistentTripManager.getCustomTrips(PersistentTripManager.PersistentTripSorting.BY_SAVE_TIMESTAMP));
        cycleRoutes.addAll(persistentGpxTrackManager.getPersistentGpxTracks());

        // Restores the stored sorting, default 0 (by length), in the spinner and applies the same
        // index to the list directly.
        sortingSpinner.setSelection(  ProfileManager.getInstance().getAppPreferences().getInt("MY_TRIPS_LIST_SORTING", 0));
        if(cycleRoutes.size() > 0)
        {
            sortList(ProfileManager.getInstance().getAppPreferences().getInt("MY_TRIPS_LIST_SORTING", 0), cycleRoutes);
        }

        showList(cycleRoutes);

        postInvalidate();
    }


    public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder descriptionBuilder)
    {
        this.descriptionBuilder = descriptionBuilder;
    }


    public void setPersistentTripManager(PersistentTripManager persistentTripManager)
    {
        this.persistentTripManager = persistentTripManager;
    }

    public void setPersistentGpxTrackManager(PersistentGpxTrackManager persistentGpxTrackManager)
    {
        this.persistentGpxTrackManager = persistentGpxTrackManager;
    }

    /**
     * Non-empty input replaces the adapter's rows and shows the list; empty input clears the
     * adapter, hides the list and shows a localized notice. Both branches need ptAdapter and
     * listView, which onComingToFront sets up.
     */
    protected void showList(ArrayList<PersistentCycleRoute> cycleRoutes)
    {
        if (cycleRoutes.size() > 0)
        {
            emptyListWarningsTextView.setVisibility(View.GONE);
            ptAdapter.clear();
            ptAdapter.addAll(cycleRoutes);
            listView.setVisibility(View.VISIBLE);
            ptAdapter.notifyDataSetChanged();
        }
        else
        {
            ptAdapter.clear();
            ptAdapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyListWarningsTextView.setText(I18n.get("TripList.NoCustomTripsAvailable"));
            emptyListWarningsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts the list in place by spinner position: 0 by length ascending, 1 by save time newest
     * first, 2 by estimated duration ascending; any other value leaves the order unchanged.
     */
    private void sortList(int sorting,final ArrayList list)
    {
        if(sorting == 0) // sort by length
        {
            Collections.sort(list, new Comparator<PersistentCycleRoute>()
            {
                @Override
                public int compare(PersistentCycleRoute lhs, PersistentCycleRoute rhs)
                {
                    // A trip's length is its total length, or the sum of its partial trips' IT
                    // distances when that is zero. A GPX track is turned into a route for the
                    // configured map name and its estimated length is used. Both lengths are
                    // truncated to int.
                    int lDistance;
                    if(lhs instanceof PersistentTrip)
                    {
                        double dist = ((PersistentTrip) lhs).getTrip().getTotalLength();
                        if (dist == 0)
                        {
                            for (PartialTrip p : ((PersistentTrip) lhs).getTrip().getPartialTrips())
                            {
                                dist += p.getITDistance();
                            }
                        }
                        lDistance = (int) dist;
                    }
                    else
                    {
                        lDistance = (int) ((PersistentGpxTrack) lhs).getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
                    }
                    int rDistance;
                    if(rhs instanceof PersistentTrip)
                    {
                        double dist = ((PersistentTrip) rhs).getTrip().getTotalLength();
                        if (dist == 0)
                        {
                            for (PartialTrip p : ((PersistentTrip) rhs).getTrip().getPartialTrips())
                            {
                                dist += p.getITDistance();
                            }
                        }
                        rDistance = (int) dist;
                    }
                    else
                    {
                        rDistance = (int) ((PersistentGpxTrack) rhs).getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
                    }

                    // Shorter first: lengths 1200.9 and 1500.2 become 1200 and 1500, giving -300,
                    // so the first sorts ahead.
                    return lDistance - rDistance;
                }
            });
        }
        else if(sorting == 1)// sort by save time
        {
            Collections.sort(list, new Comparator<PersistentCycleRoute>()
            {
                @Override
                public int compare(PersistentCycleRoute lhs, PersistentCycleRoute rhs)
                {
                    // rDateTime holds lhs's time and lDateTime holds rhs's; a trip uses its
                    // DATETIME_SAVED metadata when present, otherwise its origin's planned time.
                    final Long rDateTime;
                    if(lhs instanceof PersistentTrip)
                    {
                        if (((PersistentTrip) lhs).getMetaData() != null && ((PersistentTrip) lhs).getMetaData().get("DATETIME_SAVED") != null)
                        {
                            rDateTime = (Long) ((PersistentTrip) lhs).getMetaData().get("DATETIME_SAVED");
                        }
                        else
                        {

                            rDateTime = ((PersistentTrip) lhs).getTrip().getOrigin().getPlannedTime();
                        }
                    }
                    else
                    {
                        // A GPX track's id is parsed as its time; Long.parseLong throws
                        // NumberFormatException for an id that is not a decimal number.
                        rDateTime = Long.parseLong(lhs.getId());
                    }

                    final Long lDateTime;
                    if(rhs instanceof PersistentTrip)
                    {
                        if (((PersistentTrip) rhs).getMetaData() != null && ((PersistentTrip) rhs).getMetaData().get("DATETIME_SAVED") != null)
                        {
                            lDateTime = (Long) ((PersistentTrip) rhs).getMetaData().get("DATETIME_SAVED");
                        }
                        else
                        {
                            lDateTime = ((PersistentTrip) rhs).getTrip().getOrigin().getPlannedTime();
                        }
                    }
                    else
                    {
                        lDateTime = Long.parseLong(rhs.getId());
                    }

                    // The arguments go rhs first, so larger times sort first: lhs 100 and rhs 200
                    // give 1, which places rhs ahead.
                    return Long.compare(lDateTime, rDateTime);
                }
            });
        }
        else if(sorting == 2)// sort by estimated time
        {
            Collections.sort(list, new Comparator<PersistentCycleRoute>()
            {
                @Override
                public int compare(PersistentCycleRoute lhs, PersistentCycleRoute rhs)
                {
                    // A trip's duration is realtime arrival minus departure. When that is zero, it
                    // is estimated from the trip's length, found as in the length sort, and from
                    // the mode of its first partial trip.
                    int lDuration;
                    if(lhs instanceof PersistentTrip)
                    {

                        double dist = ((PersistentTrip) lhs).getTrip().getTotalLength();
                        if (dist == 0)
                        {
                            for (PartialTrip p : ((PersistentTrip) lhs).getTrip().getPartialTrips())
                            {
                                dist += p.getITDistance();
                            }
                        }


                        long dur = ((PersistentTrip) lhs).getTrip().getRealtimeArrivalStamp() - ((PersistentTrip) lhs).getTrip().getRealtimeDepartureStamp();
                        if (dur == 0)
                        {
                            PartialTrip pt = ((PersistentTrip) lhs).getTrip().getPartialTrip(0);
                            dur = Trip.estimateDuration(dist, pt.getMot());
                        }
                        lDuration = (int) dur;
                    }
                    else
                    {
                        // A GPX track's duration is always estimated, from its route length and
                        // the fixed mode value 107.
                        long dur = Trip.estimateDuration( ((PersistentGpxTrack) lhs).getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength(), 107);
                        lDuration = (int) (dur);
                    }
                    int rDuration;
                    if(rhs instanceof PersistentTrip)
                    {

                        double dist = ((PersistentTrip) rhs).getTrip().getTotalLength();
                        if (dist == 0)
                        {
                            for (PartialTrip p : ((PersistentTrip) rhs).getTrip().getPartialTrips())
                            {
                                dist += p.getITDistance();
                            }
                        }

                        long dur = ((PersistentTrip) rhs).getTrip().getRealtimeArrivalStamp() - ((PersistentTrip) rhs).getTrip().getRealtimeDepartureStamp();
                        if (dur == 0)
                        {
                            PartialTrip pt = ((PersistentTrip) rhs).getTrip().getPartialTrip(0);
                            dur = Trip.estimateDuration(dist, pt.getMot());
                        }
                        rDuration = (int) dur;
                    }
                    else
                    {
                        long dur = Trip.estimateDuration( ((PersistentGpxTrack) rhs).getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength(), 107);
                        rDuration = (int) (dur);
                    }

                    // Shorter duration first, compared on the values truncated to int.
                    return lDuration-rDuration;
                }
            });
        }
    }
}
