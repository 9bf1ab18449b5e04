/*
 * Runs an HTTPS GET or HEAD request on a background thread with a bounded number of attempts,
 * optionally trusting only the X.509 certificates bundled under the assets folder "cert". Each
 * attempt builds the URL if none is set, configures the connection, copies the response headers
 * into connectionHeaders for getConnectionHeader, and keeps the response stream in the inherited
 * field in. After the loop, a success is handed to onResponseReceived with the return code reset
 * to 0, while any failure ends in abort, which calls onAborted.
 */
package com.ixvatro.common.http;

import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * GET implementation using secure connection. If configured, only the
 * certificates bundled in the assets folder "cert" are trusted.
 */
public class HttpsGetRequest extends HttpGetRequest {
	public HttpsGetRequest() {

		super();

		initBasicAuthentication();
	}

	public HttpsGetRequest(HashMap<String, String> getMap) {
		super();

		// A null map keeps the default empty parameter map inherited from HttpRequest.
		if (getMap != null)
			setAdditionalParameters(getMap);

		initBasicAuthentication();
	}

	public HttpsGetRequest(String url, IHttpListener callback) {
		super();

		// With the URL set here, run never calls generateUrl, so no base URL is needed.
		setUrl(url);
		setHttpListener(callback);

		initBasicAuthentication();
	}

	/**
	 * Get the value of an HTTP connection header.
	 * 
	 * @param key
	 *            the key to be requested
	 * @return the header value or <b>null</b>
	 */
	@Override
	public String getConnectionHeader(String key) {
		// Headers captured during the last attempt take precedence; otherwise the lookup falls
		// back to the superclass.
		if (connectionHeaders != null && connectionHeaders.containsKey(key))
			return connectionHeaders.get(key);

		return super.getConnectionHeader(key);
	}

