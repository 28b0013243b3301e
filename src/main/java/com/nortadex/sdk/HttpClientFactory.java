/*
 * Builds Apache HttpClient objects for the XFY web API. getThreadSafeClient registers only an
 * https scheme, backed by the TLS factory below, in a pooled thread-safe connection manager, and
 * stores username and api_key as basic credentials. getTargetHost names where requests go, and
 * getLocalContext gives a fresh context for each request. TLS opens a plain socket, connects it
 * within the connection timeout, then wraps it in a TLS socket that checks the server's name
 * before any request is sent.
 */
package com.nortadex.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpClientFactory {

	/** Client that can be shared between threads and answers the
	 * server's basic-auth challenge with username / api_key, over HTTPS*/
	public static HttpClient getThreadSafeClient(String username, String api_key) {
		SchemeRegistry schemes = new SchemeRegistry();
		// 443 is only the scheme's default port; an http URL finds no registered scheme.
		schemes.register(new Scheme("https", 443, TLS));
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(schemes));
		// AuthScope.ANY offers these credentials to whichever host, port and realm challenges.
		client.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(username, api_key));
		return client;
	}

	public static BasicHttpContext getLocalContext() {
		return new BasicHttpContext();
	}

	/** The XFY web API over HTTPS; the system properties xfy.host and xfy.port point it elsewhere */
	public static HttpHost getTargetHost() {
		// Integer.getInteger falls back to 443 when xfy.port is unset or not a number.
		return new HttpHost(System.getProperty("xfy.host", "203.0.113.10"), Integer.getInteger("xfy.port", 443), "https");
	}

	/** TLS sockets from the platform's trust store that check the server's name, as HTTPS does
	 * (Android's own org.apache.http.conn.ssl.SSLSocketFactory hides HttpClient's) */
	private static final SchemeLayeredSocketFactory TLS = new SchemeLayeredSocketFactory() {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
			if (local != null) {
				socket.bind(local);
			}
			// A connection timeout of 0 in the params means waiting without limit.
			socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			// getHostString keeps the name as given, with no reverse lookup, so the name check
			// below compares the certificate against it.
			return createLayeredSocket(socket, remote.getHostString(), remote.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			// The last argument, true, closes the plain socket along with the TLS one.
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters check = tls.getSSLParameters();
			// Without this, the handshake accepts any certificate the trust store trusts, whatever
			// name it was issued for.
			check.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(check);
			// The handshake runs here so that certificate and name failures come out of
			// connectSocket as an IOException, not at the first read.
			tls.startHandshake();
			return tls;
		}

		public boolean isSecure(Socket socket) {
			return true;
		}
	};
}
