package com.cylara.mobiaudit.sync;

public class SyncState {
	private static final SyncState instance = new SyncState();
	// True while a sync runs.
	public volatile boolean syncing;

	public static SyncState getInstance() {
		return instance;
	}
}
