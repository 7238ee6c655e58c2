/*
 * Checks logout from the page's script bridge in three cases: while a sync runs, with nothing left
 * to sync, and with unsynced log entries. Each test starts on the inbox of one stored profile and
 * reads the outcome from the shown dialog, the profile count and the page on top.
 */
package app.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.settings.AddProfileFragment;
import com.cylara.mobiaudit.sync.SyncState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutConfirmListenerTest extends AppTestSupport {

	/**
	 * Stores a profile pointing at the stub server and waits until its page has loaded or shown
	 * the error panel.
	 */
	private MobiAudit openInbox() throws Exception {
		storeProfile("shopper", "secret", stubUrl());
		MobiAudit activity = launch();
		waitForPage(activity);
		return activity;
	}

	@Test
	public void logoutDuringSyncShowsError() throws Exception {
		MobiAudit activity = openInbox();
		// The flag is a field of a shared singleton, so the finally block resets it to keep other
		// tests from seeing a sync in progress.
		SyncState.getInstance().syncing = true;
		try {
			bridge(activity.getCurrentPage()).logout();
			waitFor(() -> dialogMessage() != null);
			assertEquals("A sync is running. Please try again when it has finished.", dialogMessage());
			// The refused logout leaves the single profile in place.
			assertEquals(1, ProfileStore.getInstance().getCount());
		} finally {
			SyncState.getInstance().syncing = false;
		}
	}

	@Test
	public void logoutWithNothingPendingClearsProfiles() throws Exception {
		MobiAudit activity = openInbox();
		bridge(activity.getCurrentPage()).logout();
		waitFor(() -> activity.getCurrentPage() instanceof AddProfileFragment);
		assertEquals(0, ProfileStore.getInstance().getCount());
	}

	@Test
	public void logoutWithPendingDataAsksFirst() throws Exception {
		MobiAudit activity = openInbox();
		String id = ProfileStore.getInstance().getDefaultProfile().getId();
		// One pending entry is enough for logout to ask before removing the profile.
		AuditLog.log(id, "0", "JOB", "Answer saved.");
		// Negative first: the dialog closes and the profile stays (count 1). The second round
		// presses positive, which removes it (count 0) and leaves the add-profile page on top.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			bridge(activity.getCurrentPage()).logout();
			waitFor(() -> dialogMessage() != null);
			assertTrue(dialogMessage().startsWith("This profile has data that has not been synced yet."));
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
			waitFor(() -> dialogMessage() == null);
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 1 : 0, ProfileStore.getInstance().getCount());
		}
		assertTrue(activity.getCurrentPage() instanceof AddProfileFragment);
	}
}
