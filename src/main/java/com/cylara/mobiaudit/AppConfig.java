/*
 * Keeps app-wide state in a lazily created singleton, which holds the initialized and tour-mode
 * flags, and in one static context field, and reads build values from BuildConfig.
 * MobiAudit.onCreate sets the context and calls initialize before its pages run.
 */
package com.cylara.mobiaudit;

import android.content.Context;

import com.QuanoTo.BuildConfig;

/**
 * App-wide settings: the application context that MobiAudit hands over, the build's values, and
 * whether the app is initialized and in tour mode.
 */
public class AppConfig {
	/**
	 * Created on the first getInstance call, which is synchronized so two threads can't each make
	 * one.
	 */
	private static AppConfig instance;
	private static Context context;
	private boolean initialized;
	private boolean tourMode;

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return getAppContext();
	}

	public void initialize() {
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void resetTourMode() {
		tourMode = false;
	}

	public void startTourMode() {
		tourMode = true;
	}

	public static boolean isTourMode() {
		return getInstance().tourMode;
	}

	public static int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	public static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	public static boolean isDebugBuild() {
		return BuildConfig.DEBUG;
	}

	public static boolean isWebViewDebug() {
		return isDebugBuild();
	}

	/**
	 * The build flavor's name followed by a slash.
	 */
	public static String getProviderPath() {
		return BuildConfig.FLAVOR + "/";
	}
}
