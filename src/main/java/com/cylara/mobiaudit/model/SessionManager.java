package com.cylara.mobiaudit.model;

import android.webkit.CookieManager;

public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * A new login session: the web view's stale cookies are dropped.
	 */
	public void startSession() {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
