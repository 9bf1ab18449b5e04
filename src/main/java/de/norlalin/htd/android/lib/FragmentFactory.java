/*
 * Picks the Fragment to show for a numeric start function, and carries out connector requests that
 * finish without any screen. The start function comes from an ExternalConnector when one is given,
 * otherwise from the caller. Some branches start a DownloadTask bound to a WaitingFragment. Others
 * build a TicketSelection and keep it in the static selection, which getSelection and setSelection
 * share with callers. handleConnector stores its context into the static appContext before acting
 * and sets a result code of 1 (done) or 2 (not done) on the connector it returns.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.TariffDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.PvSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TariffSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetails;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.task.FavoritesTask;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.XmlUtil;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketProperties;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;

public class FragmentFactory {
   public static final int TAB_AUSKUNFT = R.id.btn_Auskunft;
   public static final int TAB_FAVORITEN = R.id.btn_Favoriten;
   /**
    * Private and never reassigned in this class, so isFlag always returns false.
    */
   private static boolean TAB_FILTERWAHL = false;
   public static final int TAB_MITTEILUNGEN = R.id.btn_Mitteilungen;
   public static final int TAB_REGIONEN = R.id.btn_Regionen;
   public static final int TAB_TICKETKAUF = R.id.btn_TicketKauf;
   public static final int TAB_TICKETS = R.id.btn_GekaufteTickets;
   private static final String TAG = FragmentFactory.class.getName();
   /**
    * handleConnector sets this and getAppContext fills it lazily. createFragmentForFunction reads
    * the field directly, so it sees whichever of the two ran last.
    */
   private static Context appContext = null;
   private static Drawable icon = null;
   /**
    * Cached by getPreferenceHelper on first use; setPreferenceHelper can replace it.
    */
   private static KvpConfig2 preferenceHelper = null;
   /**
    * Shared ticket selection; getSelection creates it lazily and setSelection replaces it.
    */
   private static TicketSelection selection = null;

   /**
    * Passes 0 as the default, but a non-null connector's start function overrides it. With a null
    * connector, function 0 reaches the default branch and the result is null.
    */
   public static Fragment createFragment(Activity activity, ExternalConnector connector) {
      return createFragmentForFunction(activity, 0, connector);
   }

   /**
    * With no connector, function 1 or 40 goes straight to ProductSelectionFragment, and function
    * 71 yields null.
    */
   public static Fragment createFragmentForStart(Activity activity, int startFunction) {
      return createFragmentForFunction(activity, startFunction, null);
   }

   /**
    * Returns null for 11, 31, 60 and 99, which handleConnector processes without a screen, and for
    * any function that is not listed.
    */
   private static Fragment createFragmentForFunction(Activity activity, int defaultFunction, ExternalConnector connector) {
      Fragment fragment = null;
      int function;
      if(connector != null) {
         function = connector.getStartFunction();
      } else {
         function = defaultFunction;
      }

      switch(function) {
      case 1:
      case 40:
         // The checks run in order. No connector gives product selection. Full request text wins
         // over a request ID. A configured Screen1 picks the tariff screen, and product selection
         // is the fallback.
         if(connector == null) {
            fragment = new ProductSelectionFragment();
         } else if(!TextUtils.isEmpty(connector.getAuskunftRequest())) {
            // The waiting fragment is shown as the download's target while the request runs.
            WaitingFragment waitingFragment = new WaitingFragment(connector);
            fragment = waitingFragment;

            try {
               // Drains any pending error message before the request starts. handleConnector calls
               // the same method after a task to judge whether it succeeded.
               ProcessDataHandler.consumeErrorMessage();
               DownloadTask downloadTask = new DownloadTask(waitingFragment, "ext.AuskunftsAnfrageProzess");
               String requestResponse = "<requestVbaResponse />";
               // The first slot holds an empty requestVbaResponse element followed by the
               // connector's raw request text. The other two slots stay null.
               downloadTask.execute(new String[]{requestResponse + connector.getAuskunftRequest(), null, null});
            } catch (Exception e) {
               AppLog.error(TAG, "Unexpected error: ", e);
            }
         } else if(!TextUtils.isEmpty(connector.getAuskunftRequestID())) {
            ProcessDataHandler.consumeErrorMessage();
            WaitingFragment waitingFragment = new WaitingFragment(connector);
            fragment = waitingFragment;
            DownloadTask downloadTask = new DownloadTask(waitingFragment, "generic.AuskunftProzess");
            String requestId = connector.getAuskunftRequestID();
            // The empty-string prefix makes this a String. It holds an "rqp" element with value
            // "ext", and the "ref" element carrying the request ID is appended to it.
            String requestPart = "" + GlobalSettings.buildElement("rqp", "ext", null, null);
            downloadTask.execute(new String[]{requestPart + GlobalSettings.buildElement("ref", requestId, null, null), "inf", null});
         } else if(getPreferenceHelper(appContext).getScreen1() != null) {
            fragment = new TariffSelectFragment();
         } else {
            fragment = new ProductSelectionFragment();
         }

         // Sent for every sub-branch of this case, the waiting-fragment paths included.
         AnalyticsEvents.sendViewItemListEvent("catalog");
         break;
      case 2:
         fragment = new PurchasedTicketsFragment();
         AnalyticsEvents.sendViewItemListEvent("bought_tickets_list");
         break;
      case 3:
         fragment = new FavoritesFragment();
         break;
      case 4:
         fragment = new RegionSelectFragment();
         break;
      case 5:
         fragment = SettingsFragment.newInstance(0);
         break;
      case 6:
         fragment = new MessageListFragment();
         break;
      case 7:
         fragment = new HelpFragment();
         break;
      case 10:
      case 22:
      case 24:
      case 110:
         fragment = new MainMenuFragment();
         break;
      case 11:
      case 31:
      case 60:
      case 99:
         fragment = null;
         break;
      case 12:
         fragment = new PvSelectionFragment();
         break;
      case 20:
         // Clears earlier route-search state before a fresh route screen is built.
         RouteSearchState.reset();
         fragment = new MainMenuFragment2();
         break;
      case 21:
         RouteSearchState.reset();
         fragment = RouteSearchState.getFormForId(10);
         break;
      case 23:
         RouteSearchState.reset();
         fragment = RouteSearchState.getFormForId(20);
         break;
      case 25:
         fragment = new DisruptionListFragment();
         break;
      case 26:
         // Falls back to the main menu if either the title or the URL is empty.
         if(TextUtils.isEmpty(connector.getWebViewTitle()) || TextUtils.isEmpty(connector.getWebViewUrl())) {
            fragment = new MainMenuFragment();
            break;
         }

         fragment = new WebViewFragment();
         ((WebViewFragment)fragment).setHeader(connector.getWebViewTitle());
         ((WebViewFragment)fragment).setUrl(connector.getWebViewUrl());
         break;
      case 30: {
         // Parses the stored favourite's XML into the existing shared selection. A result of 0
         // lets ParamStepResolver pick the next step from the selected ids. Any other result warns
         // about an outdated tariff, deletes the favourite and opens product selection. If the
         // favourite is missing, the result is null.
         int favoritId = connector.getFavorit();
         KvpInfo kvpInfo = DbHandler.getInstance(appContext).getFavorit(favoritId);
         if(kvpInfo != null) {
            int response = getSelection().parse(kvpInfo.getXmlData());
            if(response == 0) {
               Bundle bundle = new Bundle();
               // ParamStepResolver reads the "nextParams" and "currTicket" keys.
               bundle.putIntArray("nextParams", getSelection().getSelectedIds());
               bundle.putString("currTicket", getSelection().serialize());
               fragment = ParamStepResolver.resolveNextStep(bundle, null);
            } else {
               TariffDialogs.showOutdatedTariffWarning(activity);
               DbHandler.getInstance(appContext).deleteFavorit(kvpInfo);
               fragment = new ProductSelectionFragment();
            }
         } else {
            fragment = null;
         }
         break;
      }
      case 63: {
         // Builds a preset selection from fixed item positions in the config lists. Param 0 comes
         // from the first item of list 0. The other params come from item 11 of list 2, item 16 of
         // list 1 and item 8 of list 3. Each is set only if its list is long enough; list 2, for
         // example, needs at least 12 entries.
         KvpConfig2 kvpConfig = KvpConfig2.getInstance(appContext);
         if(kvpConfig != null && kvpConfig.isInitialized()) {
            TicketSelection ticketSelection = new TicketSelection();
            ticketSelection.setSelectedIds(new int[]{2, 1, 3});
            ticketSelection.setParam(0, ((TicketProperties) kvpConfig.getItems(0).get(0)).code);
            if(kvpConfig.getItems(2).size() > 11) {
               ticketSelection.setParam(2, ((TicketProperties) kvpConfig.getItems(2).get(11)).code);
            }

            if(kvpConfig.getItems(1).size() > 16) {
               ticketSelection.setParam(1, ((TicketProperties) kvpConfig.getItems(1).get(16)).code);
            }

            if(kvpConfig.getItems(3).size() > 8) {
               ticketSelection.setParam(3, ((TicketProperties) kvpConfig.getItems(3).get(8)).code);
            }

            // The preset is marked modified and stored as the shared selection, so getSelection
            // returns it after this screen is created.
            ticketSelection.setModified(true);
            setSelection(ticketSelection);
            fragment = new ProductReadyFragment2();
         } else {
            fragment = new MainMenuFragment();
         }
         break;
      }
      case 64:
         // A non-empty stored "uid" leads to the subscription screen with the feature check
         // enabled. Otherwise the login screen opens with navigation target "abo".
         if(DbHandler.getInstance(activity).getConfigItem("uid").length() > 0) {
            fragment = new AboFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("check_abo_feature", true);
            fragment.setArguments(bundle);
         } else {
            fragment = LoginFragment.newInstance((new LoginBundleBuilder()).withMsg(activity.getString(R.string.msg_login_with_pin)).withNavTo("abo").build());
         }
         break;
      case 71:
         // The connector's topseller number is one higher than the item code it matches. For
         // example, connector value 3 selects the Screen2Item with code 2. If no item matches,
         // fragment stays null.
         if(connector != null && connector.getTopseller() != 0) {
            Screen2Item topseller = null;
            Iterator iterator = getPreferenceHelper(appContext).getTopsellers().iterator();

            while(iterator.hasNext()) {
               Screen2Item screen2Item = (Screen2Item)iterator.next();
               if(screen2Item.getCode() == connector.getTopseller() - 1) {
                  topseller = screen2Item;
                  break;
               }
            }

            if(topseller != null) {
               int[] params = topseller.getNextParams();
               setSelection(new TicketSelection());
               TicketSelection ticketSelection = getSelection();
               ticketSelection.setSelectedIds(params);

               // Copies the topseller's first six filter values, indices 0 to 5, into the new
               // selection.
               for(int i = 0; i <= 5; ++i) {
                  ticketSelection.filterValues[i] = topseller.getFilter()[i];
               }

               // skip the first step when its filter is already set
               int[] nextParams = new int[params.length - 1];
               // Example: params {4,7,9} with the filter for 4 already set give nextParams {7,9}.
               // Otherwise all three steps are kept.
               if(ticketSelection.isFilterSet(params[0])) {
                  for(int i = 0; i < params.length - 1; ++i) {
                     nextParams[i] = params[i + 1];
                  }
               } else {
                  nextParams = params;
               }

               Bundle bundle = new Bundle();
               bundle.putIntArray("nextParams", nextParams);
               bundle.putString("currTicket", getSelection().serialize());
               fragment = ParamStepResolver.resolveNextStep(bundle, null);
            }
         }
         break;
      default:
         break;
      }

      return fragment;
   }

   /**
    * Falls back to the application-wide context only when handleConnector has not already set one.
    */
   public static Context getAppContext() {
      if(appContext == null) {
         appContext = AppContext.getContext();
      }

      return appContext;
   }

   public static Drawable getIcon() {
      return icon;
   }

   public static void setIcon(Drawable splashIcon) {
      icon = splashIcon;
   }

   public static TicketSelection getSelection() {
      if(selection == null) {
         selection = new TicketSelection();
      }

      return selection;
   }

   /**
    * The context is used only on the first call. Later calls return the cached instance whatever
    * context is passed.
    */
   public static KvpConfig2 getPreferenceHelper(Context context) {
      if(preferenceHelper == null) {
         preferenceHelper = KvpConfig2.getInstance(context);
      }

      return preferenceHelper;
   }

   public static void setPreferenceHelper(KvpConfig2 helper) {
      preferenceHelper = helper;
   }

   /**
    * Returns an empty string when the key is absent.
    */
   public static String getPreferenceString(String key) {
      return GlobalSettings.getPrefs().getString(key, "");
   }

   /**
    * Sets appContext first, so later DbHandler and notification calls use this context. Unlisted
    * functions, and exceptions in case 99, reach the final result of 2.
    */
   public static ExternalConnector handleConnector(Context context, ExternalConnector connector) {
      byte[] decoded = null;
      appContext = context;

      switch(connector.getStartFunction()) {
      case 11: {
         String ticketkaufResponse = connector.getTicketkaufResponse();
         // The result starts at 2, and only a fully stored XML response raises it to 1.
         connector.setResult(2);
         if(StringUtils.isNotEmpty(ticketkaufResponse)) {
            try {
               // The response is Base64 text, decoded from its UTF-8 bytes.
               decoded = Base64Codec.decode(ticketkaufResponse.getBytes("UTF-8"), 0, ticketkaufResponse.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }

            // the decoded response is XML when it starts with '<'
            if(decoded[0] == 60) {
               try {
                  Node node = XmlUtil.parse(new String(decoded));
                  // Each permission parsed from the response is stored. When the connector asks
                  // for confirmation, a confirmation download is also started per ticket.
                  for(Ticket2 ticket : (Collection<Ticket2>) new PriceDetails(node).getPermissions()) {
                     DbHandler.getInstance(appContext).storeBerechtigung(ticket);
                     if(connector.isConfirmTicket()) {
                        new DownloadTask(null, "generic.TicketBestaetigungProzess").execute(new String[]{ticket.getTicketId(), "confirmTicket", null});
                     }
                  }

                  // One notification is posted after all tickets are stored.
                  NotificationHandler.getInstance(appContext.getApplicationContext()).updateTicketNotification(appContext.getString(R.string.notify_new_ticket));
                  connector.setResult(1);
                  return connector;
               } catch (Exception e) {
                  System.out.println(e);
                  return connector;
               }
            }
         }

         return connector;
      }
      case 31: {
         int favoritId = connector.getFavorit();
         // Result is 1 only when the database reports that the favourite was deleted.
         if(DbHandler.getInstance(appContext).deleteFavoritById(favoritId)) {
            connector.setResult(1);
            return connector;
         }

         connector.setResult(2);
         return connector;
      }
      case 60:
         try {
            // get() blocks until FavoritesTask finishes. Its favourites and result are then copied
            // onto the caller's connector.
            ExternalConnector taskResult = new FavoritesTask(context, connector).execute(new Void[0]).get();
            connector.setFavoriten(taskResult.getFavoriten());
            connector.setResult(taskResult.getResult());
            AppLog.debug(TAG, "response: " + connector.getResult());
            return connector;
         } catch (Exception e) {
            AppLog.error(TAG, "Unexpected error: ", e);
            return connector;
         }
      case 80:
         try {
            // Wipes the preferences, device data and database, but keeps ACTIVE_KVP and
            // TARIF_STRUKTUR_VERSION. Both are read before the clear and written back after it. A
            // missing ACTIVE_KVP is restored as -1.
            SharedPreferences prefs = GlobalSettings.getPrefs();
            int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
            String tarifStrukturVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            DeviceInfo.clearData(appContext);
            DbHandler.getInstance(appContext).resetDatabase();
            SharedPreferences.Editor restoreEditor = prefs.edit();
            restoreEditor.putString("TARIF_STRUKTUR_VERSION", tarifStrukturVersion);
            restoreEditor.putInt("ACTIVE_KVP", activeKvp);
            restoreEditor.commit();
            connector.setResult(1);
            return connector;
         } catch (Exception e) {
            connector.setResult(2);
            return connector;
         }
      case 99:
         try {
            // The MSISDN is stored as "uid" before the activation request. downloadTask.get()
            // waits for the request to finish, so the error-message check that follows reflects
            // this request. An empty message gives 1.
            if(!TextUtils.isEmpty(connector.getMsisdn()) && !TextUtils.isEmpty(connector.getPin())) {
               DbHandler.getInstance(appContext).setConfigItem("uid", connector.getMsisdn());
               DownloadTask downloadTask = new DownloadTask(null, "generic.FreischaltenProzess");
               downloadTask.execute(new String[]{null, "nutzerFreischalten", connector.getPin()});
               downloadTask.get();
               connector.setResult(ProcessDataHandler.consumeErrorMessage().isEmpty() ? 1 : 2);
               return connector;
            }

            AppLog.warn(TAG, "Msisdn or Pin may not be NULL");
            connector.setResult(2);
            return connector;
         } catch (Exception e) {
            AppLog.error(TAG, "Unexpected error: ", e);
            // An exception leaves the switch and reaches the failure result below.
            break;
         }
      default:
         break;
      }

      // Reached by unlisted functions and by the error path of case 99.
      connector.setResult(2);
      return connector;
   }

   public static void setSelection(TicketSelection ticketSelection) {
      selection = ticketSelection;
   }

   public static boolean isFlag() {
      return TAB_FILTERWAHL;
   }
}
