/*
 * Builds a one-leg trip from two Odv places and selects it with a TRIP_SELECTED command, so the
 * main screen shows its details overlay. Each press of the share button builds a fresh choice
 * dialog. Because of that, installing the package com.whatsapp between two presses adds a third
 * entry. Choosing an entry starts an activity, which is taken from the started-activity queue. The
 * mail entry's chooser must wrap a SEND intent with subject and text, and the other entries' text
 * must begin with that subject.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.testing.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sharing a trip from its details: the sharing providers are offered (WhatsApp only where it is
 * installed), and the e-mail chooser gets the trip's text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTripTest {

	@Test
	public void shareOffersTheProvidersAndMailsTheTrip() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		Command select = new Command("TRIP_SELECTED");
		select.setParameter("TRIP", trip());
		// The command is passed straight to `onCommandTriggered` with no source. The trip travels
		// in the command's "TRIP" parameter.
		main.onCommandTriggered(null, select);

		main.getTopOverlay().findViewById(R.id.share_button).performClick();
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Without the package the list has two entries, with SMS at index 1.
		assertEquals(2, choices.getCount());
		assertEquals(I18n.get("ShareTripSMS"), choices.getItemAtPosition(1));

		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		// Registers the package on the shadow package manager. The next press sees it because the
		// list is rebuilt on every press.
		shadowOf(main.getPackageManager()).installPackage(whatsApp);
		main.getTopOverlay().findViewById(R.id.share_button).performClick();
		choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(3, choices.getCount());
		assertEquals(I18n.get("ShareTripWhatsApp"), choices.getItemAtPosition(2));

		shadowOf(choices).performItemClick(0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject is the header template with <ORIGIN> and <DESTINATION> each replaced by
		// place name, comma and name, for example "Stuttgart, Hauptbahnhof".
		assertEquals(I18n.get("ShareTripsEmailHeader").replace("<ORIGIN>", "Stuttgart, Hauptbahnhof")
				.replace("<DESTINATION>", "Esslingen, Marktplatz"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Stuttgart, Hauptbahnhof - Esslingen, Marktplatz"));
		// The text must contain a length given in parentheses and ending in km.
		assertTrue(text, text.contains(" km)"));

		// the SMS app and WhatsApp get the trip with its header too
		for (int i = 1; i <= 2; i++) {
			main.getTopOverlay().findViewById(R.id.share_button).performClick();
			shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(i);
			Intent sent = shadowOf(main).getNextStartedActivity();
			// Some entries wrap their SEND intent in a chooser and others start it directly.
			// Unwrapping makes both kinds checked the same way.
			if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
				sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(mail.getStringExtra(Intent.EXTRA_SUBJECT)));
		}
	}

	/**
	 * Both places use coordinates of the "MRCV" map. The route holds just the two end points, and
	 * the leg gets mot 107.
	 */
	private static Trip trip() {
		Odv from = new Odv(1022224, 5761562);
		from.setPlaceName("Stuttgart");
		from.setName("Hauptbahnhof");
		Odv to = new Odv(1035000, 5769000);
		to.setPlaceName("Esslingen");
		to.setName("Marktplatz");
		Route route = new Route("MRCV");
		route.addPoint(from.getCoordX(), from.getCoordY());
		route.addPoint(to.getCoordX(), to.getCoordY());
		PartialTrip leg = new PartialTrip();
		leg.setOrigin(from);
		leg.setDestination(to);
		leg.setMot(107);
		leg.setRoute(route);
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		return trip;
	}
}
