/*
 * Reads a stored login profile from the default SharedPreferences and records whether that profile
 * has been imported.
 */
package com.ixravan.mobalyticsca;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ProfilePreferences {

    private final Context context;

    public ProfilePreferences(Context context) {
        this.context = context;
    }

    public MobalyticsProfile loadProfile() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        MobalyticsProfile profile = new MobalyticsProfile();
        profile.setUsername(defaultSharedPreferences.getString("USERNAME", null));
        // The username decides whether a profile exists: without a stored USERNAME, null is
        // returned even if other keys are set; missing boolean keys default to false.
        if(profile.getUsername() == null) {
            return null;
        }
        profile.setPassword(defaultSharedPreferences.getString("PASSWORD", null));
        profile.setUrl(defaultSharedPreferences.getString("URL", null));
        profile.setLogedIn(defaultSharedPreferences.getBoolean("KEY_LOGEDIN", false));
        profile.setImported(defaultSharedPreferences.getBoolean("KEY_IMPORTED_IN_MOBIAUDIT", false));
        return profile;
    }

    /**
     * apply() writes to disk asynchronously, but later reads of the same preferences already see
     * the new flag.
     */
    public void setImported(boolean imported) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        edit.putBoolean("KEY_IMPORTED_IN_MOBIAUDIT", imported);
        edit.apply();
    }

}
