/*
 * Parses a tariff configuration JSON document into one process-wide instance that the ticket
 * selection screens read from. getInstance creates the instance, keeps the first Context, and can
 * load the active KVP id from preferences: loadActiveKvp fetches that id's stored JSON from
 * DbHandler and passes it to initFromString. initFromString clears earlier state and then fills,
 * in a fixed order, the per-field item lists, illegal combinations, titles, menu items, wordlists,
 * settings, AGBs and references. It sets initialized only when every strict step succeeds. Item
 * selections are bitmasks in which bit i picks item i of a field; getItemNames, getItemName and
 * applyDefaultCombi work on them.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.client.dao.ReferenceDoc;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;

public class KvpConfig2 {
   private static final String logTag = KvpConfig2.class.getName();

   /**
    * Set to true only as the last step of a complete initFromString, and read by getInstance to
    * decide whether to load again. reset() does not touch this flag.
    */
   private boolean initialized = false;

   /**
    * The 24 accepted KVP ids, which are the same ids used as keys of kvpTypeMap. isValidKvp tests
    * membership against this list.
    */
   private static final Collection validKvpIds;
   static {
      Integer[] temp = {38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 54, 55, 57, 58, 59, 60, 61, 155, 156, 6015, 6222};
      // Arrays.asList returns a fixed-size list of Integer objects, so contains(int) autoboxes its
      // argument and compares with equals.
      validKvpIds = Arrays.asList(temp);
   }

   /**
    * Assigned only on the first getInstance call, together with instance. Later calls with a
    * different Context do not replace it. parseWordlists uses it to reach DbHandler.
    */
   private static Context context = null;
   private static KvpConfig2 instance = null;

   /**
    * Static, so it keeps the value from the most recently parsed document. It falls back to ""
    * when the key is absent, and reset() does not clear it.
    */
   private static String ipsAssortmentId = "";

   /**
    * Stays null when the document has no "screen1" or has it as JSON null.
    */
   private de.norlalin.htd.android.lib.pauswahl.obj.ScreenModel screen1 = null;
   /**
    * Holds one ScreenListItem per "screen2" entry, in JSON order. reset() empties it before each
    * parse so items are not appended twice.
    */
   private Vector screen2Items = new Vector();
   
   /**
    * Maps the Integer field index 0 to 5 (ts, area, time, user, comf, qual) to a Vector of
    * TicketProperties in JSON order. The position in the Vector is also the bit number used in
    * selection masks.
    */
   private HashMap itemsByType = new HashMap();
   /**
    * Emptied at the start of parseTopsellers rather than in reset(). getTopsellers hands out this
    * same list object.
    */
   private List topsellers = new ArrayList();
   /**
    * Maps reference type to URL, taken only from the first "lang" entry of "references"; reset()
    * replaces the map.
    */
   private HashMap referenceUrls = new HashMap();
   
   /**
    * Parsed from "id" before the wordlists and the default location are stored, because both use
    * it to build database table names and preference keys.
    */
   private int kvpId = 0;
   private String kvpName = "";
   private String kvpVersion = "";

   // number of items in each wordlist, index is wordlist index:
   // 0 = ts
   // 1 = area
   // 2 = time
   // 3 = user
   // 4 = comf
   // 5 = qual
   private int[] itemCounts = new int[6];

   private int[] itemIndexes = new int[6];

   /**
    * Always equal to illegalCombis.length after a parse. applyDefaultCombi loops up to this count.
    */
   private int illegalCombiCount;
   // all illegal filter combinations
   private long[][] illegalCombis = null;
   /**
    * One row per ts item, with three columns: 0 from "ort", 1 from "id", 2 from "hst".
    * fromBehaviours and fromWordlists use the same layout.
    */
   private String[][] fromLabels = null;
   private String[][] fromWordlists = null;
   /**
    * One entry per ts item, read from the optional "ident" params. The wordlist falls back to ""
    * and identBehaviours falls back to 0 when the section is absent.
    */
   private String[] identWordlists = null;
   private int[][] fromBehaviours = null;
   private int[] identBehaviours = null;

   /**
    * Read as a required int from "addConfig"; a missing key aborts the whole parse.
    */
   private int functions = 0;
   private String textBeforeBuyFromInfo = null;
   /**
    * Either null or exactly two entries: index 0 built from "ausk", index 1 built from "kauf".
    */
   private de.norlalin.htd.android.lib.psa.PsaEntry[] psaEntries = null;
   /**
    * Null when the "vba" array is empty. hstMonEntries follows the same rule for "hstmon".
    */
   private de.norlalin.htd.android.lib.vba.VbaConfig[] vbaEntries = null;
   private de.norlalin.htd.android.lib.vba.VbaConfig[] hstMonEntries = null;

   // per ts item, the title of each field:
   /*
    * 0 = ts 1 = area 2 = time 3 = user 4 = comf 5 = qual 6 = vfd 7 = from 8 =
    * to 9 = zone 10 = ident 11 = route
    */
   private String[][] screenTitles = null;
   /**
    * Left null when "infoEintrag" is JSON null. getInfoEintrag then supplies an empty, disabled
    * entry.
    */
   private InfoEintrag infoEintrag = null;
   /**
    * checkPayment dereferences this without a null check, so the payment queries rely on a parse
    * that got through parseSettings.
    */
   private DirectPaymentList directPayment = null;
   /**
    * Maps each IdText's id to the IdText. It is rebuilt by parseMessages on every parse.
    */
   private HashMap messages = new HashMap();
   /**
    * Falls back to 1 when "defaultAGB" is absent. It must be read before parseScreen2, which uses
    * it for items without their own "agb".
    */
   private int defaultAgb = 1;
   /**
    * Keyed by TermsInfo.getType(). reset() does not clear it, so entries from an earlier document
    * stay unless a later one has the same type.
    */
   private HashMap agbs = new HashMap();
   /**
    * Replaced only when parseDocumentReferences reads "references" without error; otherwise it
    * keeps its previous content.
    */
   private Collection documentReferences = new Vector();

   // KVP id -> type code
   public static final Map kvpTypeMap = new HashMap();
   static {
      // Covers the same 24 ids as validKvpIds. Keys are autoboxed Integers, so get(int) finds them
      // through autoboxing.
      kvpTypeMap.put(38, 417);
      kvpTypeMap.put(39, 418);
      kvpTypeMap.put(40, 416);
      kvpTypeMap.put(41, 417);
      kvpTypeMap.put(42, 416);
      kvpTypeMap.put(43, 418);
      kvpTypeMap.put(44, 418);
      kvpTypeMap.put(46, 417);
      kvpTypeMap.put(47, 417);
      kvpTypeMap.put(48, 416);
      kvpTypeMap.put(49, 416);
      kvpTypeMap.put(50, 418);
      kvpTypeMap.put(51, 417);
      kvpTypeMap.put(54, 418);
      kvpTypeMap.put(55, 416);
      kvpTypeMap.put(57, 416);
      kvpTypeMap.put(58, 416);
      kvpTypeMap.put(59, 416);
      kvpTypeMap.put(60, 417);
      kvpTypeMap.put(61, 416);
      kvpTypeMap.put(155, 418);
      kvpTypeMap.put(156, 418);
      kvpTypeMap.put(6015, 416);
      kvpTypeMap.put(6222, 418);
   }

   /**
    * Private, so instances come only from getInstance.
    */
   private KvpConfig2() {
      // private constructor
   }

   /**
    * Same as getInstance(aContext, true), which loads the active KVP if the instance is not yet
    * initialized.
    */
   public static KvpConfig2 getInstance(Context aContext) {
      return getInstance(aContext, true);
   }

   /**
    * Never creates or loads anything. It returns null until the first getInstance call has stored
    * a non-null Context, and it returns the instance whether or not that instance is initialized.
    */
   public static KvpConfig2 getExistingInstance() {
      KvpConfig2 config = null;
      if (context != null) {
         config = instance;
      }
      return config;
   }

   /**
    * The first call creates the instance and keeps aContext. With isLoadActive true, every call
    * tries to load again while initialized is false, but only if the database holds at least one
    * tariff. For example, with a tariff count of 0 the caller gets an empty, uninitialized
    * instance, and the next call will try again.
    */
   public static KvpConfig2 getInstance(Context aContext, boolean isLoadActive) {
      if (instance == null) {
         instance = new KvpConfig2();
         context = aContext;
      }

      if (isLoadActive && !instance.initialized) {
         if (DbHandler.getInstance(aContext).countTarife() > 0) {
            // initialized takes the loader's result, so a failed load leaves the instance open to
            // another attempt.
            instance.initialized = instance.loadActiveKvp(aContext);
         }
      }

      return instance;
   }

   /**
    * For example, 6015 returns true and 45 returns false.
    */
   public static boolean isValidKvp(int kvpId) {
      return validKvpIds.contains(kvpId);
   }

   public static boolean isActiveKvpValid() {
      // A missing "ACTIVE_KVP" preference reads as 0, which is not in the list, so the result is
      // false.
      return isValidKvp(GlobalSettings.getPrefs().getInt("ACTIVE_KVP", 0));
   }

   /**
    * Returns true only when a database record exists for the active id and initFromString finished
    * completely. It returns false when the preference is missing (the -1 default), when there is
    * no record, or when the parse fails.
    */
   private boolean loadActiveKvp(Context context) {
      AppLog.debug(logTag, "init");
      boolean applied = false;

      int activeKvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
      if (activeKvpId != -1) {
         // Counters.kvpId is set before the record lookup, so it changes even when no record
         // exists for the id.
         Counters.kvpId = activeKvpId;
         KvpRecord record = DbHandler.getInstance(context).getTarif(activeKvpId);
         if (record != null) {
            try {
               // initFromString catches JSONException itself and sets initialized only after a
               // complete parse, so applied follows that flag.
               instance.initFromString(record.getJson());
               // Registered even when the parse stopped on a JSONException, because initFromString
               // does not rethrow it. Only other exceptions skip this line.
               FragmentFactory.setPreferenceHelper(instance);
               applied = instance.initialized;
            } catch (Exception e) {
               // Daten sind ungültig
            }
         }
      }
      return applied;
   }

   /**
    * Clears the parsed state so that a new document does not mix with the old one. initialized,
    * ipsAssortmentId, agbs and documentReferences are not touched here; the other fields not
    * listed here are overwritten later in initFromString.
    */
   private void reset() {
      screen1 = null;
      screen2Items = new Vector();
      itemsByType = new HashMap();
      itemCounts = new int[6];
      itemIndexes = new int[6];
      kvpId = 0;
      kvpName = "";
      kvpVersion = "";
      illegalCombiCount = 0;
      illegalCombis = null;
      fromLabels = null;
      fromWordlists = null;
      identWordlists = null;
      fromBehaviours = null;
      identBehaviours = null;
      functions = 0;
      textBeforeBuyFromInfo = null;
      psaEntries = null;
      vbaEntries = null;
      hstMonEntries = null;
      screenTitles = null;
      referenceUrls = new HashMap();
   }

   /**
    * The first argument selects the ts item row of screenTitles and the second selects the title
    * slot 0 to 11. It throws before any parse, or for indexes outside those ranges.
    */
   public String getLabel(int field, int level) {
      return screenTitles[field][level];
   }

   /**
    * A JSONException is caught and logged, so callers learn about success only through
    * isInitialized. Text that is not valid JSON fails at the constructor, before reset(), and
    * leaves the previous configuration intact. A structural error later in the document leaves
    * state partly rebuilt.
    */
   public void initFromString(String jsonStr) {
      // Logs at most the first 50 characters. A null jsonStr throws a NullPointerException here,
      // which the JSONException catch does not handle.
      AppLog.debug(logTag, "initFromString: "
            + jsonStr.substring(0, Math.min(50, jsonStr.length())) + "...");

      try {
         // The text is parsed before reset() so that malformed input cannot wipe the current
         // configuration.
         JSONObject jDoc = new JSONObject(jsonStr);
         reset();
         JSONArray p;

         // Each of the six sections must contain an "item" array, or getJSONObject/getJSONArray
         // throws and the parse aborts. These counts size every per-item array below.
         itemCounts[0] = jDoc.getJSONObject("ts").getJSONArray("item").length();
         itemCounts[1] = jDoc.getJSONObject("area").getJSONArray("item")
               .length();
         itemCounts[2] = jDoc.getJSONObject("time").getJSONArray("item")
               .length();
         itemCounts[3] = jDoc.getJSONObject("user").getJSONArray("item")
               .length();
         itemCounts[4] = jDoc.getJSONObject("comf").getJSONArray("item")
               .length();
         itemCounts[5] = jDoc.getJSONObject("qual").getJSONArray("item")
               .length();
         // Equivalent to jDoc.getInt("id"). The value must be set here, before parseWordlists and
         // storeDefaultLocation use it.
         kvpId = Integer.valueOf(jDoc.getInt("id")).intValue();
         kvpName = jDoc.getString("name");
         kvpVersion = jDoc.getString("version");
         defaultAgb = JsonUtil.getInt2(jDoc, "defaultAGB", 1);

         ipsAssortmentId = JsonUtil.getString2(jDoc, "ipsAssortmentId", "");

         // These arrays get one row per ts item; each screenTitles row is created inside the loop.
         fromLabels = new String[itemCounts[0]][3];
         fromBehaviours = new int[itemCounts[0]][3];
         fromWordlists = new String[itemCounts[0]][3];
         screenTitles = new String[itemCounts[0]][];

         identWordlists = new String[itemCounts[0]];
         identBehaviours = new int[itemCounts[0]];

         Vector tmp;
         String name, tv, icon, color;
         long area, time, user, comf, qual;
         int pv, index, use;
         JSONObject item;

         // Tarifstufen
         tmp = new Vector(itemCounts[0]);
         p = jDoc.getJSONObject("ts").getJSONArray("item");
         for (int i = 0; i < itemCounts[0]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            tv = item.getString("tv");
            pv = item.getInt("pv");
            // Each of the other five fields falls back to -1 when the item does not name it.
            area = JsonUtil.getLong2(item, "area", -1);
            time = JsonUtil.getLong2(item, "time", -1);
            user = JsonUtil.getLong2(item, "user", -1);
            comf = JsonUtil.getLong2(item, "comf", -1);
            qual = JsonUtil.getLong2(item, "qual", -1);

            String tbUrl = "";
            // The URL stays "" when "tarifbestimmungen" is present but is not an object or has no
            // "url".
            if (item.has("tarifbestimmungen")) {
               try {
                  tbUrl = item.getJSONObject("tarifbestimmungen").getString("url");
               } catch (JSONException e) {
                  // wenn kein Tarifbestimmungslink vergeben ist, wird JSONException
                  // geworfen
               }
            }
            
            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }

            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }
            
            // Item i of the ts section becomes position i in itemsByType(0), which is the bit i in
            // ts selection masks.
            TicketProperties tp = new TicketProperties(i, name, tv, pv, area,
                  time, user, comf, qual, tbUrl, icon, color);

            // auslesen der Titel der Felder der Wortmenü-Level.
            JSONObject params = item.getJSONObject("params");

            // Twelve slots follow the index list above screenTitles. getNestedString returns the
            // given literal when params lacks the section or its title.
            screenTitles[i] = new String[12];
            screenTitles[i][0] = JsonUtil.getNestedString(params, "ts", "title",
                  "missing default");
            screenTitles[i][1] = JsonUtil.getNestedString(params, "area",
                  "title", "missing default");
            screenTitles[i][2] = JsonUtil.getNestedString(params, "time",
                  "title", "missing default");
            screenTitles[i][3] = JsonUtil.getNestedString(params, "user",
                  "title", "Nutzer");
            screenTitles[i][4] = JsonUtil.getNestedString(params, "comf",
                  "title", "Komfort");
            screenTitles[i][5] = JsonUtil.getNestedString(params, "qual",
                  "title", "Qualität");
            screenTitles[i][6] = JsonUtil.getNestedString(params, "vfd",
                  "title", "Gültig ab");
            screenTitles[i][7] = JsonUtil.getNestedString(params, "from",
                  "title", "missing default");
            screenTitles[i][8] = JsonUtil.getNestedString(params, "to", "title",
                  "missing default");
            screenTitles[i][9] = JsonUtil.getNestedString(params, "zone",
                  "title", "missing default");
            screenTitles[i][10] = JsonUtil.getNestedString(params, "ident",
                  "title", "Identifikator");
            screenTitles[i][11] = JsonUtil.getNestedString(params, "route",
                  "title", "Route über");

            // "from" and its "ort", "id" and "hst" objects, each with label, behaviour and
            // wordlist, are required for every ts item. Any gap aborts the whole parse.
            JSONObject from = params.getJSONObject("from");
            fromLabels[i][0] = from.getJSONObject("ort").getString("label");
            fromBehaviours[i][0] = from.getJSONObject("ort").getInt("behaviour");
            fromWordlists[i][0] = from.getJSONObject("ort").getString("wordlist");

            fromLabels[i][1] = from.getJSONObject("id").getString("label");
            fromBehaviours[i][1] = from.getJSONObject("id").getInt("behaviour");
            fromWordlists[i][1] = from.getJSONObject("id").getString("wordlist");

            fromLabels[i][2] = from.getJSONObject("hst").getString("label");
            fromBehaviours[i][2] = from.getJSONObject("hst").getInt("behaviour");
            fromWordlists[i][2] = from.getJSONObject("hst").getString("wordlist");

            identBehaviours[i] = JsonUtil.getNestedInt(params, "ident",
                  "behaviour", 0);
            identWordlists[i] = JsonUtil.getNestedString(params, "ident",
                  "wordlist", "");

            tmp.add(tp);
         }
         // The Integer key matches the autoboxed int that getItems(int) passes to get.
         itemsByType.put(new Integer(0), tmp);

         // Raeume
         tmp = new Vector(itemCounts[1]);
         p = jDoc.getJSONObject("area").getJSONArray("item");
         for (int i = 0; i < itemCounts[1]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            // The five other fields are read in the fixed order ts, area, time, user, comf, qual,
            // skipping the section's own field, into the locals area, time, user, comf, qual by
            // position. Here "area" holds the item's "ts" value, and in the time section "time"
            // holds the item's "area" value.
            area = JsonUtil.getLong2(item, "ts", -1);
            time = JsonUtil.getLong2(item, "time", -1);
            user = JsonUtil.getLong2(item, "user", -1);
            comf = JsonUtil.getLong2(item, "comf", -1);
            qual = JsonUtil.getLong2(item, "qual", -1);
            // The "fromto" value goes into use and "zone" goes into index, both falling back to 0;
            // "route" and "use" fall back to 0 as well.
            use = JsonUtil.getInt2(item, "fromto", 0);
            index = JsonUtil.getInt2(item, "zone", 0);
            int route = JsonUtil.getInt2(item, "route", 0);

            int intUse = JsonUtil.getInt2(item, "use", 0);
            String ortlist = JsonUtil.getString2(item, "ortlist", "");
            String zonelist = JsonUtil.getString2(item, "zonelist", "");

            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }

            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }
            
            tmp.add(new TicketProperties(
                  i, name, area, time, user, comf, qual, use, index, route,
                  intUse, ortlist, zonelist, icon, color));
         }

         itemsByType.put(new Integer(1), tmp);

         // Zeiten
         tmp = new Vector(itemCounts[2]);
         p = jDoc.getJSONObject("time").getJSONArray("item");
         for (int i = 0; i < itemCounts[2]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            area = JsonUtil.getLong2(item, "ts", -1);
            time = JsonUtil.getLong2(item, "area", -1);
            user = JsonUtil.getLong2(item, "user", -1);
            comf = JsonUtil.getLong2(item, "comf", -1);
            qual = JsonUtil.getLong2(item, "qual", -1);

            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }
            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }
            
            // "multiple" is a required boolean for time items, and "needvfd" falls back to 0.
            tmp.add(new TicketProperties(i, name, area, time, user, comf, qual,
                  item.getBoolean("multiple"),
                  JsonUtil.getInt2(item, "needvfd", 0), null, icon, color));
         }

         itemsByType.put(new Integer(2), tmp);

         // Nutzer
         tmp = new Vector(itemCounts[3]);
         p = jDoc.getJSONObject("user").getJSONArray("item");
         for (int i = 0; i < itemCounts[3]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            area = JsonUtil.getLong2(item, "ts", -1);
            time = JsonUtil.getLong2(item, "area", -1);
            user = JsonUtil.getLong2(item, "time", -1);
            comf = JsonUtil.getLong2(item, "comf", -1);
            qual = JsonUtil.getLong2(item, "qual", -1);

            // When "ifmulti" is absent, the item's own name is used.
            String showMulti = JsonUtil.getString2(item, "ifmulti", name);

            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }
            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }

            tmp.add(new TicketProperties(
                  i, name, showMulti, area, time, user, comf, qual, icon, color));
         }
         itemsByType.put(new Integer(3), tmp);

         // Komforts
         tmp = new Vector(itemCounts[4]);
         p = jDoc.getJSONObject("comf").getJSONArray("item");
         for (int i = 0; i < itemCounts[4]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            area = JsonUtil.getLong2(item, "ts", -1);
            time = JsonUtil.getLong2(item, "area", -1);
            user = JsonUtil.getLong2(item, "time", -1);
            comf = JsonUtil.getLong2(item, "user", -1);
            qual = JsonUtil.getLong2(item, "qual", -1);

            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }
            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }

            // "default" is a required boolean for comfort items; it aborts the parse if missing.
            tmp.add(new TicketProperties(i, name, item.getBoolean("default"),
                  area, time, user, comf, qual, icon, color));
         }

         itemsByType.put(new Integer(4), tmp);

         // Qualitaet
         tmp = new Vector(itemCounts[5]);
         p = jDoc.getJSONObject("qual").getJSONArray("item");
         for (int i = 0; i < itemCounts[5]; i++) {
            item = p.getJSONObject(i);
            name = item.getString("name");
            area = JsonUtil.getLong2(item, "ts", -1);
            time = JsonUtil.getLong2(item, "area", -1);
            user = JsonUtil.getLong2(item, "time", -1);
            comf = JsonUtil.getLong2(item, "user", -1);
            qual = JsonUtil.getLong2(item, "comf", -1);

            icon = "";
            if (item.has("icon")) {
               icon = item.getString("icon");
            }

            color = "";
            if (item.has("color")) {
               color = item.getString("color");
            }
            
            tmp.add(new TicketProperties(
                  i, name, area, time, user, comf, qual, icon, color));
         }

         itemsByType.put(new Integer(5), tmp);

         // Illegale Kombination
         p = jDoc.getJSONObject("illegal").getJSONArray("combi");

         // "illegal" with a "combi" array is required. Each row stores six longs in the order ts,
         // area, time, user, comf, qual, with -1 for fields a row omits.
         illegalCombiCount = p.length();

         JSONObject illegal;
         illegalCombis = new long[illegalCombiCount][6];
         for (int i = 0; i < illegalCombiCount; i++) {
            illegal = p.getJSONObject(i);
            illegalCombis[i][0] = JsonUtil.getLong2(illegal, "ts", -1);
            illegalCombis[i][1] = JsonUtil.getLong2(illegal, "area", -1);
            illegalCombis[i][2] = JsonUtil.getLong2(illegal, "time", -1);
            illegalCombis[i][3] = JsonUtil.getLong2(illegal, "user", -1);
            illegalCombis[i][4] = JsonUtil.getLong2(illegal, "comf", -1);
            illegalCombis[i][5] = JsonUtil.getLong2(illegal, "qual", -1);
         }

         // ##################################################
         // parse "Filteransicht" screen1
         parseScreen1(jDoc);

         // ##################################################
         // parse "Menüansicht" screen2
         parseScreen2(jDoc);

         // ##################################################
         // parse wordlists
         parseWordlists(jDoc);

         // topSeller-Tarife
         parseTopsellers(jDoc);

         // weitere Einstellungen
         parseSettings(jDoc.getJSONObject("addConfig"));

         // referenced AGBs
         parseAgbs(jDoc);

         // Dokumentenverweise
         parseDocumentReferences(jDoc);

         // Weitere Verlinkungen
         parseReferences(jDoc.getJSONObject("references"));

         // Reached only when no step above threw. parseAgbs, parseDocumentReferences and
         // parseReferences catch their own errors, but jDoc.getJSONObject("references") is
         // evaluated here beforehand, so a missing "references" section still aborts. The same
         // holds for "screen2", "wordlists", "topseller" and "addConfig".
         initialized = true;

      } catch (JSONException e) {
         AppLog.error(logTag, e.getMessage());
         e.printStackTrace();

      }
   }

   /**
    * isNull is true for a missing key and for JSON null, and in both cases screen1 keeps the null
    * set by reset().
    */
   private void parseScreen1(final JSONObject jDoc)
         throws JSONException {
      AppLog.debug(logTag, "parseScreen1 - start");

      if (!jDoc.isNull("screen1")) {
         screen1 = de.norlalin.htd.android.lib.pauswahl.obj.ScreenModel.fromJson(
               jDoc.getJSONObject("screen1"));
         AppLog.debug(logTag, "## Screen1: " + screen1);
      }

      AppLog.debug(logTag, "parseScreen1 - done");
   }

   /**
    * Requires "screen2.item", and each entry needs "nextparam.param" and "title". Filter values
    * fall back to -1, "message" to 0 and "agb" to defaultAgb. Each entry becomes a ScreenListItem
    * with its JSON position as id, and the local arrays exist only to build these items.
    */
   private void parseScreen2(final JSONObject jDoc)
         throws JSONException {
      AppLog.debug(logTag, "parseScreen2 - start");

      JSONObject jScreen2 = jDoc.getJSONObject("screen2");
      JSONArray screenItems = jScreen2.getJSONArray("item");

      int itemCount = screenItems.length();
      int[][] fieldValueIndexes = new int[itemCount][];
      String [] itemLabels = new String[itemCount];
      int[] itemMessages = new int[itemCount];
      int[] itemAgbs = new int[itemCount];

      long[][] itemFieldValues = new long[itemCount][6];

      for (int i = 0; i < itemCount; i++) {
         JSONObject screenItem = screenItems.getJSONObject(i);
         itemFieldValues[i][0] = JsonUtil.getNestedLong(screenItem, "filter", "ts", -1);
         itemFieldValues[i][1] = JsonUtil.getNestedLong(screenItem, "filter", "area", -1);
         itemFieldValues[i][2] = JsonUtil.getNestedLong(screenItem, "filter", "time", -1);
         itemFieldValues[i][3] = JsonUtil.getNestedLong(screenItem, "filter", "user", -1);
         itemFieldValues[i][4] = JsonUtil.getNestedLong(screenItem, "filter", "comf", -1);
         itemFieldValues[i][5] = JsonUtil.getNestedLong(screenItem, "filter", "qual", -1);

         JSONArray params = screenItem.getJSONObject("nextparam").getJSONArray("param");
         fieldValueIndexes[i] = new int[params.length()];
         for (int j = 0; j < params.length(); j++) {
            JSONObject param = params.getJSONObject(j);
            // Hole Index des entsprechenden Feldes
            fieldValueIndexes[i][j] = GlobalSettings.indexOfTicketField(param.getString("value"));
         }
         itemLabels[i] = screenItem.getString("title");

         itemMessages[i] = JsonUtil.getInt2(screenItem, "message", 0);
         itemAgbs[i] = JsonUtil.getInt2(screenItem, "agb", defaultAgb);
         ScreenListItem newItem =
               new ScreenListItem(i, itemLabels[i], itemFieldValues[i], fieldValueIndexes[i], itemMessages[i], itemAgbs[i]);

         String icon = "";
         if (screenItem.has("icon")) {
            icon = screenItem.getString("icon");
         }
         newItem.setIcon(icon);

         String color = "";
         if (screenItem.has("color")) {
            color = screenItem.getString("color");
         }
         newItem.setColor(color);

         screen2Items.add(newItem);
      }

      AppLog.debug(logTag, "parseScreen2 - done");
   }

   /**
    * The first JSONException ends the loop, but entries already added stay. Null results from
    * TermsInfo.fromJson are skipped, and a later entry with the same type replaces an earlier one.
    */
   private void parseAgbs(final JSONObject jDoc) {
      AppLog.debug(logTag, "parseAgbs - start");

      try {
         JSONArray jAgbs = jDoc.getJSONObject("agbs").getJSONArray("agb");

         for (int i = 0; i < jAgbs.length(); i++) {
            TermsInfo entry = TermsInfo.fromJson(jAgbs.getJSONObject(i));
            if (entry != null) {
               agbs.put(entry.getType(), entry);
            }
         }

      } catch (JSONException e) {
         // if "agbs" node is missing
      }
      AppLog.debug(logTag, "parseAgbs - done");

   }

   // documentReferences
   private void parseDocumentReferences(final JSONObject jDoc) {
      // Builds a type to ReferenceDoc map in two passes. The "de" entries always fill it first,
      // and then, if the device language is present and is not German, entries for that language
      // overwrite the matching types. For example, with device language "fr", a type present in
      // both "de" and "fr" gets the French URL, while a type only in "de" keeps the German one.
      AppLog.info(logTag, "parseDocumentReferences - start");

      HashMap refs = new HashMap();
      // The language comes from the JVM default Locale at parse time; a later change of locale
      // takes effect only on the next parse.
      String cnl = Locale.getDefault().getLanguage();
      JSONArray jarr;
      try {
         jarr = jDoc.getJSONObject("references").getJSONArray("lang");
         boolean isTranslationFound = false;

         for (int i = 0; i < jarr.length(); i++) {
            JSONObject item = jarr.getJSONObject(i);
            String lang = item.getString("name");
            if (lang.equalsIgnoreCase(cnl)) {
               isTranslationFound = true;
            }

            // initialize refs with data for German ('de'), in case no
            // translation is available
            if (lang.equalsIgnoreCase("de")) {
               JSONArray jadocs = item.getJSONArray("ref");
               for (int j = 0; j < jadocs.length(); j++) {
                  JSONObject doc = jadocs.getJSONObject(j);
                  String type = doc.getString("type");
                  String url = doc.getString("url");
                  refs.put(type, new ReferenceDoc(type, url, "", ""));
               }
            }
         }

         // For German devices the first pass already holds the wanted entries, so the second pass
         // is skipped.
         if (isTranslationFound && !cnl.equalsIgnoreCase("de")) {
            //translation found for the current default device language - replace German entries with localized ones
            for (int i = 0; i < jarr.length(); i++) {
               JSONObject item = jarr.getJSONObject(i);
               String lang = item.getString("name");
               if (lang.equals(cnl)) {
                  JSONArray jadocs = item.getJSONArray("ref");
                  for (int j = 0; j < jadocs.length(); j++) {
                     JSONObject doc = jadocs.getJSONObject(j);
                     String type = doc.getString("type");
                     String url = doc.getString("url");
                     refs.put(type, new ReferenceDoc(type, url, "", ""));
                  }
               }
            }
         }

         Set keys = refs.keySet();
         // The Vector is replaced only here, after both passes succeed. Its order follows the
         // HashMap key iteration, which is not defined.
         documentReferences = new Vector();
         for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            ReferenceDoc doc = (ReferenceDoc) refs.get(iterator.next());
            documentReferences.add(doc);
         }
      } catch (JSONException e) {
         // ignore missing references in VAD
      }

      AppLog.info(logTag, "parseDocumentReferences - done");
   }

   // topSeller-Tarife
   private void parseTopsellers(JSONObject jDoc)
         throws JSONException {
      // Cleared first, so a JSON null "topseller" results in an empty list. A missing key makes
      // getString throw and aborts initFromString.
      topsellers.clear();
      // A JSON null value reads back as the text "null" through getString. An object value reads
      // as its JSON text and so passes this check.
      if (jDoc.getString("topseller").compareTo("null") != 0) {
         JSONArray p = jDoc.getJSONObject("topseller").getJSONArray("item");
         for (int i = 0; i < p.length(); i++) {
            de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item newItem =
                  de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item.fromJson(i, p.getJSONObject(i));
            AppLog.debug(logTag, newItem.toString());
            // Items with an empty label are dropped, so list positions may differ from the index
            // passed to fromJson.
            if (newItem.getLabel().length() > 0) {
               topsellers.add(newItem);
            }
         }
      }

   }

   // weitere Einstellungen
   private void parseSettings(final JSONObject myJDoc)
         throws JSONException {
      // "functions" and "textBeforeBuyFromInfo" are required. The sub-parsers then run in a fixed
      // order, and storeDefaultLocation depends on kvpId already being set.
      functions = myJDoc.getInt("functions");
      textBeforeBuyFromInfo = myJDoc.getString("textBeforeBuyFromInfo");

      parsePsa(myJDoc);
      parseVba(myJDoc);
      parseHstMon(myJDoc);

      parseInfoEintrag(myJDoc);

      storeDefaultLocation(myJDoc);

      directPayment = DirectPaymentList.fromJson(myJDoc, "directPayment");

      messages = parseMessages(myJDoc);
   }

   /**
    * A wordlist is written only when DbHandler finds none for this kvpId and name, so an existing
    * wordlist is not refreshed from a newer document. The table name is the id and name
    * concatenated, for example 40 and "hst" give "40hst".
    */
   private void parseWordlists(final JSONObject myJDoc)
         throws JSONException {
      JSONArray p;
      p = myJDoc.getJSONObject("wordlists").getJSONArray("wordlist");
      for (int i = 0; i < p.length(); i++) {
         JSONObject wordListObj = p.getJSONObject(i);
         String name = wordListObj.getString("name");

         if (DbHandler.getInstance(context).getWortlist(kvpId, name) == null) {
            DbHandler.getInstance(context).createWortlistTable(kvpId + name);
            Vector tmp = new Vector();
            JSONArray jItems = wordListObj.getJSONArray("item");
            for (int j = 0; j < jItems.length(); j++) {
               tmp.add(jItems.getString(j));
            }
            DbHandler.getInstance(context).storeWortlistEntries((kvpId + name),
                  tmp);
         }
      }
   }
   
   // Referenzen (type -> url) der ersten Sprache
   private void parseReferences(JSONObject references) {
      // Only the first "lang" entry is used. On a JSONException the stack trace is printed and any
      // pairs already added stay in referenceUrls.
      JSONArray arr;
      
      try {
         arr = references.getJSONArray("lang");
         
         if (arr != null && arr.length() > 0) {
            arr = arr.getJSONObject(0).getJSONArray("ref");
            
            if (arr != null && arr.length() > 0) {
               for (int i = 0; i < arr.length(); i++) {
                  final JSONObject node = arr.getJSONObject(i);
                  referenceUrls.put(node.getString("type"), node.getString("url"));
               }
            }
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }      
   }

   /**
    * Writes "standardOrt", or "" when absent, under a key made from kvpId padded to width 5 by
    * NumberUtil.padNumber plus "_DEFAULT_LOC". Any stored value, even "", blocks later writes, so
    * a user's or an earlier document's location is kept. commit() writes synchronously.
    */
   private void storeDefaultLocation(JSONObject myJDoc) {
      String defaultLocation = JsonUtil.getString2(myJDoc, "standardOrt", "");
      
      // Store default location only if not already set
      SharedPreferences prefs = GlobalSettings.getPrefs();
      if (prefs.getString(NumberUtil.padNumber(kvpId, 5) + "_DEFAULT_LOC", null) == null) {
         SharedPreferences.Editor edit = prefs.edit();
         edit.putString(NumberUtil.padNumber(kvpId, 5) + "_DEFAULT_LOC", defaultLocation);
         edit.commit();
      }
   }

   /**
    * The "infoEintrag" key must exist; JSON null leaves the field null. When it is an object,
    * "insert", "name" and "link" are required.
    */
   private void parseInfoEintrag(final JSONObject myJDoc)
         throws JSONException {
      infoEintrag = null;
      if (myJDoc.getString("infoEintrag").compareTo("null") != 0) {
         JSONObject p = myJDoc.getJSONObject("infoEintrag");
         infoEintrag = new InfoEintrag(p.getBoolean("insert"),
               p.getString("name"), p.getString("link"));
      }
   }

   /**
    * A JSON null "psa" leaves psaEntries as reset() set it, which is null. Note the crossed keys:
    * the entry's behaviour comes from "fromto", and locationCodeLength comes from "behaviour".
    * When "psa" is present, both "ausk" and "kauf" are required.
    */
   private void parsePsa(final JSONObject myJDoc)
         throws JSONException {
      if (myJDoc.getString("psa").compareTo("null") != 0) {
         JSONObject p = myJDoc.getJSONObject("psa");
         psaEntries = new de.norlalin.htd.android.lib.psa.PsaEntry[2];
         JSONObject subObject = p.getJSONObject("ausk");
         String titleFrom = subObject.getString("titlefrom");
         String titleTo = subObject.getString("titleto");
         String title = subObject.getString("label");
         String wordlist = subObject.getString("wordlist");
         int behaviour = subObject.getInt("fromto");
         String titleResult = subObject.getString("titleresult");
         int locationCodeLength = subObject.getInt("behaviour");

         psaEntries[0] = new de.norlalin.htd.android.lib.psa.PsaEntry(
               titleFrom, titleTo, title, locationCodeLength,
               wordlist, behaviour, titleResult);

         subObject = p.getJSONObject("kauf");
         titleFrom = subObject.getString("titlefrom");
         titleTo = subObject.getString("titleto");
         title = subObject.getString("label");
         wordlist = subObject.getString("wordlist");
         behaviour = subObject.getInt("fromto");
         titleResult = subObject.getString("titleresult");
         locationCodeLength = subObject.getInt("behaviour");

         psaEntries[1] = new de.norlalin.htd.android.lib.psa.PsaEntry(
               titleFrom, titleTo, title, locationCodeLength,
               wordlist, behaviour, titleResult);
      }
   }

   /**
    * "vba" must be an array, or the parse aborts. Each element needs "pv", "type" and all five
    * labels.
    */
   private void parseVba(final JSONObject myJDoc)
         throws JSONException {
      // make sure json tag exists
      JSONArray vbaArray = myJDoc.getJSONArray("vba");

      if (vbaArray.length() > 0) {
         vbaEntries = new de.norlalin.htd.android.lib.vba.VbaConfig[vbaArray.length()];

         for (int i = 0; i < vbaArray.length(); i++) {
            JSONObject vbaObject = vbaArray.getJSONObject(i);
            vbaEntries[i] = new de.norlalin.htd.android.lib.vba.VbaConfig(
                  vbaObject.getInt("pv"),
                  vbaObject.getInt("type"),
                  vbaObject.getString("labelEF1"),
                  vbaObject.getString("labelEF2"),
                  vbaObject.getString("labelRbHst"),
                  vbaObject.getString("labelRbAdr"),
                  vbaObject.getString("labelRbPoi"));
         }
      }
   }

   /**
    * Same layout as parseVba, except that the three radio-button labels are passed as "" because
    * "hstmon" entries do not carry them.
    */
   private void parseHstMon(final JSONObject myJDoc)
         throws JSONException {
      // make sure json tag exists
      JSONArray hstMonArray = myJDoc.getJSONArray("hstmon");

      if (hstMonArray.length() > 0) {
         hstMonEntries = new de.norlalin.htd.android.lib.vba.VbaConfig[hstMonArray.length()];

         for (int i = 0; i < hstMonArray.length(); i++) {
            JSONObject vbaObject = hstMonArray.getJSONObject(i);
            hstMonEntries[i] = new de.norlalin.htd.android.lib.vba.VbaConfig(
                  vbaObject.getInt("pv"),
                  vbaObject.getInt("type"),
                  vbaObject.getString("labelEF1"),
                  vbaObject.getString("labelEF2"), "", "", "");
         }
      }
   }

   /**
    * A missing or null "messages" section yields an empty map. A JSONException partway through
    * returns the messages read so far.
    */
   private HashMap parseMessages(final JSONObject myJDoc) {
      HashMap retVal = new HashMap();
      try {
         if (myJDoc.getString("messages").compareTo("null") != 0) {
            JSONArray p = myJDoc.getJSONObject("messages").getJSONArray(
                  "message");

            IdText message = null;
            for (int i = 0; i < p.length(); i++) {
               message = IdText.fromJson(p.getJSONObject(i));
               retVal.put(message.getId(), message);
            }
         }
      } catch (JSONException e) {
         // no messages for this vad
      }

      return retVal;
   }

   /**
    * The clone is shallow: callers get their own Vector but share the ScreenListItem objects.
    */
   public Vector getScreen2Items() {
      return (Vector) screen2Items.clone();
   }

   /**
    * Determines the selected item "description" as used by the user.
    * 
    * @param type
    * @param selectedItem
    */
   public String getItemName(int type, long selectedItem) {
      String strOut = "";

      // 0 = ts
      // 1 = area
      // 2 = time
      // 3 = user
      // 4 = comf
      // 5 = qual
      // 6 = vfd
      // 7 = from
      // 8 = to
      // 9 = zone
      // 10 = ident
      // 11 = route

      if (selectedItem > 0) {
         // Only fields 0 to 5 have names; fields 6 to 11 and any selectedItem of 0 or below,
         // including -1, yield "". The position is GlobalSettings.log2 of the mask, and getItem
         // returns null for positions past the list, so getName would then throw.
         switch (type) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            strOut = getItem(type, GlobalSettings.log2(selectedItem)).getName();
            break;
         default:
            break;
         }
      }
      return strOut;
   }

   /**
    * Fields 0 to 5 give the parsed counts, vfd (6) and route (11) give 0, from/to/zone/ident (7 to
    * 10) keep the initial 10, and any other value gives -1.
    */
   public int getItemCount(int item) {
      int itemCount = 10;
      switch (item) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         itemCount = itemCounts[item];
         break;
      case 6: // vfd - VFD wird nur mit 0 initialisiert!
         itemCount = 0;
         break;
      case 7: // from
      case 8: // to
      case 9: // zone
      case 10: // ident
         break;
      case 11: // route-Auswahl
         itemCount = 0;
         break;
      default:
         itemCount = -1;
         break;
      }
      return itemCount;
   }

   /**
    * Only fields 0 to 3 (ts, area, time, user) are checked. When exactly one of them is unset, the
    * first illegal row whose other three values equal the candidate's exactly has its value for
    * the missing field XORed into the candidate. For example, with field 2 missing and the
    * candidate holding 1, 4 and 2 in fields 0, 1 and 3, the row {1, 4, 8, 2, ...} matches and
    * filterValues[2] ^= 8.
    */
   public void applyDefaultCombi(
         de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection candidate) {
      int missingField = -1;
      int missingFieldCount = 0;
      // only apply a default combination if exactly one field is missing
      for (int n = 0; n <= 3; n++) {
         if (!candidate.setFlags[n]) {
            missingFieldCount++;
            missingField = n;
         }
      }

      // abort when more than one filter field is missing
      if (missingField == -1 || missingFieldCount > 1) {
         return;
      }

      boolean foundIllegal = false;

      for (int m = 0; m < illegalCombiCount; m++) {
         foundIllegal = true;

         // iterate over all already chosen items:
         for (int i = 0; i <= 3 && foundIllegal; i++) {
            if (missingField != i) {
               if (candidate.filterValues[i] == illegalCombis[m][i]) {
                  foundIllegal = true;
               } else {
                  foundIllegal = false;
               }
            }
         }

         if (foundIllegal) {
            candidate.filterValues[missingField] ^= illegalCombis[m][missingField];
            break;
         }
      }
   }

   /**
    * Returns null for fields outside 0 to 5. Bit i (radix = 1 << i) selects item i. For example,
    * selection 5 (binary 101) on field 1 returns items 0 and 2. The method writes either codes or
    * names as length-prefixed text and then reads them back with Tokenizer, one token for each
    * selected item.
    */
   public String[] getItemNames(long selection, int field, boolean returnCodes) {
      int count;
      String[] items = null;

      count = 0;
      switch (field) {
      case 0: // ts
      case 1: // area
      case 2: // time
      case 3: // user
      case 4: // comf
      case 5: // qual
         int radix = 1;
         StringBuffer file = new StringBuffer();

         for (int i = 0; i < itemCounts[field]; i++) {
            if ((radix & selection) == radix) {
               if (returnCodes) {
                  file.append(GlobalSettings.toLengthPrefixed(getItem(field, i).code));
               } else {
                  file.append(GlobalSettings.toLengthPrefixed(getItem(field, i).getName()));
               }
               count++;
            }
            radix = radix << 1;
         }

         items = new String[count];
         Tokenizer tk = new Tokenizer(file.toString());
         for (int i = 0; i < count; i++) {
            items[i] = tk.nextToken();
         }
         break;
      default:
         break;
      }
      return items;
   }

   /**
    * Returns null for an unknown field or a position at or past the list size; a negative position
    * makes elementAt throw.
    */
   public TicketProperties getItem(int item, int position) {
      Vector items = getItems(item);
      if (items == null || items.size() <= position) {
         return null;
      } else {
         return (TicketProperties) items.elementAt(position);
      }
   }

   /**
    * Index 0 is the "ausk" entry and index 1 the "kauf" entry. It returns null when no psa was
    * parsed.
    */
   public de.norlalin.htd.android.lib.psa.PsaEntry getPsa(int entry) {
      if (psaEntries == null || entry >= psaEntries.length) {
         return null;
      } else {
         return psaEntries[entry];
      }
   }

   /**
    * Returns null before a parse and for any field outside 0 to 5, since only those keys are
    * stored.
    */
   public Vector getItems(int field) {
      return (Vector) itemsByType.get(field);
   }

   /**
    * The empty, disabled entry created here stays until the next parseInfoEintrag resets the
    * field.
    */
   public InfoEintrag getInfoEintrag() {
      if (infoEintrag == null) {
         infoEintrag = new InfoEintrag(false, "", "");
      }
      return infoEintrag;
   }

   /**
    * Parses the string as a decimal int, throwing NumberFormatException otherwise. It returns the
    * position of the first ts item whose quantity equals that number, or -1. Before a parse,
    * getItems(0) is null and this throws.
    */
   public int getItemIndex(String dataSetString) {
      int tsNameId = Integer.parseInt(dataSetString);
      int isFound = -1;
      for (int k = 0; k < getItems(0).size(); k++) {
         if (getItem(0, k) != null && getItem(0, k).quantity == tsNameId) {
            isFound = k;
            break;
         }
      }
      return isFound;
   }

   public String getKvpName() {
      return kvpName;
   }

   public String getKvpVersion() {
      return kvpVersion;
   }

   /**
    * Returns the internal array, not a copy. Rows are ts items and columns are 0 ort, 1 id, 2 hst,
    * the same as in the two getters below.
    */
   public String[][] getFromLabels() {
      return fromLabels;
   }

   public String[][] getFromWordlists() {
      return fromWordlists;
   }

   public int[][] getFromBehaviours() {
      return fromBehaviours;
   }

   public int getFunctions() {
      return functions;
   }

   public String getTextBeforeBuyFromInfo() {
      return textBeforeBuyFromInfo;
   }

   public de.norlalin.htd.android.lib.vba.VbaConfig[] getVbaEntries() {
      return vbaEntries;
   }

   public de.norlalin.htd.android.lib.vba.VbaConfig[] getHstMonEntries() {
      return hstMonEntries;
   }

   /**
    * The live list, which the next parseTopsellers clears and refills.
    */
   public List getTopsellers() {
      return topsellers;
   }

   /**
    * Returns "" for an id with no message, whereas getCurrentMessage returns null when no instance
    * exists.
    */
   public String getMessageText(int messageId) {
      String retVal = "";
      IdText message = (IdText) messages.get(messageId);
      if (message != null) {
         retVal = message.getText();
      }
      return retVal;
   }

   public int getDefaultAgb() {
      return defaultAgb;
   }

   /**
    * Returns null when no AGB of that type was parsed.
    */
   public TermsInfo getAgb(int agbId) {
      return (TermsInfo) agbs.get(agbId);
   }

   /**
    * The face value is converted to cents by NumberUtil.parseAmountCents and checked against the
    * "mno" payment limit from directPayment.
    */
   public boolean isMnoEnabled(String faceValue) {
      return checkPayment("mno", faceValue);
   }

   public boolean isCcdpEnabled(String faceValue) {
      return checkPayment("ccdp", faceValue);
   }

   /**
    * Depends on directPayment having been set by parseSettings; before that this dereference
    * throws.
    */
   private boolean checkPayment(String paymentType, String faceValue) {
      return directPayment.getPayment(paymentType).isWithinLimit(NumberUtil.parseAmountCents(faceValue));
   }

   public de.norlalin.htd.android.lib.pauswahl.obj.ScreenModel getScreen1() {
      return screen1;
   }

   /**
    * Returns null when the first "lang" entry had no reference of that type.
    */
   public String getReferenceUrl(String refName) {
      return (String) referenceUrls.get(refName);
   }

   public boolean isInitialized() {
      return initialized;
   }

   /**
    * Static, so it can be read without an instance; it reflects the last document parsed.
    */
   public static String getIpsAssortmentId() {
      return ipsAssortmentId;
   }

   /* 
    * Parsed die Version des VAD-Files in eine Zahl
    * Beispiel: 202.1.10 wird zu 2021010
    */
   public static int parseVersionNumber(String kvpVersion) {
      // Punkte entfernen
      kvpVersion = kvpVersion.replace(".", "");

      // Parsen in int
      return Integer.parseInt(kvpVersion);
   }

   /**
    * Never creates or loads the configuration; it returns null when getExistingInstance has
    * nothing.
    */
   public static String getCurrentMessage(int messageId) {
      String retVal = null;
      KvpConfig2 config = KvpConfig2.getExistingInstance();

      if (config != null) {
         retVal = config.getMessageText(messageId);
      }
      return retVal;
   }

   /**
    * Looks up the current VAD data set, searches it for the
    * {@link TicketProperties} time item selected by the given filter bits,
    * and returns its "use2" field.
    * 
    * @param filters
    *           filter values from ticket selection object
    * @return use2 value of the matching time item
    */
   public static int getFunctionsByCombi(long filters) {
      // Index 2 is the time field in itemsByType. getInstance may trigger a load here. The item
      // position comes from GlobalSettings.log2 of the filter mask, and a position with no item
      // makes getUse2 throw.
      final int STUFE_LABEL_INDEX = 2; //Fixed value refers to "Time" label
      KvpConfig2 cfg = KvpConfig2.getInstance(FragmentFactory.getAppContext());
      return cfg.getItem(STUFE_LABEL_INDEX, GlobalSettings.log2(filters)).getUse2();
   }
}
