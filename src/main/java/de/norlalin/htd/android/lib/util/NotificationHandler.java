/*
 * Keeps two status-bar notifications in step with the local database: one counts tickets from
 * getBerechtigungIds and one counts unread messages from getMitteilungen(true). Each update stores
 * its count in the global SharedPreferences, then posts a notification on the "HTD" channel that
 * opens HTDActivity with url and startWithFragment extras. When the count is zero, it cancels that
 * notification instead. The message notification is posted and cancelled under
 * NOTI_EIGENES_TICKET_ID and the ticket notification under NOTI_MITTEILUNGEN_ID. The cancel
 * methods use the same pairing, so changing an id on one side needs the same change on the other.
 * One shared instance holds the Context used for every call.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DbHandler;

import java.util.Vector;

public class NotificationHandler
{

   private static String TAG = "NotificationHandler";
   /**
    * Created on the first getInstance call. Contexts passed in later calls are ignored.
    */
   private static NotificationHandler instance = null;
   /**
    * Used as both the channel id and its user-visible name.
    */
   private final String channelId = "HTD";

   private Context context = null;

   private NotificationHandler(Context context)
   {
      this.context = context;
   }

   public static NotificationHandler getInstance(Context context)
   {
      if (NotificationHandler.instance == null)
      {
         NotificationHandler.instance = new NotificationHandler(context);
      }
      return NotificationHandler.instance;
   }

   /**
    * Each id serves both as the notification id and as the PendingIntent request code.
    */
   private final static int NOTI_EIGENES_TICKET_ID = 19023406;
   private final static int NOTI_MITTEILUNGEN_ID = 19690206;

   /**
    * Tickets are updated first, then messages. Each reads the database and writes its preference
    * separately.
    */
   public void updateNotifications(String tickerText)
   {
      this.updateTicketNotification(tickerText);
      this.updateMessageNotification(tickerText);
   }

   public void updateMessageNotification(String tickerText)
   {
      SharedPreferences prefSettings = GlobalSettings.getPrefs();

      final SharedPreferences.Editor editor = prefSettings.edit();

      // Letzte Anzahl an ungelesenen Nachrichten noch nicht gespeichert? Auf 0 setzen
      if (prefSettings.getInt("NOTI_NUM_UNREAD_MESSAGES", -1) == -1)
      {
         editor.putInt("NOTI_NUM_UNREAD_MESSAGES", 0);
         editor.commit();
      }

      //Neue Anzahl ungelesener Nachrichten aus DB holen
      DbHandler db = DbHandler.getInstance(this.context);
      int newDisplayUnreadNumber = db.getMitteilungen(true).size();
      //Neue Anzahl ungelesener Nachrichten in den SharedPreferences ablegen
      editor.putInt("NOTI_NUM_UNREAD_MESSAGES", newDisplayUnreadNumber);
      editor.commit();

      // One unread message uses the singular string. Three give "3 " followed by
      // notify_nachrichten. Zero leaves it empty, but that case cancels rather than shows.
      String displayText = "";
      if (newDisplayUnreadNumber == 1)
      {
         displayText = this.context.getString(R.string.notify_eine_nachricht);
      }
      else if (newDisplayUnreadNumber > 0)
      {
         displayText = newDisplayUnreadNumber + " " + this.context.getString(R.string.notify_nachrichten);
      }

      if (newDisplayUnreadNumber > 0)
      {
         final Bundle bundle = new Bundle();
         bundle.putString("url", ServerUrls.getDataPortalUrl());
         bundle.putInt("startWithFragment", 6);
         // Posted under NOTI_EIGENES_TICKET_ID, the same id cancelMessageNotification clears.
         this.showNotification(tickerText, bundle, displayText, NotificationHandler.NOTI_EIGENES_TICKET_ID);
      }
      else
      {
         this.cancelMessageNotification();
      }
   }

   public void updateTicketNotification(String tickerText)
   {
      SharedPreferences prefSettings = GlobalSettings.getPrefs();

      final SharedPreferences.Editor editor = prefSettings.edit();

      // Anzahl existierender Tickets noch nicht gespeichert? Auf 0 setzen
      if (prefSettings.getInt("NOTI_NUM_ACTIVE_TICKETS", -1) == -1)
      {
         editor.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
         editor.commit();
      }

      //Anzahl existierender Tickets aus DB holen
      DbHandler db = DbHandler.getInstance(this.context);
      // The number of ids returned is taken as the active-ticket count.
      Vector berech = db.getBerechtigungIds();
      int count = berech.size();

      //Neue Anzahl existierender Tickets in den SharedPreferences ablegen
      editor.putInt("NOTI_NUM_ACTIVE_TICKETS", count);
      editor.commit();

      String text = "";
      if (count == 1)
      {
         text = this.context.getString(R.string.notify_ein_ticket);
      }
      else if (count > 0)
      {
         text = count + " " + this.context.getString(R.string.notify_aktuelle_tickets);
      }

      if (count > 0) //Tickets sind vorhanden
      {
         final Bundle bundle = new Bundle();
         bundle.putString("url", ServerUrls.getDataPortalUrl());
         bundle.putInt("startWithFragment", 2);
         // Posted under NOTI_MITTEILUNGEN_ID, the id cancelTicketNotification clears.
         this.showNotification(tickerText, bundle, text, NotificationHandler.NOTI_MITTEILUNGEN_ID);
      }
      else
      {
         this.cancelTicketNotification();
      }
   }

   /**
    * Because requestCode is both the PendingIntent request code and the notify id, the two
    * notifications keep separate intents. FLAG_UPDATE_CURRENT swaps in the new extras when one is
    * reposted. Nothing happens if the NotificationManager service is null.
    */
   private void showNotification(String tickerText, Bundle bundle, String displayText, int requestCode)
   {
      NotificationManager notificationManager = (NotificationManager) this.context
            .getSystemService( Context.NOTIFICATION_SERVICE );

      if ( null != notificationManager )
      {
         //Notification Channel erzeugen
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
         {
            // Runs on every call from Android O on. Recreating an existing channel keeps the
            // importance it already has.
            NotificationChannel notificationChannel = new NotificationChannel( this.channelId, this.channelId, NotificationManager.IMPORTANCE_DEFAULT );

            ( notificationManager ).createNotificationChannel( notificationChannel );
         }

         Intent intent = new Intent(this.context.getApplicationContext(), HTDActivity.class);
         intent.putExtras(bundle);
         // With CLEAR_TOP and SINGLE_TOP, a running HTDActivity has the activities above it
         // cleared and receives the intent itself instead of being recreated.
         intent.addFlags(
               Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                     | Intent.FLAG_ACTIVITY_CLEAR_TOP
                     | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         PendingIntent pendingIntent = PendingIntent.getActivity(
               this.context, requestCode, intent,
               PendingIntent.FLAG_UPDATE_CURRENT);

         // create the notification
         int icon = R.drawable.ht_logo;
         // Lollipop and later use a separate small icon. Older versions keep ht_logo.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         {
            icon = R.drawable.ic_notification_alfa;
         }

         NotificationCompat.Builder b = new NotificationCompat.Builder(this.context, this.channelId);

         b.setTicker(tickerText)
               .setSmallIcon(icon)
               .setContentTitle(this.context.getString(R.string.title_HT))
               .setContentText(displayText)
               .setWhen(System.currentTimeMillis())
               .setContentIntent(pendingIntent);

         final Notification notification = b.build();

         notification.flags |= 0x8000000;

         // display the notification
         notificationManager.notify( requestCode, notification );
         AppLog.info( TAG, "updated" + NotificationHandler.NOTI_MITTEILUNGEN_ID );

      }

   }

   /**
    * Clears both notifications, but leaves the counts stored in SharedPreferences unchanged.
    */
   public void cancelAll()
   {
      NotificationManager notificationManager = (NotificationManager) this.context
            .getSystemService(Context.NOTIFICATION_SERVICE);

      if (null != notificationManager)
      {
         notificationManager.cancel(NotificationHandler.NOTI_EIGENES_TICKET_ID);
         notificationManager.cancel(NotificationHandler.NOTI_MITTEILUNGEN_ID);
      }
   }

   /**
    * Clears NOTI_EIGENES_TICKET_ID, the id updateMessageNotification posts under.
    */
   public void cancelMessageNotification()
   {
      NotificationManager notificationManager = (NotificationManager) this.context
            .getSystemService(Context.NOTIFICATION_SERVICE);

      if (null != notificationManager)
      {
         notificationManager.cancel(NotificationHandler.NOTI_EIGENES_TICKET_ID);
      }

   }

   /**
    * Clears NOTI_MITTEILUNGEN_ID, the id updateTicketNotification posts under.
    */
   public void cancelTicketNotification()
   {
      NotificationManager notificationManager = (NotificationManager) this.context
            .getSystemService(Context.NOTIFICATION_SERVICE);

      if (null != notificationManager)
      {
         notificationManager.cancel(NotificationHandler.NOTI_MITTEILUNGEN_ID);
      }

   }

}
