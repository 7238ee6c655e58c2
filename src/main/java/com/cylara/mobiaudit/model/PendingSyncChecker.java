package com.cylara.mobiaudit.model;

public class PendingSyncChecker {
	private static final PendingSyncChecker instance = new PendingSyncChecker();

	public static PendingSyncChecker getInstance() {
		return instance;
	}

	/**
	 * True while the profile has log entries that no sync has sent yet.
	 */
	public boolean hasPending(String profileId) {
		return !AuditLog.pending(profileId).isEmpty();
	}
}
