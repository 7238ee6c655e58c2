/*
 * Lets the user add a server profile. It reads a username, password and URL from the form, checks
 * and normalizes the URL, and syncs on a background AsyncTask through ProfileSyncer. The raw
 * response is either turned into an error dialog or parsed with Gson as inbox JSON and stored in
 * InboxStore. Once the hosting MobiAudit activity reports it is ready, the profile is created in
 * ProfileStore. The loginInProgress flag is shared by submit and the task's callbacks, while
 * demoRequested tags the next created profile as a demo; the form can be prefilled from fragment
 * arguments or a stored Mobalytics profile, which may also submit on its own.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.QuanoTo.R;
import com.ixravan.mobalyticsca.MobalyticsProfile;
import com.ixravan.mobalyticsca.ProfilePreferences;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorDialog;
import com.cylara.mobiaudit.common.HostPage;
import com.cylara.mobiaudit.common.LoadingDialog;
import com.cylara.mobiaudit.common.ScreenLifecycle;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.InboxProfileHandler;
import com.cylara.mobiaudit.listeners.OnAppReadyListener;
import com.cylara.mobiaudit.util.HttpRequest;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SessionManager;
import com.cylara.mobiaudit.model.localization.StringResources;
import com.cylara.mobiaudit.sync.ProfileSyncer;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import java.util.UUID;

public class AddProfileFragment extends Fragment implements HostPage, ScreenLifecycle {
	/**
	 * Argument keys read in onCreateView: the URL value goes to SettingsPresenter.bind and the
	 * username value goes straight into the username field.
	 */
	public static String ARG_URL_PREFILL_KEY = "ARG_URL_PREFILL";
	public static String ARG_USERNAME_PREFILL_KEY = "ARG_USERNAME_PREFILL";
	private SettingsPresenter settingsPresenter;
	private boolean tourModeActive;
	/**
	 * Stays null unless the tour branch in onCreateView runs, which is why hideTourModeMessage and
	 * showTourModeMessage check for null.
	 */
	private View tourModeMessage;
	/**
	 * Pixel size from a dimension resource, compared in the global layout listener with how much
	 * height the root has lost.
	 */
	private int hideTourModeThreshold;
	View contentView;
	private boolean loginInProgress = false;
	/**
	 * Kept so onPause can cancel a sync that is still running.
	 */
	private AsyncTask<Void, Void, String> loginTask;
	/**
	 * Set by the demo button and reset by the next createProfile call, so it marks exactly one
	 * profile.
	 */
	private boolean demoRequested;

	/**
	 * Titles come from StringResources by key rather than from the menu XML; onCreateOptionsMenu
	 * must call this before removing the instructions item, because findItem would then return
	 * null and setTitle would throw.
	 */
	private void updateMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_instructions)
				.setTitle(getMyString("R.string.button_instructions"));
		menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_add"));

	}

	/**
	 * The demo button skips submit, validation and the server sync and creates the profile
	 * directly; demoRequested is set just before, so createProfile flags that profile as a demo.
	 */
	private void setupDemoButton(View contentView) {
		View button = contentView.findViewById(R.id.button_demo_mode);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				demoRequested = true;
				createProfile("demo_user", "DEMO_PASSWORD", "https://training51.service.example");
			}
		});
	}

	private void setupSubmitOnEnter(EditText profileURL) {
		profileURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// && binds tighter than ||, so this fires on an Enter key-down event or on the IME
				// Done action; the key-up half of an Enter press is ignored, and repeats are
				// dropped by the flag in submit.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
	}

	/**
	 * e may be null, as from showErrorText; the dialog goes to the activity's fragment manager, so
	 * the fragment must still be attached.
	 */
	private void showError(String text, Exception e) {
		ErrorDialog dialog = ErrorDialog.newInstance();
		dialog.setTitle(getMyString("R.string.title_error"));
		dialog.setMessage(text);
		dialog.setException(e);
		dialog.setButtonText(getMyString("R.string.button_ok"));
		dialog.show(this.getActivity().getSupportFragmentManager(), "message_error");
	}

	/**
	 * Called from the app-ready listener; clearing the flag after createProfile ends the login
	 * that submit started.
	 */
	private void finishAddProfile(String user, String pass, String url) {
		createProfile(user, pass, url);
		loginInProgress = false;
	}

	public static boolean isValidUrl(String url, MobiAudit act) {
		if (!url.matches("^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$")) {
			FragmentManager manager = act.getSupportFragmentManager();
			ErrorDialog dialog = ErrorDialog.newInstance();
			dialog.setTitle(StringResources.getInstance().getString("title_error"));
			dialog.setMessage(StringResources.getInstance().getString("ma_sync_wrong_url"));
			dialog.setButtonText(StringResources.getInstance().getString("R.string.button_ok"));

			dialog.show(manager, "dialog");
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void syncProfile(final String username, final String password, final String url) {
		// Shown before the task starts and dismissed first thing in onPostExecute, or in onPause
		// when the task is cancelled.
		showLoadingDialog(getMyString("R.string.message_loading"));

		loginTask = new AsyncTask<Void, Void, String>() {
			private Profile profile;

			@Override
			protected String doInBackground(Void... params) {
				// Built off the UI thread and kept in the task, so onPostExecute can pass the same
				// object to InboxProfileHandler.
				profile = new Profile(username, password, url);
				return ProfileSyncer.sync(profile);
			}

			@Override
			protected void onPostExecute(String data) {
				AddProfileFragment.this.dismissLoadingDialog();
				// A null result means no usable response; HttpRequest.lastException is attached to
				// the dialog as detail.
				if (data == null) {
					showError(getMyString("R.string.sync_unable_to_connect_to_server") + " " + getMyString("R.string.sync_try_again"), HttpRequest.lastException );
				} else if(data.indexOf("authenticationFailure") > -1 ) {
					String message = "";
					if(data.indexOf("AccountBlocked") > -1 ){
						if(data.contains("ForcePasswordChange")){
							message = getMyString("ma_message_force_password_change_add_profile");
						}else {
							message = getMyString("ma_message_account_blocked");
						}
					}else {
						message = getMyString("R.string.sync_wrong_password");
					}
					showErrorText(message);



				} else {
					try {
						// A parse error, or a null inbox details object in the next lines, lands
						// in the catch and shows the sync-failed error.
						Inbox inbox = new com.google.gson.GsonBuilder().create().fromJson(data, Inbox.class);
						// When the handler returns true it has dealt with the inbox itself, so
						// nothing is stored and no profile is created here.
						if (InboxProfileHandler.handleInbox(AddProfileFragment.this, profile, inbox)) {
							loginInProgress = false;
							return;
						}
						String language = inbox.getInboxDetails().language;
						String country = inbox.getInboxDetails().country;

						// The server's country and language and the normalized URL are stored
						// before the profile itself exists.
						InboxStore.getInstance().setCountry(country);
						InboxStore.getInstance().setUrl(url);
						InboxStore.getInstance().setLanguage(language);
						runWhenAppReady(username, password, url);
						// the login flag is cleared once the profile has been created
						super.onPostExecute(data);
						// Returning here skips the shared flag reset below, so the flag stays set
						// while the activity gets ready.
						return;

					} catch (Exception e) {
						e.printStackTrace();
						showError(getMyString("R.string.sync_sync_faild") + " " + getMyString("R.string.sync_try_again"), e);
					}
				}
				// Reached only after an error dialog, so the user can submit again.
				loginInProgress = false;
				super.onPostExecute(data);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		};

		// Since Honeycomb, plain execute runs tasks one at a time on a single background thread;
		// the thread pool executor keeps this sync from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loginTask.execute();
		}
	}

	private void runWhenAppReady(final String username, final String password, final String url) {


		final MobiAudit activity = (MobiAudit)getActivity();
		// The listener removes itself after one run, so later ready events do not create the
		// profile again; it is set before checkAppReady so it is already in place when that check
		// runs.
		activity.setOnAppReadyListener(new OnAppReadyListener() {
			@Override public void onAppReady() {
				finishAddProfile(username, password, url);
				activity.setOnAppReadyListener(null);
			}
		});
		activity.checkAppReady();
	}

	private void showErrorText(String message) {
		showError(message, null);
	}

	private void createProfile(String user, String pass, String url) {
		// Read before the add, so a count of zero means this is the first profile and gets
		// onFirstProfileAdded instead of onProfileAdded.
		int oldCount = ProfileStore.getInstance().getCount();
		Profile profile = new Profile(user, pass, url);
		// A fresh random UUID per profile, also used as the key for the audit log entry below.
		profile.setId(UUID.randomUUID().toString());
		if(demoRequested) {
			demoRequested = false;
			profile.setMobalyticsDemo(true);
		}
		ProfileStore.getInstance().add(profile);
		AuditLog.log(profile.getId(), "0", "PRF CRT", "Profile Created.");


		MobiAudit activity = (MobiAudit) getActivity();
		activity.setProfilesChanged(true);

		if (oldCount > 0) {
			activity.onProfileAdded();
		} else {
			activity.onFirstProfileAdded();
		}

		GeoTrackingService.refresh();
	}

	/**
	 * Every user-visible string in this class goes through this lookup, with the key passed
	 * exactly as written at the call site.
	 */
	private String getMyString(String key) {
		return StringResources.getInstance().getString(key);
	}

	public void showLoadingDialog(String message) {
		LoadingDialog dialog = new LoadingDialog();
		dialog.setMessage(message);
		// Not cancelable, so the user cannot close it during the sync; only dismissLoadingDialog
		// removes it.
		dialog.setCancelable(false);

		dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
	}

	public void dismissLoadingDialog() {
		try {
			// Found by the same tag showLoadingDialog uses. dismissAllowingStateLoss lets this run
			// after the activity state is saved, as from onPause, and the catch covers a detached
			// fragment whose getActivity returns null.
			LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
			if (dialog != null) {
				dialog.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public String getTitle() {
		return getMyString("R.string.title_add_profile");
	}

	@Override
	public int getSectionId() {
		return 32;
	}

	private void openInstructions() {
		MobiAudit activity = (MobiAudit) getActivity();
		activity.showInstructions();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One flag covers the Enter key, the save button, the menu item and the imported-profile
	 * auto-submit, so only one login runs at a time. It is cleared here only when validation stops
	 * the submit; otherwise onPostExecute, finishAddProfile or the cancel in onPause clears it.
	 */
	private void submit() {
		if(loginInProgress) {
			return;
		}
		loginInProgress = true;
		if (!validateAndSubmitForm()) {
			loginInProgress = false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_profile_fragment, menu);
		updateMenuTitles(menu);
		// Removed after its title is set, so it never shows, though onOptionsItemSelected still
		// handles its id.
		menu.removeItem(R.id.menu_instructions);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Runs before the possible auto-submit below, which checks AppConfig.isTourMode.
		AppConfig.getInstance().resetTourMode();

		contentView = inflater.inflate(
				R.layout.settings_profiles_add, container, false);

		setupLayoutStrings(contentView);

		EditText passwordInput = contentView.findViewById(R.id.profileAddPassword);
		passwordInput.setTypeface(Typeface.DEFAULT);

		ProfileStore.getInstance().getCount();
		tourModeActive = false;
		if (tourModeActive) {
			tourModeMessage = contentView.findViewById(R.id.tour_mode_message);
			tourModeMessage.setVisibility(View.VISIBLE);
			Button takeATour = contentView.findViewById(R.id.take_a_tour);
			takeATour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MobiAudit) getActivity()).startTour();
				}
			});
		}

		//check prefill url from args
		Bundle args = getArguments();
		MobalyticsProfile importedProfile = null;
		String prefillUrl = null;
		if( args != null && args.containsKey(ARG_URL_PREFILL_KEY)){
			prefillUrl = args.getString(ARG_URL_PREFILL_KEY);
		}

		if( args != null && args.containsKey(ARG_USERNAME_PREFILL_KEY)){
			EditText usernameInput = contentView.findViewById(R.id.profileAddUsername);
			usernameInput.setText( args.getString(ARG_USERNAME_PREFILL_KEY) );
		}
		//import from mobalytics profile if exists
		ProfilePreferences profilePreferences = new ProfilePreferences(AppConfig.getAppContext());
		MobalyticsProfile mobalyticsProfile = profilePreferences.loadProfile();
		// A stored Mobalytics profile not yet imported overrides the argument URL and fills both
		// credentials. Marking it imported makes this happen once, so a later view creation uses
		// only the arguments.
		if (mobalyticsProfile != null && !mobalyticsProfile.isImported()){

			EditText usernameInput = contentView.findViewById(R.id.profileAddUsername);
			EditText passwordInputMob = contentView.findViewById(R.id.profileAddPassword);

			usernameInput.setText(mobalyticsProfile.getUsername());
			passwordInputMob.setText(mobalyticsProfile.getPassword());

			prefillUrl = mobalyticsProfile.getUrl();

			profilePreferences.setImported(true);
			importedProfile = mobalyticsProfile;
		}
		settingsPresenter = new SettingsPresenter();
		// The URL field is filled only through the presenter; this fragment never sets it
		// directly.
		settingsPresenter.bind(contentView, this, prefillUrl);

		SessionManager.getInstance().startSession();

		final EditText profileURL = contentView.findViewById(R.id.profileURL);
		setupSubmitOnEnter(profileURL);

		View saveButton = contentView.findViewById(R.id.button_save_profile);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		hideTourModeThreshold = getResources().getDimensionPixelSize(R.dimen.hide_tour_mode_threshold);
		final View root = contentView.findViewById(R.id.root);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Height the root lost against the whole window; above the threshold the tour
				// message is hidden. With tourModeMessage null, both branches do nothing.
				int heightDiff = root.getRootView().getHeight() - root.getHeight();
				if (heightDiff > hideTourModeThreshold) { // a large difference probably means the soft keyboard is shown
					hideTourModeMessage();
				} else {
					showTourModeMessage();
				}
			}
		});

		TextView textView = contentView.findViewById(R.id.policyLinkTextView);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml("<a href=\"https://vendor.example/terms-of-use.html\">Terms of Use</a> | <a href=\"https://vendor.example/privacy-policy.html\">Privacy Policy</a> | <a href=\"https://vendor.example/cookie-policy.html\">Cookie Policy</a>"));
		((TextView) contentView.findViewById(R.id.versionMobalytics))
				.setText("v" + AppConfig.getVersionName());

		// Auto-submit runs inside onCreateView. It works because contentView is already assigned
		// and the fields already hold the imported credentials, and it still goes through the flag
		// and the validation.
		if(importedProfile != null && importedProfile.isLogedIn() ) {
			submit();
		}


		setupDemoButton(contentView);

		return contentView;
	}

	private void setupLayoutStrings(View contentView) {
		EditText profileAddUsername = contentView.findViewById(R.id.profileAddUsername);
		profileAddUsername.setHint(getMyString("R.string.hint_username"));

		EditText profileAddPassword = contentView.findViewById(R.id.profileAddPassword);
		profileAddPassword.setHint(getMyString("R.string.hint_password"));

		EditText profileURL = contentView.findViewById(R.id.profileURL);
		profileURL.setHint(getMyString("R.string.hint_server_url"));

		TextView tourModeAddProfile = contentView.findViewById(R.id.tour_mode_add_profile);
		tourModeAddProfile.setText(getMyString("R.string.message_add_profile_take_a_tour"));

		Button takeATour = contentView.findViewById(R.id.take_a_tour);
		takeATour.setText(getMyString("R.string.title_tour_mode"));
	}

	private boolean validateAndSubmitForm() {
		// Tour mode blocks adding a profile before any field is read.
		if (AppConfig.isTourMode()) {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			ErrorDialog dialog = ErrorDialog.newInstance();
			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
			dialog.setButtonText(getMyString("R.string.button_ok"));
			dialog.show(manager, "dialog");
			return false;
		}
		if (contentView != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentView.getApplicationWindowToken(), 0);
		}

		String username = ((EditText) contentView.findViewById(R.id.profileAddUsername)).getText()
				.toString();
		String password = ((EditText) contentView.findViewById(R.id.profileAddPassword)).getText()
				.toString();
		String url = ((EditText) contentView.findViewById(R.id.profileURL)).getText().toString();

		// No field is trimmed, so whitespace alone counts as filled in.
		if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			ErrorDialog dialog = ErrorDialog.newInstance();
			dialog.setTitle(getMyString("R.string.title_all_fileds_required"));
			dialog.setMessage(getMyString("R.string.message_all_fields_required"));
			dialog.setButtonText(getMyString("R.string.button_ok"));
			dialog.show(manager, "dialog");
			return false;
		} else {
			if (!isValidUrl(url, (MobiAudit) getActivity())) {
				return false;
			}
			if (url.startsWith("http://")) {
				url = "https://" + url.substring(7);
			} else if (!url.startsWith("https://")) {
				url = "https://" + url;
			}

			if( url.endsWith("...")){
				url = url.substring(0, url.length()-2) + "service.example";
			}

			syncProfile(username, password, url);
		}
		// True means the sync has started, so submit leaves the flag set for the task's callbacks
		// to clear.
		return true;
	}

	private void hideTourModeMessage() {
		if(tourModeMessage != null)
			tourModeMessage.setVisibility(View.GONE);
	}

	private void showTourModeMessage() {
		if(tourModeMessage != null)
			tourModeMessage.setVisibility(View.VISIBLE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			submit();
		} else if (item.getItemId() == R.id.menu_instructions) {
			openInstructions();
		}
		// Both menu items fall through to super, so the selection is never reported as consumed
		// here.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask never reaches onPostExecute, so the loading dialog has to be
		// dismissed and the login flag cleared here.
		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(true) may also interrupt the background thread during ProfileSyncer.sync.
			loginTask.cancel(true);
			loginInProgress = false;
			dismissLoadingDialog();
		}
		super.onPause();
	}
}
