/*
 * Reads and writes inbox values in the default shared preferences through one eagerly created
 * instance. Each call looks the preferences up again from the AppConfig context.
 */
package com.cylara.mobiaudit.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.AppConfig;

/**
 * What the last login's inbox told: language, country and server URL, kept in the preferences.
 */
public class InboxStore {
	private static final InboxStore instance = new InboxStore();

	public static InboxStore getInstance() {
		return instance;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppConfig.getAppContext());
	}

	public void setCountry(String country) {
		// apply writes in the background, but a read right after it already sees the new value.
		preferences().edit().putString("inbox_country", country).apply();
	}

	public void setUrl(String url) {
		preferences().edit().putString("inbox_url", url).apply();
	}

	public void setLanguage(String language) {
		preferences().edit().putString("inbox_language", language).apply();
	}

	/**
	 * Null when never set.
	 */
	public String getLanguage() {
		return preferences().getString("inbox_language", null);
	}

	/**
	 * False when the key was never written.
	 */
	public boolean isPermissionRequestSkipped() {
		return preferences().getBoolean("permission_request_skipped", false);
	}
}
