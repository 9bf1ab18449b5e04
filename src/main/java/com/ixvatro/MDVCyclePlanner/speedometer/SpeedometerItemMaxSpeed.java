/*
 * Tile showing the maximum speed in whole km/h as reported in broadcasts with the action below.
 * The tile keeps no maximum itself; it shows each reported value as is.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * Shows the max speed identified for this agenda
 */
public class SpeedometerItemMaxSpeed extends SpeedometerItem {
    /**
     * Broadcast senders must use this action with an int extra SPEEDOMETER_MAX_SPEED in km/h.
     */
    public static final String ACTION_NEW_MAX_SPEED_CALCULATED = "ACTION_NEW_MAX_SPEED_CALCULATED";

    public SpeedometerItemMaxSpeed(Context context) {
        super(context);
    }
    public SpeedometerItemMaxSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemValue.setText("0 km/h");
        itemDescription.setText(getResources().getString(R.string.speedometer_max_speed));
    }

    @Override
    protected void reset() {
        itemValue.setText("0 km/h");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            IntentFilter filter = new IntentFilter(ACTION_NEW_MAX_SPEED_CALCULATED);
            registerReceiver(receiver, filter);
        }else {
            // Must follow setActive(true), since unregisterReceiver throws
            // IllegalArgumentException for an unknown receiver.
            getContext().unregisterReceiver(receiver);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_NEW_MAX_SPEED_CALCULATED)) {
                // A missing key gives 0, shown as "0 km/h"; 41 shows as "41 km/h".
                int maxSpeed = intent.getExtras().getInt("SPEEDOMETER_MAX_SPEED");
                setValueText(maxSpeed + " km/h");
            }
        }
    };
}
