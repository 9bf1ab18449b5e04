/*
 * Tile showing the time since the last reset as HH:mm:ss. While active, a Handler loop redraws it
 * every second from timeLastServiceReset. Until that time is known, the loop broadcasts a
 * SEND_LAST_RESET request on each tick instead. The time arrives in an
 * ACTION_LAST_SERVICE_RESET_CHANGED broadcast or is set locally by reset().
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Shows the elapsed time since the start
 */
public class SpeedometerItemPastTime extends SpeedometerItem {
    public static final String ACTION_LAST_SERVICE_RESET_CHANGED = "ACTION_LAST_SERVICE_RESET_CHANGED";
    /**
     * -1 means no reset time is known yet. This initializer runs after initCustom, which does no
     * harm because only the runnable reads the field.
     */
    private long timeLastServiceReset = -1;
    /**
     * These two fields have no initializers, so the values assigned in initCustom during
     * construction are kept.
     */
    Runnable runnable;
    Handler handler;

    public SpeedometerItemPastTime(Context context) {
        super(context);
    }
    public SpeedometerItemPastTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCustom() {
        itemDescription.setText(getResources().getString(R.string.speedometer_past_time));

        // Bound to the looper of the thread constructing the view, so the runnable runs there.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if(timeLastServiceReset != -1) {
                    long pastTime = (DateTimeHelper.now() - timeLastServiceReset);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    // The difference is formatted as a millisecond offset from the epoch in GMT,
                    // so no local offset shifts the hours: 3,725,000 ms gives "01:02:05".
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    setValueText(sdf.format(pastTime));
                }else {
                    // Request last service reset
                    Intent i = new Intent();
                    i.setAction(SpeedometerService.SEND_LAST_RESET);
                    // setPackage limits the request to receivers in this app.
                    i.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(i);
                }

                // Schedule the next update, a second later
                handler.postDelayed(runnable, 1000);
            }
        };
    }

    @Override
    protected void reset() {
        // Set the timeLastReset when a reset is triggered
        timeLastServiceReset = DateTimeHelper.now();
    }

    @Override
    protected void setActive(boolean active) {
        if(active) {
            IntentFilter filter = new IntentFilter(ACTION_LAST_SERVICE_RESET_CHANGED);
            // Registered before the request below is sent, so the reply has a receiver waiting.
            registerReceiver(receiver, filter);

            // Request last service reset
            Intent i = new Intent();
            i.setAction(SpeedometerService.SEND_LAST_RESET);
            i.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(i);

            // Start the update loop
            handler.post(runnable);
        }else {
            getContext().unregisterReceiver(receiver);

            // Stop handler
            handler.removeCallbacks(runnable);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_LAST_SERVICE_RESET_CHANGED)) {
                // Any value other than -1 switches the loop from requesting to displaying; a
                // missing key reads as 0.
                timeLastServiceReset = intent.getExtras().getLong("LAST_RESET");
            }
        }
    };
}
