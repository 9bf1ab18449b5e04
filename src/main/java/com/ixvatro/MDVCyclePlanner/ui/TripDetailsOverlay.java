/*
 * Shows the details of one selected trip as an overlay and turns the user's taps into Command
 * objects for the overlay listener. On its first trip to the front it reads the trip from
 * GlobalDataManager. It fills the summary, track description, ticket and vehicle-sharing groups on
 * the UI thread. It builds the trip event views on a worker thread and adds them to the container
 * in batches of six. onGoingInBackground and the worker share two flags: the worker stops early
 * when asked, and the next onComingToFront builds the list again. The download and delete
 * callbacks show progress on the save button, but only for routes whose trip equals the one shown.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TripDetailsOverlay extends OverlayView implements View.OnClickListener, CycleTileManager.CycleTileManagerListener{

	private static final String LOG_TAG = "TripDetailsOverlay";
	private Trip trip;
	/**
	 * Chooses whether the save button deletes or saves and which label it shows. It is only set
	 * from outside, through setAlreadyPersistent.
	 */
	private boolean isAlreadyPersistent = false;
	/**
	 * Makes saveTrip send SAVE_THEMED_ROUTE, without elevation data, instead of SAVE_TRIP.
	 */
	private boolean isThemedRoute = false;
	/**
	 * When false, expanded parent events lose their location before they are shown.
	 */
	private boolean isShowITDestinationInFirstEvent = true;
	 
	/**
	 * Gets event views only through addViewsToContainer, and onComingToFront empties it before
	 * each load.
	 */
	private LinearLayout tripDetailsContainer;
	
	
	/**
	 * Visible only while isAlreadyPersistent is set; the download callbacks hide it while a
	 * download runs.
	 */
	private LinearLayout isOfflineAvailableFlag;
	private LinearLayout pleaseWaitGroup;
	
	/**
	 * Only one of the two summary views is visible at a time; onComingToFront picks it by the kind
	 * of trip.
	 */
	private TripView ptTripSummary;
	private ITTripView itTripSummary;
	private Button backButton;
	private Button saveButton;
	private Button feedbackButton;
	private Button mapButton;
	private Button shareButton;
	

	
	/**
	 * Found by resource name at runtime. getIdentifier returns 0 when the id does not exist, so
	 * this field and the vehicle-sharing fields may stay null.
	 */
	private LinearLayout ticketGroup;
	
	private LinearLayout trackQualityGroup;
	private TextView trackQualityLabel;
	private TextView trackQualityText;
	
	private LinearLayout trackStructureGroup;
	private TextView trackStructureLabel;
	private TextView trackStructureText;
	
	private LinearLayout routeEnvironmentGroup;
	private TextView routeEnvironmentLabel;
	private TextView routeEnvironmentText;
	
	private LinearLayout vehicleSharingGroup;
	private TextView vehicleSharingBookingCompleteText;
	private Button vehicleSharingBookingButton;
	
	/**
	 * Origin of the matching vehicle-sharing partial trip; the booking button does nothing while
	 * this is null.
	 */
	protected Odv vehicleSharingStop;
	
	private static int CAR_COST_BUTTON_ClICKED = 4; 
	private static int CO2_BUTTON_ClICKED = 5; 
	
	/**
	 * When true at load time, the booking-complete text is shown and the booking button is hidden.
	 */
	public boolean bookedVehicle = false;
	
	public TripDetailsOverlay(Context context) {
		super(context);
		init(R.layout.trip_details_overlay);
	}
	
    public TripDetailsOverlay(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}
	
	public TripDetailsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_details_overlay);
	}
	
	public TripDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_details_overlay);
	}
	
	
	/**
	 * Called on the worker thread. An event whose mot matches an enabled flag (107 for cycle, 100
	 * for walk, 106 for drive) and that has child events is expanded: the parent loses distance
	 * and time, set to -1, and is followed by one minor view per child. Views are buffered and
	 * handed over in batches of six. Example: 14 views give batches of 6, 6 and 2.
	 */
	protected void addTripEvents(ArrayList<TripEventView> tevs, final boolean expandWalkEvents, final boolean expandCycleEvents, final boolean expandDriveEvents){
		
		ArrayList<View> buffer = new ArrayList<View>();
		
		for (TripEventView tev : tevs){
			
			// Checked only between event views, so batches already posted are still added. The
			// interrupted flag lets onComingToFront rebuild the list later.
			if (stopOnComingToFrontThread){
				eventsLoadInterrupted = true;
				stopOnComingToFrontThread = false;
				return;
			}
			
			boolean expand = (expandCycleEvents && tev.getTripEvent().getMot() == 107)
							||(expandWalkEvents && tev.getTripEvent().getMot() == 100 )
							|| (expandDriveEvents && tev.getTripEvent().getMot() == 106);
			
			if (expand && tev.getTripEvent().getChildEvents().size() != 0){
				
				TripEvent tripEvent = tev.getTripEvent();
				
				if (!this.isShowITDestinationInFirstEvent){
					tripEvent.setLocation(null);
				}
				
				tripEvent.setDistance(-1);
				tripEvent.setTime(-1);
				
				tev.setTripEvent(tripEvent);
				buffer.add(tev);
				tev.setOnClickListener(this);
				
				// Each child view copies the property list from AppConfig and gets a direction
				// icon when a bitmap named after the lowercase action exists.
				for (int i = 0; i < tev.getTripEvent().getChildEvents().size(); i++) {
					TripEvent te = tev.getTripEvent().getChildEvents().get(i);
					TripEventView cev = new TripEventView(getContext());
					
					if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null){
						for (String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties)
							cev.getPropertiesToShowIconsFor().add(property);
					}
					
					cev.setTripEvent(te);
					cev.setIsMajorEvent(false);
					
					if (te.getAction() != null ){
						Bitmap b = ImageHelper.getBitmap(this.getContext(), "direction_" +  te.getActionName().toLowerCase());
						if (b != null){
							cev.setActionIcon(b);
						}
					}
					
					cev.setOnClickListener(this);
					buffer.add(cev);
					
					// Flushing inside the child loop keeps batches at six even when a single
					// parent has many children.
					if (buffer.size() > 5){
						// The clone is needed because the buffer is cleared at once, while the
						// posted runnable reads the list later.
						this.addViewsToContainer((ArrayList<View>)buffer.clone());
						buffer.clear();
					}
				}
			} else{
				buffer.add(tev);
				tev.setOnClickListener(this);
			}
			
			if ( buffer.size() > 5){
				this.addViewsToContainer((ArrayList<View>)buffer.clone());
				buffer.clear();
			}
		}
		// Hands over the last partial batch of up to five views.
		if (buffer.size() > 0){
			this.addViewsToContainer((ArrayList<View>)buffer.clone());
		}
	}
	
	/**
	 * Runs the addView calls on the UI thread because the caller is a worker thread. Batches join
	 * the container in the order they were posted.
	 */
	private void addViewsToContainer(final ArrayList<View> views){
		this.UI.post(new Runnable() {
			public void run() {
				for (View view : views){
					tripDetailsContainer.addView(view);
				}
			}
		});
	}
	
	/**
	 * Does nothing without a listener. The listener's handling of the command decides what happens
	 * next; this class does not change isAlreadyPersistent itself.
	 */
	protected void deleteTrip (){
		if (this.getOverlayListener() != null){
			Command cmd = new Command("DELETE_TRIP");
			cmd.setParameter("TRIP", trip);
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}


	@Override
	public String getLabel() {
		return I18n.get("Overlay.TripDetails");
	}
	
	/**
	 * Inflates the given layout into this view and wires every button to either a Command or a
	 * local method.
	 */
	private void init(int layoutID){
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutInflater layoutInflater =
	        (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(layoutID, null);
		this.addView(v);
		
		this.pleaseWaitGroup = (LinearLayout)this.findViewById(R.id.please_wait_group);
		
		backButton = (Button)this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			// Closes the overlay first and then asks the listener to reset the map.
			public void onClick(View v) {
				if (getOverlayListener() != null){
					getOverlayListener().onCloseOverlay(TripDetailsOverlay.this);
					Command cmd = new Command("RESET_MAP");
					getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
				}
			}
		});
		
		// Only the group is hidden; the feedback button below is still wired.
		if (!CyclePlannerConfig.getInstance().TripDetailsOverlay_FeedbackEnabled){
			findViewById(R.id.feedback_group).setVisibility(View.GONE);
		}
		
		feedbackButton = (Button)this.findViewById(R.id.send_feedback_button);
		feedbackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
		
		mapButton = (Button)this.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getOverlayListener() != null){
					showTripOnMap();
				}
			}
		});
		
		saveButton = (Button)this.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The same button toggles between delete and save depending on
				// isAlreadyPersistent.
				if (isAlreadyPersistent){
					deleteTrip();
				}
				else{
					saveTrip();
				}
			}
		});
		
		shareButton = (Button)this.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getOverlayListener() != null){
					Command cmd = new Command("SHARE_TRIP");
					cmd.setParameter("TRIP", trip);
					getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
				}
			}
		});
		
		isOfflineAvailableFlag = (LinearLayout)this.findViewById(R.id.perisstent_trip_offline_flag);
		itTripSummary = (ITTripView)this.findViewById(R.id.it_trip_summary_view);
		ptTripSummary = (TripView)this.findViewById(R.id.pt_trip_summary_view);
			
		int resId = this.getContext().getResources().getIdentifier("ticket_group", "id", this.getContext().getPackageName());
		if ( resId > 0){
			this.ticketGroup = (LinearLayout)this.findViewById(resId);
		}
		
		int resId1 = this.getContext().getResources().getIdentifier("vehicle_sharing_group", "id", this.getContext().getPackageName());
		if (resId1 > 0){
			vehicleSharingGroup = (LinearLayout)this.findViewById(resId1);
			resId1 = this.getContext().getResources().getIdentifier("vehicle_sharing_booked_message", "id", this.getContext().getPackageName());
			if (resId1 > 0){
				vehicleSharingBookingCompleteText = (TextView)this.findViewById(resId1);
			}
			
			resId1 = this.getContext().getResources().getIdentifier("vehicle_sharing_book_button", "id", this.getContext().getPackageName());
			if (resId1 > 0){
				vehicleSharingBookingButton = (Button)this.findViewById(resId1);
				vehicleSharingBookingButton.setOnClickListener(new OnClickListener() {
					// Changes the type and attributes of the stop object taken from the trip
					// before it is passed along in the command.
					public void onClick(View v) {
						if (vehicleSharingStop != null){
							if (getOverlayListener() != null){
								Command cmd = new Command("SHOW_BOOK_VEHICLE_VIEW");
								vehicleSharingStop.setType("mobisys");
								vehicleSharingStop.getAttributes().put("FromTrip", "true");
								cmd.setParameter("ODV", vehicleSharingStop);
								getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
							}
						}
					}
				});
			}
		}
        
		// These groups use fixed R.id values. setTripDescription still checks them for null before
		// use.
		trackQualityGroup = (LinearLayout)this.findViewById(R.id.track_quality_group);
		trackQualityLabel = (TextView)this.findViewById(R.id.track_quality_label);
		if (trackQualityLabel != null){
			trackQualityLabel.setText(I18n.get("TRACK_SURFACE"));
		}
		trackQualityText = (TextView)this.findViewById(R.id.track_quality_text);
		
		trackStructureGroup = (LinearLayout)this.findViewById(R.id.track_structure_group);
		trackStructureLabel = (TextView)this.findViewById(R.id.track_structure_label);
		if (trackStructureLabel != null){
			trackStructureLabel.setText(I18n.get("BIKE_TRACK_STRUCTURE"));
		}
		trackStructureText = (TextView)this.findViewById(R.id.track_structure_text);
		
		routeEnvironmentGroup = (LinearLayout)this.findViewById(R.id.route_environment_group);
		routeEnvironmentLabel = (TextView)this.findViewById(R.id.route_environment_label);
		if (routeEnvironmentLabel != null){
			routeEnvironmentLabel.setText(I18n.get("BIKE_ROUTE_ENVIRONMENT"));
		}
		routeEnvironmentText = (TextView)this.findViewById(R.id.route_environment_text);
		
		
		// The container is looked up last. Event views are only added to it after onComingToFront
		// starts a load.
		this.tripDetailsContainer = (LinearLayout)this.findViewById(R.id.trip_details_container);
		
	}

	public boolean isAlreadyPersistent(){
		return isAlreadyPersistent;
	}

	public boolean isShowITDestinationInFirstEvent() {
		return isShowITDestinationInFirstEvent;
	}
	
	public boolean isThemedRoute(){
		return this.isThemedRoute;
	}

	/**
	 * Only trip event views use this class as their listener; each tap sends the event as
	 * TRIP_EVENT_SELECTED.
	 */
	public void onClick(View v) {
		if (v instanceof TripEventView){
			if (this.getOverlayListener() != null){
				TripEvent te = ((TripEventView)v).getTripEvent();
				Command cmd = new Command("TRIP_EVENT_SELECTED");
				cmd.setParameter("TRIP_EVENT", te);
				getOverlayListener().onCommandTriggered(this, cmd);
			}
		} 
	}

	/**
	 * Loads a trip only when none is held yet; an event list cut short in the background is built
	 * again. Any later return to the front just refreshes the offline flag and the save button
	 * text. The trip and its individualizer are read from the
	 * values "SelectedTrip" and "SelectedTripIndividualizer".
	 */
	public void onComingToFront() {
		super.onComingToFront();
		// This class never sets trip back to null, so a trip is loaded once per instance and later
		// calls use the branches below.
		if (this.trip == null){
			trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			final TripView.TripViewIndivilualizationBuilder indiv = (TripView.TripViewIndivilualizationBuilder)GlobalDataManager.getInstance().getGlobalValue("SelectedTripIndividualizer");
			
			
			UI.post(new Runnable() {
				public void run() {
					tripDetailsContainer.removeAllViews();
				}
			});
			
			// Cleared before the worker starts, so a stop request left over from an earlier
			// background does not end this load at once.
			stopOnComingToFrontThread = false;
			Thread th = new Thread(new Runnable() {
				public void run() {
					
					// Posted before any event batch. With posts run in order, the removeAllViews
					// inside it cannot wipe views from this load.
					UI.post(new Runnable() {
						public void run() {
							// Tickets are only offered for trips with a public transport part, and
							// the group is shown only if the customizer reports that it built a
							// view.
							if (ticketGroup != null && trip.isPartialPublicTransport() ){
								
								boolean viewCreated = CyclePlannerConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(
										getContext(), trip, ticketGroup, 
										new OnClickListener() {
											public void onClick(View v) {
												Command cmd = new Command("SHOW_TICKETLIST");
												cmd.setParameter("TRIP", trip);
												getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
											}
										},
										new OnClickListener() {
											public void onClick(View v) {
												Command cmd = new Command("PURCHASE_TICKET");
												cmd.setParameter("TRIP", trip);
												cmd.setParameter("TICKET", CyclePlannerConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(trip));
												getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
											}
										});
								if (viewCreated){
									ticketGroup.setVisibility(View.VISIBLE);
								}
							}
							if (vehicleSharingGroup != null){

								// Stale times from an earlier trip are removed first. If several
								// partial trips match, the last one sets the stop and the times.
								GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripStartTime");
								GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripEndTime");

								for (PartialTrip pt : trip.getPartialTrips()){
									if ("MOBISYS_V2-Mobility-Schweiz".equals(pt.getLine().getNumber())){
										vehicleSharingStop = pt.getOrigin();
										vehicleSharingGroup.setVisibility(View.VISIBLE);

										GlobalDataManager.getInstance().saveGlobalValue("VehicleSharingFromTripStartTime",pt.getPlannedDepartureStamp());
										GlobalDataManager.getInstance().saveGlobalValue("VehicleSharingFromTripEndTime",pt.getPlannedArrivalStamp());
									}
								}

								if (bookedVehicle){
                                    vehicleSharingBookingCompleteText.setVisibility(View.VISIBLE);
                                    vehicleSharingBookingButton.setVisibility(View.GONE);
                                }

							}
							
							tripDetailsContainer.removeAllViews();
							setTripDescription(trip);
							
							// Saved public transport trips hide the date unless the trip is not
							// today.
							if (isAlreadyPersistent && !trip.isIndividualTransportTrip()){
								ptTripSummary.hideDate = true;
								ptTripSummary.showDateIfTripIsNotToday = true;
							}
							
							// The individual-transport summary is used only for a trip with a
							// single kind of mot; every other trip gets the public transport
							// summary.
							if (trip.isIndividualTransportTrip() && !trip.containsDifferentMots() ){
								if (CyclePlannerConfig.getInstance().TripDetailsOverlay_ShowTripDescription){
									itTripSummary.setDescriptionBuilder(indiv);
								}
								itTripSummary.setTrip(trip);
								itTripSummary.setVisibility(View.VISIBLE);
								ptTripSummary.setVisibility(View.GONE);
							} else{
								if (CyclePlannerConfig.getInstance().TripDetailsOverlay_ShowTripDescription){
									ptTripSummary.setDescriptionBuilder(indiv);
								}
								ptTripSummary.setTrip(trip);
								ptTripSummary.setVisibility(View.VISIBLE);
								itTripSummary.setVisibility(View.GONE);
							}
						}
					});
					
					// Built on the worker thread. The please-wait group is hidden only once this
					// has returned.
					ArrayList<TripEventView> tevs = TripEventView.generateFromTrip(getContext(), trip);
					
					UI.post(new Runnable() {
						public void run() {
							pleaseWaitGroup.setVisibility(View.GONE);
						}
					});
					
					addTripEvents(tevs, true, true, true);
					
				}});
				th.start(); 
				
		} else if (eventsLoadInterrupted){
			eventsLoadInterrupted = false;
			stopOnComingToFrontThread = false;
			UI.post(new Runnable() {
				public void run() {
					tripDetailsContainer.removeAllViews();
				}
			});
			new Thread(new Runnable() {
				public void run() {
					addTripEvents(TripEventView.generateFromTrip(getContext(), trip), true, true, true);
				}
			}).start();
		} else{
			// Clears any stop request so it cannot affect a later load.
			stopOnComingToFrontThread = false;
		}
			
			// Runs on every return to the front, so the flag and button label follow the current
			// isAlreadyPersistent.
			UI.post(new Runnable() {
				public void run() {
				refreshIsOfflineFlagAndButtonText();
				
				}
			});
	}

	/**
	 * Ignores routes for other trips. It casts the route to PersistentTrip to compare trips.
	 */
	public void onDeleteFinished(PersistentCycleRoute trip) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (((PersistentTrip)trip).getTrip().equals(TripDetailsOverlay.this.trip)){
					refreshIsOfflineFlagAndButtonText();
					saveButton.setClickable(true);
				}
			}
		});
	}

	public void onDeleteProgress(PersistentCycleRoute trip, final long progress, final long total) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (((PersistentTrip)trip).getTrip().equals(TripDetailsOverlay.this.trip)){
					// The button stays disabled until a finished, error or cancelled callback
					// enables it again.
					if (saveButton.isClickable()){
						saveButton.setClickable(false);
					}
					float percent = 0f;
			    	// A total of 0 shows 0%. Example: progress 37 of 148 gives 25.0, shown as 25%.
			    	// The int cast truncates, so 3 of 8 (37.5) shows 37%.
			    	if (total > 0){
			    		percent = (progress * 100f) / total;
			    	}
			    	if (saveButton != null){
			    		String text = ((int)percent) + "%";
			    		// The text is only set when it changes, so repeated callbacks with the
			    		// same percentage do not reset it.
			    		if (!saveButton.getText().toString().equals(text)){
			    			saveButton.setText(text);	
			    		}
			    	}
				}
			}
		});
	}

	public void onDeleteStarted(PersistentCycleRoute trip) {
		
	}

	/**
	 * Enables the button again for any route, without checking which trip it belongs to.
	 */
	public void onDownloadCancelled(PersistentCycleRoute trip) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				saveButton.setClickable(true);
			}
		});
	}

	public void onDownloadError(PersistentCycleRoute trip, int returnCode) {
		final PersistentCycleRoute finalTrip = trip;
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (((PersistentTrip)finalTrip).getTrip().equals(TripDetailsOverlay.this.trip)){
					// Restores the label that matches isAlreadyPersistent in place of the
					// percentage text.
					if (isAlreadyPersistent){
						saveButton.setText(I18n.get("TripDetails.Delete"));	
					}
					else{
						saveButton.setText(I18n.get("TripDetails.Save"));
					}
					saveButton.setClickable(true);
				}	
			}
		});
	}

	public void onDownloadFinished(PersistentCycleRoute trip) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (((PersistentTrip)trip).getTrip().equals(TripDetailsOverlay.this.trip)){
					// The label comes from isAlreadyPersistent, which only changes through
					// setAlreadyPersistent. It shows Delete only if that was set before this runs.
					refreshIsOfflineFlagAndButtonText();
					saveButton.setClickable(true);
				}
			}
		});
	}

	public void onDownloadPaused(PersistentCycleRoute trip) {
		
	}

	public void onDownloadProgress(PersistentCycleRoute trip, final long progress, final long total) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (((PersistentTrip)trip).getTrip().equals(TripDetailsOverlay.this.trip)){
					if (saveButton.isClickable()){
						saveButton.setClickable(false);
					}
					float percent = 0f;
			    	if (total > 0){
			    		percent = (progress * 100f) / total;
			    	}
			    	if (saveButton != null){
			    		String text = ((int)percent) + "%";
			    		if (!saveButton.getText().toString().equals(text)){
			    			saveButton.setText(text);	
			    		}
			    	}
				}
				// Runs for every route, outside the trip check, so any download in progress hides
				// the offline flag.
				if (isOfflineAvailableFlag.getVisibility() == View.VISIBLE){
					isOfflineAvailableFlag.setVisibility(View.GONE);
				}
			}
		});
	}

	public void onDownloadStarted(PersistentCycleRoute trip) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (saveButton != null){
					if (((PersistentTrip)trip).getTrip().equals(TripDetailsOverlay.this.trip)){
						// Shows a checking label only for this trip; the percentage text replaces
						// it once progress arrives.
						saveButton.setText(I18n.get("TripDetails.Checking"));
					}
				}
				if (isOfflineAvailableFlag.getVisibility() == View.VISIBLE){
					isOfflineAvailableFlag.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onGoingInBackground() {
		super.onGoingInBackground();
		// The worker sees this at its next event view and stops there.
		stopOnComingToFrontThread = true;
	}

	/**
	 * Written from the UI side and read by the worker thread inside addTripEvents.
	 */
	boolean stopOnComingToFrontThread = false;
	/**
	 * Set only when the worker stopped early; it makes the next onComingToFront rebuild the event
	 * list.
	 */
	private boolean eventsLoadInterrupted = false;
	
	protected void refreshIsOfflineFlagAndButtonText(){
		if (isAlreadyPersistent){
			isOfflineAvailableFlag.setVisibility(View.VISIBLE);
			saveButton.setText(I18n.get("TripDetails.Delete"));
		}
		else{
			isOfflineAvailableFlag.setVisibility(View.GONE);
			saveButton.setText(I18n.get("TripDetails.Save"));
		}
	}
	
	/**
	 * For normal trips, passes whatever elevation profile is stored under the global
	 * SelectedTripElevationProfile value.
	 */
	protected void saveTrip(){
		if (this.getOverlayListener() != null){						
		
			if (isThemedRoute){
				Command cmd = new Command("SAVE_THEMED_ROUTE");
				cmd.setParameter("TRIP", trip);
				getOverlayListener().onCommandTriggered(this, cmd);
			} else{
				ElevationData data = (ElevationData)GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile"); 
				
				Command cmd = new Command("SAVE_TRIP");
				cmd.setParameter("TRIP", trip);
				cmd.setParameter("ELEVATION_DATA", data);
				getOverlayListener().onCommandTriggered(this, cmd);
			}
		}
		
	}
	
	protected void sendFeedback(){
		if (this.getOverlayListener() != null){						
		
			Command cmd = new Command("SEND_FEEDBACK");
			cmd.setParameter("TRIP", trip);
			getOverlayListener().onCommandTriggered(this, cmd);
			
		}
	}
	
	public void setAlreadyPersistent(boolean isAlreadyPersistent) {
		this.isAlreadyPersistent = isAlreadyPersistent;
	}

	/**
	 * Only reaches the individual-transport summary. onComingToFront may replace it with the
	 * stored individualizer when descriptions are enabled.
	 */
	public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder itTripIndiv) {
		if (this.itTripSummary != null){
			this.itTripSummary.setDescriptionBuilder(itTripIndiv);
		}
	}

	/**
	 * Counts the values of one attribute over the partial trip's turn instructions and writes
	 * "mostly X" plus, when it differs, "some Y" for the least frequent value. Example: A, A, B, A
	 * gives A=3 and B=1, so the text is the Mostly phrase for A, then the Some phrase for B. With
	 * no values the group is hidden.
	 */
	protected void setDescriptionGroup(PartialTrip pt, String groupKey, LinearLayout group, TextView text ){
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (TurnInstruction ti : pt.getTurnInstructions()){
			if ((ti.getAttributes() != null) && (ti.getAttributes().containsKey(groupKey)) ){
				String v = ti.getAttributes().get(groupKey);
				if (!map.containsKey(v)){
					map.put(v, 1);
				}else{
					int c = map.get(v);
					map.put(v, c + 1);
				}
			}
		}
		if (map.size() > 0){
			group.setVisibility(View.VISIBLE);
			
			String most = null;
			int mostCount = Integer.MIN_VALUE; 
			String least = null;
			int leastCount = Integer.MAX_VALUE;
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()){
				String current = iter.next();
				int c = map.get(current);
				
				// Strict comparisons keep the first key reached when counts tie. HashMap iteration
				// order is unspecified, so which tied value is shown is not fixed.
				if (c > mostCount){
					most = current;
					mostCount = c;
				}
				
				if (c < leastCount){
					least = current;
					leastCount = c;
				}
			}
			
			String desc = "";
			if (mostCount != Integer.MIN_VALUE){
				// Both the lead phrase and the value text are I18n keys, built as groupKey plus
				// "." plus the suffix or the raw attribute value.
				desc = desc + I18n.get( groupKey + ".Mostly") + " " +  I18n.get(groupKey + "."+most);
			}
			// With only one distinct value, least equals most, so just the Mostly part is shown.
			if (leastCount != Integer.MAX_VALUE && !least.equals(most)){
				desc = desc + ", " + I18n.get( groupKey + ".Some") + " " + I18n.get(groupKey + "."+least);
			}
			
			text.setText(desc);
		} else{
			group.setVisibility(View.GONE);
		}
		
	}
	
	public void setShowITDestinationInFirstEvent(
			boolean isShowITDestinationInFirstEvent) {
		this.isShowITDestinationInFirstEvent = isShowITDestinationInFirstEvent;
	}

	public void setThemedRoute(boolean isThemedRoute) {
		this.isThemedRoute = isThemedRoute;
	}

	protected void setTripDescription(Trip trip){
		
		// Only the first partial trip feeds the three track descriptions.
		PartialTrip pt = trip.getPartialTrip(0);
		
		if (trackQualityGroup != null){
			setDescriptionGroup(pt, "TRACK_SURFACE", trackQualityGroup, trackQualityText);
		}
		
		if (trackStructureGroup != null){
			setDescriptionGroup(pt, "BIKE_TRACK_STRUCTURE", trackStructureGroup, trackStructureText);
		}
		
		if (routeEnvironmentGroup != null){
			setDescriptionGroup(pt, "BIKE_ROUTE_ENVIRONMENT", routeEnvironmentGroup,  routeEnvironmentText);
		}
		
	}
	
	/**
	 * Like saveTrip, it sends the trip together with the globally stored elevation profile, and
	 * does nothing without a listener.
	 */
	protected void showTripOnMap(){
		
		if (this.getOverlayListener() != null){						
			ElevationData data = ( ElevationData )GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
			
			Command cmd = new Command("SHOW_TRIP_ON_MAP");
			cmd.setParameter("TRIP", trip);
			cmd.setParameter("ELEVATION_DATA", data);
			getOverlayListener().onCommandTriggered(this, cmd);
		}
		
	}
}
