/*
 * Shows one of three settings menus chosen by the screenType argument: 0 for the main settings, 1
 * for the safety submenu and any other value for the further settings. The list is rebuilt from
 * localized labels on every resume. A tap is dispatched by comparing the tapped label with those
 * same strings, so labels and dispatch must stay in step. Taps open child screens, dialogs or
 * network requests, and the small callback classes in this package call back into this fragment.
 * Results for the balance, forgotten-PIN and PIN-change requests arrive in onDataAvailable.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.adapter.LocationTracker;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.PinDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialogs;
import de.norlalin.htd.android.lib.messages.PushManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintAvailability;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.ArrayList;

/**
 * Settings view.
 *
 */
public class SettingsFragment extends BaseFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, DataListener {

    /**
     * Labels of the current menu. buildMenu replaces the list on each refresh, and refreshList
     * turns it into a String array, so it must hold only strings.
     */
    private ArrayList menuItems = new ArrayList<>();
    private ListView listView;
    /**
     * New PIN set by PinChangeCallback while the change request runs. On success onDataAvailable
     * stores its digest and then resets the field to an empty string.
     */
    String newPin;
    /**
     * Selects the menu: 0 is the main menu, 1 the safety menu and anything else the further
     * settings. It stays 0 when the fragment has no arguments.
     */
    private int screenType;

    /**
     * The screen type goes into the argument bundle rather than only a field, so it is restored
     * when the system recreates the fragment. The safety menu and the further-settings menu are
     * opened through this method with 1 and 2.
     */
    public static SettingsFragment newInstance(int screenType) {
        Bundle args = new Bundle();
        args.putInt("screenType", screenType);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            screenType = getArguments().getInt("screenType", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_setting_list, container, false);

        listView = view.findViewById(R.id.main_listview);
        // The fragment itself receives the taps and dispatches them in onItemClick.
        listView.setOnItemClickListener(this);

        // Version info
        TextView txtVersion = view.findViewById(R.id.text_version);
        // Set once, when the view is created; buildVersionInfo gives the layout of the text.
        txtVersion.setText(buildVersionInfo());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume makes the menu follow a login or logout that happened on
        // another screen.
        refreshList();

        // Any screen type other than 0 or 1 keeps this headline, which matches the else branch of
        // buildMenu.
        int headline = R.string.item_other_settings;

        if (screenType == 0) {
            headline = R.string.menu_Einstellungen;
        } else if (screenType == 1) {
            headline = R.string.item_safety;
        }

        super.updateHeader(getString(headline));
    }

