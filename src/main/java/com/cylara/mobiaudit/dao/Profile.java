/*
 * Holds one account's login data and server url, with a cookie store that is kept only in memory.
 * isMAJ compares the url's host with the host of the job board url from resources.
 */
package com.cylara.mobiaudit.dao;

import android.net.Uri;

import com.QuanoTo.R;
import com.cylara.mobiaudit.AppConfig;

import org.apache.http.client.CookieStore;

/**
 * A shopper's account at a provider's server.
 */
public class Profile {
	/**
	 * Null until setId is called; the constructor doesn't set it.
	 */
	private String id;
	private String username;
	private String password;
	private String url;
	private String identityAlias;
	private boolean mobalyticsDemo;
	// The session's cookies; not saved.
	private transient CookieStore cookieStore;

	/**
	 * The id, identity alias and cookie store start as null, and the demo flag starts false.
	 */
	public Profile(String username, String password, String url) {
		this.username = username;
		this.password = password;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getIdentityAlias() {
		return identityAlias;
	}

	public void setIdentityAlias(String identityAlias) {
		this.identityAlias = identityAlias;
	}

	public boolean isMobalyticsDemo() {
		return mobalyticsDemo;
	}

	public void setMobalyticsDemo(boolean mobalyticsDemo) {
		this.mobalyticsDemo = mobalyticsDemo;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * True for the job board's profile: its server is the job board's host.
	 */
	public boolean isMAJ() {
		// Hosts are compared ignoring case, and scheme, port and path play no part; a url with no
		// host gives false. It needs the AppConfig context to read the job board url.
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(AppConfig.getContext().getString(R.string.job_board_url)).getHost());
	}
}
