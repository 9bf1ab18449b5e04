/*
 * Gives the app's fragments shared lifecycle logging, dialog and progress handling, navigation
 * through the host activity, and helpers over shared preferences and DbHandler config items. Most
 * lifecycle overrides only log through AppLog with the tag from the subclass. onResume also pushes
 * that tag to AnalyticsManager. Navigation and header calls go through the host activity cast to
 * listener interfaces, so they do nothing while the fragment is detached. Mobile-number detection
 * caches its result in the DETECTED_MOBILE_NUMBER preference and a static flag shared by every
 * instance. When phone-state permission is missing, it asks for it through
 * PhonePermissionListener.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.Toast;

import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.callback.ProgressListener;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.model.PresetMobileNumber;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.system.BooleanListener;
import de.norlalin.htd.android.lib.system.UpdateListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Base for the app's fragments. The host activity must implement HeaderCallback, Navigator,
 * SystemListener, BooleanListener, UpdateListener and IdlingProvider, because the getters
 * below cast getActivity() to them without checking.
 */
public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener, ProgressListener {
    protected boolean m_isEmptyListShown = false;
    /**
     * Built lazily by makeEmptyList as a one-row list whose single map holds icon 0 and the
     * no-entries title.
     */
    protected ArrayList m_myListNoEntry = null;
    /**
     * The error and info dialogs kept here are dismissed in onPause so neither stays up once the
     * fragment is paused.
     */
    protected AlertDialog m_errorDialog = null;
    protected AlertDialog m_infoDialog = null;
    protected Locale m_Locale = Locale.getDefault();
    /**
     * Returned as-is by getNextParams and null until a subclass sets it.
     */
    protected int[] m_nextParams = null;
    /**
     * Static, so once any instance has read the line number, later detectMobileNumber calls in the
     * same process reuse the stored preference unless it is empty.
     */
    private static boolean m_bMobileNumberDetected = false;
    /**
     * The current working dialog: onProgress replaces it and hideProgress dismisses it.
     */
    private Dialog progress;

    public BaseFragment() {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(this.getTAG(), "onActivityCreated()");
    }

    public void onStart() {
        super.onStart();
        AppLog.debug(this.getTAG(), "onStart()");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(this.getTAG(), "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.debug(this.getTAG(), "onAttach()");
    }

    public void onResume() {
        super.onResume();
        AppLog.debug(this.getTAG(), "onResume");
        this.trackCurrentScreen();
    }

    /**
     * Builds the placeholder only on the first call; later calls keep the same list.
     */
    protected void makeEmptyList() {
        if(this.m_myListNoEntry == null) {
            this.m_myListNoEntry = new ArrayList();
            HashMap map = new HashMap();
            map.put("icon", Integer.valueOf(0));
            map.put("title", this.getString(R.string.msg_NoEntries));
            this.m_myListNoEntry.add(map);
        }

    }

    /**
     * Sets the header title and then asks for a refresh, in that order, and does nothing while
     * detached.
     */
    protected void updateHeader(String s) {
        FragmentActivity fragmentActivity = this.getActivity();
        if(fragmentActivity != null) {
            // Throws ClassCastException if the host activity does not implement HeaderCallback.
            HeaderCallback headerHandler = (HeaderCallback)fragmentActivity;
            headerHandler.onTitleChanged(s);
            headerHandler.onRefresh();
        }

    }

    /**
     * Routes through the host activity and silently drops the intent when the fragment is not
     * attached.
     */
    public void startActivity(Intent i) {
        FragmentActivity fragmentActivity = this.getActivity();
        if(fragmentActivity != null) {
            fragmentActivity.startActivity(i);
        }

    }

    /**
     * Searches the whole activity's view tree, not only this fragment's view, and needs an
     * attached activity because getActivity() is not null-checked.
     */
    protected View findViewById(int id) {
        return this.getActivity().findViewById(id);
    }

    /**
     * Ignores every dialog click; subclasses override it to react.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * A dialog that is still showing is dismissed before a new working dialog opens, so the field
     * never loses track of a visible one.
     */
    public void onProgress(String msg) {
        if(this.progress != null && this.progress.isShowing()) {
            this.progress.dismiss();
        }

        this.progress = ProgressDialogs.showWorkingDialog(this.getContext());
    }

    /**
     * The field is not cleared, so a second call dismisses the same dialog again.
     */
    public void hideProgress() {
        if(this.progress != null) {
            this.progress.dismiss();
        }

    }

    /**
     * Delegates to the host Navigator and is a no-op while detached.
     */
    public void switch2Next(Fragment newFragment) {
        Navigator h = this.getNavigationHandler();
        if(h != null) {
            h.switchToFragment(newFragment);
        }

    }

    /**
     * With bStartNewChain the top back-stack entry is popped before the switch, so the new
     * fragment replaces it instead of stacking on it. The pop is queued by the FragmentManager
     * rather than run at once.
     */
    public void switch2Next(Fragment newFragment, boolean bStartNewChain) {
        FragmentActivity fa = this.getActivity();
        if(fa != null) {
            if(bStartNewChain) {
                fa.getSupportFragmentManager().popBackStack();
            }

            this.getNavigationHandler().switchToFragment(newFragment);
        }

    }

    /**
     * Passes the name on to the host Navigator, which decides what is popped.
     */
    protected void cleanupBackstack(String fragmentToPop) {
        Navigator h = this.getNavigationHandler();
        if(h != null) {
            h.cleanupBackstack(fragmentToPop);
        }

    }

    public void onPause() {
        super.onPause();
        AppLog.debug(this.getTag(), "onPause");
        if(this.m_errorDialog != null) {
            this.m_errorDialog.dismiss();
        }

        if(this.m_infoDialog != null) {
            this.m_infoDialog.dismiss();
        }

    }

    public void onStop() {
        super.onStop();
        AppLog.debug(this.getTAG(), "onStop()");
    }

    /**
     * Turns on the options menu so that onCreateOptionsMenu inflates main_menu for every subclass.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(this.getTag(), "onCreate");
        this.setHasOptionsMenu(true);
    }

    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug(this.getTAG(), "onDestroyView()");
    }

    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(this.getTAG(), "onDestroy()");
    }

    public void onDetach() {
        super.onDetach();
        AppLog.debug(this.getTAG(), "onDetach()");
    }

    /**
     * Used as the log tag and as the screen name pushed to analytics in onResume; the value
     * "MainMenu" also clears the analytics state first.
     */
    protected abstract String getTAG();

    public abstract BaseFragment reset();

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(this.getTag(), "onCreateOptionsMenu");
        inflater.inflate(R.menu.main_menu, menu);
    }

    /**
     * Handles the two shared menu items and returns true for them. Any other item falls through to
     * Fragment's own handling, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        AppLog.debug(this.getTag(), "onOptionsItemSelected");
        if(item.getItemId() == R.id.menu_item_AppBeenden) {
            this.getActivity().finish();
        } else if(item.getItemId() == R.id.menu_item_VerInfo) {
            this.showVersionInfoDialog();
        } else {
            result = false;
        }

        return !result?super.onOptionsItemSelected(item):result;
    }

    /**
     * Builds three lines: the app version name with the build number in parentheses, the structure
     * version, and the KVP version from KvpConfig2. For example, version name 2.1 and build 345
     * end the first line with "2.1(345)". Nothing is shown while detached.
     */
    protected void showVersionInfoDialog() {
        StringBuilder msg = new StringBuilder();
        FragmentActivity fa = this.getActivity();
        if(fa != null) {
            DeviceInfo ad = DeviceInfo.getInstance(fa);
            String struk = "(" + ad.getBuildNumber() + ")";
            msg.append(this.getString(R.string.lbl_VerInfo_App));
            msg.append(": ");
            msg.append(ad.getVersionName());
            msg.append(struk);
            msg.append("\n");
            msg.append(this.getString(R.string.lbl_VerInfo_Struk));
            msg.append(": ");
            msg.append(ad.getStructureVersion());
            msg.append("\n");
            msg.append(this.getString(R.string.lbl_VerInfo_TM));
            msg.append(": ");
            msg.append(KvpConfig2.getInstance(fa).getKvpVersion());
            InfoDialogs.showVersionInfo(fa, msg.toString());
        }

    }

    public int[] getNextParams() {
        return this.m_nextParams;
    }

    public void onBackPressed() {
        AppLog.debug(this.getTAG(), "onBackPressed");
    }

    /**
     * Reads ACTIVE_KVP from the shared preferences and gives 0 when it is absent.
     */
    protected final int getActiveKvp() {
        return GlobalSettings.getPrefs().getInt("ACTIVE_KVP", 0);
    }

    /**
     * A preset number from resources wins. Otherwise the result starts as the stored
     * DETECTED_MOBILE_NUMBER and is empty when nothing is stored.
     */
    protected String detectMobileNumber() {
        PresetMobileNumber info = new PresetMobileNumber(this.getResources());
        if(info.isAvailable()) {
            return info.getNumber();
        }

        String mobile = "";
        SharedPreferences sp = GlobalSettings.getPrefs();
        mobile = sp.getString("DETECTED_MOBILE_NUMBER", "");
        FragmentActivity fa = this.getActivity();
        if(fa != null) {
            if(LocationReporter.hasPermission(fa, "android.permission.READ_PHONE_STATE")) {
                // The line number is read only on the first call in the process or when nothing
                // usable is stored, so the telephony lookup is not repeated.
                if(!m_bMobileNumberDetected || TextUtils.isEmpty(mobile)) {
                    TelephonyManager telephonyManager = (TelephonyManager)fa.getSystemService("phone");
                    String resultMobile = null;
                    if(telephonyManager != null) {
                        resultMobile = telephonyManager.getLine1Number();
                    }

                    // A null or empty result is stored as an empty string, which makes the next
                    // call try again.
                    mobile = StringUtils.isEmpty(resultMobile)?"":NumberUtil.normalizePhoneNumber(resultMobile);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("DETECTED_MOBILE_NUMBER", mobile);
                    editor.apply();
                    m_bMobileNumberDetected = true;
                    if(StringUtils.isEmpty(mobile)) {
                        Toast.makeText(fa, R.string.err_failed_to_detect_mobile, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Without the permission, an explanation dialog is shown; confirming it requests
                // the permission, and this call still returns whatever is stored.
                InfoDialogs.showInfoWithCallback(fa, this.getString(R.string.msg_detect_phone_explanation), new PhonePermissionListener(this));
            }

            // Re-reads after the possible write; apply() updates the in-memory preferences
            // immediately, so the new value is seen here.
            mobile = sp.getString("DETECTED_MOBILE_NUMBER", "");
        }

        return mobile;
    }

    /**
     * Treats the agbs config item as a bit set and returns true when any passenger bit of the
     * current selection is set in it. For example, stored 5 (binary 101) with passengers 4 gives
     * 4, so true; passengers 2 gives 0, so false. A non-numeric stored value makes parseInt throw.
     */
    protected boolean checkAcceptedAgb() {
        String av = DbHandler.getInstance(this.getActivity()).getConfigItem("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(av)?"0":av);
        AppLog.info(this.getTAG(), "flags: " + flags);
        AppLog.info(this.getTAG(), "ticket agb typ: " + FragmentFactory.getSelection().getPassengers());
        return (flags & FragmentFactory.getSelection().getPassengers()) > 0;
    }

    /**
     * ORs the selection's passenger bits into the stored value, so earlier bits stay: stored 1
     * with passengers 4 becomes 5.
     */
    public void setAgbAsAccepted() {
        String av = DbHandler.getInstance(this.getActivity()).getConfigItem("agbs");
        int flags = Integer.parseInt(TextUtils.isEmpty(av)?"0":av);
        AppLog.info(this.getTAG(), "flags: " + flags);
        AppLog.info(this.getTAG(), "ticket agb typ: " + FragmentFactory.getSelection().getPassengers());
        flags |= FragmentFactory.getSelection().getPassengers();
        DbHandler.getInstance(this.getActivity()).setConfigItem("agbs", String.valueOf(flags));
    }

    /**
     * Counts as logged in when the uid config item is non-empty.
     */
    protected boolean isLoggedIn() {
        return DbHandler.getInstance(this.getActivity()).getConfigItem("uid").length() > 0;
    }

    /**
     * Takes filter 0 of the current selection and uses GlobalSettings.log2 of it as the index into
     * KvpConfig2 item group 0. Returns an empty string when no entry exists.
     */
    protected String getUrlTarifbestimmung() {
        long curTarifCombi = FragmentFactory.getSelection().getFilterValue(0);
        TicketProperties curTarifCombinationEntry = KvpConfig2.getInstance(this.getActivity()).getItem(0, GlobalSettings.log2(curTarifCombi));
        return curTarifCombinationEntry == null?"":curTarifCombinationEntry.getValidForDay();
    }

    /**
     * The pkvp config item is used when it parses to a non-zero number; otherwise the ACTIVE_KVP
     * preference is used.
     */
    protected String getAGBUrl() {
        int kvp = 0;

        try {
            kvp = Integer.parseInt(DbHandler.getInstance(this.getActivity()).getConfigItem("pkvp"));
        } catch (NumberFormatException e) {
            // A missing or non-numeric pkvp leaves kvp at 0, which triggers the fallback below.
            ;
        }

        if(kvp == 0) {
            kvp = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", 0);
        }

        String url = DbHandler.getInstance(this.getActivity()).getTarif(kvp).getBaseUrl();
        // Removes register.flow from the tarif base URL and appends agb.html, so a base ending in
        // "/x/register.flow" becomes ".../x/agb.html".
        url = url.replace("register.flow", "");
        url = url + "agb.html";
        return url;
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity, and does nothing when
     * no view has focus.
     */
    protected void hideKeyboard() {
        View v = this.getActivity().getCurrentFocus();
        if(v != null) {
            InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService("input_method");
            imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
        }

    }

    /**
     * A PIN counts as saved when STORED_PIN is non-empty.
     */
    protected boolean isSavedPin() {
        String pin = this.getSavedPin();
        return StringUtils.isNotEmpty(pin);
    }

    protected String getSavedPin() {
        String pin = "";
        SharedPreferences sp = GlobalSettings.getPrefs();
        pin = sp.getString("STORED_PIN", "");
        return pin;
    }

    /**
     * names feed the adapter and items hold the matching values. The index of valueToSelect in
     * items picks the row, so both arrays must be in the same order. With no match, the spinner
     * keeps its default position and only a log line is written. liAlsoRestoreSelectedItem makes
     * the adapter hide row 0 in the drop-down.
     */
    public void initSpinner(final Spinner spinner, String valueToSelect, final String[] items, final String[] names, boolean liAlsoRestoreSelectedItem) {
        HiddenFirstSpinnerAdapter adapter = new HiddenFirstSpinnerAdapter(this, this.getActivity(), R.layout.spinner_item, names, liAlsoRestoreSelectedItem);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        int nPos = this.getInitIndex(items, valueToSelect);
        if(nPos >= 0) {
            spinner.setSelection(nPos);
        } else {
            AppLog.info(this.getTAG(), "Init spinner for " + valueToSelect);
        }

    }

    /**
     * Returns the last matching index, or -1 when nothing matches; a null entry in strArray throws
     * NullPointerException.
     */
    protected int getInitIndex(String[] strArray, String strWert) {
        int initIndex = -1;

        for(int i = 0; i < strArray.length; ++i) {
            if(strArray[i].equals(strWert)) {
                initIndex = i;
            }
        }

        return initIndex;
    }

    /**
     * Index 0 becomes the placeholder "-" labelled defaultItem, and map entries follow from index
     * 1 in the map's key order. Both arrays therefore need length map.size()+1, so a 3-entry map
     * fills indexes 0 to 3. Keys and values must be Strings.
     */
    protected void fillDropDown(Map map, String[] items, String[] names, String defaultItem) {
        int i = 1;
        Iterator iter = map.keySet().iterator();
        items[0] = "-";
        names[0] = defaultItem;

        while(iter.hasNext()) {
            items[i] = (String)iter.next();
            names[i] = (String)map.get(items[i]);
            ++i;
        }

    }

    /**
     * Sends a clip_ticket_action broadcast with clip_ticket_category; getContext() must not be
     * null.
     */
    public void sendClipTicketPurchasedResult() {
        Intent intent = new Intent("clip_ticket_action");
        intent.addCategory("clip_ticket_category");
        this.getContext().sendBroadcast(intent);
    }

    /**
     * This getter and the four below return null while detached.
     */
    @Nullable
    public Navigator getNavigationHandler() {
        FragmentActivity activity = this.getActivity();
        return activity != null?(Navigator)activity:null;
    }

    @Nullable
    public SystemListener getBackButtonHandler() {
        FragmentActivity activity = this.getActivity();
        return activity != null?(SystemListener)activity:null;
    }

    @Nullable
    protected BooleanListener getBrightHandler() {
        FragmentActivity activity = this.getActivity();
        return activity != null?(BooleanListener)activity:null;
    }

    @Nullable
    protected UpdateListener getKeypadVisibilityHandler() {
        FragmentActivity activity = this.getActivity();
        return activity != null?(UpdateListener)activity:null;
    }

    @Nullable
    public IdlingProvider getIdlingHandler() {
        FragmentActivity activity = this.getActivity();
        return activity != null?(IdlingProvider)activity:null;
    }

    /**
     * AnalyticsManager is cleared before "MainMenu" is pushed, so that tag starts from an empty
     * state.
     */
    private void trackCurrentScreen() {
        String tag = this.getTAG();
        if("MainMenu".equals(tag)) {
            AnalyticsManager.getInstance().clear();
        }

        AnalyticsManager.getInstance().push(this.getActivity(), tag);
    }
}
