/*
 * Builds and then coordinates the library's single screen host. onCreate sets up the shared app
 * context and analytics, reads the launch extras once, and wires the header and drawer. It then
 * hands every screen change to a NavigationManager that is built with this activity as its
 * navigation view and ads target. The many callback interfaces either forward to that manager or
 * refresh the header and drawer after a region change. showRequestedScreen picks the first screen
 * and runs from one of three places: straight from onCreate, after the splash returns, or from
 * setBackStackMode once a waited-for region is stored. While resumed, a one-minute timer prunes
 * expired tickets and location updates keep lastLocation current.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.idling.BooleanIdlingResource;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.navigation.NavigationManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundledata.ExternalConnectorBundle;
import de.norlalin.htd.android.lib.navigation.model.NavigationParamsBuilder;
import de.norlalin.htd.android.lib.system.BooleanListener;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.UpdateListener;
import de.norlalin.htd.android.lib.system.brightness.BrightnessManager;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.header.HeaderView;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.MenuBuilder;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

/**
 * Host of all library screens: header, drawer menu and the fragment container. Other apps start it
 * with an intent carrying an ExternalConnector ("EXTERNAL_CONNECTOR") and the optional extras
 * startWithFragment, hideMainFragment, hideHeader, url, minSplashTime and setInitialKvp.
 * The main menu shows first; the SplashActivity runs the start-up update on top of it (request 1),
 * and once it returns the screen the extras ask for is shown.
 */
