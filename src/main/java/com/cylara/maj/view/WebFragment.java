/*
 * Hosts a web page in a fragment. Its arguments pick a URL or inline HTML, say whether a session
 * cookie is needed, and set how links and loading indicators behave. When a session is needed, the
 * profile's cookie store is searched for a live cookie matching the profile's host. If none is
 * found, a background profile sync runs, and the resulting cookie is set in the WebView's
 * CookieManager before the page loads. Pages call back through several JavaScript interface
 * objects, while date/time pickers and a file chooser return results by running script formats or
 * answering WebView callbacks. Error and loading overlays, a retry path and a back-navigation
 * stack wrap these flows, and destroy() blanks the page and detaches the jobs bridge.
 */
package com.cylara.maj.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.msp.Msp;
import app.msp.MspResponse;
import app.logout.LogoutConfirmListener;

import com.QuanoTo.R;
import com.ixravan.mobalyticsca.ScriptRunner;
import com.cylara.maj.view.web.orientation.OrientationListener;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.MajConfig;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.DatePickerFragment;
import com.cylara.mobiaudit.common.HostPage;
import com.cylara.mobiaudit.common.ScreenLifecycle;
import com.cylara.mobiaudit.common.TimePickerFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.listeners.OnAppReadyListener;
import com.cylara.mobiaudit.listeners.PermissionChecker;
import com.cylara.mobiaudit.listeners.PermissionDeniedListener;
import com.cylara.mobiaudit.messages.FileLocator;
import com.cylara.mobiaudit.messages.intent.IntentUtils;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.localization.StringResources;
import com.cylara.mobiaudit.survey.FileFactory;
import com.cylara.mobiaudit.survey.SurveyAudioCapture;
import com.cylara.mobiaudit.sync.ProfileSyncer;

import shared.common.util.net.UrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Implements the picker and cancel callbacks itself, so the date and time picker fragments report
 * set and dismiss events straight to this fragment. The fragment then fills the pending script
 * format.
 */
public class WebFragment extends Fragment implements ScreenLifecycle, HostPage,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		DialogInterface.OnCancelListener {

	/**
	 * Bundle keys consumed by readArguments. Each one has a default there when it is absent from
	 * the bundle.
	 */
	public static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_FRAGMENT = "ARG_FRAGMENT";
	public static final String ARG_URL = "ARG_URL";
	public static final String ARG_SESSION_NEEDED = "ARG_SESSION_NEEDED";
	private static final String ARG_FRAGMENT_ORDER = "ARG_FRAGMENT_ORDER";
	public static final String ARG_HTML_CONTENT = "ARG_HTML_CONTENT";
	public static final String ARG_PROFILE_ID = "ARG_PROFILE_ID";
	private static final String ARG_INITIAL_LOADING = "ARG_INITIAL_LOADING";
	private static final String ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER = "ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER";
	private static final String ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER = "ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER";
	private static final String ARG_DISABLE_MOBIAUDITJOBS_OBJECT = "ARG_DISABLE_MOBIAUDITJOBS_OBJECT";
	private static final String ARG_WIDE_VIEWPORT = "ARG_WIDE_VIEWPORT";
	private static final String ARG_SHOW_LOADING = "ARG_SHOW_LOADING";
	private static final String ARG_AUTOHIDE_LOADING = "ARG_AUTOHIDE_LOADING";
	/**
	 * Returned by getTitle, which turns null into an empty string.
	 */
	private String title;
	/**
	 * Taken from the arguments with a default of 20 and returned by getFragmentOrder.
	 */
	private int fragmentOrder;
	private View rootView;
	// The actual url loaded in the WebView.
	private String url;
	/**
	 * Loaded by loadPageContent only when url is null.
	 */
	private String htmlContent;
	private WebView webView;
	private Profile profile;
	/**
	 * Host activity, cast in onCreateView. Loading, logout, external links and the bridge
	 * callbacks all go through it.
	 */
	private MobiAudit mobiAudit;
	private ProgressBar progressBar;
	private View loadingMask;
	private TextView loadingMessage;
	/**
	 * When true, every load attempt (first load, retry, session load) shows the loading mask
	 * message, subject to showLoading.
	 */
	private boolean initialLoading = true;

	/**
	 * Script format waiting for a date. It is cleared by whichever of onDateSet, the picker's
	 * extra button or onCancel fills it first, so each format runs at most once.
	 */
	private String pendingDateFormat;
	/**
	 * State for isRetryLimitReached: the time of the last counted retry, and how many retries fell
	 * within two minutes of the one before.
	 */
	private Date lastRetryTime;
	private int retryCount;

	/**
	 * Script format waiting for a time, handled the same way as pendingDateFormat.
	 */
	private String pendingTimeFormat;
	// If this is true, links with a scheme (other than file://) and mailto:
	// links are opened in an external app
	private boolean openOtherDomainLinksInBrowser = true;

