package org.quarorex.util.network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.files.DownloadRunnable;

/**
 * Sends every request of the app through the session of HttpSessionManager. A failed request,
 * an HTTP error status included, gives null (or false).
 * <p>
 * The server setting: when the system property {@value #SERVER_PROPERTY} holds a base address
 * such as http://127.0.0.1:8080, each http(s)://HOST/PATH goes to BASE/HOST/PATH instead.
 */
public class Network {

	public static final String SERVER_PROPERTY = "quarorex.server";

	private static String serverBase = null;

	public static void init(WebserviceApplication application) {
		serverBase = System.getProperty(SERVER_PROPERTY);
		if (serverBase != null && serverBase.endsWith("/")) {
			serverBase = serverBase.substring(0, serverBase.length() - 1);
		}
	}

	static String route(String url) {
		if (serverBase == null || serverBase.isEmpty()) {
			return url;
		}
		return url.replaceFirst("^https?://", serverBase + "/");
	}

	/**
	 * Adds the default headers, sends the request and returns the response only for a status
	 * below 400; its entity is still to be read or consumed.
	 */
	private static HttpResponse execute(HttpRequestBase request) throws Exception {
		for (Map.Entry<String, String> header : HttpSessionManager.getInstance().getDefaultHeaders().entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		HttpResponse response = HttpSessionManager.getInstance().getHttpClient().execute(request);
		if (response.getStatusLine().getStatusCode() >= 400) {
			EntityUtils.consume(response.getEntity());
			Log.d("HTTP " + response.getStatusLine().getStatusCode() + " for " + request.getURI());
			return null;
		}
		return response;
	}

	public static SizedStream sendGetRequest(String url) {
		try {
			HttpResponse response = execute(new HttpGet(route(url)));
			if (response == null) {
				return null;
			}
			return new SizedStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
		} catch (Exception e) {
			Log.e("GET failed: " + url, e);
			return null;
		}
	}

	public static HttpPost buildHttpPost(String url, String... namesAndValues) {
		HttpPost post = new HttpPost(route(url));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (Exception e) {
			Log.e("cannot encode form", e);
		}
		return post;
	}

	/**
	 * The response comes with its body already read, so its headers and entity stay usable.
	 */
	public static HttpResponse sendRawPostRequest(HttpPost post) {
		try {
			HttpResponse response = execute(post);
			if (response != null && response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} catch (Exception e) {
			Log.e("POST failed: " + post.getURI(), e);
			return null;
		}
	}

	public static String sendPostRequest(String url, String... namesAndValues) {
		HttpResponse response = sendRawPostRequest(buildHttpPost(url, namesAndValues));
		try {
			return response == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e("cannot read response of " + url, e);
			return null;
		}
	}

	/**
	 * Writes the body to a temporary file beside the target and renames it when complete, so the
	 * target exists only in full. Progress is the fraction received, or -1 with no known length.
	 */
	public static boolean downloadAndSave(DownloadRunnable runnable) {
		if (runnable.getUrl() == null || runnable.getFile() == null) {
			return false;
		}
		File target = runnable.getFile();
		File part = new File(target.getPath() + ".part");
		try {
			HttpResponse response = execute(new HttpGet(route(runnable.getUrl().toExternalForm())));
			if (response == null) {
				return false;
			}
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			long received = 0;
			int lastPercent = -1;
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
					int percent = length > 0 ? (int) (received * 100 / length) : -1;
					if (percent != lastPercent) {
						lastPercent = percent;
						runnable.notifyProgressChange(length > 0 ? (float) received / length : -1);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if ((length >= 0 && received != length) || !part.renameTo(target)) {
				part.delete();
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("download failed: " + runnable.getUrl(), e);
			part.delete();
			return false;
		}
	}
}
