package de.norlalin.htd.android.lib;

import static de.norlalin.htd.android.lib.TicketingTestSupport.texts;
import static de.norlalin.htd.android.lib.TicketingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.pauswahl.ProductReadyFragment2;

/** A ticket kept as favourite from the price screen opens the wizard pre-filled, at its price. */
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

    private static String price(TicketingTestSupport app) {
        TextView price = app.current().getView().findViewById(R.id.preis);
        return price == null ? "" : price.getText().toString();
    }
}