	// For camera support.
	// for the Uri[] based file chooser
	private ValueCallback<Uri[]> filePathCallback;
	// for the single Uri based file chooser
	private ValueCallback<Uri> uploadCallback;
	/**
	 * Output locations prepared by launchFileChooser for capture apps. handleActivityResult falls
	 * back to them when the result intent carries no data URI.
	 */
	private Uri cameraUri, audioUri;
	private static final int REQUEST_IMAGE_SELECTOR = 12563;
	// If this is false, the session is not retrieved (for example when
	// loading a page from a different server)
	private boolean sessionNeeded;
	// If false, links to the same host as the current page are loaded
	// inside the web view
	private boolean openSameDomainLinksInBrowser = true;
	// The profile id to use for sync.
	private String profileId;						
	// A PermissionChecker object is an utility object for asking and checking
	// the permissions of the user.
	private PermissionChecker permissionChecker;
	/**
	 * Created and hidden in onCreateOptionsMenu, so setCloseVisible only works after the menu has
	 * been built.
	 */
	private MenuItem closeItem;
	/**
	 * Exposed to pages as MobiAuditJobs unless disableJobsInterface is set, and torn down by
	 * destroy().
	 */
	private MAJWebJSStuff jsBridge;
	// Optional helper created by the configured factory.
	private WebViewHelper webViewHelper;

	/**
	 * Created in onCreateView before any load starts, because hideErrorState and showErrorMessage
	 * use it on every load path.
	 */
	private ErrorView errorView;
	
	private OrientationListener orientationListener;
	/**
	 * Argument flags. disableJobsInterface skips the jobs bridge, wideViewport switches the
	 * viewport settings in createWebView, showLoading gates the loading mask, and autoHideLoading
	 * also hides the mask at full progress.
	 */
	private boolean disableJobsInterface;
	private boolean wideViewport;
	private boolean showLoading;
	private boolean autoHideLoading;

	/*
	 * True if the job is destroyed for whatever reason.
	 */
	private boolean destroyed;
	/**
	 * URLs pushed by the Native changeWindowLocation call and popped by goBack, most recent first.
	 */
	private ArrayDeque<String> navigationStack = new ArrayDeque<String>();

	/**
	 * Default constructor.
	 */
	public WebFragment() {
	}

	/**
	 * The first call only records the time and returns false. Take calls at t=0, t=30s and t=60s:
	 * the 30s call makes retryCount 1 and returns false, and the 60s call makes it 2, resets the
	 * count and returns true. A call more than two minutes after the previous one, or one where
	 * the clock went backwards (diff <= 0), resets the count and returns false. Every call
	 * restarts the window from now.
	 */
	private boolean isRetryLimitReached() {
		if (lastRetryTime == null) {
			lastRetryTime = new Date();
			retryCount = 0;
			return false;
		}

		Date now = new Date();
		long diff = now.getTime() - lastRetryTime.getTime();
		// If the last retry was less than 2 minutes ago, count it; a second
		// such retry means the retry limit is reached
		if (diff > 0 && diff < 2 * 1000 * 60) {
			retryCount++;
			if (retryCount > 1) {
				lastRetryTime = new Date();
				retryCount = 0;
				return true;
			} else {
				lastRetryTime = new Date();
				return false;
			}
		} else {
			lastRetryTime = new Date();
			retryCount = 0;
			return false;
		}
	}

	/**
	 * Builds one chooser around a generic "any openable file" picker. Its initial options are
	 * image and video capture (only when the camera permission is held), gallery images, audio
	 * pick, system sound recorders and the app's own AudioHandler activity. The answer arrives in
	 * onActivityResult and is passed to handleActivityResult.
	 */
	private void launchFileChooser() {

		Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);

		fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
		fileIntent.setType("*/*");

		List<Intent> initialIntents = new ArrayList<Intent>();

		// Assigned on every call, whether or not the capture intents below are added.
		cameraUri = Uri.fromFile(FileFactory.createMediaFile(1));

		// Image Capture
		if (permissionChecker != null && permissionChecker.hasPermissions()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			IntentUtils.putOutputUri(intent, cameraUri);
			IntentUtils.addResolvedIntents(initialIntents, intent);

			// Video Capture
			IntentUtils.addResolvedIntents(initialIntents, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		}

		// Storage: images
		Intent intentImages = new Intent();
		intentImages.setType("image/*");
		intentImages.setAction(Intent.ACTION_PICK);
		IntentUtils.addResolvedIntents(initialIntents, intentImages);

		// Storage: audio
		Intent intentAudio = new Intent();
		intentAudio.setAction(Intent.ACTION_PICK);
		intentAudio.setType("vnd.android.cursor.dir/audio");
		IntentUtils.addResolvedIntents(initialIntents, intentAudio);

		// Audio record
		Intent recordIntent = new Intent();
		recordIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
		recordIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioUri = SurveyAudioCapture.createOutputUri(9);
		IntentUtils.putOutputUri(recordIntent, audioUri);
		IntentUtils.addOtherResolvedIntents(initialIntents, recordIntent);

		// now add our audio
		Intent myAudioIntent = new Intent();
		// Explicit component in this app's package, added without resolution. It shares audioUri
		// with the system recorder option, so either recorder writes to the same place.
		myAudioIntent.setComponent(new ComponentName(AppConfig
				.getContext().getPackageName(),
				"com.cylara.mobiaudit.audio.AudioHandler"));
		myAudioIntent
				.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		myAudioIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
		initialIntents.add(myAudioIntent);

		Intent chooserIntent = Intent.createChooser(fileIntent,
				getMyString("R.string.title_getimage_select_source"));
		// Set initial intents and request result to receive results of camera or
		// gallery selection.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				initialIntents.toArray(new Parcelable[] {}));
		// Routed through this class's startActivityForResult override, which catches and prints
		// launch exceptions.
		startActivityForResult(chooserIntent, REQUEST_IMAGE_SELECTOR);

	}

