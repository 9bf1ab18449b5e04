/*
 * Subscribes the device to Firebase messaging topics and unsubscribes them again, reaching
 * Firebase only through reflection, so each call becomes a logged no-op when its classes are
 * missing. The single instance resolves the messaging object once. subscribeTopics stores the set
 * it subscribed under "topics", and unsubscribeTopics walks that stored set, so calling them in
 * that order undoes exactly what was subscribed.
 */
package de.norlalin.htd.android.lib.messages;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static PushManager instance = null;
    /**
     * FirebaseMessaging instance, or null when the lookup failed; the topic helpers test it and do
     * nothing when null.
     */
    private Object firebase;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private PushManager() {
        firebase = loadFirebase();
    }

    /**
     * Calls the static getInstance reflectively, where the receiver passed to invoke is ignored;
     * any exception, such as ClassNotFoundException, is logged and null returned.
     */
    private Object loadFirebase() {
        Object res = null;
        try {
            Class fitype = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method fginst = Class.forName("com.google.firebase.messaging.FirebaseMessaging").getDeclaredMethod("getInstance");
            AppLog.debug(Analytics.TAG, "initFirebase: ");
            res = fginst.invoke(fitype);
        } catch (Exception e) {
            AppLog.debug(Analytics.TAG, e.toString());
        }
        return res;
    }

    /**
     * Anmelden an einem Topic, funktioniert regulär nur mit eingebundenem Firebase
     *
     * @param topic
     */
    private void subscribeTopic(String topic) {
        if (firebase != null) {
            try {
                Method fsub = firebase.getClass().getDeclaredMethod("subscribeToTopic", String.class);
                fsub.invoke(firebase, topic);
            } catch (Exception e) {
                AppLog.debug(Analytics.TAG, e.toString());
            }
        }
    }

    /**
     * Abmelden an einem Topic, funktioniert regulär nur mit eingebundenem Firebase
     *
     * @param topic
     */
    private void unsubscribeTopic(String topic) {
        if (firebase != null) {
            try {
                Method fsub = firebase.getClass().getDeclaredMethod("unsubscribeFromTopic", String.class);
                fsub.invoke(firebase, topic);
            } catch (Exception e) {
                AppLog.debug(Analytics.TAG, e.toString());
            }
        }
    }

    /**
     * Löscht die aktuelle Instanz-ID und damit auch alle Themen-Abonnements.
     */
    public void deleteFirebaseInstance() {

        // FirebaseInstanceId is resolved on its own, apart from the cached messaging instance, so
        // this runs even when firebase is null; errors are only logged.
        try {
            Class fitype = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            Method fginst = Class.forName("com.google.firebase.iid.FirebaseInstanceId").getDeclaredMethod("getInstance");
            Object inst = fginst.invoke(fitype);
            Method fsub = inst.getClass().getDeclaredMethod("deleteInstanceId");
            fsub.invoke(inst);
        } catch (Exception e) {
            AppLog.debug(Analytics.TAG, e.toString());
        }
    }

    /**
     * Abonniert die Standard-Themen, sofern eine uid vorhanden ist, und merkt sie sich.
     */
    public void subscribeTopics() {
        Context context = AppContext.getContext();
        // Nothing is subscribed, and the stored set stays as it is, unless an application context
        // exists and the uid config item is non-empty.
        if ((context != null) && (DbHandler.getInstance(context).getConfigItem("uid").length() > 0)) {
            SharedPreferences prefs = GlobalSettings.getPrefs();
            // A HashSet collapses equal values, so if REG_MOB and the pkvp config item hold the
            // same string it is subscribed and stored once.
            Set<String> topics = new HashSet<>();
            // Standard-Themen
            topics.add("ALL");
            topics.add(prefs.getString("REG_MOB", ""));
            topics.add(DbHandler.getInstance(context).getConfigItem("pkvp"));

            for (String s : topics) {
                subscribeTopic(s);
            }
            // Stored after the loop as the exact set unsubscribeTopics later walks; apply writes
            // asynchronously.
            prefs.edit().putStringSet("topics", topics).apply();
        }
    }

    /**
     * Meldet die zuvor abonnierten Themen ab.
     */
    public void unsubscribeTopics() {
        SharedPreferences prefs = GlobalSettings.getPrefs();
        Set<String> topics = prefs.getStringSet("topics", null);
        if ((topics != null) && (!topics.isEmpty())) {
            for (String s : topics) {
                unsubscribeTopic(s);
            }
            // Removing the key makes a repeated call read null and do nothing.
            prefs.edit().remove("topics").apply();
        }
    }
}
