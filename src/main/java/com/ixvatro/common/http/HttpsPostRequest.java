/*
 * Sends an HTTPS POST with an optional body on a background thread, retrying up to maxRetries
 * times and optionally trusting only the certificates bundled under the assets folder "cert". It
 * follows the same attempt loop, header capture and success or abort reporting as the GET variant,
 * but expects its URL to be set already and adds a Content-Type header and the request body before
 * the response is read.
 */
package com.ixvatro.common.http;

import android.content.res.AssetManager;
import android.os.Build;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * POST implementation using secure connection.
 */
public class HttpsPostRequest extends HttpPostRequest {
	private static final String LOG_TAG = "HTTPS_POST";
	
	@Override
	public void run() {
		boolean success = false;
		int retries = 0;

		setActive(true);

		if (!GlobalDataManager.getInstance().isNetworkAvailable()) {
			setReturnCode(HttpRequest.ERROR_NO_NETWORK_AVAILABLE);
		} else {

			// Each pass is one attempt; a failed attempt pauses 100 ms and tries again until one
			// succeeds or maxRetries passes are used.
			while (!success && retries < maxRetries) {
				HttpsURLConnection conn = null;

				try {

					MDVLogger.d(LOG_TAG, getUrl());

					// The URL is used as is; nothing here generates it from parameters, so it must
					// be set before run.
					URL url = new URL(getUrl());
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					
					// The default is written back to the field, so later attempts and callers also
					// see application/json.
					if (contentType == null)
						contentType = "application/json";

					conn.setRequestProperty("Content-Type", contentType);
					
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
								// Loading with null creates an empty keystore before certificate
								// entries are added; each file name becomes an alias.
								ksTrust.load(null); 
								for(String file : list) {
									try {
										 InputStream inputStream = assetManager.open(spath + "/" + file);
										CertificateFactory cf = CertificateFactory.getInstance("X.509");
										X509Certificate ca = (X509Certificate) cf.generateCertificate(inputStream);
										ksTrust.setCertificateEntry(file, ca);
									} catch (CertificateException e) {
										MDVLogger.w(LOG_TAG, "Certificate problem", e);
									}
									catch (Exception e) {
										MDVLogger.w(LOG_TAG, "Certificate problem", e);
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
							// Rethrowing hands the failure to the loop's general catch, which
							// records ERROR_INTERNAL_CLIENT_ERROR and tries again.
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

					lastServerContact = System.currentTimeMillis();

					if (requestBody != null) {
						// setDoOutput must precede getOutputStream, and the body must be written
						// before headers or the response code are read, since those send the
						// request.
						conn.setDoOutput(true);

						// Write body
						OutputStream os = conn.getOutputStream();
						os.write(requestBody);
						os.flush();
						os.close();
					}

					if (connectionHeaders == null) {
						connectionHeaders = new HashMap<String, String>();
					}

					// Response headers are copied into connectionHeaders, overwriting values left
					// by earlier attempts under the same key.
					if (conn.getHeaderFields() != null) {
						for (String key : conn.getHeaderFields().keySet()) {
							connectionHeaders.put(key,
									conn.getHeaderField(key));
						}
					}

					// Try to connect
					setReturnCode(conn.getResponseCode());
					lastServerContact = System.currentTimeMillis();

					MDVLogger.d(LOG_TAG, "Response code: "
							+ getReturnCode());

					// Only 200 succeeds; any other status keeps the error stream in in and
					// triggers another attempt.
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
					// An unknown host maps to 400, which getError shows with the 4xx texts.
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
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		if (success) {
			// Listeners see return code 0; an exception from the listener sets ERROR_PARSING and
			// aborts, so onAborted follows.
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

	@Override
	public void start() {
		// Unlike the GET variant, start does not mark the request active first, so isActive stays
		// false until the new thread reaches setActive in run.
		Thread t = new Thread(this);
		t.start();
	}
}