	/**
	 * Answers the pending WebView callback with null, which the WebView treats as no file chosen.
	 */
	private void cancelFileChooser() {
		deliverFileResult(null);
	}

	private void hideErrorState() {
		errorView.hide();
	}

	/**
	 * Session path for the first load. Without a profile it shows the connection error. Otherwise
	 * it always syncs first and the sync callback loads the page with the fresh cookies; unlike
	 * onRetryClicked, it does not look for an existing cookie before syncing.
	 */
	private void loadWithProfile() {
		hideErrorState();
		if (initialLoading) {
			showLoadingMessageIfEnabled();
		}
		if (profile == null) {
			showConnectionError();
		} else {
			syncProfileInBackground(profile);
		}

	}

	/**
	 * Non-session path. It reloads when the WebView already shows url and loads url otherwise.
	 * Inline HTML is used only when url is null, and with neither set nothing is loaded.
	 */
	private void loadPageContent() {
		if (url != null) {
			if (url != null && url.equals(webView.getUrl())) {
				// just reload
				webView.reload();
			} else {
				webView.loadUrl(url);
			}
		} else {
			if (htmlContent != null) {
				webView.loadData(htmlContent, "text/html", null);
			}
		}
	}

	/**
	 * Hands this fragment's profileId to the logout confirmation flow. Called from the page's
	 * logout bridge method.
	 */
	private void performLogout() {
		new LogoutConfirmListener(this).confirmLogout(profileId);
	}

	/**
	 * The listeners on the shared permission checker are replaced on each call, so the most recent
	 * chooser request decides the reaction. Both granted and denied open the chooser; denial only
	 * means launchFileChooser leaves out the camera and video options. When the inbox store marks
	 * permission requests as skipped, the chooser opens without asking.
	 */
	private void checkPermissionsAndChoose() {
		// Redefine reaction to get permissions
		permissionChecker
				.setOnReadyListener(new OnAppReadyListener() {

					@Override
					public void onReady() {
						launchFileChooser();
					}
				});

		// Redefine reaction to denied permissions
		// This method will launch file chooser anyway
		permissionChecker
				.setOnDeniedListener(new PermissionDeniedListener() {

					@Override
					public void onDenied() {
						launchFileChooser();

					}
				});

		// Shows a message when no camera app can be used
		permissionChecker
				.setOnNoAppsListener(new PermissionDeniedListener() {

					@Override
					public void onDenied() {
						permissionChecker
								.showMessage(getMyString("ma_permissions_no_camera_apps"),
										getMyString("ma_button_dismiss"));
					}
				});

		if (InboxStore.getInstance().isPermissionRequestSkipped()) {
			launchFileChooser();
		} else {
			permissionChecker.requestPermissions();
		}
	}

	private void showLogoutButton() {
		// Only MAJ profiles get the logout option on the error view. Other profiles see the error
		// without it.
		if (profile != null && profile.isMAJ()) {
			errorView.setLogoutVisible(true);
		}
	}

