/*
 * Tile showing the covered distance. It is received in meters as an int broadcast extra, shown in
 * meters below 1000 and in kilometers from 1000 on.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

import java.text.DecimalFormat;

/**
 * Shows the covered distance for this currently active navigation
 */
public class SpeedometerItemCoveredDistance extends SpeedometerItem {
    public static final String ACTION_NEW_COVERED_DISTANCE_CALCULATED = "ACTION_NEW_COVERED_DISTANCE_CALCULATED";

    public SpeedometerItemCoveredDistance(Context context) {
        super(context);
    }
    public SpeedometerItemCoveredDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemValue.setText("0 m");
        itemDescription.setText(getResources().getString(R.string.speedometer_covered_distance));
    }

    @Override
    protected void reset() {
        itemValue.setText("0 m");
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            IntentFilter filter = new IntentFilter(ACTION_NEW_COVERED_DISTANCE_CALCULATED);
            registerReceiver(receiver, filter);
        }else {
            // Must follow setActive(true); unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            getContext().unregisterReceiver(receiver);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_NEW_COVERED_DISTANCE_CALCULATED)) {
                // The int meters are widened to double so the kilometer division below keeps its
                // fraction.
                double coveredDistance = intent.getExtras().getInt("SPEEDOMETER_COVERED_DISTANCE");
                if(coveredDistance >= 1000) {
                    // The pattern keeps at most one decimal and drops a trailing zero: 1500 gives
                    // "1.5 km", 2000 gives "2 km", 12340 gives "12.3 km".
                    DecimalFormat df = new DecimalFormat("0.#");
                    setValueText(df.format(coveredDistance / 1000) + " km");
                }else {
                    // Below 1000 the value is whole meters, so 999 shows as "999 m".
                    setValueText((int)coveredDistance + " m");
                }
            }
        }
    };
}
