package com.cylara.mobiaudit.listeners;

/**
 * Called when the app is ready (MobiAudit.checkAppReady) or when the permissions asked for are
 * granted (PermissionChecker); a listener overrides the call it waits for.
 */
public interface OnAppReadyListener {
	default void onAppReady() {
	}

	default void onReady() {
	}
}
