package com.cylara.mobiaudit.common;

/**
 * Where a page stands among the app's screens.
 */
public interface ScreenLifecycle {
	default int getFragmentOrder() {
		return 0;
	}

	default int getSectionId() {
		return 0;
	}
}
