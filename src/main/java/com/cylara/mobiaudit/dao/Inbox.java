package com.cylara.mobiaudit.dao;

/**
 * The server's answer to a login: the account's details and what it still asks for.
 */
public class Inbox {
	private InboxDetails inboxDetails;
	private Certifications certificationsRequired;

	public InboxDetails getInboxDetails() {
		return inboxDetails;
	}

	public Certifications getCertificationsRequired() {
		return certificationsRequired;
	}

	public static class InboxDetails {
		public String language;
		public String country;
	}

	public static class Certifications {
		public String mspId;
		public String certificationIds;
	}
}
