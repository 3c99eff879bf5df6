/*
 * Wraps HttpURLConnection for blocking requests: request opens a connection, sets timeouts and
 * optional headers, writes an optional UTF-8 body and returns the whole response body via readAll;
 * get is the variant that turns errors into an empty string.
 */
package com.dalrolia.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ServiceHelper {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/** GET url + param; the body, or "" when the request fails. */
	public static String get(String url, String param, String contentType) {
		try {
			// param is appended as-is, so it must carry its own "?" or "&".
			return request("GET", url + param, null, contentType, null);
		} catch (IOException e) {
			// getInputStream also throws for HTTP error statuses, so those give "" too.
			return "";
		}
	}

	/** One HTTP request; body is sent when not null, authorization as the Authorization header when not null. */
	public static String request(String method, String url, String body, String contentType, String authorization)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			if (authorization != null)
				conn.setRequestProperty("Authorization", authorization);
			if (body != null) {
				// Must be set before getOutputStream, which otherwise refuses to give a stream.
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(readAll(in), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Copies until read returns -1; the stream is not closed here, the caller still owns it.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
