/*
 * Helpers for building intents: one adds an output uri with write access, and the others expand an
 * intent into one explicit copy for each matching activity.
 */
package com.cylara.mobiaudit.messages.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylara.mobiaudit.AppConfig;

import java.util.List;

public class IntentUtils {

	public static void putOutputUri(Intent intent, Uri uri) {
		// EXTRA_OUTPUT is the extra that AudioHandler reads for its output path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Adds one explicit copy of the intent for each activity that handles it.
	 */
	public static void addResolvedIntents(List<Intent> list, Intent intent) {
		addResolved(list, intent, null);
	}

	/**
	 * The same, leaving the app's own activities out.
	 */
	public static void addOtherResolvedIntents(List<Intent> list, Intent intent) {
		addResolved(list, intent, AppConfig.getContext().getPackageName());
	}

	private static void addResolved(List<Intent> list, Intent intent, String leftOutPackage) {
		for (ResolveInfo info : AppConfig.getContext().getPackageManager().queryIntentActivities(intent, 0)) {
			String packageName = info.activityInfo.packageName;
			// A null leftOutPackage matches no package name, so every activity is kept.
			if (!packageName.equals(leftOutPackage)) {
				// Each copy names one component, so it opens only that activity.
				Intent copy = new Intent(intent);
				copy.setComponent(new ComponentName(packageName, info.activityInfo.name));
				list.add(copy);
			}
		}
	}
}
