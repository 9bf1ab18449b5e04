/*
 * Before each test a JDK HttpServer starts on a free loopback port and echoes back the method, the
 * query and the body; it is stopped after each test. Requests are executed through `run()` on the
 * test thread, so the listener fills `events` in call order.
 */
package com.ixvatro.common.http;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.util.GlobalDataManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private HttpServer server;
	private String url;
	private final List<String> events = new ArrayList<String>();

	private final IHttpListener listener = new IHttpListener() {
		@Override
		public void onResponseReceived(HttpRequest request) {
			try {
				// `getResponseAsString` can throw a checked exception, which is rethrown unchecked
				// so the test fails.
				events.add("response " + request.getResponseAsString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onAborted(HttpRequest request) {
			events.add("aborted");
		}

		@Override
		public void onContentUpdate(HttpRequest request) {
		}
	};

	@Before
	public void startServer() throws Exception {
		GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the method, the query and the request body.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The query is null when the URL has none, which gives "POST null …". An empty body
			// leaves a trailing space, as in "GET name_sf=Stuttgart ".
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
					+ new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/efa";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndPostReachAPlainHttpServer() {
		new HttpGetRequest(url + "?name_sf=Stuttgart", listener).run();
		new HttpPostRequest(url, "{\"a\":1}", listener).run();
		assertEquals("response GET name_sf=Stuttgart ", events.get(0));
		assertEquals("response POST null {\"a\":1}", events.get(1));
	}

	@Test
	public void cancelByIdAbortsOnlyAnActiveRequest() {
		HttpRequest request = new HttpGetRequest(url, listener);
		// A request that has not been made active is not aborted by `cancelRequest`.
		HttpRequestManager.getInstance().cancelRequest(request.getRequestID());
		assertEquals(0, events.size());

		request.setActive(true);
		// Once active, cancelling calls `onAborted` and clears the active flag.
		HttpRequestManager.getInstance().cancelRequest(request.getRequestID());
		assertEquals("aborted", events.get(0));
		assertEquals(false, request.isActive());
	}
}
