/*
 * Tile showing the meters climbed, fed by broadcasts with the action below while active. Each
 * broadcast replaces the shown value rather than adding to it, and reset returns it to 0 m.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * Displays the meters that have been overcome while climbing
 */
public class SpeedometerItemElevationUp extends SpeedometerItem {
    /**
     * Senders must use this action string and put the climb in meters as the int extra
     * SPEEDOMETER_ELEVATION_UP.
     */
    public static final String ACTION_NEW_ELEVATION_UP_METERS_CALCULATED = "ACTION_NEW_ELEVATION_UP_METERS_CALCULATED";

    public SpeedometerItemElevationUp(Context context) {
        super(context);
    }
    public SpeedometerItemElevationUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemValue.setText("0 m");
        itemDescription.setText(getResources().getString(R.string.speedometer_elevation_up));
    }

    @Override
    protected void reset() {
        itemValue.setText("0 m");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            IntentFilter filter = new IntentFilter(ACTION_NEW_ELEVATION_UP_METERS_CALCULATED);
            registerReceiver(receiver, filter);
        }else {
            // Pairs with the registration above; calling this first throws
            // IllegalArgumentException.
            getContext().unregisterReceiver(receiver);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_NEW_ELEVATION_UP_METERS_CALCULATED)) {
                // Bundle.getInt gives 0 when the key is absent, so such a broadcast shows "0 m".
                int meters = intent.getExtras().getInt("SPEEDOMETER_ELEVATION_UP");
                setValueText(meters + " m");
            }
        }
    };
}
