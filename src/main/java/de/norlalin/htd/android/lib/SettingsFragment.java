/*
 * Shows the settings screen as a list whose entries depend on whether a mobile registration is
 * stored in shared preferences. onCreateView keeps the ListView, and onResume then calls
 * refreshMenu, which rebuilds the entries and installs a new adapter. onItemClick matches the
 * clicked title text against localized strings and opens dialogs, navigates, or starts network
 * requests. Request results come back through onDataAvailable, which handles the change-PIN and
 * balance processes and reads and clears pendingPin.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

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
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.IpsiChecker;
import de.norlalin.sys4.lib.Md5Digest;

public class SettingsFragment extends BaseFragment implements
    DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
    DataListener {

  /**
   * Loaded from "REG_MOB" on every menu build; empty selects the logged-out menu, and a non-empty
   * value is appended to the logout title.
   */
  private String mobileRegistration = "";
  /**
   * Read and cleared in onDataAvailable when the change-PIN process succeeds, so it must hold the
   * new PIN before that result arrives.
   */
  String pendingPin = "";

  /**
   * Holds HashMaps with "icon" and "title" keys; list positions match row positions, so
   * onItemClick looks up the clicked entry by pos.
   */
  private ArrayList menuItems = new ArrayList();

  private SimpleAdapter menuAdapter = null;
  private ListView listView = null;

  /**
   * Needs listView from onCreateView, so it can only run after the view exists. A new adapter is
   * created each time because buildMenuItems replaces the list object. Only "title" is bound to
   * the row, so the stored icon is not shown.
   */
  final void refreshMenu() {
    buildMenuItems();
    menuAdapter = new SimpleAdapter(getActivity(), menuItems,
        R.layout.menu_row_text_only, new String[]{"title"}, new int[]{
        R.id.txt_title});
    listView.setAdapter(menuAdapter);
    listView.setOnItemClickListener(this);

    updateHeader(getString(R.string.menu_Einstellungen));
  }

  @Override
  public void onItemClick(AdapterView av, View view, int pos, long id) {
    // The action is chosen by title text, not by an id, so every menu label must stay a distinct
    // string.
    String p = (String)  ((HashMap) menuItems.get(pos)).get("title");

    Navigator navigator = getNavigationHandler();
    if (navigator != null) {
      if (p.compareTo(getText(R.string.menu_DatenLoeschen).toString()) == 0) {
        InfoDialogs.showDeleteDataConfirm(getActivity(), new DeleteDataListener(this));
      }
      else if (p.compareTo(
          getText(R.string.title_assign_token).toString()) == 0) {
        navigator.setBackStackMode(R.string.title_assign_token);
      }
      else if (p.compareTo(getText(R.string.menu_Login_Reg).toString()) == 0) {
        navigator.setBackStackMode(R.id.btn_login);

      }
      else if (p.startsWith(
          getText(R.string.menu_Logout).toString())) {
        // Logs out first, then navigates home.
        GlobalSettings.logout();
        navigator.setBackStackMode(R.id.btn_Home);

      } else if (p.compareTo(getText(R.string.menu_PinAendern).toString()) == 0) {
        PinDialogs.showChangePinDialog(getActivity(), new PinChangeHandler(this));
      }

      else if (p.compareTo(
          getText(R.string.menu_PinSpeichern).toString()) == 0) {
        PinDialogs.showSavePinDialog(getActivity(), new CompletionCallback(this));

      }
      else if (p.compareTo(
          getText(R.string.menu_PinSpeichernBeenden).toString()) == 0) {
        InfoDialogs.showSavePinConfirm(getActivity(), new ConfirmDialogListener(this));

      }
      else if (p.compareTo(getText(R.string.menu_Kontostand).toString()) == 0) {

        SharedPreferences sp = GlobalSettings.getPrefs();
        // With a stored PIN the balance is requested at once. Otherwise a fingerprint login dialog
        // is shown instead.
        String pin = sp.getString("STORED_PIN", "");

        if (pin.length() > 0) {
          requestBalance(pin);
        } else {
          FingerprintDialogs.showFingerprintLogin(getActivity(), new FailureCallback(this));
        }
      }

      else if (p.compareTo( getText(R.string.title_PIN_vergessen).toString()) == 0) {
        navigator.setBackStackMode(R.string.title_PIN_vergessen);
      }
      else if (p.compareTo(getText(R.string.title_app_cfg).toString()) == 0) {
        navigator.setBackStackMode(R.string.title_app_cfg);
      }
      else if (p.compareTo(getText(R.string.title_abo_management).toString()) == 0) {
        navigator.setBackStackMode(660);
      }
      else if (p.compareTo(getText(R.string.title_Daten_aendern).toString()) ==  0) {
        FingerprintDialogs.showFingerprintLogin(getActivity(), new NavigationCallback(this));
      }
      else if (p.compareTo(getText(R.string.menu_Daten_aktualisieren).toString()) == 0) {

        SharedPreferences sp = GlobalSettings.getPrefs();
        SharedPreferences.Editor spe = sp.edit();

        String tarifVersion = sp.getString(
            "ACTIVE_TM_VERSION", "0.0.0");
        String[] verparts = StringUtils.splitVersion(tarifVersion);

        // Worked example: "2.3.5" has a third part above 0 and becomes "2.3.0"; "2.3.0" becomes
        // "2.3.100"; a major part of 0 leaves the string as it was. A non-numeric part, or fewer
        // than three parts, throws. The catch then logs the error and deletes the active tariff
        // from the database.
        try {
          // change the last version part so the stored tariff version no longer matches
          if (Integer.parseInt(verparts[0]) != 0) {
            if (Integer.parseInt(verparts[2]) > 0) {
              verparts[2] = "0";
            }
            else {
              verparts[2] = "100";
            }
          }
          tarifVersion = verparts[0]+"."+verparts[1]+"."+verparts[2];
          spe.putString("ACTIVE_TM_VERSION", tarifVersion);
        }
        catch (Exception e) {
          AppLog.error(getTAG(), e.getClass()
              .getName() + " in Einstellungen - Tarif aktualisieren");

          DbHandler dbh = DbHandler.getInstance(getActivity());
          dbh.deleteTarif(getActiveKvp(), false);
        }

        // Runs on both paths. On the failure path the editor holds no change, because the put
        // comes last in the try.
        spe.apply();

        UpdateManager um = new UpdateManager(getActivity(), null);
        um.startUpdate(getActiveKvp(), 0, true);

      }
      else if (p.compareTo(getText(R.string.lbl_VerInfo).toString()) == 0) {
        showVersionInfoDialog();
      }
      else if (p.compareTo(getText(R.string.lbl_activate_fingerprint).toString()) == 0) {
        de.norlalin.htd.android.lib.dialog.FingerprintDialogs.showFingerprintActivation(getActivity());
      }
      else {
        InfoDialogs.showInfoMessage(getActivity(), getString(R.string.settings_dialog_function_selection, p));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshMenu();
  }

  /**
   * Order matters here. The tariff structure version is read before the preferences are wiped, and
   * written back after the database reset. The final commit writes synchronously before the screen
   * is left. Afterwards it switches to MainMenuFragment when region selection is visible, and
   * otherwise finishes the activity.
   */
  final void clearAllData() {

    SharedPreferences sp = GlobalSettings.getPrefs();
    // Done before the wipe, while preferences still hold their data.
    PushManager.getInstance().deleteFirebaseInstance();

    // Saved so this one key survives the clear below.
    String tarifVersion = sp.getString("TARIF_STRUKTUR_VERSION", "");

    SharedPreferences.Editor spe = sp.edit();
    spe.clear();
    spe.apply();

    DeviceInfo.clearData(getActivity());

    Toast.makeText(getActivity(), getActivity().getString(R.string.msg_DatenGeloescht),
        Toast.LENGTH_SHORT).show();

    updateHeader(getString(R.string.menu_Einstellungen));

    DbHandler dbh = DbHandler.getInstance(getActivity());
    dbh.resetDatabase();

    // A fresh editor is needed because the first one was already applied.
    spe = sp.edit();

    spe.putString("TARIF_STRUKTUR_VERSION", tarifVersion);

    spe.commit();

    if (AppMetaConfig.getInstance(getContext()).isRegionswahlVisible()) {
      switch2Next(new MainMenuFragment());
    }
    else {
      getActivity().finish();
    }
  }

  /**
   * Each entry pairs a drawable with a string resource. The logged-out branch offers login and
   * recovery items. The logged-in branch adds logout, balance and PIN management.
   */
  private void buildMenuItems() {
    SharedPreferences sp = GlobalSettings.getPrefs();
    mobileRegistration = sp.getString("REG_MOB", "");

    boolean isIpsMobile = IpsiChecker.isIpsiMode(getActivity());

    Vector<int[]> items = new Vector<>();
    if (mobileRegistration.length() == 0) {
      items.add(new int[]{R.drawable.ic_login, R.string.menu_Login_Reg});
      if (AppMetaConfig.getInstance(getContext()).isAssignToken()) {
        items.add(new int[]{R.drawable.ic_menu_preferences, R.string.title_assign_token});
      }
      if (AppMetaConfig.getInstance(getContext()).isPreferencesVisible()) {
        items.add(new int[]{R.drawable.ic_konto, R.string.title_app_cfg});
      }
      items.add(new int[]{R.drawable.ic_pin_vergessen, R.string.title_PIN_vergessen});
      items.add(new int[]{R.drawable.refresh, R.string.menu_Daten_aktualisieren});
      if (AppMetaConfig.getInstance(getContext()).isDatenLoeschenVisible()) {
        items.add(new int[]{R.drawable.ic_datenloeschen, R.string.menu_DatenLoeschen});
      }
      items.add(new int[]{R.drawable.ic_info, R.string.lbl_VerInfo});
    } else {
      items.add(new int[]{R.drawable.ic_logout, R.string.menu_Logout});
      if (AppMetaConfig.getInstance(getContext()).isAssignToken()) {
        items.add(new int[]{R.drawable.ic_menu_preferences, R.string.title_assign_token});
      }
      items.add(new int[]{R.drawable.ic_kontostand_2, R.string.menu_Kontostand});
      // When logged in, app configuration is also hidden in IPSI mode.
      if (AppMetaConfig.getInstance(getContext()).isPreferencesVisible() && !isIpsMobile) {
        items.add(new int[]{R.drawable.ic_konto, R.string.title_app_cfg});
      }
      items.add(new int[]{R.drawable.ic_pinaendern, R.string.menu_PinAendern});

      // Offers either "stop saving PIN" or "save PIN", depending on whether a PIN is already
      // stored.
      String storedPin = sp.getString("STORED_PIN", "");
      if (storedPin.length() > 0) {
        items.add(new int[]{R.drawable.ic_pinloeschen, R.string.menu_PinSpeichernBeenden});
      }
      else {
        items.add(new int[]{R.drawable.ic_pinsichern, R.string.menu_PinSpeichern});
      }
      items.add(new int[]{R.drawable.ic_pin_vergessen, R.string.title_PIN_vergessen});

      // Fingerprint activation is listed only when the device reports fingerprint support.
      if (FingerprintAvailability.isAvailable(getActivity())) {
        items.add(new int[]{R.drawable.ic_pin_vergessen, R.string.lbl_activate_fingerprint});
      }
      items.add(new int[]{R.drawable.ic_menu_edit, R.string.title_Daten_aendern});
      if (ProcessDataHandler.getOrganisationFeatures().areSubscriptionsEnabled()) {
        items.add(new int[]{R.drawable.ic_menu_edit, R.string.title_abo_management});
      }

      items.add(new int[]{R.drawable.refresh, R.string.menu_Daten_aktualisieren});
      if (AppMetaConfig.getInstance(getContext()).isDatenLoeschenVisible()) {
        items.add(new int[]{R.drawable.ic_datenloeschen, R.string.menu_DatenLoeschen});
      }
      items.add(new int[]{R.drawable.ic_info, R.string.lbl_VerInfo});
    }

    // A new list rather than clearing the old one, so any adapter still bound keeps its own list
    // until refreshMenu installs a new one.
    menuItems = new ArrayList();

    for (int i = 0; i < items.size(); ++i) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("icon", (items.get(i))[0]);

      if ((items.get(i))[1] == R.string.menu_Logout) {
        // Example: a label "Logout" with registration "123" gives "Logout 123". With an empty
        // registration, "Logout " is trimmed to "Logout". replace collapses double spaces once.
        String logoutMenuItem = (getText((items.get(i))[1]).toString() + " " + mobileRegistration).replace("  ", " ").trim();
        map.put("title", logoutMenuItem);
      } else {
        map.put("title", getText((items.get(i))[1])
            .toString());
      }
      menuItems.add(map);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.frag_list, container, false);

    // Kept for refreshMenu, which runs from onResume after this view exists.
    listView = (ListView) v.findViewById(R.id.main_listview);

    return v;
  }

  @Override
  protected String getTAG() {
    return "Einstellungen";
  }

  /**
   * Clears cached registration and entries but keeps listView. Returns this so callers can chain.
   */
  @Override
  public BaseFragment reset() {
    mobileRegistration = "";
    menuItems = new ArrayList();
    return this;
  }

  @Override
  public void onDataAvailable(String process) {

    // The error message is consumed, so it is reported once. Empty means the process succeeded.
    String error = ProcessDataHandler.consumeErrorMessage();
    AppLog.debug(getTAG(), "onDataAvailable(" + process + ") = "
        + (TextUtils.isEmpty(error) ? "OK" : error));

    if (TextUtils.isEmpty(error)) {
      // The stored PIN is replaced only if one was already saved, so a user who never saved a PIN
      // still has none stored. The MD5 hash of the new PIN is always written to "SVERSION_CODE".
      // commit writes synchronously before pendingPin is cleared.
      if (process.compareTo("generic.ChangePinProzess") == 0) {
        SharedPreferences sp = GlobalSettings.getPrefs();
        String spin = sp.getString("STORED_PIN", "");

        SharedPreferences.Editor spe = sp.edit();
        if (spin.length() != 0) {
          spe.putString("STORED_PIN", pendingPin);
        }

        Md5Digest md5Sum = new Md5Digest(pendingPin);
        spe.putString("SVERSION_CODE", md5Sum.getHash());
        spe.commit();
        pendingPin = "";

        InfoDialogs.showInfoMessage(getActivity(), getString(R.string.msg_PinGeaendert));

        AnalyticsEvents.sendViewItemEvent("change_pin");
      } else if (process.compareTo("generic.GetKontostandProzess") == 0) {
        String accountBalance = ProcessDataHandler.getAccountBalance();

        InfoDialogs.showAccountBalance(getActivity(), accountBalance, new BalanceShownListener(this));
      }
    } else {
      // Any process error is shown with the process name as the dialog title.
      ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
          .setContext(getActivity())
          .setTitle(process)
          .setMessage(error)
          .build());
    }
  }


  /**
   * Registers this fragment as the callback, so the result reaches onDataAvailable under
   * "generic.GetKontostandProzess". The argument is sent as the session value.
   */
  final void requestBalance(String registration) {
    NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
        .withProcess("generic.GetKontostandProzess")
        .withAction("getKontostand")
        .withSession(registration)
        .withIdlingResource(getIdlingHandler())
        .build());
  }

}
