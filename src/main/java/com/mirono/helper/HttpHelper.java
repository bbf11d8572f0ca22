/*
 * Stateless singleton in which every call opens its own connection with fixed timeouts, optionally
 * writes a JSON body, and returns the whole response as a UTF-8 string. doGet, doDelete and the
 * two-argument post are thin wrappers around post with an explicit method.
 */
package com.mirono.helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Talks to the app's server over HttpURLConnection. Bodies are sent as JSON text, and the
 * response body comes back as text for error statuses too, so Api.checkError can read it.
 */
public class HttpHelper {
	private static final HttpHelper instance = new HttpHelper();

	public static HttpHelper getInstance() {
		return instance;
	}

	public String doGet(String url) throws Exception {
		return post(url, null, "GET");
	}

	public String doDelete(String url) throws Exception {
		return post(url, null, "DELETE");
	}

	public String post(String url, String body) throws Exception {
		return post(url, body, "POST");
	}

	/**
	 * A null body sends the request without one.
	 */
	public String post(String url, String body, String method) throws Exception {
		HttpURLConnection c = open(url, method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// For statuses from 400 up, getInputStream would throw, so the body is read from the error
		// stream instead. A 404 page, for example, comes back as text rather than as an exception.
		InputStream in = c.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? c.getInputStream() : c.getErrorStream();
		try {
			// getErrorStream can be null when the server sent no body, and that case gives "".
			return in == null ? "" : IOUtils.toString(in, "UTF-8");
		} finally {
			// Disconnects after the body is read, and also when reading fails.
			c.disconnect();
		}
	}

	public InputStream getStream(String url) throws Exception {
		// The caller owns this stream and must close it; the connection is not disconnected here,
		// and an error status makes getInputStream throw.
		return open(url, "GET").getInputStream();
	}

	/**
	 * Spaces are encoded here, since some callers append raw text to the query.
	 */
	private HttpURLConnection open(String url, String method) throws Exception {
		// Other characters pass through unchanged; for example "a b" becomes "a%20b".
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		c.setRequestMethod(method);
		// 15 s are allowed to connect and 30 s between reads; exceeding either throws.
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		return c;
	}
}
