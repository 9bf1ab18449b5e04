package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * This class shows the currently active speed of the cyclist
 */
public class SpeedometerItemCurrentSpeed extends SpeedometerItem implements GlobalDataManager.CurrentOdvListener {

    public SpeedometerItemCurrentSpeed(Context context) {
        super(context);
    }

    public SpeedometerItemCurrentSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemValue.setText("0 km/h");
        itemDescription.setText(getResources().getString(R.string.speedometer_current_speed));
    }

    /**
     * Speed comes from shared location updates, so this view has to be removed as a listener again
     * when made inactive.
     */
    @Override
    protected void setActive(boolean active) {
        if(active) {
            // Register location updates and ensure the max time interval. This location listener is responsible to provide
            // the current speed
            GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
        }else {
            GlobalDataManager.getInstance().removeLocationListener(this);
        }
    }

    /**
     * Current speed has no stored state to clear; the next location overwrites it.
     */
    @Override
    protected void reset() {
        // Do nothing
    }


    @Override
    public void onNewCurrentOdv(Odv current) {
        // Assumes a current location exists whenever a new Odv arrives; a null location throws
        // here.
        Location currLocation = GlobalDataManager.getInstance().getCurrentLocation();

        // Calculate the speed as km/h for this location
        int speed = (int) (currLocation.getSpeed() * 3.6);
        itemValue.setText(Integer.toString(speed) + " km/h");
    }

    @Override
    public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode) {
        // do nothing
    }

}
