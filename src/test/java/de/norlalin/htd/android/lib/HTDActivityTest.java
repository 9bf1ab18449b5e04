/*
 * Checks under Robolectric what HTDActivity does when another app launches it with an
 * ExternalConnector and extras. The test checks which fragment fills the main view group. It also
 * checks which activity the host starts for a result, read from the shadow's record of started
 * intents, and that the region extra is passed on to it.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.norlalin.htd.android.lib.config.ExternalConnector;

@RunWith(RobolectricTestRunner.class)
public class HTDActivityTest {

    /** Started as another app starts it: the main menu is the first screen, the splash runs the start-up update on top. */
    @Test
    public void launchShowsMainMenuAndStartsSplashWithTheLaunchExtras() {
        // The connector asks for start function 10. The extras set minSplashTime to 0 and
        // setInitialKvp to 44, and the test expects the latter to arrive unchanged in the splash
        // intent.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(10);
        launch.putExtra("EXTERNAL_CONNECTOR", connector);
        launch.putExtra("minSplashTime", 0);
        launch.putExtra("setInitialKvp", 44);

        // setup runs create, start and resume, so both the fragment and the started splash exist
        // by the time it returns.
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view_group) instanceof MainMenuFragment);
        // getNextStartedActivityForResult removes the recorded start, so it can be read only once;
        // HtdHost.splashOf uses peek instead for that reason.
        ShadowActivity.IntentForResult splash = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(1, splash.requestCode);
        assertEquals(44, splash.intent.getIntExtra("setInitialKvp", -1));
    }
}
