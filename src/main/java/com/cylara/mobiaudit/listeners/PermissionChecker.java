/*
 * Wraps a permission request for an activity. requestPermissions first checks that some app can
 * take a picture, then either reports ready at once or asks the system. MobiAudit passes the
 * system's answer back to onRequestPermissionsResult, which calls the ready or denied listener.
 * Listeners and request codes must be set before requestPermissions is called.
 */
package com.cylara.mobiaudit.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

/**
 * Asks the user for permissions and tells the listeners how it went; MobiAudit hands it the
 * answer.
 */
public class PermissionChecker {
	private final Activity activity;
	private final String[] permissions;
	private int requestCode;
	/**
	 * A second code whose results are handled the same as those for requestCode.
	 */
	private int secondaryRequestCode;
	private OnAppReadyListener onReadyListener;
	private PermissionDeniedListener onDeniedListener;
	private PermissionDeniedListener onNoAppsListener;

	public PermissionChecker(Activity activity, String[] permissions) {
		this.activity = activity;
		this.permissions = permissions;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setSecondaryRequestCode(int secondaryRequestCode) {
		this.secondaryRequestCode = secondaryRequestCode;
	}

	public void setOnReadyListener(OnAppReadyListener onReadyListener) {
		this.onReadyListener = onReadyListener;
	}

	public void setOnDeniedListener(PermissionDeniedListener onDeniedListener) {
		this.onDeniedListener = onDeniedListener;
	}

	public void setOnNoAppsListener(PermissionDeniedListener onNoAppsListener) {
		this.onNoAppsListener = onNoAppsListener;
	}

	/**
	 * True only when every listed permission is granted; an empty list gives true.
	 */
	public boolean hasPermissions() {
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * No app can take a picture: the no-apps listener; granted already: ready; else the user is asked.
	 */
	public void requestPermissions() {
		// The camera check comes first, so with no camera app no permission is asked for.
		if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) == null) {
			onNoAppsListener.onDenied();
		} else if (hasPermissions()) {
			onReadyListener.onReady();
		} else {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	public void onRequestPermissionsResult(int code, String[] requested, int[] grantResults) {
		// Results for other request codes are ignored.
		if (code != requestCode && code != secondaryRequestCode) {
			return;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				onDeniedListener.onDenied();
				return;
			}
		}
		// An empty result, which the system gives when the request is interrupted, counts as
		// denied.
		if (grantResults.length > 0) {
			onReadyListener.onReady();
		} else {
			onDeniedListener.onDenied();
		}
	}

	public void showMessage(String text, String button) {
		new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(button, null).show();
	}
}