    /**
     * Rebuilds the labels and binds them through a fresh adapter. When the fragment has no
     * context, the list keeps its previous adapter.
     */
    private void refreshList() {
        buildMenu();
        String[] items = (String[]) menuItems.toArray(new String[menuItems.size()]);

        Context ctx = getContext();
        if (ctx != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    ctx,
                    R.layout.menu_row_text_only,
                    R.id.txt_title,
                    items);

            listView.setAdapter(adapter);
        }
    }

    /**
     * Builds the labels for the current screen type. A logged-in user gets the account entries;
     * other users get the login and forgotten-PIN entries. Optional entries depend on organisation
     * features, the app meta config and fingerprint availability.
     */
    private void buildMenu() {
        menuItems = new ArrayList();

        SharedPreferences prefs = GlobalSettings.getPrefs();
        // Empty when no number is registered, which gives a logout label ending in a space.
        String mobilePhone = prefs.getString("REG_MOB", "");

        boolean daten_vorhanden = isLoggedIn();

        if (screenType == 0) {
            if (daten_vorhanden) {
                // The appended phone number is why onItemClick matches this entry by prefix rather
                // than by equality.
                menuItems.add(this.getString(R.string.menu_Logout) + " " + mobilePhone);
                menuItems.add(getString(R.string.lbl_personal_data));
                menuItems.add(getString(R.string.item_payment_methods));

                if (ProcessDataHandler.getOrganisationFeatures().areSubscriptionsEnabled()) {
                    menuItems.add(getString(R.string.title_abo_management));
                }

            } else {
                menuItems.add(getString(R.string.menu_Login_Reg));
            }

            menuItems.add(getString(R.string.item_safety));

            if (AppMetaConfig.getInstance(getContext()).isPreferencesVisible()) {
                menuItems.add(getString(R.string.title_app_cfg));
            }

            menuItems.add(getString(R.string.item_other_settings));
        } else if (screenType == 1) {
            if (daten_vorhanden) {
                menuItems.add(getString(R.string.menu_PinAendern));
                menuItems.add(getString(R.string.title_PIN_vergessen));
                menuItems.add(getString(R.string.spinner_control_medium_header));

                if (FingerprintAvailability.isAvailable(getActivity())) {
                    menuItems.add(getString(R.string.lbl_activate_fingerprint));
                }

            } else {
                // Without a login only PIN recovery is offered, and onItemClick then navigates
                // instead of sending a request.
                menuItems.add(getString(R.string.title_PIN_vergessen));
            }
        } else {
            menuItems.add(getString(R.string.menu_Daten_aktualisieren));

            if (AppMetaConfig.getInstance(getContext()).isDatenLoeschenVisible()) {
                menuItems.add(getString(R.string.menu_DatenLoeschen));
            }
        }
    }

    /**
     * Also used as the log tag by DeleteDataListener.
     */
    @Override
    public String getTAG() {
        return "Settings";
    }

    /**
     * Compares the tapped label with each menu string in turn, and the first match wins. Nothing
     * happens when there is no navigation handler, and a label that matches no branch is ignored.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String item = (String) parent.getItemAtPosition(position);

        Navigator navigationHandler = getNavigationHandler();

        if (navigationHandler != null) {
            if (item.startsWith(getText(R.string.menu_Logout).toString())) {
                GlobalSettings.logout();
                navigationHandler.setBackStackMode(R.id.btn_Home);
            } else if (item.equals(getString(R.string.lbl_personal_data))) {
                // Personal data opens only through fingerprint authentication;
                // PersonalDataCallback passes the returned text on to ChangeUserDataFragment.
                FingerprintDialogs.requestAuthentication(getActivity(), new PersonalDataCallback(this));
            } else if (item.equals(getString(R.string.item_payment_methods))) {
                switch2Next(new PaymentMethodsFragment());
                AnalyticsEvents.sendViewItemListEvent("payment_methods");
            } else if (item.equals(getString(R.string.menu_Login_Reg))) {
                navigationHandler.setBackStackMode(R.id.btn_login);
            } else if (item.equals(getString(R.string.item_safety))) {
                // Opens a new instance of this fragment that shows the safety menu.
                switch2Next(newInstance(1));
            } else if (item.equals(getString(R.string.title_app_cfg))) {
                navigationHandler.setBackStackMode(R.string.title_app_cfg);
            } else if (item.equals(getString(R.string.item_other_settings))) {
                switch2Next(newInstance(2));
            } else if (item.equals(getString(R.string.menu_PinAendern))) {
                PinDialogs.showChangePinDialog(getActivity(), new PinChangeCallback(this));
            } else if (item.equals(getString(R.string.title_PIN_vergessen))) {
                // When logged in, PIN recovery is requested from the server with the registered
                // mobile number. The result comes back to onDataAvailable under
                // web.RegisterProzess.
                if (isLoggedIn()) {
                    RegistrationData regData = new RegistrationData();
                    regData.mode = 11;
                    regData.mobile = LocationTracker.getInstance().getRegMob(getContext());

                    // Offline mode is enabled for this request, unlike the PIN change request.
                    NetworkTaskLauncher.launch(new RequestBuilder()
                            .withNetworkCallback(this)
                            .withProcess("web.RegisterProzess")
                            .withPayload(regData.toXml(true))
                            .enableOffline()
                            .withIdlingResource(getIdlingHandler())
                            .build());
                } else {
                    navigationHandler.setBackStackMode(R.string.title_PIN_vergessen);
                }
            } else if (item.equals(getString(R.string.spinner_control_medium_header))) {
                // The control medium entry also passes through fingerprint authentication first;
                // FingerprintCallback forwards the text to ChangeUserKmFragment.
                FingerprintDialogs.requestAuthentication(getActivity(), new FingerprintCallback(this));
            } else if (item.equals(getString(R.string.menu_Daten_aktualisieren))) {
                updateTariffVersion();
            } else if (item.equals(getString(R.string.title_abo_management))) {
                navigationHandler.setBackStackMode(660);
            } else if (item.equals(getString(R.string.menu_DatenLoeschen))) {
                // Data is deleted only after confirmation; DeleteDataListener then calls
                // clearAllData.
                InfoDialogs.showDeleteDataConfirm(getActivity(), new DeleteDataListener(this));
            } else if (getString(R.string.lbl_activate_fingerprint).equals(item)) {
                de.norlalin.htd.android.lib.dialog.FingerprintDialogs.showFingerprintActivation(getActivity());
            }
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    /**
     * Handles network results by process name. A null or empty error message means success and
     * selects the matching branch. Otherwise an error dialog titled with the process name is
     * shown, and unknown process names are ignored.
     */
    @Override
    public void onDataAvailable(String process) {
        // Fehlertext
        String errorMsg = ProcessDataHandler.consumeErrorMessage();
        AppLog.debug(getTAG(), "onDataAvailable(" + process + ") = "
                + (TextUtils.isEmpty(errorMsg) ? "OK" : errorMsg));

        if (TextUtils.isEmpty(errorMsg)) {
            switch (process) {
                case "generic.GetKontostandProzess":
                    InfoDialogs.showAccountBalance(
                            getActivity(),
                            ProcessDataHandler.getAccountBalance(),
                            new BalanceShownListener(this)
                    );
                    break;

                case "web.RegisterProzess":
                    // The forgotten-PIN follow-up goes through runOnUiThread, so it always runs on
                    // the UI thread. It is dropped when the fragment has no activity.
                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new ForgottenPinRunnable(this, process));
                    }
                    break;

                case "generic.ChangePinProzess":
                    SharedPreferences prefs = GlobalSettings.getPrefs();
                    // An empty value means no PIN is stored locally. Only an existing stored PIN
                    // is replaced, so a user who never stored one does not get one here.
                    String oldPin = prefs.getString("STORED_PIN", "");
                    SharedPreferences.Editor editor = prefs.edit();
                    if (oldPin.length() != 0) {
                        editor.putString("STORED_PIN", newPin);
                    }
                    // The digest is written whether or not a PIN was stored. This relies on newPin
                    // still holding the value that PinChangeCallback set before the request.
                    editor.putString("SVERSION_CODE", new Md5Digest(newPin).getDigest());
                    editor.apply();
                    // Cleared once stored, so the field holds no PIN until the next change
                    // request.
                    newPin = "";
                    InfoDialogs.showInfo(getActivity(), getString(R.string.msg_PinGeaendert), null);
                    AnalyticsEvents.sendViewItemEvent("change_pin");
                    break;

                default:
                    break;
            }
        } else {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(process)
                    .setMessage(errorMsg)
                    .build()
            );
        }
    }

    /**
     * Datenlöschung
     */
    final void clearAllData() {
        // Wipes all preferences, the device info and the database, but keeps
        // TARIF_STRUKTUR_VERSION across the wipe. The value is read before the clear and written
        // back afterwards.
        SharedPreferences prefs = GlobalSettings.getPrefs();

        // Tarifversion merken
        String tarifStrukturVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
        PushManager.getInstance().deleteFirebaseInstance();
        //清除SharedPreferences全部的数据
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        FragmentActivity activity = getActivity();

        // Everything past this point needs an attached activity. Without one, the preferences stay
        // cleared and the tariff structure version is not written back.
        if (activity != null) {
            DeviceInfo.clearData(activity);
            Toast.makeText(activity, activity.getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT).show();
            updateHeader(getString(R.string.menu_Einstellungen));
            DbHandler.getInstance(activity).resetDatabase();

            // Tarifversion wiederherstellen
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("TARIF_STRUKTUR_VERSION", tarifStrukturVersion);
            // This commit writes synchronously and comes after the earlier apply, so the restored
            // value is the one that remains.
            edit.commit();

            // With region selection visible, the user is sent to the main menu; otherwise the
            // activity is closed.
            if (AppMetaConfig.getInstance(getContext()).isRegionswahlVisible()) {
                switch2Next(new MainMenuFragment());
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Forces a tariff update. It first alters the patch part of ACTIVE_TM_VERSION and then starts
     * UpdateManager for the active tariff. Nothing is done when the fragment has no activity.
     */
    private void updateTariffVersion() {
        // Force tariff update
        SharedPreferences prefs = GlobalSettings.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        //活跃TM版本
        String version = prefs.getString("ACTIVE_TM_VERSION", "0.0.0");
        String vSplit[] = StringUtils.splitVersion(version);
        FragmentActivity activity = getActivity();

        if (activity != null) {
            try {
                if (Integer.parseInt(vSplit[0]) != 0) {
                    // Toggles the patch part between zero and 100: 2.3.5 becomes 2.3.0, and 2.3.0
                    // becomes 2.3.100. A major part of 0, as in the default 0.0.0, leaves the
                    // version unchanged.
                    vSplit[2] = (Integer.parseInt(vSplit[2]) > 0) ? "0" : "100";
                }

                // Only the first three parts are kept. A split with fewer than three parts throws
                // here and falls into the catch.
                editor.putString("ACTIVE_TM_VERSION", vSplit[0] + "." + vSplit[1] + "." + vSplit[2]);
            } catch (Exception e) {
                // Notfall: Redownload
                AppLog.error(getTAG(), e.getClass().getName() + " in Einstellungen - Tarif aktualisieren");
                // If the version can't be parsed or rebuilt, the stored version is left as it was
                // and the active tariff is deleted before the update starts.
                DbHandler.getInstance(activity).deleteTarif(getActiveKvp(), false);
            }

            editor.apply();
            UpdateManager updman = new UpdateManager(activity, null);
            // The update starts in both paths. The preceding apply has already updated the
            // preferences in memory, so the update sees the altered version.
            updman.startUpdate(this.getActiveKvp(), 0, true);
        }
    }

    /**
     * Joins localized labels with the app version name, the version code and the KvpConfig2 data
     * version. For name 1.4 and code 27 the app part reads "1.4(27)", followed by a comma and the
     * data label with its version.
     */
    private String buildVersionInfo() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());

        return this.getString(R.string.mi_VerInfo) + ": " + this.getString(R.string.lbl_VerInfo_App)
                + " " + deviceInfo.getVersionName() + "(" + deviceInfo.getVersionCode()
                + "), " + this.getString(R.string.lbl_data) + " " + KvpConfig2.getInstance(getActivity()).getKvpVersion();
    }

}
