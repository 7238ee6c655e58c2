package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.util.HttpRequest;
import com.google.gson.Gson;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Signs a profile in at its server, sending along the AuditLog entries waiting for sync.
 */
public class ProfileSyncer {

	public static String sync(Profile profile) {
		return sync(profile, null);
	}

	/**
	 * Returns the server's answer, or null when none came. Without a store the profile gets a new
	 * one, which then holds the session cookie.
	 */
	public static String sync(Profile profile, CookieStore cookieStore) {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
			profile.setCookieStore(cookieStore);
		}
		SyncState.getInstance().syncing = true;
		try {
			List<String[]> entries = AuditLog.pending(profile.getId());
			HttpRequest request = new HttpRequest();
			request.setUrl(profile.getUrl() + "/login");
			request.setData("username=" + encode(profile.getUsername()) + "&password=" + encode(profile.getPassword())
					+ "&log=" + encode(new Gson().toJson(entries)));
			request.setCookieStore(cookieStore);
			String result = request.execute();
			if (result != null && request.getStatusCode() < 400 && !result.contains("authenticationFailure")) {
				AuditLog.drop(profile.getId(), entries.size());
			}
			return result;
		} finally {
			SyncState.getInstance().syncing = false;
		}
	}

	/**
	 * Signs in again on a fresh store; returns it, now the profile's, or null when refused.
	 */
	public static CookieStore refreshSession(Profile profile) {
		CookieStore cookieStore = new BasicCookieStore();
		String result = sync(profile, cookieStore);
		if (result == null || result.contains("authenticationFailure")) {
			return null;
		}
		profile.setCookieStore(cookieStore);
		return cookieStore;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