	@Override
	public void run() {
		boolean success = false;
		int retries = 0;

		setActive(true);

		// Without a network the attempt loop is skipped entirely and the request ends through
		// abort with ERROR_NO_NETWORK_AVAILABLE.
		if (!GlobalDataManager.getInstance().isNetworkAvailable()) {
			setReturnCode(HttpRequest.ERROR_NO_NETWORK_AVAILABLE);
		} else {

			// Each pass is one attempt; with maxRetries 3 at most three connections are opened,
			// and with 0 none, leaving the return code at its initial -1 when abort runs.
			while (!success && retries < maxRetries) {
				HttpsURLConnection conn = null;

				try {

					// The generated URL is stored, so later attempts reuse it; generateUrl throws
					// IllegalArgumentException when no base URL is set, which the final catch
					// turns into ERROR_INTERNAL_CLIENT_ERROR.
					if (getUrl() == null)
						setUrl(generateUrl());

					MDVLogger.d(getLogTag(), getUrl());

					URL url = new URL(getUrl());
					conn = (HttpsURLConnection) url.openConnection();

					if (isHeadRequest) {
						conn.setRequestMethod("HEAD");
					}

					if (AppConfig.getInstance().Https_AllowOnlyTrustedCertificates) {
						try {
							AssetManager assetManager = GlobalDataManager.getInstance().getContext().getAssets();
							String spath = "cert";
							String [] list = assetManager.list(spath);
							
							// An empty cert folder leaves the platform's default trust in place.
							if (list.length > 0) {
								// Trust only the certificates bundled in the assets
								TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
								KeyStore ksTrust = KeyStore.getInstance(KeyStore.getDefaultType());
								// Loading with null creates an empty keystore, which must happen
								// before any entry can be added.
								ksTrust.load(null); 
								for(String file : list) {
									try {
										InputStream inputStream = assetManager.open(spath + "/" + file);
										CertificateFactory cf = CertificateFactory.getInstance("X.509");
										X509Certificate ca = (X509Certificate) cf.generateCertificate(inputStream);
										// The file name becomes the alias; a file that fails to
										// load is logged and skipped, so the remaining
										// certificates still count.
										ksTrust.setCertificateEntry(file, ca);
									} catch (CertificateException e) {
										MDVLogger.w(getLogTag(), "Certificate problem", e);
									}
									catch (Exception e) {
										MDVLogger.w(getLogTag(), "Certificate problem", e);
									}
								}
								tmf.init(ksTrust);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									final SSLContext sslContext = SSLContext.getInstance("TLS");
									sslContext.init(null, tmf.getTrustManagers(), null);
									conn.setSSLSocketFactory(sslContext.getSocketFactory());
								} else {
									conn.setSSLSocketFactory(new TLSSocketFactoryAndroid4(tmf));
								}
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							// Rethrowing lets the loop's general catch record
							// ERROR_INTERNAL_CLIENT_ERROR and try again.
							throw e;
						}
					}

					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(CONNECTION_TIMEOUT);

					if (additionalHeaderFields != null) {

						for (Map.Entry<String, String> entry : additionalHeaderFields
								.entrySet()) {
							conn.setRequestProperty(entry.getKey(),
									entry.getValue());
						}
					}

					if (basicAuthUser != null && basicAuthPassword != null) {

						// Add login credentials

						String userAndPassword = basicAuthUser + ":"
								+ basicAuthPassword;
						// NO_WRAP keeps the encoded credentials free of line breaks, as a header
						// value needs.
						String encoded = Base64.encodeToString(
								userAndPassword.getBytes("UTF-8"), Base64.NO_WRAP);
						
						conn.setRequestProperty("Authorization", "Basic "
								+ encoded);

					}

					lastServerContact = System.currentTimeMillis();

					if (connectionHeaders == null) {
						connectionHeaders = new HashMap<String, String>();
					}

					// Reading the header fields makes the connection send the request, so every
					// request property must be set before this point.
					if (conn.getHeaderFields() != null) {
						for (String key : conn.getHeaderFields().keySet()) {
							connectionHeaders.put(key,
									conn.getHeaderField(key));
						}
					}

					// Try to connect
					setReturnCode(conn.getResponseCode());
					lastServerContact = System.currentTimeMillis();

					MDVLogger.d(getLogTag(), "Response code: "
							+ getReturnCode());

					// Only 200 counts as success; any other status, such as 204 or 404, keeps the
					// error stream and leads to another attempt.
					if (getReturnCode() == 200) {
						in = conn.getInputStream();
						lastServerContact = System.currentTimeMillis();
						success = true;
					} else
						in = conn.getErrorStream();

				} catch (MalformedURLException e) {
					setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					setReturnCode(HttpRequest.ERROR_TIMEOUT);
				} catch (SocketException e) {
					setReturnCode(HttpRequest.ERROR_NO_NETWORK_AVAILABLE);
					e.printStackTrace();
				} catch (UnknownHostException e) {
					// An unknown host is reported as 400, which getError groups with the 4xx
					// messages.
					setReturnCode(HttpURLConnection.HTTP_BAD_REQUEST);
					e.printStackTrace();
				} catch (IOException e) {
					setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				} catch(Exception e) {
					setReturnCode(HttpRequest.ERROR_INTERNAL_CLIENT_ERROR);
					e.printStackTrace();
				}

				retries++;

				if (!success) {
					// On failure wait a bit before retrying
					try {
						// The 100 ms pause also follows the last failed attempt, delaying abort
						// slightly.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		if (success) {
			// Listeners see 0 rather than 200 on success; if the listener throws, the code becomes
			// ERROR_PARSING and abort notifies onAborted.
			setReturnCode(0);

			if (getHttpListener() != null) {
				try {
					getHttpListener().onResponseReceived(this);
				} catch (Throwable e) {
					e.printStackTrace();
					setReturnCode(HttpRequest.ERROR_PARSING);
					abort();
				}
			}
		} else
			abort();

		setActive(false);

		try {
			if (in != null)
				in.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Starts a new request for the generated URL on its own thread.
	 */
	@Override
	public void start() {
		// Marks this instance active and runs it on a new thread.
		setActive(true);

		// Because the flag is set before the thread starts, isActive is already true when start
		// returns.
		new Thread(this).start();
	}
}
