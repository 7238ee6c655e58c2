/*
 * Sends one HTTP request with HttpURLConnection and returns the body as a UTF-8 string. The
 * setters must run before execute: data turns the request into a form-encoded POST, and a cookie
 * store makes execute send that store's cookies for the host and add every Set-Cookie in the
 * answer to it. The status code and message are read during execute. Any failure is kept in the
 * static lastException and makes execute return null.
 */
package com.cylara.mobiaudit.util;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: a GET, or a POST of the data set, with the cookies of a store sent and kept.
 */
public class HttpRequest {
	// The exception of the last request that got no answer.
	public static Exception lastException;
	private String url;
	private String data;
	private CookieStore cookieStore;
	private int statusCode;
	private String statusMessage;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Sends the request and returns the body of the answer, or null when no answer came.
	 */
	public String execute() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s between reads; running past either throws, so
			// execute returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String host = connection.getURL().getHost();
			if (cookieStore != null) {
				// Set whenever a store is given, even if no cookie matches the host and the header
				// ends up empty.
				connection.setRequestProperty("Cookie", cookieHeader(host));
			}
			if (data != null) {
				// Writing a body makes HttpURLConnection send a POST instead of a GET.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(data.getBytes("UTF-8"));
				}
			}
			// Reading the status code is what sends the request and waits for the answer.
			statusCode = connection.getResponseCode();
			statusMessage = connection.getResponseMessage();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The status line is listed under a null key, which equalsIgnoreCase on the
				// literal handles; this skips it.
				if (cookieStore != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						keepCookies(value, host);
					}
				}
			}
			// For status codes of 400 and above the body comes from the error stream, which can be
			// null, and then the result is "".
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				// Stops at end of stream, when read returns -1.
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			// The status fields keep whatever an earlier execute on this object set.
			lastException = e;
			return null;
		}
	}

	/**
	 * Joins the matching cookies as "name=value; name=value". A leading dot is stripped from each
	 * domain, and the host matches it exactly or as a subdomain: host "app.shop.example" matches
	 * ".shop.example" but not "op.example". The cookie path is not checked.
	 */
	private String cookieHeader(String host) {
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : cookieStore.getCookies()) {
			String domain = cookie.getDomain().replaceFirst("^\\.", "");
			if ((host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase()))
					&& !cookie.isExpired(new Date())) {
				header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return header.toString();
	}

	private void keepCookies(String header, String host) {
		for (HttpCookie httpCookie : HttpCookie.parse(header)) {
			BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
			// A cookie with no Domain attribute is kept for the host it came from.
			cookie.setDomain(httpCookie.getDomain() != null ? httpCookie.getDomain() : host);
			cookie.setPath(httpCookie.getPath() != null ? httpCookie.getPath() : "/");
			// HttpCookie reports -1 for a session cookie, which gets no expiry; Max-Age 3600
			// expires one hour ahead, and 0 expires at once, so the next request leaves it out.
			if (httpCookie.getMaxAge() >= 0) {
				cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
			}
			cookieStore.addCookie(cookie);
		}
	}
}
