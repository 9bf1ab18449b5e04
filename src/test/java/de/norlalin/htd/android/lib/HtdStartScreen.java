/*
 * Saves a picture of the first screen the library shows when another app starts it, as a manual
 * check of the start rather than as part of the normal run. The test starts a fresh process and
 * the host activity, then waits until the splash has put the region's logo in place. It then lays
 * the window out at a fixed phone size, draws it into a bitmap and writes a PNG. It ends by
 * asserting that the visible screen is the main menu.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second start (README): the ticketing library as another app starts it. Starts the
 * replacement server and HTDActivity with a connector for region 44, lets the splash run the
 * start-up update against the server, and saves the screen that comes up as a PNG
 * (-Dhtd.screen=..., default target/htd-start-screen.png). Not a test of the normal run: its name
 * matches none of surefire's test patterns, so it runs only when named with -Dtest=HtdStartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtdStartScreen {

    @Before
    public void newProcess() throws Exception {
        // Each run needs a fresh process, so no database, preferences or singletons are left over
        // from an earlier test in the same JVM.
        HtdHost.newProcess();
    }

    @Test
    public void saveStartScreen() throws Exception {
        // The region comes from the htd.kvp system property and falls back to 44 when the property
        // is absent.
        HTDActivity host = HtdHost.start(Integer.getInteger("htd.kvp", 44), 10);
        ImageView logo = host.findViewById(R.id.region_Logo);
        // The logo's drawable is filled in only once the region's data has been loaded, so a null
        // drawable means the picture would still show the splash.
        HtdHost.idleUntil(() -> logo.getDrawable() != null);
        View screen = host.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        // The decor view is never attached to a real display here, so it gets an exact 480 by 800
        // measure and layout by hand; without this it could draw at zero size and save an empty
        // picture.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("htd.screen", "target/htd-start-screen.png"));
        // The absolute form always has a parent, even for a bare name such as "x.png", whose
        // relative getParentFile() would be null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The check comes after the PNG is written, so the picture is kept for inspection even
        // when the main menu did not appear.
        assertTrue(HtdHost.screen(host) instanceof MainMenuFragment);
        System.out.println("HTDActivity screen saved to " + file.getAbsolutePath());
    }
}
