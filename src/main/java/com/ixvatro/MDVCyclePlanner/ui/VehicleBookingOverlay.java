/*
 * Shows the booking screen for one shared vehicle. The constructor picks a sharing manager from
 * the place's type, registers this overlay as its listener, inflates the layout and starts a
 * coordinate detail request behind a progress dialog. When the detail response arrives, it builds
 * the booking data and asks the manager for the overview view. A click or a return to front then
 * either starts booking preparation or sends a login command. The manager's started, error and
 * finished callbacks drive the progress dialog, the error text and the confirmation command.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordInfoDetailRequest;
import com.ixvatro.efa.profile.ProfileManager;

public class VehicleBookingOverlay extends OverlayView implements View.OnClickListener, IVehicleSharingManager.VehicleSharingProcessListener, IHttpListener
{
	public final static String LOG_TAG="VehicleBookingOverlay";
	/**
	 * Place being booked: its type selects the sharing manager and is sent with login commands,
	 * and its attributes are merged into the detail result.
	 */
	private final Odv odv;
	private LinearLayout bookingOverlayContent;
	/**
	 * Created from the detail response and stays null until a response with a result place has
	 * arrived; error texts are shown through it.
	 */
	private AbstractVehicleBookingView bookingView;
	/**
	 * Built from the detail result; the same object goes to prepareVehicleBooking and into the
	 * confirmation command.
	 */
	private VehicleBookingData bookingData;
	private final IVehicleSharingManager sharingManager;
	private Button backButton;
	/**
	 * Set whenever a login view is requested, so that onComingToFront resumes the booking at most
	 * once; it is cleared there on every return to front, whether or not login succeeded.
	 */
	private boolean bookingProcessPending=false;
	
	public VehicleBookingOverlay(Context context,Odv o)
	{
		super(context);
		this.odv = o;
		// The manager must exist before init, because init reads its provider icon; registering
		// this overlay routes the manager's process callbacks to the methods below.
		sharingManager = VehicleSharing.createVehicleSharingManagerForType(odv.getType());
		sharingManager.setListener(this);
		init(R.layout.vehicle_booking_overlay);
	}
    
    private void init (int layoutID)
    {
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate (layoutID, null);
        
        backButton=(Button)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getOverlayListener()!=null)
				{
					getOverlayListener().onCloseOverlay(VehicleBookingOverlay.this);
				}
			}
		});
        
        ImageView providerIcon = (ImageView)v.findViewById(R.id.sharing_provider_icon);
        // -1 means the provider has no icon; in that case the icon view keeps the visibility set
        // in the layout.
        if(sharingManager.getProviderIconID()!=-1)
        {
	        providerIcon.setImageResource(sharingManager.getProviderIconID());
	        providerIcon.setVisibility(View.VISIBLE);
        }
        
        bookingOverlayContent = (LinearLayout)v.findViewById(R.id.booking_overlay_content);
        
        addView(v);
        
        // The progress dialog stays up until onResponseReceived hides it on the UI thread.
        showProgressDialog();
        
        CoordInfoDetailRequest request = new CoordInfoDetailRequest(getContext(),odv,this);
        request.start();

    }


    @Override
    public String getLabel()
    {
    	return I18n.get("Overlay.VehicleBooking");
    }

	@Override
	public void onAborted(HttpRequest request)
	{
		
	}


	@Override
	public void onClick(View v)
	{
		// If the user is logged in, preparation starts at once; otherwise the flag is set and the
		// login view is requested, and onComingToFront continues once the overlay is shown again.
		if(sharingManager.isLoggedIn())
		{
			sharingManager.prepareVehicleBooking(bookingData);
		}
		else
		{
			bookingProcessPending = true;
			Command cmd = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
			cmd.setParameter("TYPE", odv.getType());
			getOverlayListener().onCommandTriggered(this,cmd);
		}
	}
	
	
	
    @Override
	public void onComingToFront()
	{
		super.onComingToFront();
		
		// Booking resumes only if a login view was requested and the login then succeeded; either
		// way, the flag is reset.
		if(bookingProcessPending && sharingManager.isLoggedIn())
		{
			sharingManager.prepareVehicleBooking(bookingData);
		}
		bookingProcessPending = false;
	}


	@Override
	public void onContentUpdate(HttpRequest request)
	{
		
	}
	
	
	@Override
	public void onProcessError(final String processType,final int httpResponseCode,final int serverErrorCode,final String serverErrorText)
	{
		UI.post(new Runnable()
		{
	        @Override
			public void run()
	        {
	        	hideProgressDialog();
	        }
		});
		
		// A response code of -18 leads to the login path: an auto login if a stored login
		// preference exists, otherwise the login view with the pending flag set; every other code
		// shows an error text.
		if(httpResponseCode==-18)
		{
			if(ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN"))
			{
				sharingManager.autoLogin();
			}
			else
			{
				bookingProcessPending = true;
				
				UI.post(new Runnable()
				{
			        @Override
					public void run()
			        {
			        	Command cmd = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
			        	cmd.setParameter("TYPE", odv.getType());
			        	getOverlayListener().onCommandTriggered(VehicleBookingOverlay.this, cmd);
			        }
				});
			}
			
		}
		else
		{
			UI.post(new Runnable()
			{
		        @Override
				public void run()
		        {
					// Builds a key such as "Error_Booking_5" for processType "Booking" and server
					// code 5; a result equal to the key counts as untranslated, and the generic
					// text plus the server's own message is used instead.
					String translationKey = "Error_"+processType+"_"+serverErrorCode;
			        String translation = I18n.get(translationKey);
			        if(!translation.equals(translationKey))
			        {
			        	bookingView.showError(translation);
			        }
			        else
			        {
			        	bookingView.showError(I18n.get("Error_VehicleSharing_Unknown")+": "+serverErrorText);
			        }
		        }
			});
		}
		
	}
	
	
	@Override
	public void onProcessFinished(String processType)
	{
		// The dialog is hidden directly here, while the confirmation command is posted and sent
		// only if an overlay listener is set.
		hideProgressDialog();
		
		UI.post(new Runnable()
		{
	        @Override
			public void run()
	        {
	        	if(getOverlayListener()!=null)
				{
					Command cmd = new Command("SHOW_BOOK_VEHICLE_CONFIRMATIONVIEW");
		        	cmd.setParameter("BOOKING_DATA", bookingData);
		        	getOverlayListener().onCommandTriggered(VehicleBookingOverlay.this,cmd);
				}
	        }
		});
		
	}
	
	@Override
	public void onProcessStarted(final String processType)
	{
		UI.post(new Runnable()
		{
	        @Override
			public void run()
	        {
	        	// The message key is the process type plus "_started", e.g. "Booking_started".
	        	showProgressDialog(I18n.get(processType+"_started"),sharingManager);
	        }
		});
		
	}

	@Override
	public void onResponseReceived(final HttpRequest request)
	{
		// Only coordinate detail responses are handled; the dialog and view changes are posted
		// through UI.
		if(request instanceof CoordInfoDetailRequest)
		{
			UI.post(new Runnable()
			{
		        @Override
				public void run()
		        {
					hideProgressDialog();
					CoordInfoDetailRequest r = ((CoordInfoDetailRequest)request);
					
					// Clearing first means a later response replaces the content instead of
					// stacking below it.
					bookingOverlayContent.removeAllViews();
					if(r.getResultOdv()!=null)
					{
						// The original place's attributes are written over the result's, so on a
						// duplicate key the original value wins.
						r.getResultOdv().getAttributes().putAll(odv.getAttributes());
						bookingData = new VehicleBookingData(r.getResultOdv());
						
						
						// Only the start key is checked; the end key is read with it, and both are
						// removed so the trip times apply to this one booking.
						if(GlobalDataManager.getInstance().hasGlobalValue("VehicleSharingFromTripStartTime"))
						{
							long  startTime = (Long)GlobalDataManager.getInstance().getGlobalValue("VehicleSharingFromTripStartTime");
							long endTime = (Long)GlobalDataManager.getInstance().getGlobalValue("VehicleSharingFromTripEndTime");
							GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripStartTime");
							GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripEndTime");
							

							bookingData.setTimeFrom(startTime);
							bookingData.setTimeTo(endTime);
						}
						
						
						
						// This overlay is passed in as the third argument, so the overview view
						// can call back into it.
						bookingView = sharingManager.createBookingOverviewView(getContext(),bookingData,VehicleBookingOverlay.this);
						bookingOverlayContent.addView(bookingView);
					}
					else
					{
						TextView errorView = new TextView(getContext());
						errorView.setText(I18n.get("Error_General"));
						bookingOverlayContent.addView(errorView);
					}
		        }
			});
		}
	}

}
