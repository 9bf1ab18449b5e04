/*
 * Base activity for ticketing screens, built around the shared TicketingManager instance. A static
 * AtomicInteger counts live instances of this class and all its subclasses. The first onCreate
 * injects the application context into the manager, and the onDestroy that brings the count back
 * to zero tears it down; both happen only while ticketing is enabled. Each instance also creates
 * its own MentzTicketingManager when a Mentz base URL is configured, and destroys it in onDestroy.
 * The activity is a ticketing listener only between onResume and onPause. Every listener callback
 * is empty here, so subclasses override just the ones they need.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TicketingBaseActivity extends Activity implements ITicketingManager.TicketingListener {

    private static final int MENU_ITEM_HELP = 101;
    private static final int MENU_ITEM_SETTINGS = 103;

    /**
     * Incremented in every onCreate and decremented in every onDestroy, whether or not ticketing
     * is enabled, so the count stays balanced.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public static TicketingBaseActivity currentTicketingActivity = null;

    /**
     * The 10 here is replaced in onCreate by 10 dp converted to pixels. At a density of 2.0 that
     * is 20.
     */
    protected int activityPadding = 10;

    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    protected MentzTicketingManager mentzTicketingManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityPadding = UIHelper.convertDpToPixelAsInt(10.0F, this);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Inject application context into TicketingManager only once
        if (instanceCounter.addAndGet(1) == 1 && ticketingManager.isTicketingEnabled()) {
            try {
                ticketingManager.inject(getApplicationContext());
            } catch (MobileTicketingException e) {
                MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
            }
        }
        if(AppConfig.getInstance().MentzTicketing_BaseUrl != null)
        {
            mentzTicketingManager = new MentzTicketingManager(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu ids 101 and 103 are matched again in onOptionsItemSelected, and the titles come
        // localized through I18n.
        menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, I18n.get("Help"));
        menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, I18n.get("Settings"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        currentTicketingActivity = null;

        // Teardown happens only when the last live instance goes away. For example, with A and B
        // open, destroying A leaves 1 and destroying B reaches 0.
        if (instanceCounter.decrementAndGet() == 0 && ticketingManager.isTicketingEnabled()) {
            ticketingManager.teardown();
        }
        if(mentzTicketingManager != null)
        {
            mentzTicketingManager.destroy();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == MENU_ITEM_HELP) {
            Intent intent = new Intent(getApplicationContext(), HelpForm.class);
            startActivity(intent);
        }
        else if (item.getItemId() == MENU_ITEM_SETTINGS) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        } else
        {
            // Items that are not handled go to the default handling; handled items report true.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a ticketing backend's screen answers with the outcome of a purchase
        if (!TicketingManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            // Reached only when the ticketing manager reports that it did not handle this result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Paired with onResume, so only the resumed screen receives ticketing callbacks and a paused
     * one stops reacting.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Disable listener
        ticketingManager.removeTicketingListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable listener
        ticketingManager.addTicketingListener(this);
    }

    @SuppressLint("NewApi")
    public void recreateActivity() {
        // An activity started for a result is only finished, leaving the caller to react, instead
        // of being restarted.
        if (getCallingActivity() != null) {
            // only finish the activity
            finish();
        } else {
            // The platform recreate() is used only on Honeycomb or later and when the activity is
            // not embedded in a parent. Otherwise it restarts itself with its own intent.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    && (getParent() == null)) {
                recreate();
            } else {
                // recreate the activity
                Intent intent = getIntent();
                // Transitions are suppressed both before finish and before the new start, and the
                // intent is flagged for no animation, so the restart is not visibly animated.
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        }
    }

    /**
     * Empty default; subclasses override the callbacks they care about.
     */
    @Override
    public void onAuthenticationStatusChange(boolean authResult) {
    }

    @Override
    public void onAvailableTicketsLoaded(List<Ticket> tickets) {
    }

    @Override
    public void onPurchasedTicketsLoaded(List<Ticket> tickets) {
    }

    @Override
    public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> tickets) {
    }

    @Override
    public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception) {
    }

    @Override
    public void onTicketingError(MobileTicketingException ex) {
    }

    @Override
    public void onTicketPlacedInShoppingCart() {
    }

    @Override
    public void onStartIntent(Intent intentToStart) {
    }

    @Override
    public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {
    }


}
