/*
 * SSLSocketFactory that builds sockets from a TLS context using the supplied trust managers. It
 * switches every SSL socket it returns to TLS 1.1 and 1.2 only and forwards all other calls to the
 * wrapped factory.
 */
package com.ixvatro.common.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory for Android 4 (before Lollipop): TLS 1.1 and 1.2 exist there but are not enabled
 * on new sockets by default. Trusts what the given trust manager factory trusts.
 */
public class TLSSocketFactoryAndroid4 extends SSLSocketFactory {

	/**
	 * setEnabledProtocols replaces the whole list, so older protocols that were enabled by default
	 * are switched off. On a platform that lacks either entry, the call throws
	 * IllegalArgumentException.
	 */
	private static final String[] PROTOCOLS = { "TLSv1.1", "TLSv1.2" };

	private final SSLSocketFactory delegate;

	public TLSSocketFactoryAndroid4(TrustManagerFactory tmf) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; null randomness lets the
		// provider choose its default source.
		context.init(null, tmf.getTrustManagers(), null);
		delegate = context.getSocketFactory();
	}

	private Socket enableTLS(Socket socket) {
		// Sockets that are not SSL pass through unchanged.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; with autoClose set, the underlying socket
		// closes together with the SSL one.
		return enableTLS(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
	}
}
