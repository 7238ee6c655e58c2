/*
 * Keeps the list of profiles in memory and writes the whole list back as JSON to the "profiles"
 * preferences after each change that goes through this class. Callers reach one shared instance
 * through getInstance, which rebuilds it from the saved JSON whenever the app context differs from
 * the one it was built with. Lookups go by profile id. The current profile is held only in memory,
 * so after a reload getCurrentProfile falls back to the first profile in the list.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import app.msp.Msp;

import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.dao.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles, kept across restarts in the app's preferences.
 */
public class ProfileStore {
	/**
	 * Tied to one Context: getInstance replaces it when AppConfig reports a different context.
	 */
	private static ProfileStore instance;
	private final Context context;
	private final ArrayList<Profile> profiles;
	/**
	 * Not persisted, so a rebuilt store starts with no current id.
	 */
	private String currentProfileId;

	private ProfileStore(Context context) {
		this.context = context;
		// With no saved JSON, or JSON that Gson reads as null, the store starts with an empty
		// list.
		String json = preferences().getString("profiles", null);
		ArrayList<Profile> saved = json == null ? null
				: new Gson().<ArrayList<Profile>>fromJson(json, new TypeToken<ArrayList<Profile>>() {}.getType());
		profiles = saved == null ? new ArrayList<Profile>() : saved;
	}

	public static synchronized ProfileStore getInstance() {
		Context context = AppConfig.getAppContext();
		// Comparing contexts by reference lets a test that sets a new application context get a
		// store read fresh from that context's preferences.
		if (instance == null || instance.context != context) {
			instance = new ProfileStore(context);
		}
		return instance;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences("profiles", 0);
	}

	private void save() {
		// apply() writes in the background, but the in-memory list already holds the change.
		preferences().edit().putString("profiles", new Gson().toJson(profiles)).apply();
	}

	public void add(Profile profile) {
		profiles.add(profile);
		save();
	}

	/**
	 * Returns the first profile whose id equals the argument; a null id matches no profile, as
	 * long as the stored ids are not null.
	 */
	public Profile getProfile(String id) {
		for (Profile profile : profiles) {
			if (profile.getId().equals(id)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so changes made through it are not saved until some later call here
	 * runs save().
	 */
	public ArrayList<Profile> getProfiles() {
		return profiles;
	}

	public int getCount() {
		return profiles.size();
	}

	public Profile getDefaultProfile() {
		return profiles.isEmpty() ? null : profiles.get(0);
	}

	/**
	 * The profile whose page the host shows, else the default one.
	 */
	public Profile getCurrentProfile() {
		Profile current = getProfile(currentProfileId);
		return current != null ? current : getDefaultProfile();
	}

	public void setCurrentProfile(String id) {
		currentProfileId = id;
	}

	/**
	 * Replaces every entry with a matching id and saves even when none matched; an unknown id adds
	 * nothing.
	 */
	public void saveProfile(String id, Profile profile) {
		for (int i = 0; i < profiles.size(); i++) {
			if (profiles.get(i).getId().equals(id)) {
				profiles.set(i, profile);
			}
		}
		save();
	}

	public void changePassword(String id, String password) {
		Profile profile = getProfile(id);
		if (profile != null) {
			profile.setPassword(password);
			// Drops the stored cookies, so the next sync builds a new cookie store and signs in
			// with the new password.
			profile.setCookieStore(null);
			save();
		}
	}

	public void clearProfiles() {
		profiles.clear();
		// Also forgets the current id, so getCurrentProfile returns null until a profile is added.
		currentProfileId = null;
		save();
	}

	public void setIdentityAlias(String identityAlias) {
		Profile current = getCurrentProfile();
		if (current != null) {
			current.setIdentityAlias(identityAlias);
			save();
		}
	}

	public void setMsps(List<Msp> msps) {
		// Kept in the same preferences file under its own key; nothing in this class reads it
		// back.
		preferences().edit().putString("msps", new Gson().toJson(msps)).apply();
	}
}
