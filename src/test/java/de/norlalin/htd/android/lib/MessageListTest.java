/*
 * Checks the message list against the replacement server's account data. The test registers an
 * account in the preferences and the database and starts the host straight on the messages screen.
 * It then opens one message and checks that only that message changes its enabled flag in the
 * database. Finally it deletes a message through the long-press popup, locally and on the server.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import replacement.Dataportal;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    @Before
    public void newProcess() throws Exception {
        HtdHost.newProcess();
    }

    /** The account's news arrive at start-up; reading one marks it read, the list's popup deletes one. */
    @Test
    public void newsAreListedReadAndDeleted() throws Exception {
        Dataportal.Account account = Dataportal.account("01700000006", "2468");
        // The registered mobile and the stored PIN must match the account, or the start-up update
        // cannot fetch its news.
        GlobalSettings.getPrefs().edit().putString("REG_MOB", account.mobile).putString("STORED_PIN", "2468").commit();
        DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
        // The uid and key identify the account to the server; they go into the database config
        // before the start because the update reads them from there.
        db.setConfigItem("uid", account.uid);
        db.setConfigItem("key", account.key);

        // The second argument picks the first screen; 6 lands on the message list, which the cast
        // on the next line relies on.
        HTDActivity host = HtdHost.start(44, 6);
        MessageListFragment messages = (MessageListFragment) HtdHost.screen(host);
        ListView list = messages.getView().findViewById(R.id.main_listview);
        // The account's two news items have arrived during start-up.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title is read before confirming, because the loop below compares each stored
        // message's name with it.
        String title = ((TextView) shown.findViewById(R.id.alertTitle)).getText().toString();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HtdHost.idleUntil(() -> true);
        List<Message> stored = new ArrayList<>(db.getAllMitteilungen());
        for (Message m : stored) {
            // Only the message whose name equals the shown title has isEnabled() true; for every
            // other message both sides of the comparison are false.
            assertEquals(m.getName().equals(title), m.isEnabled());
        }

        // The listener is called directly with a null view; position 0 is the row whose popup is
        // wanted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        RecyclerView popup = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        // A RecyclerView creates its view holders only during layout, so without measure and
        // layout findViewHolderForAdapterPosition(0) would return null.
        popup.measure(0, 0);
        popup.layout(0, 0, 480, 800);
        popup.findViewHolderForAdapterPosition(0).itemView.performClick();
        HtdHost.idleUntil(() -> true);
        // After the delete, the database, the list adapter and the server-side account each show
        // one message less: 2 becomes 1, and the server's list is empty.
        assertEquals(1, db.getAllMitteilungen().size());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(account.news.isEmpty());
    }
}
