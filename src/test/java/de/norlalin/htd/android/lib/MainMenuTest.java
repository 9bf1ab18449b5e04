/*
 * Drives the main menu of a running host activity. The test opens an entry from the menu list and
 * checks the new screen, the back stack depth and the title bar. It then uses the drawer's first
 * entry and checks that the app returns to the main menu with the stack cleared.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void newProcess() throws Exception {
        // Resets process-wide state so the back stack count starts from what a fresh start
        // produces.
        HtdHost.newProcess();
    }

    /** A main-menu entry opens its screen under its title; Home in the drawer clears the back stack. */
    @Test
    public void entryOpensItsScreenAndHomeClearsTheBackStack() throws Exception {
        HTDActivity host = HtdHost.start(44, 10);
        ListView menu = HtdHost.screen(host).getView().findViewById(R.id.main_listview);

        // The count is read first because the start itself may already have pushed entries; the
        // menu click must add exactly one more.
        int stacked = host.getSupportFragmentManager().getBackStackEntryCount();
        // Row 8 of the main list is the entry that leads to the message list, as the next
        // assertion shows.
        HtdHost.clickMenuAction(menu, 8);
        assertTrue(HtdHost.screen(host) instanceof MessageListFragment);
        assertEquals(stacked + 1, host.getSupportFragmentManager().getBackStackEntryCount());
        TextView title = host.findViewById(R.id.text_title);
        assertEquals(host.getString(R.string.menu_Informationen), title.getText().toString());

        // Drawer row 0 is Home; the title TextView captured above is reused, because the title bar
        // belongs to the activity and survives the fragment change.
        HtdHost.clickMenuAction((ListView) host.findViewById(R.id.drawer_list), 0);
        assertTrue(HtdHost.screen(host) instanceof MainMenuFragment);
        assertEquals(0, host.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(host.getString(R.string.title_HT), title.getText().toString());
    }
}
