/*
 * Turns a screen position into either a fragment shown in the main view group or an external
 * action such as opening a URL or another app. The position is a menu id, a string resource id or
 * one of the literals 660 and 880. navigateToWithArgs first makes sure tariffs exist, then picks
 * the target and hands fragments to replaceFragment, where the shared backStackMode field decides
 * whether the transaction joins the back stack. While the LogPay state is unknown, it starts an
 * asynchronous check whose callback object calls navigateTo again.
 */
package de.norlalin.htd.android.lib.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AppConfigFragment;
import de.norlalin.htd.android.lib.AssignTokenFragment;
import de.norlalin.htd.android.lib.ChangePersonalDataFragment;
import de.norlalin.htd.android.lib.CreditCardPurchaseFragment;
import de.norlalin.htd.android.lib.DirectPurchaseFragment;
import de.norlalin.htd.android.lib.FavoritesFragment;
import de.norlalin.htd.android.lib.HelpFragment;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.MainMenuFragment2;
import de.norlalin.htd.android.lib.MessageListFragment;
import de.norlalin.htd.android.lib.PinForgottenFragment;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.RegionSelectFragment;
import de.norlalin.htd.android.lib.SettingsFragment;
import de.norlalin.htd.android.lib.SplashActivity;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.WebViewFragment;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.api.OperatorLinks;
import de.norlalin.htd.android.lib.api.MapLinks;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.navigation.model.NavigationParams;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TariffSelectFragment;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.LogPayStatus;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffLoader;

public final class NavigationManager {
    /**
     * Supplies the activity, container id, ads and navigation view; each method fetches the
     * activity from it when it runs instead of caching it.
     */
    private final NavigationParams navigationModel;
    // 0: Fragmente werden auf den BackStack gelegt, 1: nicht
    private int backStackMode = 0;

    public NavigationManager(NavigationParams navigationModel) {
        this.navigationModel = navigationModel;
    }

    /**
     * Passes no arguments; only the 880 and login-options branch reads them.
     */
    public void navigateTo(int pos) {
        navigateToWithArgs(pos, null);
    }


