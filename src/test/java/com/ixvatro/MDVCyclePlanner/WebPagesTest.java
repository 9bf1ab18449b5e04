/*
 * Robolectric tests of the three web pages reachable from the main screen. Each test starts the
 * main activity through the MainScreen helper, replays the intent it queued into the page's
 * activity, and reads the WebView's shadow for the loaded URL or data and for its WebViewClient.
 * Links are driven through shouldOverrideUrlLoading and checked by the intents they start. The
 * message-of-the-day links are taken from the live page through link(), so that page must be
 * reachable when the tests run.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.testing.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web pages of the main screen: the message of the day (its close link closes it, its mail
 * link opens a mail chooser), the information page with the version, and the privacy page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Test
	public void messageOfTheDayShowsThePageThatClosesItself() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		// Starting the main screen queues the message of the day as its next activity; that intent
		// is replayed into a fresh MessageOfTheDayActivity so the test holds the screen itself.
		Intent motd = shadowOf(main).getNextStartedActivity();
		MessageOfTheDayActivity screen = Robolectric.buildActivity(MessageOfTheDayActivity.class, motd).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(((CyclePlannerConfig) AppConfig.getInstance()).MessageOfTheDay_URL, url);
		String page;
		// The page is fetched from the URL the WebView loaded, so the links tested are the ones
		// the served page really holds, not ones written into the test.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		WebViewClient client = shadowOf(web).getWebViewClient();

		// True means the WebView does not load the link itself; the mail link instead starts a
		// chooser whose EXTRA_INTENT carries a SENDTO intent with the subject, and the screen
		// stays open.
		assertTrue(client.shouldOverrideUrlLoading(web, link(page, "mailto:")));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Radroutenplaner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(!screen.isFinishing());

		// The first href with the second scheme is the close link; handled the same way, it
		// finishes the screen.
		assertTrue(client.shouldOverrideUrlLoading(web, link(page, "mdv:")));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theMailLinkOfTheMessageOfTheDayWritesToItsAddress() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		MessageOfTheDayActivity screen = Robolectric.buildActivity(MessageOfTheDayActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.web_view);
		String page;
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "mailto:"));
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("feedback@bike-portal.example", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void informationPageAndPrivacyPage() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		// Consumes the message-of-the-day intent the start queued, so the next started activity
		// read below is the one the menu opens.
		shadowOf(main).getNextStartedActivity();
		CyclePlannerConfig config = (CyclePlannerConfig) AppConfig.getInstance();
		// Both values are set before onCreateOptionsMenu builds the menu, so the privacy item
		// exists when the menu is filled.
		config.ShowPrivacyMenuItem = true;
		config.Privacy_URL = "https://www.bike-portal.example/datenschutz.html";
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);

		main.onOptionsItemSelected(menu.getItem(5));
		InfoPage info = Robolectric.buildActivity(InfoPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("v1.0", ((TextView) info.findViewById(R.id.version_text)).getText().toString());
		WebView web = (WebView) info.findViewById(R.id.web_view);
		assertEquals(main.getString(R.string.info_page_html), shadowOf(web).getLastLoadDataWithBaseURL().data);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Each link, whether phone, mail or web, is handed on as an ACTION_VIEW intent that
		// carries the link unchanged as its data.
		for (String link : new String[] {"tel:+497111234567", "mailto:info@bike-portal.example",
				"https://www.bike-portal.example/datenschutz.pdf"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, link));
			Intent view = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}

		main.onOptionsItemSelected(menu.getItem(6));
		// The privacy overlay is put on top through the main looper, so the looper must be idled
		// before getTopOverlay returns it.
		ShadowLooper.idleMainLooper();
		InformationOverlay privacy = (InformationOverlay) main.getTopOverlay();
		String url = shadowOf((WebView) privacy.findViewById(R.id.html_content)).getLastLoadedUrl();
		assertEquals(config.Privacy_URL, url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>Datenschutz</h3>"));
		}
		// The back button removes the overlay, leaving none on top.
		privacy.findViewById(R.id.back_button).performClick();
		assertEquals(null, main.getTopOverlay());
	}

	/**
	 * Returns the first double-quoted href value that begins with scheme. The scheme goes into the
	 * pattern unescaped, which works for the plain letters and colon passed here. Fails with the
	 * scheme as its message when the page has no such link.
	 */
	private static String link(String page, String scheme) {
		Matcher m = Pattern.compile("href=\"(" + scheme + "[^\"]*)\"").matcher(page);
		assertTrue(scheme, m.find());
		return m.group(1);
	}
}
