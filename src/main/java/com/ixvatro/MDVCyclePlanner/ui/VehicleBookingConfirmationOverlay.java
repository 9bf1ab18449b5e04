/*
 * Shows the confirmation screen for booking one shared vehicle: a provider icon and a confirmation
 * view built by the sharing manager chosen from the booking Odv's type. A click books directly if
 * the user is logged in; otherwise bookingProcessPending is set and the owner is asked to show the
 * login overlay. When this overlay comes back to front, the pending booking runs if the login
 * worked. Manager callbacks drive the progress dialog, turn errors into translated messages or a
 * login step, and on success ask the owner for a completion view, posting UI work through UI.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.profile.ProfileManager;

public class VehicleBookingConfirmationOverlay extends OverlayView implements View.OnClickListener, IVehicleSharingManager.VehicleSharingProcessListener {
    public static final String LOG_TAG = "VehicleBookingConfirmationOverlay";

    private LinearLayout bookingConfirmationOverlayContent;
    private Button backButton;
    /**
     * Fixed at construction; it is used both to choose the manager and to make the booking.
     */
    private final VehicleBookingData bookingData;
    private final IVehicleSharingManager sharingManager;
    private AbstractVehicleBookingView bookingConfirmationView;
    /**
     * True while a booking waits for a login; it is cleared each time the overlay returns to
     * front.
     */
    private boolean bookingProcessPending = false;

    public VehicleBookingConfirmationOverlay(Context context, VehicleBookingData bookingData) {
        super(context);
        this.bookingData = bookingData;
        // The manager type comes from the booking Odv's type, and this overlay receives its
        // process callbacks.
        sharingManager = VehicleSharing.createVehicleSharingManagerForType(bookingData.getOdv().getType());
        sharingManager.setListener(this);
        init(R.layout.vehicle_booking_confirmation_overlay);
    }

    @Override
    public String getLabel() {
        return I18n.get("Overlay.VehicleBooking");
    }

    private void init(int layoutID) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Inflate layout from xml
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);

        // Lookups go through v because the layout is added to this overlay only at the end of
        // init.
        backButton = (Button)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(VehicleBookingConfirmationOverlay.this);
            }
        });

        ImageView providerIcon = (ImageView)v.findViewById(R.id.sharing_provider_icon);
        // The icon is set and shown only when the provider reports an id other than -1; otherwise
        // the layout's own visibility stays.
        if (sharingManager.getProviderIconID() != -1) {
            providerIcon.setImageResource(sharingManager.getProviderIconID());
            providerIcon.setVisibility(VISIBLE);
        }

        bookingConfirmationOverlayContent = (LinearLayout)v.findViewById(R.id.booking_confirmation_overlay_content);
        bookingConfirmationOverlayContent.removeAllViews();
        // The provider-specific view is built with this overlay passed in, after any existing
        // children are removed.
        bookingConfirmationView = sharingManager.createBookingConfirmationView(getContext(), bookingData, this);
        bookingConfirmationOverlayContent.addView(bookingConfirmationView);

        addView(v);
    }

    @Override
    public void onClick(View v) {
        // A logged-in user books right away; otherwise the booking is deferred until the login
        // overlay has been shown.
        if(sharingManager.isLoggedIn()){
            sharingManager.bookVehicle(bookingData);
        }
        else{
            bookingProcessPending = true;
            Command cmd = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
            cmd.setParameter("TYPE", bookingData.getOdv().getType());
            getOverlayListener().onCommandTriggered(VehicleBookingConfirmationOverlay.this, cmd);
        }
    }

    @Override
    public void onComingToFront() {
        super.onComingToFront();
        // Books only if a booking was waiting and the login succeeded; the flag is cleared either
        // way, so a cancelled login drops the booking.
        if(bookingProcessPending && sharingManager.isLoggedIn()){
            sharingManager.bookVehicle(bookingData);
        }
        bookingProcessPending = false;
    }

    @Override
    public void onProcessError(final String processType, final int httpResponseCode, final int internalErrorCode, final String message) {
        hideProgressDialog();
        // Response code -18 starts a login step: auto-login when a stored login preference exists,
        // otherwise a deferred booking and a login view request.
        if(httpResponseCode == -18){  // auf Error reagieren, autologin oder benutzer auffordern sich einzuloggen.
            if(ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN")){
                sharingManager.autoLogin();
            }
            else{
                bookingProcessPending = true;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        Command cmd = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
                        cmd.setParameter("TYPE", bookingData.getOdv().getType());
                        getOverlayListener().onCommandTriggered(VehicleBookingConfirmationOverlay.this, cmd);
                    }
                });
            }
        }
        else{
            // check whether a proper error message exists. Otherwise, print the raw message
            final String translationKey = "Error_" + processType + "_" + internalErrorCode;
            // The key is built from the process type and the internal error code, so type "book"
            // with code 5 gives "Error_book_5"; a translation equal to its key is treated as
            // missing.
            final String translation = I18n.get(translationKey);
            UI.post(new Runnable() {
                @Override
                public void run() {
                    if(!translation.equals(translationKey)){
                        bookingConfirmationView.showError(translation);
                    }
                    else{
                        // Falls back to a generic translated prefix followed by the raw message.
                        bookingConfirmationView.showError(I18n.get("Error_VehicleSharing_Unknown") + ": " + message);
                    }
                }
            });
        }
    }

    @Override
    public void onProcessFinished(String processType) {
        // The progress dialog is hidden right away, and the command is posted through UI.
        hideProgressDialog();
        UI.post(new Runnable() {
            @Override
            public void run() {
                Command cmd;
                // Bookings whose Odv carries a "FromTrip" attribute lead to the trip-specific
                // completion view.
                if (bookingData.getOdv().getAttributes().containsKey("FromTrip")) {
                    cmd = new Command("SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP");
                }
                else
                    cmd = new Command("SHOW_BOOK_VEHICLE_COMPLETEDVIEW");

                getOverlayListener().onCommandTriggered(VehicleBookingConfirmationOverlay.this, cmd);
            }
        });
    }

    @Override
    public void onProcessStarted(final String processType) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                // The progress text comes from the key processType + "_started", and the manager
                // is passed along with it.
                showProgressDialog(I18n.get(processType + "_started"), sharingManager);
            }
        });
    }
}
