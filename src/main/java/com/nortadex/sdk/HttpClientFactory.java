package com.nortadex.sdk;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.BasicHttpContext;

public class HttpClientFactory {

	/** Client that can be shared between threads and answers the
	 * server's basic-auth challenge with username / api_key*/
	public static HttpClient getThreadSafeClient(String username, String api_key) {
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager());
		client.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(username, api_key));
		return client;
	}

	public static BasicHttpContext getLocalContext() {
		return new BasicHttpContext();
	}

	/** The XFY web API; the system properties xfy.host and xfy.port point it elsewhere */
	public static HttpHost getTargetHost() {
		return new HttpHost(System.getProperty("xfy.host", "203.0.113.10"), Integer.getInteger("xfy.port", 80), "http");
	}
}
