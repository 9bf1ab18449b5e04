/*
 * Holds a vertical list of trip views under a header label with a please-wait indicator, and
 * passes the trip the user taps to a TripSelector listener. Trip objects go into a list at once on
 * the calling thread. Every change to child views is posted to the Handler UI, so the views are
 * updated on that Handler's thread in the order the calls were made. As a result, reset, addTrip,
 * addMessage and the please-wait methods change the list before they change the screen.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class TripListContainerView extends FrameLayout implements View.OnClickListener
{
	private TextView label;
    private LinearLayout pleaseWaitGroup;  
    protected LinearLayout container;
    
    private Animation rotate;
    
    private boolean isEmpty = true;     
    private int tripLayoutID = R.layout.trip_view;

    
    /**
     * Bound to the looper of the thread that builds this view. Posted runnables run there in FIFO
     * order, so a reset posted before an addTrip clears the container before the new view is
     * added.
     */
    protected final Handler UI = new Handler(); 
    
    /**
     * Implemented by the owner to react to a tapped trip; it receives the trip plus the
     * individualization builder currently set.
     */
    public interface TripSelector {          
        void onTripSelected(Trip trip, TripView.TripViewIndivilualizationBuilder builder);
    }
        
	protected TripSelector selectionListener = null;	
	
	private TripView.TripViewIndivilualizationBuilder tripViewIndividualizationBuilder = null;
	
	/**
	 * Holds the trips added since the last reset, in the order they were added; getTrip and
	 * getTripCount read it directly.
	 */
	private ArrayList<Trip> trips = new ArrayList<Trip>();
	
    /**
     * Extended constructor of TripListContainerView.
     * 
     * @param context
     *            The application context.
     * @param attrs
     *            The XML properties of the view.
     */
    public TripListContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(R.layout.trip_list_container);
    }

    /**
     * Default constructor of TripListContainerView.
     * 
     * @param context
     *            The application context.
     */
    public TripListContainerView(Context context)
    {
        super(context);
        init(R.layout.trip_list_container);
    }

    public TripListContainerView(Context context, int layoutID)
    {
        super(context);
        init(layoutID);
    }

    /**
     * Extended constructor of TripListContainerView.
     * 
     * @param context
     *            The application context.
     * @param attrs
     *            The XML properties of the view.
     * @param defStyle
     *            The style of the view.
     */
    public TripListContainerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.trip_list_container);
    }
    
    public void addMessage(String text)
    {         
        // The TextView is created now but added on the Handler thread, after any view changes
        // already queued.
        final TextView tv = new TextView(getContext());
        tv.setText(text);        
        
        UI.post(new Runnable()
        {
            public void run()
            {                                                         
                container.addView(tv);      
                container.postInvalidate();
                postInvalidate();
            }
        });
    }

	/**
	 * Builds an ITTripView or a TripView for the trip, applies the individualization builder if
	 * one is set, and registers this view as the click listener so onClick can pass the trip on.
	 * The builder must be set before trips are added; setting it later does not reach existing
	 * views.
	 */
	public void addTrip(Trip trip, boolean isITTrip)
    {
        // Create a trip view, set the parent container as reference.
        // Set the click listener to handle onClick events.        
        
        final View v;
        
        if (isITTrip) {
        	ITTripView tv = new ITTripView(getContext());
        	if (tripViewIndividualizationBuilder != null)
        		tv.setDescriptionBuilder(tripViewIndividualizationBuilder);
            tv.setOnClickListener(this);  
            
            tv.setTrip(trip);
            v = tv;
        }
        else {
        	TripView tv = new TripView(getContext());
        	if (tripViewIndividualizationBuilder != null)
        		tv.setDescriptionBuilder(tripViewIndividualizationBuilder);
            tv.setOnClickListener(this);  
            
            tv.setTrip(trip);
            v = tv;
        }
        
        // Recorded before the post so getTripCount includes the trip right away, even before its
        // view is on screen.
        trips.add(trip);

        isEmpty = false;

        UI.post(new Runnable()
        {
            public void run()
            {
                container.addView(v);
                // Every trip view is followed by a separator, so the container holds two children
                // per trip.
                container.addView(UIHelper.generateSeparatorView(getContext()));
                container.postInvalidate();
                postInvalidate();
            }
        });
    }

    /**
     * Returns the selection listener. 
     *
     * @return The selection listener.     
     */
    public TripSelector getSelectionListener() {
		return selectionListener;
	}

    /**
     * Indices follow the order of addTrip calls; an index outside 0 to getTripCount()-1 makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public Trip getTrip(int index) {
    	return trips.get(index);
    }
    
    public int getTripCount() {
    	return trips.size();
    }
    
    /**
     * Returns the layout ID for the trip view. 
     *
     * @return The layout ID for the trip view.
     */
    public int getTripLayoutID() {
		return tripLayoutID;
	}

    /**
     * Returns the trip description builder. 
     *     
     * @return The trip description builder.     
     */
	public TripView.TripViewIndivilualizationBuilder  getTripViewIndivilualizationBuilder() {
		return tripViewIndividualizationBuilder;
	}
    
    public void hidePleaseWait()
    {
        UI.post(new Runnable()
        {
            public void run()
            {                
                pleaseWaitGroup.setVisibility(View.GONE);                
                postInvalidate();
            }
        });
    
    }

    private void init(int layoutID)
    {        
        //Define this layout as a reference for the trip views.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        View v = inflater.inflate(layoutID, null);
        
        addView(v);
       
        label = (TextView)findViewById(R.id.container_label);
        pleaseWaitGroup = (LinearLayout)findViewById(R.id.please_wait_group);
        container = (LinearLayout)findViewById(R.id.container);
        
        rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        
        postInvalidate();
    }
    
	/**
	 * Returns whether the layout is currently empty.
	 * 
	 * @return True in case the layout is empty, else false.		
	 */
	public boolean isEmpty() {
		return isEmpty;
	}     

	/**
	 * Gets the trip from whichever trip view type was tapped. Clicks on other views, or when no
	 * listener is set, do nothing.
	 */
	public void onClick(View v)
	{
	    Trip trip = null;
	    
	    if (v instanceof TripView) {
	        TripView tv = (TripView)v;
	        trip = tv.getTrip();	                        
	    }
	    
	    if (v instanceof ITTripView) {
	        ITTripView tv = (ITTripView)v;
	        trip = tv.getTrip();	                        
	    }
	    	        
	    if (selectionListener != null && trip != null)
	        selectionListener.onTripSelected(trip, getTripViewIndivilualizationBuilder());
	}
	
    /**
     * Resets the layout, causing the please-wait group to become
     * visible and the container to be emptied.
     */
    public void reset()
    {
        // the list itself at once: the new request's trips may come in (addTrip) before the UI thread runs
        trips.clear();
        isEmpty = true;
        UI.post(new Runnable()
        {
            public void run()
            {
                pleaseWaitGroup.setVisibility(View.VISIBLE);
                container.removeAllViews();
                postInvalidate();
            }
        });

    }
	
    /**
     * Sets the label displayed in the container's header.
     * 
     * @param text
     *            The text of the label.
     */
    public void setLabel(final String text)
    {
        UI.post(new Runnable()
        {
            public void run()
            {
                // Removes hyphenated line breaks first, then plain ones, e.g. "Con-\nnections\nA"
                // becomes "ConnectionsA", so a wrapped label is joined onto one line.
                label.setText(text.replace("-\n", "").replace("\n", ""));
            }
        });
    }

	/**
     * Sets the selection listener which is triggered when the
     * user selects a trip. 
     *
     * @param selectionListener The selection listener.     
     */
    public void setSelectionListener(TripSelector selectionListener) {
		this.selectionListener = selectionListener;
	}

    /**
     * Sets the layout ID for the trip view. 
     *
     * @param tripLayoutID The layout ID for the trip view.
     */
    public void setTripLayoutID(int tripLayoutID) {
		this.tripLayoutID = tripLayoutID;
	}

    /**
     * Sets the trip description builder. 
     *
     * @param tripDescriptionBuilder The trip description builder  
     */
    public void setTripViewIndivilualizationBuilder(	
    		TripView.TripViewIndivilualizationBuilder tripDescriptionBuilder) {
		this.tripViewIndividualizationBuilder = tripDescriptionBuilder;
	}

    /**
     * Posted like hidePleaseWait, so show and hide take effect in the order they were called.
     */
    public void showPleaseWait()
    {
        UI.post(new Runnable()
        {
            public void run()
            {
                pleaseWaitGroup.setVisibility(View.VISIBLE); 
                postInvalidate();
            }
        });
        
    }
    
    
}