    public void navigateToWithArgs(int pos, Bundle args) {
        // Branches set this to false when their screen should not change the highlighted
        // navigation menu entry.
        boolean markAsCurrent = true;
        Fragment curFrag = null;
        FragmentActivity activity = navigationModel.getActivity();
        final int containerId = navigationModel.getContainerId();
        // With no tariffs stored, a non-zero container id lets a TariffLoader fill them while
        // navigation continues. With container id 0, every target except region selection is
        // replaced by the no-region dialog, and confirming that dialog navigates to region
        // selection.
        if (DbHandler.getInstance(activity).countTarife() == 0) {
            if (containerId != 0) {
                new TariffLoader(activity, navigationModel.getAds()).load(containerId);
            } else {
                if (pos != R.id.btn_Regionen) {
                    showRegionDialog();
                    return;
                }
            }
        }

        // Kennzeichnet, ob der Ticketkauf aufgerufen wird
        ProcessDataHandler.setBusy(pos == R.id.btn_TicketKauf);
        // Positions mix R.id and R.string values with plain literals; Android resource ids carry
        // package and type in their upper bytes, so they cannot equal small literals like 660 or
        // 880.
        if (pos == R.id.btn_Home) {
            curFrag = new MainMenuFragment();
        } else if (pos == R.id.btn_Mehr) {
            curFrag = new MainMenuFragment();
        } else if (pos == R.id.btn_Auskunft) {
            RouteSearchState.reset();
            curFrag = new MainMenuFragment2();
        } else if (pos == R.id.btn_Konto) {
            // Returns null while the LogPay state is being checked or when offline; then nothing
            // is shown here and the menu highlight stays.
            curFrag = createAccountFragment();
        } else if (pos == R.id.btn_login) {
            // The login screen is told to go to "home" afterwards, and the menu highlight is left
            // unchanged.
            LoginBundle loginArgs = new LoginBundleBuilder().withMsg(activity.getString(R.string.msg_login_with)).withNavTo("home").build();
            curFrag = LoginFragment.newInstance(loginArgs);
            markAsCurrent = false;
        } else if (pos == R.id.btn_TicketKauf) {
            // Every entry into the catalog through this branch strips a start function 12
            // connector from the activity intent before the catalog fragment is built.
            clearExternalConnector(activity); // hebt evtl. eingehendes TicketKauf Ereignis von einer Fremd-App auf
            RouteSearchState.reset();

            // A configured first screen selects the tariff selection flow; without one, the
            // product selection list is shown.
            if (KvpConfig2.getInstance(activity).getScreen1() != null) {
                curFrag = new TariffSelectFragment();
            } else {
                curFrag = new ProductSelectionFragment();
            }
            // The analytics event goes out when the fragment is created, before the transaction
            // commits.
            AnalyticsEvents.sendViewItemListEvent("catalog");
        } else if (pos == R.id.btn_GekaufteTickets) {
            curFrag = new PurchasedTicketsFragment();
            AnalyticsEvents.sendViewItemListEvent("bought_tickets_list");
        } else if (pos == R.id.btn_Favoriten) {
            curFrag = new FavoritesFragment();
        } else if (pos == R.id.btn_Hilfe) {
            curFrag = new HelpFragment();
        } else if (pos == R.id.btn_Mitteilungen) {
            curFrag = new MessageListFragment();
        } else if (pos == R.id.btn_Regionen) {
            curFrag = new RegionSelectFragment();
        } else if (pos == R.string.title_Daten_aendern) {
            curFrag = new ChangePersonalDataFragment();
        } else if (pos == R.string.title_PIN_vergessen) {
            curFrag = new PinForgottenFragment();
            markAsCurrent = false;
        } else if (pos == R.string.title_app_cfg) {
            curFrag = new AppConfigFragment();
            markAsCurrent = false;
        } else if (pos == R.id.btn_Indiv) {
            openConfiguredUrl();
            return;

        } else if (pos == 660) {
            curFrag = new AboFragment();
        } else if (pos == 880 || pos == R.id.login_options_screen) { // the payment chooser's "register" too
            if (ProcessDataHandler.getLogpayState() == LogPayStatus.UNKNOWN) {
                LogPayManager.getInstance().isLogPayEnabled(activity, new LogpayUnknownCallback(this));
                return;
            } else if (ProcessDataHandler.getLogpayState() == LogPayStatus.LOGPAY) {
                // The pop and the replace that follows are queued in this order, so the
                // registration screen takes the place of the top back stack entry.
                activity.getSupportFragmentManager().popBackStack();
                if (args == null) {
                    curFrag = new RegisterUserFragment();
                } else {
                    // Supplied args are turned into a RegistrationBundle for the fragment; without
                    // them, the no-argument constructor is used.
                    curFrag = RegisterUserFragment.newInstance(RegistrationBundle.fromBundle(args));
                }
            } else {
                openApiUrl();
                return;
            }
        } else if (pos == R.string.menu_Facebook) {
            // Here pos is a string resource id, so it doubles as the web view's header text.
            curFrag = new WebViewFragment();
            ((WebViewFragment) curFrag).setHeader(activity.getString(pos));
            ((WebViewFragment) curFrag).setUrl(OperatorLinks.getFacebookUrl());
        } else if (pos == R.string.menu_Twitter) {
            curFrag = new WebViewFragment();
            ((WebViewFragment) curFrag).setHeader(activity.getString(pos));
            ((WebViewFragment) curFrag).setUrl(OperatorLinks.getTwitterUrl());
        } else if (pos == R.string.btn_direktkauf) {
            curFrag = new DirectPurchaseFragment();
            markAsCurrent = false;
        } else if (pos == R.string.pay_credicard_3d) {
            curFrag = new CreditCardPurchaseFragment();
            markAsCurrent = false;
        } else if (pos == R.id.btn_Finish) {
            // Finish and external-region targets start other activities and return before fragment
            // handling; the finish target also closes this activity.
            finishWithExternalIntent();
            return;
        } else if (pos == R.id.btn_ExtRegionen) {
            openExternalMain();
            return;
        } else if (pos == R.string.title_assign_token) {
            curFrag = new AssignTokenFragment();
            markAsCurrent = false;
        } else if (pos == R.id.htd_frag_mobilepayment_purchase_btn) {
            curFrag = new ProductReadyFragment2();
            markAsCurrent = false;
        }

        // An unmatched position, or a branch that produced no fragment, leaves the screen
        // unchanged.
        if (curFrag != null) {
            replaceFragment(curFrag);
            if (markAsCurrent) {
                // The navigation view highlights the entry whose id equals the position.
                navigationModel.getNavigationView().selectMenuItem(pos);
            }
        }
    }

