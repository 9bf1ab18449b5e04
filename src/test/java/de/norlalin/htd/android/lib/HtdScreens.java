/*
 * User-level helpers for tests: start a fresh host through HtdHost, wait for a screen, type, click
 * list entries, answer dialogs and wait with until. until does most of the work: it moves the main
 * looper clock in 50 ms steps and sleeps 25 ms between checks, so delayed posts and worker-thread
 * replies are processed, and it fails the test after 1200 tries. Dialogs are found in
 * ShadowDialog's list of shown dialogs, either by message text or by a view id they contain, which
 * is why closeDialog resets that list. leave is meant to end a test, so timers and requests stop
 * before the next newProcess.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.database.DbHandler;

/** Drives the library's host activity against the replacement server, as a user would. */
public final class HtdScreens {

    private HtdScreens() {
    }

    /**
     * The library started by another app for region 44, with the main menu as the screen asked
     * for, after its start-up update against the server (HtdHost), as in a new process.
     */
    public static HTDActivity start() throws Exception {
        return start(10);
    }

    /** As start(), with the start function the calling app asks for. */
    public static HTDActivity start(int startFunction) throws Exception {
        return start(44, startFunction);
    }

    /** As start(), for a region and a start function. */
    public static HTDActivity start(int region, int startFunction) throws Exception {
        // newProcess comes first so the start-up update writes into empty statics; until then
        // waits for at least one tariff in the database before the host is handed back.
        HtdHost.newProcess();
        HTDActivity activity = HtdHost.start(region, startFunction);
        until(() -> DbHandler.getInstance(activity).countTarife() > 0);
        return activity;
    }

    /**
     * Leaves the screens (they stop their timers), lets the requests under way end and pauses the
     * host (its timer stops), so that nothing of this test reaches the next one.
     */
    public static void leave(HTDActivity activity) {
        activity.navigate(R.id.btn_Home);
        // Up to 200 rounds, each moving the clock 50 ms and sleeping 25 ms; it stops early once
        // the host's idling resource reports idle and gives up silently otherwise.
        for (int i = 0; i < 200 && !activity.getIdle().isIdleNow(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Dismisses open dialogs and clears the shadow's record of them, so the next test's dialog
        // lookups start empty.
        closeDialog();
        // as the app going to the background: the host's timer (expired tickets) stops
        activity.onPause();
    }

    /** Runs the main looper (and the network tasks' replies) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // 1200 tries of 50 ms looper time plus a 25 ms sleep: about 60 s of looper clock and at
        // least 30 s of real time before failing.
        for (int i = 0; i < 1200; i++) {
            // the clock moves on too, for the screens' delayed searches
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that turned true during the last sleep
        // still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    public static Fragment current(HTDActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Waits until the screen shown is of that class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T screen(HTDActivity activity, Class<T> type) {
        // Resumed is required too, so a screen that is still being added or already being replaced
        // is not returned.
        until(() -> type.isInstance(current(activity)) && current(activity).isResumed());
        return (T) current(activity);
    }

    public static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the entry of a list whose text is that string. */
    public static void clickEntry(Fragment fragment, int listId, String text) {
        AdapterView<?> list = fragment.getView().findViewById(listId);
        until(() -> position(list, text) >= 0);
        int position = position(list, text);
        // AdapterView.performItemClick is given a null view, so listeners that use the clicked
        // view get null; the position doubles as the id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(AdapterView<?> list, String text) {
        // A null adapter counts as no entries, so until keeps waiting until the list has one.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Map rows are matched by their title value and other rows by String.valueOf; prefix
            // matching means the first row starting with the text wins, so the text Ab matches a
            // row Abc.
            String s = item instanceof java.util.Map ? String.valueOf(((java.util.Map<?, ?>) item).get("title")) : String.valueOf(item);
            if (s.startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a dialog with a message and returns the message. */
    public static String dialogMessage() {
        until(() -> !message().isEmpty());
        return message();
    }

    /** The message of the latest dialog showing one. */
    private static String message() {
        // Newest first, so the most recently shown dialog wins over older ones still open.
        java.util.List<Dialog> shown = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
        java.util.Collections.reverse(shown);
        for (Dialog dialog : shown) {
            // Dismissed dialogs are skipped, and an empty message counts as no message.
            View message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message instanceof TextView && ((TextView) message).getText().length() > 0) {
                return ((TextView) message).getText().toString();
            }
        }
        return "";
    }

    /** Waits until a dialog shows that message. */
    public static void awaitDialog(String message) {
        until(() -> shown(message) != null);
    }

    /** Presses the positive button of the dialog that shows that message. */
    public static void confirm(String message) {
        until(() -> shown(message) != null);
        ((android.support.v7.app.AlertDialog) shown(message)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog shown(String message) {
        // Needs an exact match of the whole message, checked in the order the dialogs were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(message)) {
                return dialog;
            }
        }
        return null;
    }

    /** Fills the PIN dialog shown (PIN; or old, new and repeated PIN) and presses OK. */
    public static void pinDialog(String... pins) {
        until(() -> pinDialogShown() != null);
        Dialog dialog = pinDialogShown();
        // The i-th PIN goes into the i-th field: one PIN fills only the PIN field, three fill old,
        // new and repeated PIN, and a fourth would run past the array.
        int[] fields = {R.id.input_pin_dialog, R.id.input_new_pin, R.id.input_confirm_new_pin};
        for (int i = 0; i < pins.length; i++) {
            ((TextView) dialog.findViewById(fields[i])).setText(pins[i]);
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog pinDialogShown() {
        // A dialog counts as the PIN dialog when it contains the PIN input field.
        return viewShown(R.id.input_pin_dialog);
    }

    /** Sets the date in the date dialog shown and presses OK. */
    public static void dateDialog(int year, int month, int day) {
        // month is passed to DatePicker.updateDate unchanged, and that method counts months from
        // 0.
        until(() -> viewShown(R.id.date_picker) != null);
        Dialog dialog = viewShown(R.id.date_picker);
        ((android.widget.DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry with that label in the list popup shown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void popupEntry(String label) {
        until(() -> viewShown(R.id.popup_list) != null);
        android.support.v7.widget.RecyclerView list = viewShown(R.id.popup_list).findViewById(R.id.popup_list);
        android.support.v7.widget.RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight from the adapter, so its label can be read
            // without the RecyclerView laying out children; the click then goes to that newly
            // bound view.
            android.support.v7.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(row, i);
            TextView title = row.itemView.findViewById(R.id.popup_item_title);
            if (title != null && title.getText().toString().equals(label)) {
                row.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No row with that label fails the test.
        throw new AssertionError("no popup entry " + label);
    }

    private static Dialog viewShown(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the first showing dialog that contains the view, in the order the dialogs
            // were shown.
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Dismisses the dialog shown, if any, so the next one can be told apart. */
    public static void closeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // reset also clears Robolectric's record of shown dialogs, so the lookups above start from
        // an empty list.
        ShadowDialog.reset();
    }
}
