/*
 * Hosts the provider-specific login view for one vehicle-sharing type. The sharing manager is
 * created from that type and builds the login view, with this overlay passed in as its process
 * listener. Starting a process shows a progress dialog; an error only hides it, and success hides
 * it and asks the overlay listener to close this overlay.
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
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleSharing;

public class VehicleBookingLoginOverlay extends OverlayView implements IVehicleSharingManager.VehicleSharingProcessListener {
    public static final String LOG_TAG = "VehicleBookingLoginOverlay";

    private LinearLayout loginOverlayContent;
    private Button backButton;
    /**
     * The type chooses the manager and is also handed to the login view it creates.
     */
    private final String bookingType;
    private final IVehicleSharingManager sharingManager;

    public VehicleBookingLoginOverlay(Context context, String type) {
        super(context);
        bookingType = type;
        sharingManager = VehicleSharing.createVehicleSharingManagerForType(this.bookingType);
        init(R.layout.vehicle_booking_login_overlay);
    }

    @Override
    public String getLabel() {
        return I18n.get("Overlay.VehicleBookingLogin");
    }

    private void init(int layoutID) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Inflate layout from xml
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Lookups go through v before it is added to this overlay.
        View v = inflater.inflate(layoutID, null);

        backButton = (Button)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(VehicleBookingLoginOverlay.this);
            }
        });

        loginOverlayContent = (LinearLayout)v.findViewById(R.id.login_overlay_content);
        ImageView providerIcon = (ImageView)v.findViewById(R.id.sharing_provider_icon);
        // The provider icon is shown only when the manager reports an id other than -1.
        if (sharingManager.getProviderIconID() != -1) {
            providerIcon.setImageResource(sharingManager.getProviderIconID());
            providerIcon.setVisibility(VISIBLE);
        }

        addView(v);
        // The login view gets the booking type and this overlay, whose callbacks handle its
        // progress and completion.
        loginOverlayContent.addView(sharingManager.createBookingLoginView(getContext(), bookingType, this));
    }

    @Override
    public void onComingToFront() {
        super.onComingToFront();
    }

    @Override
    public void onProcessError(final String processType, int httpReponseCode, int errorCode, final String message) {
        // An error only dismisses the progress dialog; this class shows no message for it.
        hideProgressDialog();
    }

    @Override
    public void onProcessFinished(String processType) {
        hideProgressDialog();
        // Closing is posted through UI and happens only when an overlay listener is set.
        UI.post(new Runnable() {
            @Override
            public void run() {

                if (getOverlayListener() != null)
                    getOverlayListener().onCloseOverlay(VehicleBookingLoginOverlay.this);
            }
        });
    }

    @Override
    public void onProcessStarted(String processType) {
        showPleaseWait();
    }

    private void showPleaseWait() {
        // Posts the dialog call through UI so the callback can arrive from any thread.
        UI.post(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });
    }
}
