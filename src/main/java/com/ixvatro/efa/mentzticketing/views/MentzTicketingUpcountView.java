/*
 * Shows, once per second, how long ago a ticket was created. It counts up to a limit and then
 * switches to a pulsing, expired or offline display. start launches a java.util.Timer whose task
 * runs every 1000 ms on the timer's own thread and hands the real work to this view's UI thread
 * with post, because the TextView may only be changed there. Each tick reads the shared clock
 * state of MentzTicketingManager and the network flag of GlobalDataManager. setOrder must be
 * called before the count can pass upCountSeconds, and stop only after start, since each of them
 * reads a field that only the other call sets.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.Timer;
import java.util.TimerTask;

public class MentzTicketingUpcountView extends FrameLayout {

    /**
     * Text colours for the three display states. All default to black and are protected so
     * subclasses can change them. The offline text reuses the running colour.
     */
    protected int upcountColorExpired = Color.BLACK;
    protected int upcountColorRunning = Color.BLACK;
    protected int upcountColorFinished = Color.BLACK;

    /**
     * Limit in seconds up to which the elapsed time is shown; past it, a valid order's text stays
     * at this value. hideExpiredText makes an invalid order hide the text instead of showing the
     * expired string.
     */
    protected int upCountSeconds = 120;
    protected boolean hideExpiredText = false;

    protected TextView upcountText;
    protected Timer upcountTimer;
    protected Animation upcountPulsingAnimation;

    protected MentzTicketingPurchasedTicket order;

    public MentzTicketingUpcountView(Context context) {
        super(context);
        init(R.layout.mentzticketing_upcount_view);
    }

    public MentzTicketingUpcountView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    public MentzTicketingUpcountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.mentzticketing_upcount_view);
    }

    public MentzTicketingUpcountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.mentzticketing_upcount_view);
    }

    /**
     * Clears any earlier content first, so calling init again with another layout replaces the
     * view tree instead of adding a second one. The layout must contain a TextView with id
     * upcounttext, because every tick writes to upcountText.
     */
    public void init(int layoutID) {
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        upcountText = (TextView) findViewById(R.id.upcounttext);

    }

    /**
     * Formats an elapsed time given in milliseconds. The default prints the raw number, so 30
     * seconds shows as 30000. Subclasses can override it to produce other text.
     */
    protected String getUpcountText(long time) {
        return String.valueOf(time);
    }

    /**
     * Cancels any running pulse before building a new one, so only one animation drives the text.
     * Alpha goes from 1 to 0 over 1000 ms, and REVERSE with INFINITE repeats brings it back,
     * giving a two-second fade cycle until stopUpcountPulsing cancels it.
     */
    private void startUpcountPulsing() {
        if (upcountPulsingAnimation != null) upcountPulsingAnimation.cancel();

        upcountPulsingAnimation = new AlphaAnimation(1.0f, 0.0f);
        upcountPulsingAnimation.setDuration(1000); //You can manage the time of the blink with this parameter
        upcountPulsingAnimation.setRepeatMode(Animation.REVERSE);
        upcountPulsingAnimation.setRepeatCount(Animation.INFINITE);

        upcountText.startAnimation(upcountPulsingAnimation);
    }

    private void stopUpcountPulsing() {
        if (upcountPulsingAnimation != null) {
            upcountPulsingAnimation.cancel();
            upcountPulsingAnimation = null;
        }
    }

    /**
     * Cancels the timer so no further ticks are scheduled and clears any pulse. Call it only after
     * start, because upcountTimer is null before that.
     */
    public void stop() {
        upcountTimer.cancel();
        upcountTimer = null;

        stopUpcountPulsing();
    }

    /**
     * Starts the upcount timer.
     */
    public void start(final long createdAt) {
        // A non-daemon timer. A delay of 0 and a period of 1000 run the first tick at once and
        // then about once a second.
        upcountTimer = new Timer(false);
        upcountTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask here serves only as a Runnable for post, so the body runs on the
                // UI thread.
                post(new TimerTask() {
                    @Override
                    public void run() {
                        // A zero serverTimeDifference leads to the same offline text as having no
                        // network.
                        if (MentzTicketingManager.serverTimeDifference != 0 && GlobalDataManager.getInstance().isNetworkAvailable()) {
                            long now = MentzTicketingManager.nowTimeStamp();
                            // Integer division truncates. Now 30999 ms after createdAt gives 30
                            // seconds, shown as getUpcountText(30000). At exactly upCountSeconds
                            // the first branch still applies.
                            long seconds = (now - createdAt) / 1000;
                            if (seconds <= upCountSeconds) {
                                stopUpcountPulsing();
                                upcountText.setText(getUpcountText(seconds * 1000));
                                upcountText.setTextColor(upcountColorRunning);
                            } else if (order.isValid()) {
                                upcountText.setText(getUpcountText(upCountSeconds * 1000));
                                upcountText.setTextColor(upcountColorFinished);

                                // hasStarted stays true once the pulse is running, so later ticks
                                // in this state leave it alone instead of restarting it every
                                // second.
                                if (upcountPulsingAnimation == null || !upcountPulsingAnimation.hasStarted()) {
                                    startUpcountPulsing();
                                }
                            } else {
                                if (hideExpiredText) {
                                    stopUpcountPulsing();

                                    upcountText.setVisibility(View.GONE);
                                } else {
                                    stopUpcountPulsing();

                                    upcountText.setText(R.string.mentzticketing_expired);
                                    upcountText.setTextColor(upcountColorExpired);
                                }
                            }
                        } else {
                            upcountText.setText(R.string.offline);
                            upcountText.setTextColor(upcountColorRunning);
                        }

                    }
                });
            }
        }, 0, 1000);
    }

    public void setOrder(MentzTicketingPurchasedTicket order) {
        this.order = order;
    }
}
