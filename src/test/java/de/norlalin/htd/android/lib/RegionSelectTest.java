/*
 * Drives the region screens of the host activity under Robolectric and checks what a region choice
 * leaves behind: the ACTIVE_KVP preference, the name held by KvpConfig2 and the button color from
 * StyleHelper. Each test starts from a fresh process state and opens the host with HtdHost.start.
 * It then searches, walks a group's own list, uses the position search or calls the database
 * directly. Waits go through HtdHost.idleUntil or the main looper, because a choice takes effect
 * on later looper turns and not inside the click.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.Ticket2;
import de.norlalin.htd.android.lib.util.TicketGroup;

@RunWith(RobolectricTestRunner.class)
public class RegionSelectTest {

    @Before
    public void newProcess() throws Exception {
        // Called before each test, so each one starts from the state HtdHost.newProcess sets up
        // and not from what the previous test left.
        HtdHost.newProcess();
    }

    /** A region found by name is loaded with its tariff and style and becomes the active one. */
    @Test
    public void regionFoundByNameIsLoadedAndActivated() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        // The id and color given here are what the three checks below expect: the preference must
        // hold 57, and the button color must equal the parsed color string.
        HtdHost.searchAndPick(host, "hafen", 57, "#2E7D32");

        assertEquals(57, GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1));
        assertEquals("Stadtwerke Südhafen", KvpConfig2.getInstance(host).getKvpName());
        assertEquals(Color.parseColor("#2E7D32"), StyleHelper.getButtonColor(host));

        // and on from there to a region of the group the search finds
        host.navigate(R.id.btn_Regionen);
        // Going back to the region list and picking a second region must replace the first
        // region's name and color, not keep them.
        HtdHost.searchAndPick(host, "Waldland", 155, "#6D4C41");
        assertEquals("Regionalbus Waldland", KvpConfig2.getInstance(host).getKvpName());
        assertEquals(Color.parseColor("#6D4C41"), StyleHelper.getButtonColor(host));
    }

    /** Regions of a group are chosen from the group's own list. */
    @Test
    public void regionOfAGroupIsChosenFromTheGroupList() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        // The first screen's list mixes groups and single regions; every row holding a TicketGroup
        // is clicked, which opens that group's RegionSelectionFragment.
        ListView list = HtdHost.screen(host).getView().findViewById(R.id.main_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TicketGroup) {
                shadowOf(list).performItemClick(i);
            }
        }
        RegionSelectionFragment group = (RegionSelectionFragment) HtdHost.screen(host);
        ListView members = group.getView().findViewById(R.id.main_listview);
        // The group's list holds exactly two members, each cast to Ticket2 below; only the member
        // with id 57 is clicked.
        assertEquals(2, members.getAdapter().getCount());
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (((Ticket2) members.getAdapter().getItem(i)).getId() == 57) {
                shadowOf(members).performItemClick(i);
            }
        }
        // The choice takes effect only after queued work runs, so the test idles until the
        // preference names region 57 before it reads the name.
        HtdHost.idleUntil(() -> GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1) == 57);
        assertEquals("Stadtwerke Südhafen", KvpConfig2.getInstance(host).getKvpName());
    }

    /** The position search lists the regions whose area holds the device's position. */
    @Test
    public void positionSearchListsTheRegionsAround() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        // The device position is set before the search button is pressed, so the search uses these
        // coordinates.
        HtdHost.position(host, 48.88, 8.75);
        RegionSelectFragment regions = (RegionSelectFragment) HtdHost.screen(host);
        ListView list = regions.getView().findViewById(R.id.main_listview);

        // Before the search, row 1 is a group; the wait below ends once that row has been
        // replaced, which shows that the position results are in.
        assertTrue(list.getAdapter().getItem(1) instanceof TicketGroup);
        regions.getView().findViewById(R.id.btnLocalizeOrt).performClick();
        HtdHost.idleUntil(() -> !(list.getAdapter().getItem(1) instanceof TicketGroup));

        // Only regions whose area holds the position remain, two of them, compared as a set so
        // their order does not matter.
        assertEquals(2, list.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Ticket2) list.getAdapter().getItem(i)).getSortKey());
        }
        assertEquals(new HashSet<>(Arrays.asList("Stadtwerke Südhafen", "Verkehrsverbund Nordtal")), names);
    }

    /** A long press on the first region of the list offers its actions as on any other row. */
    @Test
    public void firstRegionOffersItsActionsOnALongPress() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        ListView list = HtdHost.screen(host).getView().findViewById(R.id.main_listview);
        assertTrue(list.getAdapter().getItem(0) instanceof Ticket2);
        // The dialog from before the long press is kept, so the check proves that a new dialog
        // appeared and did not just find an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        // The listener is called directly with a null view for position 0, the first row, which
        // must be handled like any other row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling the main looper lets the dialog posted by the listener show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    /** "Update list" keeps the stored regions until the new list has come in. */
    @Test
    public void updatingTheListKeepsTheStoredRegionsUntilTheNewListIsIn() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        DbHandler db = DbHandler.getInstance(host);
        assertNotNull(db.getTarif(57));
        // The stored tariff of region 57 must still be there right after the update starts, before
        // any looper turn brings in the new list; settle then lets the queued work run.
        HtdHost.screen(host).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_UpdateList));
        assertNotNull(db.getTarif(57));
        HtdHost.settle();
    }

    /** Deleting a region keeps the word lists of a region whose number starts with the same digits. */
    @Test
    public void deletingARegionKeepsTheWordListsOfAnother() throws Exception {
        HTDActivity host = HtdHost.start(44, 4);
        // Deleting region 4 must leave the word lists of region 44 intact even though its number
        // begins with the same digit; the psa list of 44 must still hold both names in order.
        DbHandler.getInstance(host).deleteTarif(4, false);
        assertEquals(Arrays.asList("Nordtal", "Talheim"), DbHandler.getInstance(host).getWortlist(44, "psa"));
    }
}
