/*
 * Callback run when a permission or a needed app is missing.
 */
package com.cylara.mobiaudit.listeners;

public interface PermissionDeniedListener {
	void onDenied();
}
