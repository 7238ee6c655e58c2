package com.cylara.mobiaudit.model;

import android.content.SharedPreferences;

import com.cylara.mobiaudit.AppConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A profile's log entries, kept until its next sync sends them.
 */
public class AuditLog {

	private static SharedPreferences preferences() {
		return AppConfig.getAppContext().getSharedPreferences("audit_log", 0);
	}

	public static synchronized void log(String profileId, String code, String type, String message) {
		List<String[]> entries = pending(profileId);
		entries.add(new String[] { code, type, message, String.valueOf(System.currentTimeMillis()) });
		store(profileId, entries);
	}

	/**
	 * The entries of that profile that no sync has sent yet: code, type, message and time each.
	 */
	public static synchronized List<String[]> pending(String profileId) {
		String json = preferences().getString(String.valueOf(profileId), null);
		if (json == null) {
			return new ArrayList<String[]>();
		}
		return new ArrayList<String[]>(Arrays.asList(new Gson().fromJson(json, String[][].class)));
	}

	/**
	 * Drops the first entries, those that a sync has sent.
	 */
	public static synchronized void drop(String profileId, int count) {
		List<String[]> entries = pending(profileId);
		store(profileId, entries.subList(Math.min(count, entries.size()), entries.size()));
	}

	private static void store(String profileId, List<String[]> entries) {
		preferences().edit().putString(String.valueOf(profileId), new Gson().toJson(entries)).apply();
	}
}