public class HTDActivity extends AppCompatActivity implements Navigator, HeaderCallback, NavigationCallback,
        SystemListener, BooleanListener, UpdateListener, IdlingProvider, LocationService, Callback {

    /** Drawer actions 0..9 (MenuBuilder) and the screen ids they open (NavigationDrawerItemClickListener). */
    private static final int[] ACTION_IDS = {R.id.btn_Home, R.id.btn_TicketKauf, R.id.btn_Favoriten,
            R.id.btn_GekaufteTickets, R.id.btn_Indiv, R.id.btn_Auskunft, R.id.btn_Regionen, R.id.btn_Konto,
            R.id.btn_Mitteilungen, R.id.btn_Hilfe};
    /**
     * One minute in milliseconds, used both as the first delay and as the repeat interval, so the
     * first prune runs a minute after onResume and not at once.
     */
    private static final long TIMER_PERIOD = 60 * 1000;

    /**
     * Created once in onCreate; the start screen and every Navigator method go through it.
     */
    private NavigationManager navigationManager;
    /**
     * Parsed once from the launch intent; showRequestedScreen and onRefresh read it later, so the
     * hideHeader request keeps applying whenever the header is asked to reappear.
     */
    private ExternalConnectorBundle startExtras;
    private HeaderView headerView;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Raw list of HashMaps from MenuBuilder; the adapter reads their title and icon keys and
     * selectMenuItem reads action. Replaced on every fillDrawer.
     */
    private ArrayList drawerItems;
    /**
     * Exists only between onResume and onPause; a cancelled java.util.Timer cannot take new tasks,
     * so every onResume makes a fresh one.
     */
    private Timer timer;
    /**
     * Fragment that has claimed the back key through setItem, cleared by refresh; while it is set,
     * onBackPressed hands the key to it instead of popping the back stack.
     */
    private BaseFragment backItem;
    /** The start extras' screen waits for the region the region dialog asks for. */
    private boolean awaitingRegion;
    /**
     * A single instance that getIdle hands out, so every caller watches the same flag.
     */
    private final BooleanIdlingResource idle = new BooleanIdlingResource();
    /**
     * Latest fix that locationListener pushed; getLastLocation compares it with each provider's
     * last known fix and keeps the newer one.
     */
    private Location lastLocation;
    /**
     * Only location changes are used; status and provider on/off events are ignored. This same
     * instance is passed to removeUpdates in onPause, which stops updates from both providers.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the library's settings, database and messages reach the app through this context
        AppContext.setApplication(getApplication());
        // the screens report to analytics from their first start on
        AnalyticsManager.init2(getApplicationContext());
        setContentView(R.layout.activity_htd);
        // the splash shows this icon; NavigationManager starts the splash only when it is set
        FragmentFactory.setIcon(ContextCompat.getDrawable(this, R.drawable.ht_logo));

        // The connector can be null for launches without EXTERNAL_CONNECTOR, so every use below
        // checks it first.
        startExtras = ExternalConnectorBundle.fromBundle(getIntent().getExtras());
        ExternalConnector connector = startExtras.getExternalConnector();

        headerView = (HeaderView) findViewById(R.id.header_view);
        // Any header click opens the drawer, whatever position is passed.
        headerView.setHeaderClickListener(position -> openDrawer());
        headerView.applyTextStyles();
        headerView.loadRegionLogo();
        // Only the exact value 1 hides the header, and onRefresh checks the same value, so a
        // hidden header never comes back.
        if (startExtras.getHideHeader() == 1) {
            headerView.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerLayout.addDrawerListener(new DrawerSlideListener(this));
        fillDrawer();

        // without any stored tariff the region of the connector is loaded; with none given the
        // region dialog asks for one
        navigationManager = new NavigationManager(new NavigationParamsBuilder().withActivity(this)
                .withNavigationView(this).withAds(this)
                .withContainerId(connector != null ? connector.getInitialKvp() : 0).build());
        navigationManager.showStartScreen(savedInstanceState);
        // The requested screen is shown directly only on a fresh launch, with no saved state, and
        // only when FragmentFactory holds no icon. Otherwise onActivityResult shows it once the
        // splash returns.
        if (savedInstanceState == null && FragmentFactory.getIcon() == null) {
            showRequestedScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result 1 counts as a finished start-up update. Any other result
        // leaves the current screen as it is and shows no requested screen.
        if (requestCode == 1 && resultCode == 1) {
            // the start-up update is done: region, menu and header may have changed
            fillDrawer();
            headerView.applyTextStyles();
            headerView.loadRegionLogo();
            showRequestedScreen();
        }
    }

    /**
     * Shows the screen the start extras ask for (connector start function, startWithFragment or
     * url), else the main menu again, built from the updated data.
     */
    private void showRequestedScreen() {
        Fragment start = null;
        ExternalConnector connector = startExtras.getExternalConnector();
        // countTarife is only queried for a connector without a region. Example: initial KVP 0
        // with an empty tariff table sets awaitingRegion and goes home. Initial KVP 0 with stored
        // tariffs falls through to createFragment.
        if (connector != null && connector.getInitialKvp() == 0 && DbHandler.getInstance(this).countTarife() == 0) {
            // no region given and none stored: navigation shows the region dialog; the screen
            // follows once the chosen region's tariff is there (setBackStackMode)
            awaitingRegion = true;
            navigationManager.navigateTo(R.id.btn_Home);
            return;
        }
        // Priority is the connector first, then a non-zero startWithFragment, then a non-empty
        // url; once an earlier one applies, the later ones are ignored.
        if (connector != null) {
            start = FragmentFactory.createFragment(this, connector);
        } else if (startExtras.getStartWithFragment() != 0) {
            start = FragmentFactory.createFragmentForStart(this, startExtras.getStartWithFragment());
        } else if (StringUtils.isNotEmpty(startExtras.getUrl())) {
            WebViewFragment web = new WebViewFragment();
            web.setUrl(startExtras.getUrl());
            start = web;
        }
        // This branch is also reached when a factory call returns null, so the main menu is the
        // fallback in every case.
        if (start == null) {
            navigationManager.navigateTo(R.id.btn_Home);
        } else {
            // hideMainFragment: the caller's screen is not stacked on the main menu, back leaves
            navigationManager.replaceFragmentWithBackStack(start, startExtras.getHideMainFragment() != 1);
        }
    }

    /**
     * Each call rebuilds the item list, a new adapter and a new click listener over that same
     * list, so the clicks and the rows never refer to different lists. It runs at start, after the
     * splash update, on onReset and in execute2.
     */
    private void fillDrawer() {
        drawerItems = MenuBuilder.getSecondaryMenu(this);
        drawerList.setAdapter(new SimpleAdapter(this, drawerItems, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
        drawerList.setOnItemClickListener(new NavigationDrawerItemClickListener(this, drawerItems, drawerLayout, drawerList));
    }

    private void openDrawer() {
        drawerLayout.openDrawer(drawerList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer();
        // The task runs on the Timer's own thread, not the UI thread, every TIMER_PERIOD.
        timer.schedule(new ActivityTimerTask(this), TIMER_PERIOD, TIMER_PERIOD);
        // Location updates are tied to the resumed state and paired with stopLocationUpdates in
        // onPause.
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        if (timer != null) {
            // cancel stops future runs, but not a run already in progress; clearing the field
            // leaves nothing behind for the next onResume.
            timer.cancel();
            timer = null;
        }
        stopLocationUpdates();
        super.onPause();
    }

    /**
     * Timer step (timer thread): tickets whose validity ended more than 3 hours ago lose their
     * barcode, also while no sync with the server happens.
     */
    void refreshUpdater() {
        // The current time is the only input here; the cut-off rule is applied inside
        // deleteExpiredBerechtigungen.
        DbHandler.getInstance(this).deleteExpiredBerechtigungen(Calendar.getInstance());
    }

    // UpdateListener: screens leaving and the drawer sliding take the soft keyboard away

    @Override
    public void onUpdate() {
        View focus = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    // BooleanListener: full brightness while a ticket shows

    @Override
    public void onStateChanged(boolean result) {
        BrightnessManager.applyBrightness(this, result);
    }

    // SystemListener: the screen that handles the back key itself

    @Override
    public void setItem(BaseFragment item) {
        backItem = item;
    }

    @Override
    public void refresh() {
        // Only clears the back handler; nothing is redrawn.
        backItem = null;
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open drawer closes first, then a registered fragment gets the key,
        // and only with neither does the activity pop its back stack or finish.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else if (backItem != null) {
            backItem.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    // IdlingProvider

    @Override
    public BooleanIdlingResource getIdle() {
        return idle;
    }

    // HeaderCallback

    @Override
    public void onClose() {
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void onDismiss() {
        headerView.setVisibility(View.GONE);
    }

    @Override
    public void onEdit() {
        // the region changed: its colours and logo
        headerView.applyTextStyles();
        headerView.loadRegionLogo();
    }

    @Override
    public void onRefresh() {
        // Reverses onDismiss, except when the launch asked for a hidden header.
        if (startExtras.getHideHeader() != 1) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        headerView.setTitleText(title);
    }

    // NavigationCallback

    @Override
    public void onReset() {
        // the region changed: the drawer entries depend on its configuration
        fillDrawer();
    }

    @Override
    public void selectMenuItem(int itemId) {
        // Maps each row's action index through ACTION_IDS and checks the first row whose id equals
        // itemId. Example: a row with action 2 matches R.id.btn_Favoriten. Actions beyond the 10
        // table entries are skipped, and with no match the checked row stays as it was. Every row
        // must hold an Integer under action, or the cast fails.
        for (int i = 0; i < drawerItems.size(); i++) {
            int action = (Integer) ((HashMap) drawerItems.get(i)).get("action");
            if (action < ACTION_IDS.length && ACTION_IDS[action] == itemId) {
                drawerList.setItemChecked(i, true);
                return;
            }
        }
    }

    // Callback: the tariff that navigation loaded for lack of any is there

    @Override
    public void execute2() {
        // The newly loaded tariff changes both the header's region look and the drawer entries, so
        // both are refreshed.
        onEdit();
        fillDrawer();
    }

    // Navigator

    @Override
    public void showScreen(int screenId, Bundle bundle) {
        navigationManager.navigateToWithArgs(screenId, bundle);
    }

    @Override
    public void showFragment(Fragment fragment) {
        navigationManager.replaceFragment(fragment);
    }

    @Override
    public void showFragment(Fragment fragment, int note) {
        navigationManager.replaceFragment(fragment);
        // note is a menu item id; after the replace, the matching drawer row is checked as in
        // selectMenuItem.
        selectMenuItem(note);
    }

    @Override
    public void showFragmentWithBackStack(Fragment fragment, boolean flag) {
        navigationManager.replaceFragmentWithBackStack(fragment, flag);
    }

    @Override
    public void switchToFragment(Fragment fragment) {
        navigationManager.replaceFragment(fragment);
    }

    @Override
    public void navigate(int screenId) {
        navigationManager.navigateTo(screenId);
    }

    @Override
    public void cleanupBackstack(String simpleName) {
        navigationManager.cleanupBackstack(simpleName);
    }

    /**
     * Every caller passes the screen to go to (btn_Home, btn_login, 660 ...); the 0/1 back-stack
     * mode is kept inside NavigationManager. The region screens go home once the chosen region is
     * loaded: a start that waited for it shows its screen instead.
     */
    @Override
    public void setBackStackMode(int screenId) {
        // Two conditions must hold: a start is waiting, and at least one tariff is stored now. The
        // flag is cleared first, so the waiting screen is shown once and later calls just
        // navigate. While no tariff has arrived, the flag stays set and navigation goes to
        // screenId.
        if (awaitingRegion && DbHandler.getInstance(this).countTarife() > 0) {
            awaitingRegion = false;
            showRequestedScreen();
            return;
        }
        navigationManager.navigateTo(screenId);
    }

    // LocationService

    private boolean hasLocationPermission() {
        // Only fine location is checked, so a coarse-only grant counts as no permission.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Permission is not requested here; without it updates simply don't start, and a later
        // onResume tries again.
        if (lm == null || !hasLocationPermission()) {
            return;
        }
        try {
            // Registers the one listener with each enabled provider, GPS and network, for at most
            // one update per 10 s and 10 m of movement; disabled providers are skipped.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 10000, 10, locationListener);
                }
            }
        } catch (SecurityException e) {
            // permission withdrawn meanwhile
        }
    }

    @Override
    public void stopLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
    }

    @Override
    public Location getLastLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Starts from the listener's fix and keeps the one with the latest time. Example:
        // lastLocation at time 1000, GPS at 2000 and network at 1500 returns the GPS fix. Without
        // permission only lastLocation is returned, and the result is null when there is no fix at
        // all.
        Location best = lastLocation;
        if (lm != null && hasLocationPermission()) {
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                }
            } catch (SecurityException e) {
                // permission withdrawn meanwhile
            }
        }
        return best;
    }

    @Override
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True only with fine-location permission and at least one of GPS or network enabled.
        return lm != null && hasLocationPermission()
                && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
