package com.cylara.mobiaudit.inbox;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.localization.StringResources;

public class InboxProfileHandler {

	/**
	 * Opens the certification page when the inbox asks for certifications and returns true; else
	 * returns false and the login goes on.
	 */
	public static boolean handleInbox(Fragment fragment, Profile profile, Inbox inbox) {
		Inbox.Certifications certifications = inbox.getCertificationsRequired();
		if (certifications == null) {
			return false;
		}
		Bundle args = MobiAudit.webPageArgs(StringResources.getInstance().getString("title_certifications"),
				profile.getUrl() + "/certifications", null, false);
		args.putString("ARG_CERT_MSP", certifications.mspId);
		args.putString("ARG_CERT_IDS", certifications.certificationIds);
		((MobiAudit) fragment.getActivity()).showWebPage(args, false);
		return true;
	}
}
