package org.quarorex.util.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The one HTTP session of the app: a client shared by all threads, its cookie store and the
 * headers sent with every request, so a login holds for all later requests.
 */
public class HttpSessionManager {

	private static HttpSessionManager instance = null;

	private final CookieStore cookieStore = new BasicCookieStore();
	private final Map<String, String> defaultHeaders = new ConcurrentHashMap<String, String>();
	private final DefaultHttpClient client;

	private HttpSessionManager() {
		PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
		connections.setDefaultMaxPerRoute(8);
		client = new DefaultHttpClient(connections);
		client.setCookieStore(cookieStore);
	}

	public static synchronized HttpSessionManager getInstance() {
		if (instance == null) {
			instance = new HttpSessionManager();
		}
		return instance;
	}

	public void addDefaultHeader(String name, String value) {
		defaultHeaders.put(name, value);
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * The live map: removing a name here stops it being sent.
	 */
	public Map<String, String> getDefaultHeaders() {
		return defaultHeaders;
	}

	public HttpClient getHttpClient() {
		return client;
	}
}
