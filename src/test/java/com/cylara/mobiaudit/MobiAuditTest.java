package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.QuanoTo.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.listeners.OnAppReadyListener;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobiAuditTest extends AppTestSupport {

	@Test
	public void startsOnAddProfileWithoutProfiles() {
		MobiAudit activity = launch();
		assertTrue(activity.getCurrentPage() instanceof AddProfileFragment);
		assertEquals("Add Profile", activity.getActionBar().getTitle());
	}

	@Test
	public void startsOnInboxOfStoredProfile() throws Exception {
		storeProfile("shopper", "secret", stubUrl());
		MobiAudit activity = launch();
		waitForPage(activity);
		assertTrue(activity.getCurrentPage() instanceof WebFragment);
		assertEquals("Inbox", activity.getActionBar().getTitle());
	}

	@Test
	public void backNotHandledByPageClosesIt() throws Exception {
		MobiAudit activity = launch();
		activity.showInstructions();
		WebFragment page = (WebFragment) activity.getCurrentPage();
		activity.onBackPressed();
		bridge(page).backNotHandled();
		assertTrue(activity.getCurrentPage() instanceof AddProfileFragment);
	}

	@Test
	public void scriptChangesHeaderAndNavigation() {
		MobiAudit activity = launch();
		activity.showInstructions();
		bridge(activity.getCurrentPage()).setHeaderTitle("Shop 42");
		bridge(activity.getCurrentPage()).setNavigationVisible(true);
		assertEquals("Shop 42", activity.getActionBar().getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
	}

	@Test
	public void appReadyListenerRunsOnce() {
		MobiAudit activity = launch();
		final int[] runs = new int[1];
		activity.setOnAppReadyListener(new OnAppReadyListener() {
			@Override
			public void onAppReady() {
				runs[0]++;
			}
		});
		activity.checkAppReady();
		activity.checkAppReady();
		assertEquals(1, runs[0]);
	}
}
