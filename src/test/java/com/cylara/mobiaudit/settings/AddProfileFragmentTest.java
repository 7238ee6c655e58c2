package com.cylara.mobiaudit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.QuanoTo.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.localization.StringResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AddProfileFragmentTest extends AppTestSupport {

	@Test
	public void loginStoresProfileAndOpensItsInbox() throws Exception {
		ActivityController<MobiAudit> controller = Robolectric.buildActivity(MobiAudit.class).setup();
		MobiAudit activity = controller.get();
		fillLogin(activity, "juliette", "motdepasse", "localhost:" + stub().getPort());
		activity.findViewById(R.id.button_save_profile).performClick();
		controller.pause().resume();
		activity.findViewById(R.id.button_save_profile).performClick();
		waitFor(() -> ProfileStore.getInstance().getCount() == 1);
		waitForPage(activity);
		Profile profile = ProfileStore.getInstance().getDefaultProfile();
		assertEquals(stubUrl(), profile.getUrl());
		assertEquals("fr", StringResources.getInstance().getLocale().getCode());
		assertTrue(activity.getCurrentPage() instanceof WebFragment);

		WebFragment inbox = (WebFragment) activity.getCurrentPage();
		activity.openLogin();
		fillLogin(activity, "shopper", "secret", stubUrl());
		((EditText) activity.findViewById(R.id.profileURL)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		waitFor(() -> ProfileStore.getInstance().getCount() == 2);
		assertEquals(inbox, activity.getCurrentPage());
		assertEquals("Profile Created.", AuditLog.pending(ProfileStore.getInstance().getProfiles().get(1).getId()).get(0)[2]);
	}

	@Test
	public void refusedLoginsStoreNoProfile() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = "localhost:" + stub().getPort();
		String[][] cases = {
				{ "shopper", "", url, "Please fill in the user name, the password and the server URL." },
				{ "shopper", "secret", "acme_eu", "The server URL is not valid." },
				{ "shopper", "secret", "localhost:" + closedPort, "Unable to connect to the server. Please try again." },
				{ "shopper", "wrong", url, "Wrong user name or password." },
				{ "blocked", "secret", url, "Your account is blocked. Please contact your provider." },
				{ "locked", "secret", url, "Your account is blocked until you change your password." },
				{ "shopper", "secret", url + "/shop", "The sync failed. Please try again." } };
		MobiAudit activity = launch();
		for (String[] refusal : cases) {
			fillLogin(activity, refusal[0], refusal[1], refusal[2]);
			activity.findViewById(R.id.button_save_profile).performClick();
			waitFor(() -> dialogMessage() != null && !dialogMessage().equals(activity.getString(R.string.message_loading)));
			assertTrue(refusal[2], dialogMessage().startsWith(refusal[3]));
			assertEquals(0, ProfileStore.getInstance().getCount());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			waitFor(() -> dialogMessage() == null);
		}
	}

	@Test
	public void demoButtonAddsDemoProfile() {
		MobiAudit activity = launch();
		activity.findViewById(R.id.button_demo_mode).performClick();
		Profile profile = ProfileStore.getInstance().getDefaultProfile();
		assertTrue(profile.isMobalyticsDemo());
		assertEquals("https://training51.service.example", profile.getUrl());
	}

	@Test
	public void prefilledAndImportedLogins() throws Exception {
		MobiAudit activity = launch();
		activity.navigateToAddProfile("Shop", "acme.example");
		assertEquals("acme.example", ((EditText) activity.findViewById(R.id.profileURL)).getText().toString());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("USERNAME", "shopper").putString("PASSWORD", "secret").putString("URL", stubUrl())
				.putBoolean("KEY_LOGEDIN", true).commit();
		MobiAudit imported = launch();
		waitFor(() -> ProfileStore.getInstance().getCount() == 1);
		waitForPage(imported);
		assertEquals("shopper", ProfileStore.getInstance().getDefaultProfile().getUsername());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("KEY_IMPORTED_IN_MOBIAUDIT", false));
	}

	@Test
	public void certificationsRequiredOpenCertificationPage() throws Exception {
		MobiAudit activity = launch();
		fillLogin(activity, "rookie", "secret", stubUrl());
		activity.findViewById(R.id.button_save_profile).performClick();
		waitFor(() -> activity.getCurrentPage() instanceof WebFragment);
		assertEquals(0, ProfileStore.getInstance().getCount());
		String ids = bridge(activity.getCurrentPage()).getCertificationIds("GIGSPOT_APP_GUID_54321");
		assertNotNull(ids);
		assertTrue(ids, ids.contains("\"MspID\":\"M1\"") && ids.contains("C10,C11"));
		assertNull(bridge(activity.getCurrentPage()).getCertificationIds("other"));
	}
}