    /**
     * b true forces mode 0 (back stack) and false forces mode 1 for this one transaction; the
     * earlier mode is restored afterwards, so later calls are unaffected.
     */
    public void replaceFragmentWithBackStack(Fragment frag, boolean b) {
        int m = backStackMode;
        backStackMode = b ? 0 : 1;
        replaceFragment(frag);
        backStackMode = m;
    }

    /**
     * Example: in mode 0, showing HelpFragment replaces the main view group and records a back
     * stack entry named by its full class name, so back returns to the previous screen.
     */
    public void replaceFragment(Fragment frag) {
        if (frag != null) {
            AppLog.debug("NavigationManager", "switch2Next " + frag.toString());

            FragmentTransaction trans = navigationModel.getActivity().getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_view_group, frag);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (backStackMode == 1) {
                trans.disallowAddToBackStack();
            } else {
                trans.addToBackStack(frag.getClass().getName());
            }
            // Allowing state loss lets a transaction issued after the activity saved its state
            // still run, but it is then not part of that saved state.
            trans.commitAllowingStateLoss();
            // Showing the main menu empties the back stack through cleanupBackstack; the simple
            // class name serves there only as a log tag.
            if (frag instanceof MainMenuFragment) { // setze die BackStack für das MainMenu zurück
                cleanupBackstack(MainMenuFragment.class.getSimpleName());
            }
        }
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE matches every entry, so all are popped; the tag is
     * used only for logging.
     */
    public void cleanupBackstack(String tag) {
        FragmentManager manager = navigationModel.getActivity().getSupportFragmentManager();
        final String t = tag;
        AppLog.info(t, "cleanupBackstack");
        AppLog.verbose(t, "backstack = " + manager.getBackStackEntryCount());
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // popBackStack runs asynchronously, so this count may still include the entries from
        // before the pop.
        AppLog.verbose(t, "backstack = " + manager.getBackStackEntryCount());
    }

