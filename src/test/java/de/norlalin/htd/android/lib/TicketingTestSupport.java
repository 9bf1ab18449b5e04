/*
 * Builds a signed-in or signed-out library state for ticketing tests and offers helpers that drive
 * screens by their visible text. The constructor starts a fresh process and the replacement
 * server, optionally stores an account's credentials, then starts the host activity. The static
 * helpers run the Robolectric main looper, because network replies and clicks only take effect
 * once it is idled. `texts` is the common reader: `pick` and `dialogText` use it to find rows and
 * to show what was there when an entry is missing. Call `close` after each test, because pending
 * errors and the busy flag are process-wide state.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import replacement.Dataportal;
import replacement.ReplacementServer;

/**
 * The ticketing library as a signed-in user (an account of the replacement dataportal, PIN 1234,
 * stored) finds it after the start-up update of region 44: the host activity on its main menu.
 */
public final class TicketingTestSupport {

    public final HTDActivity activity;
    public final Dataportal.Account account;

    public TicketingTestSupport(String mobile) throws Exception {
        this(mobile, 44);
    }

    /** The same for another region; without a mobile number (null) as a user who is not signed in. */
    public TicketingTestSupport(String mobile, int kvp) throws Exception {
        HtdHost.newProcess();
        ReplacementServer.start();
        // With a null mobile there is no account, so none of the credential set-up below runs.
        account = mobile == null ? null : Dataportal.account(mobile, "1234");
        if (account != null) {
            // The uid and key go into the database and the mobile and PIN hash into the
            // preferences before `loadCredentials`, so the encryption manager reads the values
            // just stored.
            DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
            db.setConfigItem("uid", account.uid);
            db.setConfigItem("key", account.key);
            GlobalSettings.getPrefs().edit().putString("REG_MOB", account.mobile)
                    .putString("STORED_PIN", Dataportal.md5("1234")).commit();
            EncryptionManager.getInstance().loadCredentials();
        }
        // started as another app starts it, for the region, on the main menu (start function 10)
        activity = HtdHost.start(kvp, 10);
        // Drops any error the start-up update left pending, so a test's first check does not see
        // it.
        ProcessDataHandler.consumePendingError();
    }

    /**
     * Lets the requests the screens still have running end and drops what they leave pending, so
     * the next test (in the same process) does not get them.
     */
    public void close() throws InterruptedException {
        // Settling first lets running requests finish, so errors they raise are consumed here and
        // not by the next test.
        HtdHost.settle();
        ProcessDataHandler.consumePendingError();
        ProcessDataHandler.consumeErrorMessage();
        ProcessDataHandler.setBusy(false);
    }

    /** Runs the main looper until the condition holds (network replies arrive on it), 15 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // a short beat, so each reply's callback runs before the next request's reply is read
        // (the library keeps one pending error for all requests)
        for (int i = 0; i < 7500 && !condition.getAsBoolean(); i++) {
            // Each round idles the looper and then sleeps 2 ms, so 7500 rounds give the 15 s
            // limit. A condition that never holds just ends the loop without an exception, and the
            // caller's own assertion then fails.
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        // One more idle after the loop runs callbacks queued while the condition became true.
        ShadowLooper.idleMainLooper();
    }

    public Fragment current() {
        // The fragment in the main view group is the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Clicks (or long-clicks) the row of the list showing the text. */
    public static void pick(ListView list, String title, boolean longClick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds a new row view (convertView null), so rows are found even when
            // the list was never laid out. That new view is what the click receives.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(title)) {
                if (longClick) {
                    ((AdapterView.OnItemLongClickListener) list.getOnItemLongClickListener()).onItemLongClick(list, row, i, i);
                } else {
                    // Passes the position as the id, so listeners that read the id get the row
                    // index.
                    list.performItemClick(row, i, i);
                }
                // Idling after the click runs the navigation or request the listener posted.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The message lists every text of the list, so a failing test shows which entries did
        // exist.
        throw new AssertionError("no entry " + title + " in " + texts(list));
    }

    /** Clicks the row of the recycler view showing the text. */
    public static void pick(RecyclerView list, String title) {
        // A RecyclerView has no child rows until it is measured and laid out: 1000 px wide exactly
        // and at most 2000 px high. Rows that do not fit that height are not created, so they
        // cannot be picked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + texts(list));
    }

    public void pick(String title) {
        // Assumes the current screen has a `ListView` under `main_listview` and uses a plain
        // click.
        pick((ListView) current().getView().findViewById(R.id.main_listview), title, false);
    }

    /** The texts of the dialog shown last, "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed still counts as latest, so `isShowing` is what makes this
        // return "".
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** All texts in the view and its children, one a line (list rows through their adapter). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons and edit fields are `TextView`s too, so their texts are collected as well.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        // A `ListView` is read through its adapter because its children may never be laid out in a
        // test. The else-if keeps it from also being walked as a `ViewGroup`; a list without an
        // adapter falls through to the child walk.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