	private Cookie findSessionCookie(Profile profile, CookieStore cookieStore) {
		// First check on the given cookieStore, then on the profile
		CookieStore finalCs = cookieStore;
		String url = profile.getUrl().replace("https://", "").toLowerCase();
		if (finalCs == null) {
			finalCs = profile.getCookieStore();
		}

		if (finalCs != null) {
			List<Cookie> cookies = finalCs.getCookies();
			for (Cookie c : cookies) {
				if (url.startsWith(c.getDomain())
						&& !c.isExpired(new Date())) {
					// We should have the right SESSION cookie
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Delivers the chosen file to the pending web view callback.
	 */
	private void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode != Activity.RESULT_OK) {
			cancelFileChooser();
			return;
		}

		if (intent != null && intent.getData() != null) {
			deliverFileResult(intent.getData());
			return;
		}

		if (cameraUri != null) {
			try {
				File file = new File(cameraUri.getPath());
				if (file.exists()) {
					deliverFileResult(cameraUri);
					return;
				}
			} catch (Exception e) {
				cancelFileChooser();
				e.printStackTrace();
				return;
			}
		}
		if (audioUri != null) {
			try {
				File file = new File(audioUri.getPath());
				if (file.exists()) {
					deliverFileResult(audioUri);
					return;
				}
			} catch (Exception e) {
				cancelFileChooser();
				e.printStackTrace();
				return;
			}
		}
		cancelFileChooser();

	}

	/**
	 * Answers one pending callback, preferring the Uri[] form, and clears it so a later result
	 * cannot answer it twice. A null uri passes null to either form. cameraUri is cleared only
	 * when a callback was answered, and audioUri is left as it is.
	 */
	private void deliverFileResult(Uri uri) {
		if (filePathCallback != null) {
			if (uri != null) {
				filePathCallback.onReceiveValue(new Uri[] { uri });
			} else {
				filePathCallback.onReceiveValue(null);
			}
			filePathCallback = null;
		} else if (uploadCallback != null) {
			uploadCallback.onReceiveValue(uri);
			uploadCallback = null;
		} else {
			return;
		}
		cameraUri = null;
	}

	private void setupErrorView(View rootView) {
		// Default texts for the error view, looked up in StringResources. showErrorMessage later
		// replaces the message.
		errorView.setMessage(getMyString("ma_message_no_connection"));
		errorView.setLogoutText(getMyString("ma_maj_button_logout"));
		errorView.setRetryText(getMyString("ma_maj_button_retry"));

	}

	@SuppressWarnings("deprecation")
	private void applyCookieAndReload(Profile profile, final Cookie cookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(profile.getUrl(), cookie.getName() + "=" + cookie.getValue());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}

		if (url != null && url.equals(webView.getUrl())) {
			// just reload
			webView.reload();
		} else {
			webView.loadUrl(url != null ? url : "");
		}

		// If destroy() has already run, the load above has just replaced its blank page. Calling
		// destroy again restores that state.
		if (destroyed) {
			// Leave it clean!
			destroy();
		}
	}

	/**
	 * An explicit cookieStore, such as the one returned from a sync, is searched before the
	 * profile's own store. If no cookie matches and syncIfNeeded is false, nothing is loaded and
	 * the loading mask stays as it is.
	 */
	private void loadWithCookie(boolean syncIfNeeded, CookieStore cookieStore) {
		hideErrorState();
		if (initialLoading) {
			showLoadingMessageIfEnabled();
		}
		if (profile == null) {
			showConnectionError();
			return;
		}
		Cookie sessionCookie = findSessionCookie(profile, cookieStore);

		if (sessionCookie != null) {
			applyCookieAndReload(profile, sessionCookie);
		} else if (syncIfNeeded) {
			syncProfileInBackground(profile);
		}
	}

	/**
	 * Runs ProfileSyncer on the thread pool executor (serial execute before Honeycomb) and handles
	 * the reply on the UI thread in onPostExecute.
	 */
	private void syncProfileInBackground(final Profile profile) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			// Captured in the background so onPostExecute searches the same store the sync used.
			private CookieStore cookieStore;

			@Override
			protected String doInBackground(Void... params) {
				cookieStore = profile.getCookieStore();
				return ProfileSyncer.sync(profile, cookieStore);
			}

			@Override
			protected void onPostExecute(String result) {
				// Set by destroy(). A sync that finishes afterwards neither loads nor shows
				// errors.
				if (destroyed) {
					// we have to do nothing, the detail is going to be
					// destroyed.
					return;
				}
				if (result != null) {
					// An authentication failure is detected by an exact XML substring before any
					// JSON parsing. A match shows the wrong-password message, and for MAJ profiles
					// the logout option.
					if (result
							.contains("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>")) {
						showErrorMessage(getMyString("ma_sync_wrong_password"));
						showLogoutButton();
					} else {
						try {
							// Any other reply is parsed as JSON. The identity alias is always
							// stored, and the MSP list only for MAJ profiles. A parse or store
							// exception falls through to the connection error below.
							MspResponse response = MspResponse.fromJson(result);
							ArrayList<Msp> msps = response.getMsps();
							ProfileStore.getInstance().setIdentityAlias(
									response.getIdentityAlias());
							if (profile.isMAJ()) {
								ProfileStore.getInstance().setMsps(
										msps);
							}
							// Passing false prevents another sync if the refreshed store still
							// holds no matching cookie.
							loadWithCookie(false, cookieStore);
							super.onPostExecute(result);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Generic error
						showConnectionError();
					}
				} else {
					showConnectionError();
				}
				super.onPostExecute(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void loadSession(boolean syncIfNeeded) {
		// Passes a null store, so only the profile's own cookie store is searched.
		loadWithCookie(syncIfNeeded, null);

	}

	/**
	 * Hides loading indicators first so they do not cover the error. Logout is always hidden here,
	 * so showLogoutButton must be called afterwards to show it.
	 */
	private void showErrorMessage(String message) {
		hideLoading();
		errorView.setMessage(message);
		errorView.show();
		errorView.setLogoutVisible(false);
	}

	/**
	 * Keys are plain lookup strings in StringResources, including those written like resource
	 * names.
	 */
	private String getMyString(String key) {
		return StringResources.getInstance().getString(key);
	}

	/**
	 * Copies the page the user is on into url, so the next retry or openInBrowser uses it instead
	 * of the starting URL.
	 */
	public void saveCurrentUrl() {
		url = webView.getUrl();
	}

	/**
	 * Creates and configures the web view.
	 * 
	 * @param inflater
	 * @param container
	 * @return
	 */
	public View createWebView(final LayoutInflater inflater,
			final ViewGroup container) {

		// Must run after readArguments because wideViewport below comes from the arguments. The
		// caller looks up the WebView again from the returned root view.
		rootView = inflater.inflate(R.layout.maj_job_board, container, false);

		final WebView web = rootView.findViewById(R.id.webView);
		progressBar = rootView.findViewById(R.id.progressBar);
		// A fixed initial scale of 100 percent instead of the WebView's own default.
		web.setInitialScale(100);
		web.setVerticalScrollBarEnabled(true);

		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		if (wideViewport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}		
		
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);
		
		if (wideViewport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}
		// Autoplay
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		if (AppConfig.isDebugBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webSettings.setGeolocationEnabled(true);

		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants geolocation to the requesting origin without a prompt and does not retain
				// the grant (third argument false).
				callback.invoke(origin, true, false);
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				try {
					// At 100 the progress bar fades out. The full loading mask is hidden only when
					// autoHideLoading is set; otherwise it stays until hideLoading runs from
					// another path. Below 100 the bar fades in if hidden and shows the new value.
					if (progress == 100) {
						hideLoadingAnimated();
						// if set
						if (autoHideLoading) {
							hideLoading();
						}
					} else {
						showLoadingAnimated();
						progressBar.setProgress(progress);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onProgressChanged(view, progress);

			}

			// Support for camera
			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// The callback is kept for deliverFileResult. Returning true commits this class to
				// answering it later, through a chosen file or a null cancel.
				WebFragment.this.filePathCallback = filePathCallback;
				checkPermissionsAndChoose();

				return true;
			}

			// Support for camera on older web views
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				WebFragment.this.uploadCallback = uploadMsg;
				checkPermissionsAndChoose();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				WebFragment.this.uploadCallback = uploadMsg;
				checkPermissionsAndChoose();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				WebFragment.this.uploadCallback = uploadMsg;
				checkPermissionsAndChoose();
			}

		});

		web.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Hands the download to the system DownloadManager, saving into the public
				// Downloads folder. The WebView's cookies for the URL are forwarded so files that
				// need a session download with the same login.
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				String filename = URLUtil.guessFileName(url,
						contentDisposition, mimetype);

				if (filename == null) {
					filename = url.substring(Math.max(url.lastIndexOf('/'),
							url.lastIndexOf('\\')));
				}
				String cookies = CookieManager.getInstance().getCookie(url);
				request.addRequestHeader("cookie", cookies);
				request.setMimeType(mimetype);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, filename);

				DownloadManager dm = (DownloadManager) getActivity()
						.getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
			}
		});

		web.setWebViewClient(new WebViewClient() {

			// Serves logo requests under the configured provider's inboxLogos path from local
			// files. Example: the base URL followed by p/inboxLogos/a.jpg?v=2 opens the local path
			// /p/inboxLogos/a.jpg, with the query dropped. Any other URL returns null and the
			// caller keeps the normal response. The MIME type is always image/jpeg.
			private WebResourceResponse resolveLogo(String url) {
				String backendUrl = "https://location-logos.example/";
				String provider = AppConfig.getProviderPath();
				if (url.startsWith(backendUrl + provider + "inboxLogos/")) {
					// The path after the host, including its leading slash
					int startPoint = backendUrl.length() - 1;
					String filePath = url.substring(startPoint);
					if (filePath.indexOf("?") > 0) {
						filePath = filePath
								.substring(0, filePath.indexOf("?"));
					}
					FileInputStream stream = FileLocator.openFile(filePath);
					return new WebResourceResponse("image/jpeg", null, stream);
				}
				return null;
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				// After each page finishes, text selection is disabled on the body when the page's
				// IsClientAnalytics flag is truthy.
				ScriptRunner
						.execute(web,
								"if(IsClientAnalytics){document.body.style.webkitUserSelect = \"none\"; }");
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) {
				// A reported load error replaces the page with the connection error overlay.
				showConnectionError();
				super.onReceivedError(webView, errorCode, description,
						failingUrl);
			}

			@Override
			public void onScaleChanged(WebView webView, float oldScale,
					float newScale) {
				super.onScaleChanged(webView, oldScale, newScale);
			}

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				// Both variants ask the superclass first and prefer the local logo when
				// resolveLogo finds one. The string variant serves older WebViews.
				WebResourceResponse resp = super.shouldInterceptRequest(view,
						request);
				WebResourceResponse logoResponse = resolveLogo(request.getUrl()
						.toString());
				if (logoResponse != null) {
					return logoResponse;
				} else {
					return resp;
				}

			}

			@SuppressWarnings("deprecation")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				WebResourceResponse resp = super.shouldInterceptRequest(view,
						url);
				WebResourceResponse logoResponse = resolveLogo(url);
				if (logoResponse != null) {
					return logoResponse;
				} else {
					return resp;
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				if (!openSameDomainLinksInBrowser) {
					Uri prevUri = Uri.parse(web.getUrl());
					Uri nextUri = Uri.parse(url);

					if (UrlHelper.isSameDomain(prevUri.getHost(), nextUri.getHost())) {
						// otherwise loads the link inside to the webView.
						return false;
					}
				}
				if (openOtherDomainLinksInBrowser) {
					if ((url.matches("^[a-zA-Z0-9]+://.*$") || url
							.startsWith("mailto:")) && !url.startsWith("file://")) {
						openExternalUrl(url);
						return true;
					}
				}
				// otherwise loads the link inside to the webView.
				return false;
			}

		});

		web.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layering is applied only from Honeycomb up to, but not including, Jelly
			// Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				try {
					web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		web.setFocusable(true);

		return rootView;
	}

	/**
	 * Reads all the properties from the argument bundle.
	 * 
	 * @param args
	 */
	public void readArguments(Bundle args) {
		// When a key is missing: session and loading message on, both link flags set to open
		// externally, fragment order 20, jobs bridge enabled, wide viewport and auto-hide off. A
		// null bundle keeps the field initializers instead, which leaves sessionNeeded false.
		if (args == null) {
			return;
		}
		this.title = args.getString(ARG_TITLE);
		this.url = args.getString(ARG_URL);
		this.sessionNeeded = args.getBoolean(ARG_SESSION_NEEDED, true);
		this.openOtherDomainLinksInBrowser = args.getBoolean(
				ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER, true);
		args.getString(ARG_FRAGMENT);
		this.htmlContent = args.getString(ARG_HTML_CONTENT);
		this.fragmentOrder = args.getInt(ARG_FRAGMENT_ORDER, 20);
		this.profileId = args.getString(ARG_PROFILE_ID);
		this.initialLoading = args.getBoolean(ARG_INITIAL_LOADING, true);
		this.openOtherDomainLinksInBrowser = args.getBoolean(
				ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER, true);
		this.openSameDomainLinksInBrowser = args
				.getBoolean(ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER, true);
		this.disableJobsInterface = args.getBoolean(
				ARG_DISABLE_MOBIAUDITJOBS_OBJECT, false);
		this.wideViewport = args
				.getBoolean(ARG_WIDE_VIEWPORT, false);
		this.showLoading = args.getBoolean(ARG_SHOW_LOADING, true);
		this.autoHideLoading = args.getBoolean(ARG_AUTOHIDE_LOADING, false);
	}

	public void showTimePicker(String format, int h, int m) {
		// Stores the format, then shows the picker. The result arrives via onTimeSet, onCancel or
		// the extra click listener below. The format goes through String.format in Locale.US, so
		// it needs two integer placeholders, as in f(%d,%d).
		pendingTimeFormat = format;
		TimePickerFragment picker = new TimePickerFragment();
		picker.init(this, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The extra button sends 888888 and 0 through whichever format is still pending,
				// then clears it.
				if (pendingTimeFormat != null) {
					evaluateScriptSafe(String.format(Locale.US, pendingTimeFormat,
							888888, 0));
					pendingTimeFormat = null;
				} else if (pendingDateFormat != null) {
					evaluateScriptSafe(String.format(Locale.US, pendingDateFormat,
							888888, 0, 0));
					pendingDateFormat = null;
				}
			}
		}, h, m);
		picker.show(getFragmentManager(), "timePicker");
	}

	public void showDatePicker(String format, int y, int m, int d) {
		// Same flow as showTimePicker, but the format takes three integers: year, zero-based month
		// as DatePicker reports it, and day.
		pendingDateFormat = format;
		DatePickerFragment picker = new DatePickerFragment();
		picker.init(this, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pendingDateFormat != null) {
					evaluateScriptSafe(String.format(Locale.US, pendingDateFormat,
							888888, 0, 0));
					pendingDateFormat = null;
				} else if (pendingTimeFormat != null) {
					evaluateScriptSafe(String.format(Locale.US, pendingTimeFormat,
							888888, 0));
					pendingTimeFormat = null;
				}
			}
		}, y, m, d);
		picker.show(getFragmentManager(), "datePicker");
	}

	public void setCloseVisible(boolean val) {
		// closeItem is null until onCreateOptionsMenu has run.
		closeItem.setVisible(val);

	}
	
	/**
	 * Caution: on versions < 19 this will not wait for callback return value
	 * @param script
	 */
	@SuppressLint("NewApi")
	public void evaluateScript(String script) {
		// On KitKat and later the script runs through evaluateJavascript with no result callback;
		// earlier versions load it as a javascript: URL. A null script is ignored, but webView
		// must already exist.
		if (script != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(script,null);
			} else {
				webView.loadUrl("javascript:" + script);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void evaluateScriptSafe(String script) {
		// Same as evaluateScript, but it also does nothing when webView is null. Picker results
		// use this one.
		if (script != null && webView != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(script,null);
			} else {
				webView.loadUrl("javascript:" + script);
			}
		}
	}

	public void openExternalUrl(String url) {
		// Launches through the host activity. If no app handles the scheme, the exception is only
		// printed.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mobiAudit.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showLoadingMessage(String msg) {
		// Shows the full loading mask with the given text. hideLoading hides it again.
		loadingMessage.setText(msg);
		loadingMask.setVisibility(View.VISIBLE);
	}

	@Override
	public String getTitle() {
		return title == null ? "" : title;
	}

	@Override
	public int getFragmentOrder() {
		return fragmentOrder;
	}

	public void goBack() {
		// A non-empty stack goes back to the URL saved before the last changeWindowLocation call,
		// by setting window.location through script.
		if (!navigationStack.isEmpty()) {
			String prevUrl = navigationStack.pop();
			ScriptRunner.execute(webView, "window.location='" + prevUrl
					+ "'");
		} else {
			// Allow CS to override the devices back button behaviour
			try {
				// With an empty stack the page decides. If it defines MAJ_DeviceWrapper and that
				// back handler returns truthy, nothing more happens; otherwise backNotHandled() is
				// called on the jobs bridge.
				evaluateScript("if (typeof MAJ_DeviceWrapper === 'undefined' || "
						+ "!MAJ_DeviceWrapper._mobileAppBackBtnHandler())"
						+ "{MobiAuditJobs.backNotHandled();}");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void finishHost() {
		// Asks the host activity to close the page it is showing.
		mobiAudit.closeCurrentPage();
	}

	public void handleCloseButton() {
		// CS handler
		try {
			// Close handling is left to the page's handler. Only Java-side exceptions are caught
			// here; script errors stay in the page.
			evaluateScript("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();");
		} catch (Exception e) {
			// Bypass error here
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// requestCode is not checked. Any result that arrives while a file callback is waiting is
		// treated as the chooser's answer.
		if (filePathCallback != null || uploadCallback != null) {
			handleActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissing either picker sends 999999 through the pending format. The date format is
		// checked first, so if both are pending only the date format runs.
		if (pendingDateFormat != null) {
			// Cancel picker operation
			evaluateScriptSafe(String.format(Locale.US, pendingDateFormat,
					999999, 0, 0));
			pendingDateFormat = null;
		} else if (pendingTimeFormat != null) {
			// Cancel picker operation
			evaluateScriptSafe(String.format(Locale.US, pendingTimeFormat,
					999999, 0));
			pendingTimeFormat = null;
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the new orientation value only when a listener is set.
		if(orientationListener != null) {
			orientationListener.onOrientationChanged(newConfig.orientation);
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.web_fragment, menu);
		// Kept so setCloseVisible can show it later; it starts hidden.
		closeItem = menu.findItem(R.id.menu_close);
		closeItem.setVisible(false);
	}

	@SuppressLint({ "InflateParams", "JavascriptInterface" })
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// Order matters here. Arguments are read before createWebView uses them, the error view is
		// bound before any load can show or hide it, and the profile is resolved before
		// loadWithProfile. The permission checker is created last, after the first load has
		// started, and is first used when a page asks for a file.
		setHasOptionsMenu(true);
		AppConfig.getInstance().initialize();
		readArguments(this.getArguments());
		rootView = createWebView(inflater, container);
		webView = rootView.findViewById(R.id.webView);
		// The host activity must be a MobiAudit, otherwise this cast throws.
		mobiAudit = (MobiAudit) getActivity();

		// In order to show job info
		loadingMask = rootView.findViewById(R.id.loading_mask);
		loadingMessage = rootView.findViewById(R.id.loading_msg);
		
		errorView = new ErrorView();
		errorView.bindView(rootView);
		errorView.setRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRetryClicked();
			}
		});

		errorView.setLogoutVisible(false);
		errorView.setLogoutListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLogoutClicked();
			}
		});
		
		setupErrorView(rootView);
		if(profileId != null) {
		    // An explicit profile id wins, otherwise the store's default profile is used. Either
		    // can be null, which the load paths turn into the connection error.
		    profile = ProfileStore.getInstance().getProfile(profileId);
		} else {
		    profile = ProfileStore.getInstance().getDefaultProfile();
		}
		// Create the js
		jsBridge = new MAJWebJSStuff(mobiAudit, webView,
				this);

		if (!disableJobsInterface) {
			webView.addJavascriptInterface(jsBridge, "MobiAuditJobs");
		}

		// JavaScript interface methods run on a WebView background thread, so each call that
		// touches the activity posts to the UI thread first.
		webView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void navigateToAddProfile(final String desc, final String url) {
				mobiAudit.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mobiAudit == null) {
							return;
						}
						mobiAudit.navigateToAddProfile(desc,
								url);
					}

				});
			}
		}, "MobiAudit");

		webView.addJavascriptInterface(new Object() {

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void changePassword(String newPassword) {
				// Stores the new password for this fragment's profileId, not for a profile chosen
				// by the page.
				ProfileStore.getInstance().changePassword(profileId, newPassword);
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void finish() {
				mobiAudit.finish();
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public int getSDKInt() {
				return Build.VERSION.SDK_INT;
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void goInbox() {
				if (mobiAudit == null) {
					return;
				}
				// The flag is set on the calling thread before showInbox runs on the UI thread.
				mobiAudit.inboxRequested = true;
				mobiAudit.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mobiAudit == null) {
							return;
						}
						mobiAudit.showInbox(false);
					}
				});

			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void goInbox(final String profileId) {
				if (mobiAudit == null) {
					return;
				}
				mobiAudit.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mobiAudit == null) {
							return;
						}
						// Passes both this fragment's profile id and the one supplied by the page.
						// The parameter shadows the field, hence the qualified name.
						mobiAudit.openProfileInbox(false, WebFragment.this.profileId,
								profileId);
					}
				});
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void login() {
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void logout() {
				performLogout();
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void openInBrowser() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the url field externally, which is the start URL or the last page saved by
				// saveCurrentUrl. A single trailing source parameter is removed first: a URL
				// ending in ?a=1 followed by that suffix opens as ?a=1.
				String newUrl = url;
				if (newUrl.endsWith("&source=mobalytics")) {
					newUrl = newUrl.substring(0,
							newUrl.length() - "&source=mobalytics".length());
				}
				intent.setData(Uri.parse(newUrl));
				startActivity(intent);
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void openURL( String urlStr ) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlStr));
				startActivity(intent);
			}

		}, "Mobalytics");

		webView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void changeWindowLocation(final String web_url,
					final String nativeUrl) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String currentUrl = webView.getUrl();
						// Example: web_url base?x=1 and nativeUrl n give base?x=1&navigateTo=n, so
						// web_url needs an existing query string.
						String finalUrl = web_url + "&navigateTo=" + nativeUrl;
						ScriptRunner.execute(webView,
								"window.location='" + finalUrl + "'");
						// addurl to stack
						int toIndex = currentUrl.indexOf("&navigateTo");
						if (toIndex > -1) {
							currentUrl = currentUrl.substring(0, toIndex);
						}
						currentUrl += "&navigateTo=" + nativeUrl;
						navigationStack.push(currentUrl);
					}
				});
			}
		}, "Native");

		// The helper exists only when a factory is configured, which is why destroy() null-checks
		// it.
		if (MajConfig.webViewHelperFactory != null) {
			webViewHelper = MajConfig.webViewHelperFactory.create(
					mobiAudit, this, webView);
			webViewHelper.init();
		}

		if (initialLoading)
			showLoadingMessageIfEnabled();

		// Session pages get a cookie through the profile sync first. Other pages load url or
		// inline HTML directly.
		if (sessionNeeded) {
			loadWithProfile();
		} else {
			loadPageContent();
		}
		
		// Requests only the camera permission. The activity gets it through a WeakReference, so
		// the activity's reference does not keep the checker alive.
		permissionChecker = new PermissionChecker(mobiAudit, new String[] { Manifest.permission.CAMERA });
		permissionChecker.setRequestCode(13);
		permissionChecker.setSecondaryRequestCode(124);
		mobiAudit.permissionCheckerRef = new WeakReference<PermissionChecker>(
				permissionChecker);

		return rootView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based as DatePicker reports it and goes into the script unchanged.
		if (pendingDateFormat != null) {
			evaluateScriptSafe(String.format(Locale.US, pendingDateFormat, year,
					monthOfYear, dayOfMonth));
			pendingDateFormat = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_close) {
			// The close item defers to the page's handler. The event still goes on to the
			// superclass.
			handleCloseButton();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (pendingTimeFormat != null) {
			evaluateScriptSafe(String.format(Locale.US, pendingTimeFormat, hourOfDay, minute));
			pendingTimeFormat = null;
		}
	}

	/**
	 * Stops loading, blanks the page and removes the JS bindings, so any JS
	 * present on the page will not have any mean to contact the activity
	 * after the job detail calls "back" method.
	 */
	@SuppressLint("JavascriptInterface")
	public void destroy() {
		// Checked by the sync callback and by applyCookieAndReload, so late loads do not revive
		// the page.
		this.destroyed = true;
		webView.stopLoading();
		webView.loadUrl("about:blank");
		// Binding the name to an empty object covers versions before Honeycomb, where
		// removeJavascriptInterface is not available.
		webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("MobiAuditJobs");
		}
		// jsBridge is created in onCreateView, so destroy() must not run before the view exists.
		this.jsBridge.destroy();
		if (webViewHelper != null) {
			webViewHelper.destroy();
		}
	}

	public Profile getProfile() {
		return this.profile;
	}

	public void hideLoading() {
		// Hides both the activity's progress indicator and this fragment's mask. Called from
		// showErrorMessage and, with autoHideLoading, at full progress.
		if(mobiAudit != null) {
			mobiAudit.hideProgress();
		}
		loadingMask.setVisibility(View.GONE);
	}

	protected void hideLoadingAnimated() {
		// Animates only while the bar is visible, so repeated reports of 100 do not restart the
		// fade.
		if (progressBar.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_out);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requcode) {
		try {
			// Launch exceptions, such as no app for the intent, are only printed.
			super.startActivityForResult(intent, requcode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onLogoutClicked() {
		// The error view's logout goes straight to the activity. The page's logout bridge method
		// goes through a confirmation instead.
		this.mobiAudit.logout();
	}

	public void onRetryClicked() {
		hideErrorState();
		if (initialLoading) {
			showLoadingMessageIfEnabled();
		}
		
		// For session pages the profile's cookie store is dropped first. loadSession then finds no
		// cookie and falls through to a fresh sync, whose callback loads with the store that sync
		// returned.
		if (!sessionNeeded) {
			loadPageContent();
		} else {
			if (profile == null) {
				showConnectionError();
			} else {
				// We need to remove the current cookie
				this.profile.setCookieStore(null);
				loadSession(true);
			}
		}
	}

	public void handleRetry() {
		// Throttled entry point. The third call within two minutes of the ones before shows the
		// error instead (see isRetryLimitReached). Otherwise it keeps the current page address and
		// retries.
		if (isRetryLimitReached()) {
			showConnectionError();
		} else {
			saveCurrentUrl();
			onRetryClicked();
		}
	}

	public void showLoadingMessageIfEnabled() {
		// showLoading, read from the arguments, can switch the mask off for all load paths.
		if (this.showLoading) {
			showLoadingMessage(getMyString("R.string.message_loading"));
		}

	}

	public void showConnectionError() {
		showErrorMessage(getMyString("ma_message_no_connection"));
	}

	protected void showLoadingAnimated() {
		// Fades the bar in only when it is gone, so each progress report below 100 only updates
		// the value.
		if (progressBar.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_in);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Assumes the current activity is a MobiAudit and shows its menu.
	 */
	public void showHostMenu() {
		((MobiAudit) getActivity()).setMenuVisible(true);
	}
}