    /**
     * Runs only on a fresh start; after recreation the fragment manager restores its fragments
     * itself, and adding another main menu would stack a duplicate.
     */
    public void showStartScreen(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentTransaction trans = navigationModel.getActivity().getSupportFragmentManager().beginTransaction();
            // This add never calls addToBackStack, so back cannot remove the start screen.
            trans.add(R.id.main_view_group, new MainMenuFragment());
            if (backStackMode == 0) {
                trans.disallowAddToBackStack();
            }
            trans.commitAllowingStateLoss();
            startSplashActivity();
        }
    }

    /**
     * Runs only when FragmentFactory provides an icon. All extras of the launching intent are
     * forwarded, and request code 1 marks the result in the activity's onActivityResult.
     */
    private void startSplashActivity() {
        if (FragmentFactory.getIcon() != null) {
            FragmentActivity activity = navigationModel.getActivity();
            Intent splashIntent = new Intent(activity, SplashActivity.class);
            splashIntent.putExtras(activity.getIntent());
            activity.startActivityForResult(splashIntent, 1);
        }
    }

    /**
     * Holds for every later replaceFragment call until changed again.
     */
    public void setBackStackMode(int val) {
        backStackMode = val;
    }

    private void showRegionDialog() {
        InfoDialogs.showNoRegionInfo(navigationModel.getActivity(), new RegionDialogListener(this));
    }


    /**
     * Offline, a timeout dialog is shown and null returned. Online with an unknown LogPay state,
     * the check is started and null returned, and LogpayAccountCallback later calls navigateTo for
     * the account screen again. Otherwise LOGPAY selects the LogPay settings fragment created with
     * 0, and any other state the library's own SettingsFragment.
     */
    private Fragment createAccountFragment() {
        FragmentActivity activity = navigationModel.getActivity();
        if (ConnectivityCheck.isConnected(activity)) {
            if (ProcessDataHandler.getLogpayState() == LogPayStatus.UNKNOWN) {
                LogPayManager.getInstance().isLogPayEnabled(activity, new LogpayAccountCallback(this));
                return null;
            } else {
                return ProcessDataHandler.getLogpayState() == LogPayStatus.LOGPAY ?
                        de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.newInstance(0) : new SettingsFragment();
            }
        } else {
            ErrorDialogs.showTimeoutDialog(activity);
        }
        return null;
    }

    /**
     * Alters the activity's intent in place, so later reads through getIntent no longer carry the
     * connector.
     */
    private void clearExternalConnector(Activity activity) {
        Intent intent = activity.getIntent();
        ExternalConnector externalConnector = getExternalConnector(intent.getExtras());

        // ein Connector mit Startfunktion 12 wird entfernt, damit er nicht erneut ausgewertet wird
        if (externalConnector != null) {
            if (externalConnector.getStartFunction() == 12) {
                intent.removeExtra("EXTERNAL_CONNECTOR");
            }
        }
    }

    /**
     * get external connector if set
     *
     * @param extras bundle
     * @return the externalConnector if set or null
     */
    private ExternalConnector getExternalConnector(Bundle extras) {
        // Returns null when there are no extras or no EXTERNAL_CONNECTOR key; the stored value is
        // cast to ExternalConnector.
        if (extras != null && extras.containsKey("EXTERNAL_CONNECTOR")) {
            return (ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR");
        }
        return null;
    }


    /**
     * An explicit intent names the other app's main activity and carries a connector with start
     * function 4; if no activity resolves, the store URL from MapLinks is opened in a viewer
     * instead.
     */
    private void openExternalMain() {
        Activity activity = navigationModel.getActivity();
        // startet die externe App, sofern sie installiert ist
        Intent it = new Intent("de.norlalin.htd.android.MainActivity");
        it.setClassName("de.norlalin.htd.android", "de.norlalin.htd.android.MainActivity");

        ExternalConnector externalConnector = new ExternalConnector();
        externalConnector.setStartFunction(4);
        it.putExtra("EXTERNAL_CONNECTOR", externalConnector);

        if (canResolveIntent(it)) {
            activity.startActivity(it);
        } else {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse(MapLinks.getPlayStoreUrl()));
            activity.startActivity(in);
        }
    }

    /**
     * Example: class "com.example.app.Main" with no package configured gives package
     * "com.example.app". The intent carries the flags and a connector with start function 1000; if
     * no activity matches, only an error is logged. The activity finishes in every case, also when
     * no class is configured.
     */
    private void finishWithExternalIntent() {
        Activity activity = navigationModel.getActivity();
        String finishPackage = AppMetaConfig.getInstance(activity).getFinishButtonIntentPackage();
        String finishIntentClass = AppMetaConfig.getInstance(activity).getFinishButtonIntentClass();

        if (StringUtils.isNotEmpty(finishIntentClass)) {
            AppLog.debug("NavigationManager", "finishIntentClass: " + finishIntentClass);
            if (!StringUtils.isNotEmpty(finishPackage)) {
                // Packagename ist erster Teil des Klassennamens
                finishPackage = finishIntentClass.substring(0, finishIntentClass.lastIndexOf('.'));
            }
            AppLog.debug("NavigationManager", "finishPackage: " + finishPackage);

            // startet die externe App, sofern sie installiert ist
            final Intent intent = new Intent(finishIntentClass);
            intent.setClassName(finishPackage, finishIntentClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            ExternalConnector externalConnector = new ExternalConnector();
            externalConnector.setStartFunction(1000);
            intent.putExtra("EXTERNAL_CONNECTOR", externalConnector);

            if (canResolveIntent(intent)) {
                activity.startActivity(intent);
            } else {
                AppLog.error("NavigationManager", "keine passende Activity gefunden: " + finishIntentClass + " / " + finishPackage);
            }
        }
        activity.finish();
    }

    /**
     * The URL comes from the configured info entry; catching ActivityNotFoundException turns a
     * missing viewer into a short toast.
     */
    private void openConfiguredUrl() {
        FragmentActivity activity = navigationModel.getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KvpConfig2.getInstance(activity).getInfoEintrag().getUrl()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same pattern as openConfiguredUrl, with the registration URL from ServerUrls.
     */
    private void openApiUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.getRegistrationUrl()));
        FragmentActivity activity = navigationModel.getActivity();
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the package manager lists at least one activity for the intent under the given
     * query flags.
     */
    private boolean canResolveIntent(Intent intent) {
        return navigationModel.getActivity().getPackageManager().queryIntentActivities(intent, 0x00010000).size() > 0;
    }
}
