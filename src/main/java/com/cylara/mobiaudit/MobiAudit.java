/*
 * Hosts every page as a fragment in page_container. showPage replaces the current page, either as
 * a start page with no back-stack entry or pushed onto the back stack, and the header's title and
 * back arrow are recomputed after each transaction, back-stack change and resume. refreshHost
 * builds the start page on a fresh launch, and back presses go to a WebFragment page or pop the
 * stack. It also forwards permission results and runs a pending app-ready listener.
 */
package com.cylara.mobiaudit;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.logout.LogoutConfirmListener;

import com.QuanoTo.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.common.HostPage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.listeners.OnAppReadyListener;
import com.cylara.mobiaudit.listeners.PermissionChecker;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.localization.StringResources;
import com.cylara.mobiaudit.settings.AddProfileFragment;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import java.lang.ref.WeakReference;

/**
 * The launcher activity: shows one page at a time in its container, with a back stack, under a
 * header (the action bar) that the pages and their scripts change.
 */
public class MobiAudit extends FragmentActivity {
	public boolean syncOnMyJobs;
	public boolean inboxRequested;
	/**
	 * Held weakly so the activity doesn't keep a checker alive; onRequestPermissionsResult
	 * forwards results to it while it exists.
	 */
	public WeakReference<PermissionChecker> permissionCheckerRef;
	/**
	 * At most one pending listener; checkAppReady clears it before running it.
	 */
	private OnAppReadyListener onAppReadyListener;
	private boolean profilesChanged;
	private boolean majProfileCreated;
	private View progress;
	private View navigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else: checkAppReady below reads the initialized flag, and
		// Profile.isMAJ reads this context.
		AppConfig.setContext(getApplicationContext());
		AppConfig.getInstance().initialize();
		setContentView(R.layout.mobiaudit);
		progress = findViewById(R.id.host_progress);
		navigation = findViewById(R.id.navigation);
		findViewById(R.id.nav_inbox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInbox(false);
			}
		});
		findViewById(R.id.nav_jobs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openJobBoard();
			}
		});
		setHeaderLogoVisible(true);
		// Keeps the title and back arrow right when the stack changes outside showPage, as when
		// closeCurrentPage pops it.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				updateHeader();
			}
		});
		// After recreation the fragment manager restores the pages itself, so the start page is
		// built only on a fresh launch.
		if (savedInstanceState == null) {
			refreshHost();
		}
		checkAppReady();
	}

	/**
	 * Shows the start page anew: the add-profile page without profiles, else the default
	 * profile's inbox.
	 */
	public void refreshHost() {
		// Pops every back-stack entry so the new start page sits alone and the back count is zero,
		// which hides the back arrow.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (ProfileStore.getInstance().getCount() == 0) {
			showPage(new AddProfileFragment(), true);
		} else {
			showInbox(true);
		}
		GeoTrackingService.refresh();
	}

	/**
	 * Shows a page: as the start page, or on top of the current one.
	 */
	public void showPage(Fragment page, boolean asStartPage) {
		// A WebFragment page keeps the progress view until hideProgress is called; for any other
		// page it's hidden here.
		progress.setVisibility(page instanceof WebFragment ? View.VISIBLE : View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		if (asStartPage) {
			// A start page adds no back-stack entry, so closing it with an empty stack finishes
			// the activity.
			fm.beginTransaction().replace(R.id.page_container, page).commit();
		} else {
			fm.beginTransaction().replace(R.id.page_container, page).addToBackStack(null).commit();
		}
		// Commit is asynchronous; running it now lets getCurrentPage in updateHeader see the new
		// page.
		fm.executePendingTransactions();
		updateHeader();
	}

	/**
	 * Bundles the keys WebFragment reads; url and profileId may be null, as showInstructions and
	 * showInbox pass them.
	 */
	public static Bundle webPageArgs(String title, String url, String profileId, boolean sessionNeeded) {
		Bundle args = new Bundle();
		args.putString(WebFragment.ARG_TITLE, title);
		args.putString(WebFragment.ARG_URL, url);
		args.putString(WebFragment.ARG_PROFILE_ID, profileId);
		args.putBoolean(WebFragment.ARG_SESSION_NEEDED, sessionNeeded);
		return args;
	}

	public void showWebPage(Bundle args, boolean asStartPage) {
		WebFragment page = new WebFragment();
		page.setArguments(args);
		showPage(page, asStartPage);
	}

	public Fragment getCurrentPage() {
		return getSupportFragmentManager().findFragmentById(R.id.page_container);
	}

	/**
	 * The title changes only for a HostPage, else the previous one stays. The back arrow shows
	 * whenever the stack isn't empty: an inbox start page gives count 0 and no arrow, and the job
	 * board pushed on top gives 1 and an arrow.
	 */
	private void updateHeader() {
		Fragment page = getCurrentPage();
		if (page instanceof HostPage) {
			setHeaderTitle(((HostPage) page).getTitle());
		}
		setHeaderBackVisible(getSupportFragmentManager().getBackStackEntryCount() > 0);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		updateHeader();
	}

	public void openLogin() {
		showPage(new AddProfileFragment(), false);
	}

	public void navigateToAddProfile(String desc, String url) {
		Bundle args = new Bundle();
		args.putString(AddProfileFragment.ARG_URL_PREFILL_KEY, url);
		AddProfileFragment page = new AddProfileFragment();
		page.setArguments(args);
		showPage(page, false);
	}

	public void showInbox(boolean asStartPage) {
		// With no default profile the inbox opens with a null profile id and a null url.
		Profile profile = ProfileStore.getInstance().getDefaultProfile();
		openProfileInbox(asStartPage, null, profile == null ? null : profile.getId());
	}

	/**
	 * Opens the inbox page of a profile, which becomes the current profile.
	 */
	public void openProfileInbox(boolean asStartPage, String currentProfileId, String profileId) {
		// Looked up before it becomes current; an unknown id gives a null profile and so a null
		// url.
		Profile profile = ProfileStore.getInstance().getProfile(profileId);
		ProfileStore.getInstance().setCurrentProfile(profileId);
		showWebPage(webPageArgs(StringResources.getInstance().getString("title_inbox"),
				profile == null ? null : profile.getUrl(), profileId, true), asStartPage);
	}

	/**
	 * Opens the job board, with the job-board profile's session where there is one.
	 */
	public void openJobBoard() {
		Profile board = null;
		// When several profiles match isMAJ the last one found wins; with none, the page opens
		// with no profile and no session.
		for (Profile profile : ProfileStore.getInstance().getProfiles()) {
			if (profile.isMAJ()) {
				board = profile;
			}
		}
		showWebPage(webPageArgs(getString(R.string.title_job_board), getString(R.string.job_board_url),
				board == null ? null : board.getId(), board != null), false);
	}

	/**
	 * The inbox replaces the add-profile start page rather than going on top of it.
	 */
	public void onFirstProfileAdded() {
		showInbox(true);
	}

	public void onProfileAdded() {
		closeCurrentPage();
	}

	public void setProfilesChanged(boolean profilesChanged) {
		this.profilesChanged = profilesChanged;
	}

	public void setMAJProfileCreated(boolean majProfileCreated) {
		this.majProfileCreated = majProfileCreated;
	}

	/**
	 * Closes the page on top; with none left the activity finishes.
	 */
	public void closeCurrentPage() {
		Fragment page = getCurrentPage();
		// A web page is destroyed before it's popped off.
		if (page instanceof WebFragment) {
			((WebFragment) page).destroy();
		}
		// With an empty back stack the current page is the start page, so the activity closes.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment page = getCurrentPage();
		// A web page handles back itself through goBack; any other page is closed.
		if (page instanceof WebFragment) {
			((WebFragment) page).goBack();
		} else {
			closeCurrentPage();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The header's home button, shown as the back arrow, acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs out the profile of the page on top, asking first where data would be lost.
	 */
	public void logout() {
		Fragment page = getCurrentPage();
		// The profile id is null when the top page isn't a web page or has no profile.
		Profile profile = page instanceof WebFragment ? ((WebFragment) page).getProfile() : null;
		new LogoutConfirmListener(page).confirmLogout(profile == null ? null : profile.getId());
	}

	public void setHeaderTitle(String title) {
		getActionBar().setTitle(title);
	}

	public void setHeaderVisible(boolean visible) {
		if (visible) {
			getActionBar().show();
		} else {
			getActionBar().hide();
		}
	}

	public void setHeaderLogoVisible(boolean visible) {
		ActionBar actionBar = getActionBar();
		actionBar.setLogo(R.drawable.logo);
		actionBar.setDisplayShowHomeEnabled(visible);
		actionBar.setDisplayUseLogoEnabled(visible);
	}

	public void setHeaderBackVisible(boolean visible) {
		getActionBar().setDisplayHomeAsUpEnabled(visible);
	}

	public void setNavigationVisible(boolean visible) {
		navigation.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setMenuVisible(boolean visible) {
		if (visible) {
			openOptionsMenu();
		} else {
			closeOptionsMenu();
		}
	}

	public void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	public void setOnAppReadyListener(OnAppReadyListener listener) {
		onAppReadyListener = listener;
	}

	/**
	 * Runs the waiting listener once the app is ready.
	 */
	public void checkAppReady() {
		// Copied and cleared before the call, so each listener runs once, and one set from inside
		// onAppReady stays pending for the next check.
		OnAppReadyListener listener = onAppReadyListener;
		if (listener != null && AppConfig.getInstance().isInitialized()) {
			onAppReadyListener = null;
			listener.onAppReady();
		}
	}

	public void showInstructions() {
		// Shows HTML from resources with no url, no profile and no session.
		Bundle args = webPageArgs(getString(R.string.title_instructions), null, null, false);
		args.putString(WebFragment.ARG_HTML_CONTENT, getString(R.string.instructions_html));
		showWebPage(args, false);
	}

	public void startTour() {
		AppConfig.getInstance().startTourMode();
		showInbox(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The reference may be unset or cleared, and then only the superclass gets the result.
		PermissionChecker checker = permissionCheckerRef == null ? null : permissionCheckerRef.get();
		if (checker != null) {
			checker.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
