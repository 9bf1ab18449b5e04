package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;

/** A ticket kept as favourite from the price screen opens the wizard pre-filled, at its price; favourites move and are deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private TicketingTestSupport app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.close();
    }

    @Test
    public void ticketFavouriteOpensThePriceOfTheSameSelection() throws Exception {
        app = new TicketingTestSupport("01701234570");
        app.activity.navigate(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        app.pick("Einzelfahrt");
        app.pick("Preisstufe 2");
        app.pick("Erwachsener");
        waitFor(() -> price(app).contains("EUR"));
        app.current().getView().findViewById(R.id.btn_als_favorit).performClick();
        assertEquals(1, DbHandler.getInstance(app.activity).getAllFavoriten().size());

        app.activity.navigate(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();
        ListView list = app.current().getView().findViewById(R.id.main_listview);
        assertTrue(app.current() + texts(app.current().getView()), texts(list).contains("Einzelfahrt"));
        TicketingTestSupport.pick(list, "Einzelfahrt", false);
        waitFor(() -> app.current() instanceof ProductReadyFragment2 && price(app).contains("EUR"));
        assertTrue(app.current() + TicketingTestSupport.dialogText(), app.current() instanceof ProductReadyFragment2);
        assertTrue(price(app), price(app).contains("4,10 EUR"));
    }

    /** Favourites move up past the one before, down past the one after, and are deleted. */
    @Test
    public void favouritesMoveUpAndDownAndAreDeleted() throws Exception {
        app = new TicketingTestSupport("01701234572");
        DbHandler db = DbHandler.getInstance(app.activity);
        for (String name : new String[] {"Arbeitsweg", "Einkauf", "Ausflug"}) {
            db.storeFavorit(new KvpInfo(44, 1, name, "Einzelfahrt " + name, "1"));
        }
        app.activity.navigate(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();
        ListView list = app.current().getView().findViewById(R.id.main_listview);

        popup(list, "Ausflug", app.activity.getString(R.string.lbl_nach_oben));
        assertEquals("[Arbeitsweg, Ausflug, Einkauf]", order(list));
        popup(list, "Arbeitsweg", app.activity.getString(R.string.lbl_nach_unten));
        assertEquals("[Ausflug, Arbeitsweg, Einkauf]", order(list));
        popup(list, "Arbeitsweg", app.activity.getString(R.string.polish_command_delete));
        assertEquals("[Ausflug, Einkauf]", order(list));
        assertEquals(2, db.getAllFavoriten().size());
    }

    private static void popup(ListView list, String favourite, String action) {
        TicketingTestSupport.pick(list, favourite, true);
        TicketingTestSupport.pick((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_list), action);
    }

    /** The favourites' names in the order the list shows them. */
    private static String order(ListView list) {
        List<String> names = new ArrayList<>();
        for (String line : texts(list).split("\n")) {
            if (line.equals("Arbeitsweg") || line.equals("Einkauf") || line.equals("Ausflug")) names.add(line);
        }
        return names.toString();
    }

    private static String price(TicketingTestSupport app) {
        TextView price = app.current().getView().findViewById(R.id.preis);
        return price == null ? "" : price.getText().toString();
    }
}
