package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import com.QuanoTo.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.model.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not part of the test run): launches MobiAudit under Robolectric against the
 * stub server, logs in with -Dlogin=user:password where given, and prints what the app shows.
 * mvn -q test -Dtest=Start -Dlogin=shopper:secret
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestSupport {

	@Test
	public void start() throws Exception {
		MobiAudit activity = launch();
		report(activity);
		String login = System.getProperty("login");
		if (login != null) {
			String[] account = login.split(":", 2);
			fillLogin(activity, account[0], account[1], "localhost:" + stub().getPort());
			activity.findViewById(R.id.button_save_profile).performClick();
			String loading = activity.getString(R.string.message_loading);
			waitFor(() -> ProfileStore.getInstance().getCount() > 0 || dialogMessage() != null && !loading.equals(dialogMessage()));
			waitFor(() -> !(activity.getCurrentPage() instanceof WebFragment)
					|| shadowOf(webView(activity.getCurrentPage())).getLastLoadedUrl() != null);
			report(activity);
		}
	}

	private static void report(MobiAudit activity) {
		String shown = "page: " + activity.getCurrentPage().getClass().getSimpleName() + ", title: " + activity.getActionBar().getTitle()
				+ ", profiles: " + ProfileStore.getInstance().getCount();
		if (activity.getCurrentPage() instanceof WebFragment) {
			shown += ", loaded: " + shadowOf(webView(activity.getCurrentPage())).getLastLoadedUrl();
		}
		System.out.println(dialogMessage() == null ? shown : shown + ", dialog: " + dialogMessage());
	}
}
