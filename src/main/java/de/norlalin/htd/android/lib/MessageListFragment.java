/*
 * Shows the locally stored messages in a list and lets the user open, delete or refresh them.
 * refreshList rebuilds the rows from DbHandler and binds either them or an empty placeholder.
 * m_isEmptyListShown then decides whether taps act on a message or on the placeholder. A tap opens
 * the message in an info dialog whose positive button goes to ConfirmDeleteListener. A long press
 * opens a popup whose choice returns through PopupSelectionListener to handlePopupChoice. Server
 * refreshes report back through onDataAvailable, which shows an error or reloads the list.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener {
   /**
    * Holds one HashMap per message with keys title, icon, datum, msg, short and msg_obj; list
    * positions match adapter rows.
    */
   private ArrayList messageItems = new ArrayList();
   private ListView listView;
   /**
    * Package-private so the dialog and popup listeners can read and clear the message the user
    * acted on.
    */
   Message selectedMessage = null;

   /**
    * Matches the popup label against the localized resource strings; the selection is cleared
    * afterwards whichever entry was chosen.
    */
   final void handlePopupChoice(String action) {
      if(this.getString(R.string.polish_command_delete).equals(action)) {
         DbHandler.getInstance(this.getActivity()).deleteMitteilung(this.selectedMessage);
         this.refreshList();
      } else if(this.getString(R.string.menu_Aktualisieren).equals(action)) {
         this.requestServerUpdate();
      }

      this.selectedMessage = null;
   }

   private List buildPopupItems() {
      List items = new ArrayList();
      items.add(new PopupItem(this.getString(R.string.polish_command_delete)));
      items.add(new PopupItem(this.getString(R.string.menu_Aktualisieren)));
      return items;
   }

   private void requestServerUpdate() {
      // Without a REG_MOB preference value, nothing is requested.
      String regMob = GlobalSettings.getPrefs().getString("REG_MOB", "");
      if(StringUtils.isNotEmpty(regMob)) {
         RequestBuilder requestBuilder = (new RequestBuilder()).withNetworkCallback(this).withProcess("web.ManageNewsProcess");
         // The request is silent and not retried; its answer arrives in onDataAvailable.
         NetworkTaskLauncher.launch(requestBuilder.withPayload(regMob).withAction("alias").withSession(PinStorage.getStoredPin()).disableRetry().enableSilent().withIdlingResource(this.getIdlingHandler()).build());
      }
   }

   @Override
   public void onDataAvailable(String title) {
      // An empty consumed error counts as success, and the list is reloaded from the database.
      String errorMessage = ProcessDataHandler.consumeErrorMessage();
      if(errorMessage.length() != 0) {
         ErrorDialogs.showErrorModelDialog((new ErrorDialogModelBuilder()).setContext(this.getActivity()).setTitle(title).setMessage(errorMessage).build());
      } else {
         this.refreshList();
      }
   }

   @Override
   protected String getTAG() {
      return "Mitteilungen";
   }

   @Override
   public BaseFragment reset() {
      // Drops the cached rows; refreshList loads them again.
      this.messageItems = new ArrayList();
      return this;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.main_menu_update, menu);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      super.onCreateView(inflater, group, bundle);
      View view = inflater.inflate(R.layout.frag_list, group, false);
      this.listView = (ListView)view.findViewById(R.id.main_listview);
      // Long clicks are wired in refreshList, after the adapter is set.
      this.listView.setOnItemClickListener(this);
      return view;
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      // Taps on the empty placeholder do nothing.
      if(!this.m_isEmptyListShown) {
         HashMap item = (HashMap)this.messageItems.get(position);
         this.selectedMessage = (Message)item.get("msg_obj");
         // Shows the title and full text; ConfirmDeleteListener handles the positive button.
         InfoDialogs.showInfoDialog(this.getActivity(), (String)item.get("title"), (String)item.get("msg"), new ConfirmDeleteListener(this));
      }

   }

   @Override
   public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
      // On the placeholder, a long press requests an update when logged in and otherwise asks the
      // user to log in.
      if(this.m_isEmptyListShown) {
         if(this.isLoggedIn()) {
            this.requestServerUpdate();
         } else {
            ErrorDialogs.showLoginRequiredDialog(this.getActivity());
         }
      } else {
         this.selectedMessage = (Message)((HashMap)this.messageItems.get(position)).get("msg_obj");
         ListPopups.showListPopup(this.getActivity(), this.buildPopupItems(), new PopupSelectionListener(this));
      }

      // Returning true consumes the long press so no click follows.
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The superclass gets the item first; only an unhandled update entry triggers a refresh.
      boolean handled = super.onOptionsItemSelected(item);
      if(!handled && item.getItemId() == R.id.menu_item_UpdateList) {
         handled = true;
         this.requestServerUpdate();
      }

      return handled;
   }

   @Override
   public void onResume() {
      super.onResume();
      this.refreshList();
      // The pending message notification is cancelled while the list is shown.
      NotificationHandler.getInstance(this.getActivity().getApplicationContext()).cancelMessageNotification();
   }

   final void refreshList() {
      this.loadMessages();
      // With no messages, a placeholder list from makeEmptyList is bound and the flag is set, so
      // the click handlers treat taps as hitting the placeholder.
      if(this.messageItems.size() == 0) {
         this.makeEmptyList();
         this.m_isEmptyListShown = true;
         SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), this.m_myListNoEntry, R.layout.menu_row_text_only, new String[]{"title"}, new int[]{R.id.txt_title});
         this.listView.setAdapter(adapter);
      } else {
         // Maps title, icon, datum and short to the row's views; the click listener is set again
         // here.
         SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), this.messageItems, R.layout.mitteilung_listitem, new String[]{"title", "icon", "datum", "short"}, new int[]{R.id.text1, R.id.imageView1, R.id.text1a, R.id.text2});
         this.m_isEmptyListShown = false;
         this.listView.setAdapter(adapter);
         this.listView.setOnItemClickListener(this);
      }

      // Long clicks are enabled for both the placeholder and real rows.
      this.listView.setOnItemLongClickListener(this);
      this.updateHeader(this.getString(R.string.menu_Informationen));
   }

   private void loadMessages() {
      // Rows are rebuilt from scratch each time, so deletions show up.
      this.messageItems = new ArrayList();

      for(Message message : (Collection<Message>) DbHandler.getInstance(this.getActivity()).getAllMitteilungen()) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(message.getTimestamp());
         HashMap item = new HashMap();
         item.put("icon", message.getIconRes());
         item.put("title", message.getName());
         item.put("datum", DateUtil.formatDateTime(calendar));
         item.put("msg", message.getDescription());
         // Descriptions over 50 characters are cut, e.g. an 80-character text shows its first 50
         // characters followed by " ... "; the full text stays under msg.
         if(message.getDescription().length() > 50) {
            item.put("short", message.getDescription().substring(0, 50) + " ... ");
         } else {
            item.put("short", message.getDescription());
         }

         item.put("msg_obj", message);
         this.messageItems.add(item);
      }

   }
}
