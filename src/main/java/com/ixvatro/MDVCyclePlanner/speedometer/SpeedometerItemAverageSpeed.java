/*
 * Tile showing the average speed in whole km/h, taken from broadcasts with the action below. It
 * listens only between setActive(true) and setActive(false).
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * Shows the average speed of the user
 */
public class SpeedometerItemAverageSpeed extends SpeedometerItem {
    /**
     * Sender-side contract: a broadcast with this action and an int extra
     * SPEEDOMETER_AVERAGE_SPEED updates the tile.
     */
    public static final String ACTION_NEW_AVERAGE_SPEED_CALCULATED = "ACTION_NEW_AVERAGE_SPEED_CALCULATED";

    public SpeedometerItemAverageSpeed(Context context) {
        super(context);
    }
    public SpeedometerItemAverageSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemValue.setText("0 km/h");
        itemDescription.setText(getResources().getString(R.string.speedometer_average_speed));
    }

    @Override
    protected void reset() {
        itemValue.setText("0 km/h");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            IntentFilter filter = new IntentFilter(ACTION_NEW_AVERAGE_SPEED_CALCULATED);
            registerReceiver(receiver, filter);
        }else {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, so this must follow setActive(true).
            getContext().unregisterReceiver(receiver);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_NEW_AVERAGE_SPEED_CALCULATED)) {
                // A missing key reads as 0; a value of 23 shows as "23 km/h".
                int averageSpeed = intent.getExtras().getInt("SPEEDOMETER_AVERAGE_SPEED");
                setValueText(averageSpeed + " km/h");
            }
        }
    };
}
