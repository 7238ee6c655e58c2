/*
 * Starts or stops this service so that it runs only while ProfileStore holds at least one profile.
 */
package com.cylara.mobiaudit.tracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.model.ProfileStore;

/**
 * The tracking service: it runs while any profile exists.
 */
public class GeoTrackingService extends Service {

	/**
	 * Can be called after each profile change: starting a running service or stopping a stopped
	 * one has no further effect.
	 */
	public static void refresh() {
		Context context = AppConfig.getAppContext();
		Intent intent = new Intent(context, GeoTrackingService.class);
		if (ProfileStore.getInstance().getCount() > 0) {
			context.startService(intent);
		} else {
			context.stopService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start and stop the service, not bind to it.
		return null;
	}
}
