/*
 * Turns a comma-separated string of function numbers into a list of menu entries, each a HashMap
 * with the keys icon, title and action. getMainMenu and getSecondaryMenu each take their order
 * string from AppMetaConfig, or a built-in default when it is empty, and pass it to buildMenu.
 * buildMenu parses each token and hands it to addMenuItem, which maps the number to an icon, title
 * and action triple and appends it to the shared list. Entries come out in the order of the
 * string, and a repeated number gives a repeated entry. Entries 4, 5 and 18 appear only when their
 * runtime checks pass, and unknown or unparseable numbers are logged and skipped.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.ipsi.IpsiUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuBuilder
{

   private static final String TAG = MenuBuilder.class.getName();

   /*
    * Gibt das Hauptmenü zurück
    */
   public static ArrayList getMainMenu(Activity parent)
   {
      String strBuilder = AppMetaConfig.getInstance(parent).getMainMenuOrder();

      if (!StringUtils.isNotEmpty(strBuilder))
      {
         // Default main order. Entry 18 only shows up on dev, beta or test servers, so production
         // builds get nine entries.
         strBuilder = "1,2,3,4,5,6,7,8,9,18";
      }

      return buildMenu(parent, strBuilder);
   }

   /*
    * Gibt das Drawer Menü zurück
    */
   public static ArrayList getSecondaryMenu(Activity parent)
   {
      String strBuilder = AppMetaConfig.getInstance(parent).getDrawerMenuOrder();

      if (!StringUtils.isNotEmpty(strBuilder))
      {
         // Same default as the main menu, with 0 in front for the home entry.
         strBuilder = "0,1,2,3,4,5,6,7,8,9,18"; //Füge Drawer home hinzu
      }

      return buildMenu(parent, strBuilder);
   }

   /**
    * Integer.valueOf does not trim, so "1, 2" logs " 2" and drops it. "1,,2" logs an empty token.
    * Trailing commas are dropped by split before parsing.
    */
   private static ArrayList buildMenu(Activity parent, String menufunctions)
   {
      String[] strSplit = menufunctions.split(",");
      ArrayList result = new ArrayList();

      for (int i = 0; i < strSplit.length; i++)
      {
         try
         {
            // addMenuItem appends to the list it is given and returns that same list, so the
            // reassignment keeps the same object.
            result = addMenuItem(result, Integer.valueOf(strSplit[i]), parent);
         }
         catch (NumberFormatException nfe)
         {
            AppLog.error(TAG, "Funktionsnummer falsch definiert: " + strSplit[i]);
         }

      }
      return result;
   }

   @SuppressWarnings("unchecked")
   private static ArrayList addMenuItem(final ArrayList list, int pos, Activity parent)
   {
      // Triple of drawable id, title string id and action. In every case the action equals pos. A
      // null array means no entry is added.
      int[] menuItem = null;
      boolean add = true;

      switch (pos)
      {
      case 0:
         menuItem = new int[] { R.drawable.ic_home, R.string.mb_Home, 0 };
         break;

      case 1:
         menuItem = new int[] { R.drawable.ic_ticketkaufen, R.string.menu_TicketErwerb, 1 };
         break;

      case 2:
         menuItem = new int[] { R.drawable.ic_fav_yellow, R.string.menu_Favoriten, 2 };
         break;

      case 3:
         menuItem = new int[] { R.drawable.ic_ticket_new, R.string.menu_TicketGekaufte, 3 };
         break;

      case 4:
         add = KvpConfig2.getInstance(parent).getInfoEintrag().isEnabled();
         if (add) {
            menuItem = new int[] { R.drawable.ic_info, 0, 4 }; // Text wird von KvpConfig2 übernommen
         }

         break;

      case 5: // Auskunft
         // IPSI mode suppresses the HSM, STM and LNP options only. VBA and PSA still count.
         boolean isIPSI = IpsiUtil.check(parent);
         int Funktionen = KvpConfig2.getInstance(parent).getFunctions();
         add = false;
         // Each bit of Funktionen enables one option, and the entry appears if any enabled option
         // is also visible. Example: with Funktionen 0x06, IPSI on and PSA hidden, bit 0x02 fails
         // on visibility and bit 0x04 fails on IPSI, so there is no entry unless VBA or LNP
         // qualifies.
         if (!add) add = 0x01 == (Funktionen & 0x01) && AppMetaConfig.getInstance(parent).isVbaVisible();
         add = (0x02 == (Funktionen & 0x02) && AppMetaConfig.getInstance(parent).isPsaVisible()) || add;
         add = (0x04 == (Funktionen & 0x04) && AppMetaConfig.getInstance(parent).isHsmVisible() && !isIPSI) || add;
         add = (0x08 == (Funktionen & 0x08) && AppMetaConfig.getInstance(parent).isStmVisible() && !isIPSI) || add;
         // LNP depends on no bit in Funktionen, only on visibility and IPSI.
         add = (AppMetaConfig.getInstance(parent).isLnpVisible() && !isIPSI) || add;
         if (add) menuItem = new int[] { R.drawable.ic_auskunft, R.string.menu_Auskunft, 5 };

         break;

      case 6:
         menuItem = new int[] { R.drawable.ic_region_ext, R.string.menu_Regionswechsel, 6 };
         break;

      case 7:
         menuItem = new int[] { R.drawable.ic_konto, R.string.menu_Einstellungen, 7 };
         break;

      case 8:
         menuItem = new int[] { R.drawable.ic_post, R.string.menu_Informationen, 8 };
         break;

      case 9:
         menuItem = new int[] { R.drawable.ic_info_2, R.string.menu_Hilfe, 9 };
         break;

      case 10:
         menuItem = new int[] { R.drawable.ic_region_ext, R.string.menu_HTD, 10 };
         break;

      case 11:
         menuItem = new int[] { R.drawable.ic_plan, R.string.menu_Linienplaene, 11 };
         break;

      case 12:
         menuItem = new int[] { R.drawable.ic_facebook, R.string.menu_Facebook, 12 };
         break;

      case 13:
         menuItem = new int[] { R.drawable.ic_twitter, R.string.menu_Twitter, 13 };
         break;

      case 14:
         menuItem = new int[] { R.drawable.ic_home, R.string.mb_Home, 14 };
         break;

      case 15:
         menuItem = new int[] { R.drawable.icm_finish, R.string.mb_Zurueck, 15 };
         break;

      case 16:
         menuItem = new int[] { R.drawable.icm_nextbike_register, R.string.menu_nextbike_title, 16 };
         break;

      case 17:
         menuItem = new int[] { R.drawable.ic_info, R.string.menu_service_title, 17 };
         break;

      case 18:
         if (ServerUrls.isDev() || ServerUrls.isBeta() || ServerUrls.isTestServer())
            menuItem = new int[] { R.drawable.ic_menu_edit, R.string.menu_server_change, 18 };
         break;

      default:
         // Covers numbers such as 19 or -1.
         add = false;
         AppLog.error(TAG, "Funktion nicht verfügbar: " + pos);
      }

      // Both conditions are needed. add is false for a hidden entry 4 or 5, and menuItem is null
      // for entry 18 outside dev, beta or test.
      if (add && menuItem != null)
      {
         // icon holds a drawable resource id, title the resolved text and action the function
         // number, for example 5 for Auskunft.
         final HashMap item = new HashMap();
         item.put("icon", menuItem[0]);
         // The info entry (4) takes its title from KvpConfig2; all others use their title resource.
         if (menuItem[2] == 4) {
            item.put("title", KvpConfig2.getInstance(parent).getInfoEintrag().getText());
         } else {
            item.put("title", parent.getText(menuItem[1]).toString());
         }
         item.put("action", menuItem[2]);
         list.add(item);
      }

      return list;
   }

}
