/*
 * Drives the main activity under Robolectric against the shared stub server and checks what the
 * web page gets: signing in and loading with a session cookie, the error panel and its retry and
 * logout buttons, pages without a session, the MobiAuditJobs script bridge, pickers, file upload,
 * links, downloads and logo lookups. Results are read from the shadow WebView (last loaded URL,
 * last evaluated script, load data) and from the error panel's views. Steps that run in the
 * background are awaited with waitFor.
 */
package com.cylara.maj.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.QuanoTo.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.util.JsEscaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest extends AppTestSupport {

	/**
	 * The shadow of the WebView on the page now on top; it changes when a new page opens.
	 */
	private static ShadowWebView web(MobiAudit activity) {
		return shadowOf(webView(activity.getCurrentPage()));
	}

	/**
	 * Returns the error text only while the panel is visible, else null.
	 */
	private static String errorShown(MobiAudit activity) {
		View panel = activity.findViewById(R.id.error_panel);
		return panel.getVisibility() == View.VISIBLE ? ((TextView) activity.findViewById(R.id.error_message)).getText().toString() : null;
	}

	@Test
	public void inboxSignsInAndLoadsPageWithSession() throws Exception {
		Profile profile = storeProfile("shopper", "secret", stubUrl());
		MobiAudit activity = launch();
		waitFor(() -> stubUrlLoaded(activity));
		// The session cookie from the sign-in has been passed on to the WebView's cookie manager.
		assertTrue(CookieManager.getInstance().getCookie(stubUrl()).startsWith("SESSION="));
		// After signing in, the stored profile's identity alias is "shopper".
		assertEquals("shopper", ProfileStore.getInstance().getProfile(profile.getId()).getIdentityAlias());
		assertNull(errorShown(activity));
	}

	/**
	 * Wraps the checked exception of stubUrl so the helper fits a BooleanSupplier.
	 */
	private static boolean stubUrlLoaded(MobiAudit activity) {
		try {
			return stubUrl().equals(web(activity).getLastLoadedUrl());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void wrongPasswordShowsMessageAndLogout() throws Exception {
		Profile profile = storeProfile("shopper", "wrong", "https://jobs.service.example:" + stub().getPort());
		// A pending entry, so the later logout click must ask first.
		AuditLog.log(profile.getId(), "7", "JOB", "Survey 12 saved.");
		MobiAudit activity = launch();
		waitFor(() -> errorShown(activity) != null);
		assertEquals("Wrong user name or password.", errorShown(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_logout).getVisibility());
		// ProfileSyncer drops log entries only after a sign-in that was not refused, so the entry
		// is still pending after the wrong password.
		assertEquals(1, AuditLog.pending(profile.getId()).size());
		activity.findViewById(R.id.error_logout).performClick();
		waitFor(() -> dialogMessage() != null);
		assertTrue(dialogMessage().startsWith("This profile has data that has not been synced yet."));
	}

	@Test
	public void noConnectionThenRetrySignsInAgain() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the first sign-in finds no connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		storeProfile("shopper", "secret", "https://localhost:" + port);
		MobiAudit activity = launch();
		waitFor(() -> errorShown(activity) != null);
		assertEquals(activity.getString(R.string.ma_message_no_connection), errorShown(activity));
		// A new stub on that same port lets the retry succeed without changing the stored URL.
		StubServer second = StubServer.start(port, new File("target/stub-keystore.p12"), new File("stubs/accounts.txt"));
		try {
			activity.findViewById(R.id.error_retry).performClick();
			waitFor(() -> ("https://localhost:" + port).equals(web(activity).getLastLoadedUrl()));
			assertEquals("https://localhost:" + port, web(activity).getLastLoadedUrl());
			assertNull(errorShown(activity));
		} finally {
			second.stop();
		}
	}

	@Test
	public void pageWithoutSessionLoadsUrlOrHtml() {
		MobiAudit activity = launch();
		// A page without a session loads its URL directly, and showInstructions loads HTML from a
		// string resource instead.
		activity.showWebPage(MobiAudit.webPageArgs("Page", "https://help.example/faq", null, false), false);
		assertEquals("https://help.example/faq", web(activity).getLastLoadedUrl());
		activity.showInstructions();
		assertEquals(activity.getString(R.string.instructions_html), web(activity).getLastLoadData().data);
	}

	@Test
	public void scriptsReadAndChangeAppData() throws Exception {
		storeProfile("shopper", "secret", stubUrl());
		storeProfile("juliette", "motdepasse", stubUrl());
		MobiAudit activity = launch();
		waitForPage(activity);
		MAJWebJSStuff bridge = bridge(activity.getCurrentPage());
		// The new password is applied to every stored profile, not only the one shown.
		bridge.changePassword("n3w");
		for (Profile profile : ProfileStore.getInstance().getProfiles()) {
			assertEquals("n3w", profile.getPassword());
		}
		assertTrue(bridge.getActiveProfiles().contains("\"username\":\"juliette\""));
		bridge.setAutoSyncSetting("wifi");
		// "sometimes" leaves the setting at "wifi".
		bridge.setAutoSyncSetting("sometimes");
		assertEquals("wifi", bridge.getAutoSyncSetting());
		assertEquals(50706, bridge.getVersion());
		assertEquals("5.7.6", bridge.getVersionText());
		assertEquals(stubUrl(), bridge.getMAJServer());
	}

	@Test
	public void scriptsHttpCallsReachServerAndRetryUnauthorized() throws Exception {
		storeProfile("shopper", "secret", stubUrl());
		MobiAudit activity = launch();
		waitFor(() -> stubUrlLoaded(activity));
		MAJWebJSStuff bridge = bridge(activity.getCurrentPage());
		// The stub echoes the signed-in user, the path and the posted form data as JSON.
		assertEquals("{\"user\":\"shopper\",\"path\":\"/jobs\",\"data\":\"a=1\"}", bridge.httpRequestPOST(stubUrl() + "/jobs", "a=1"));

		// Ends the session first, so the async call has to get past an unauthorized answer before
		// the echo comes back.
		bridge.testKillSession();
		// The relative path is resolved against the profile's server, and the echoed answer
		// reaches the page through httpRequestCallBack with the call's key.
		String key = bridge.httpRequestPOSTAsync("/jobs", "b=é 2");
		// The answer is passed JavaScript-escaped inside unescape('...'), so quotes and non-ASCII
		// text such as "é" reach the page intact.
		String expected = "httpRequestCallBack('" + key + "', unescape('"
				+ JsEscaper.escape("{\"user\":\"shopper\",\"path\":\"/jobs\",\"data\":\"b=é 2\"}") + "'));";
		waitFor(() -> expected.equals(web(activity).getLastEvaluatedJavascript()));
		assertEquals(expected, web(activity).getLastEvaluatedJavascript());

		// Port 1 on localhost has nothing listening: the call returns "" and the no-connection
		// message shows.
		assertEquals("", bridge.httpRequestPOST("https://localhost:1/jobs", "c=3"));
		assertEquals(activity.getString(R.string.ma_message_no_connection), errorShown(activity));
	}

	@Test
	public void escapeEncodesAsJavaScriptEscape() {
		// Letters, digits and @*_+-./ stay as they are; other characters below 256 become %XX
		// (space %20, ' %27, " %22, % %25, newline %0A, é %E9), and higher ones %uXXXX (€ %u20AC);
		// the emoji is two UTF-16 chars, so it becomes %uD83D%uDE00.
		assertEquals("aZ09@*_+-./%20%27%22%25%0A%E9%u20AC%uD83D%uDE00", JsEscaper.escape("aZ09@*_+-./ '\"%\n\u00e9\u20ac\ud83d\ude00"));
	}

	@Test
	public void pickersAnswerValueCancelAndClear() throws Exception {
		MobiAudit activity = launch();
		activity.showInstructions();
		MAJWebJSStuff bridge = bridge(activity.getCurrentPage());
		String[] buttons = { "set", "cancel", "clear" };
		// The expected script for each button: the picked date in the given format, and two fixed
		// dates for cancel and clear.
		String[] answers = { "d(2026,11,24)", "d(999999,0,0)", "d(888888,0,0)" };
		for (int i = 0; i < buttons.length; i++) {
			// The format string and the starting date are passed in; the page gets back the format
			// filled with the values from the button used.
			bridge.showDatePicker("d(%d,%d,%d)", 2026, 11, 24);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (i == 0) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (i == 1) {
				dialog.cancel();
			} else {
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			}
			// Each round waits for the dialog to close before checking the script, so the next
			// round finds a new dialog.
			waitFor(() -> !dialog.isShowing());
			assertEquals(answers[i], web(activity).getLastEvaluatedJavascript());
		}
		bridge.showTimePicker("t(%d,%d)", 9, 30);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("t(9,30)", web(activity).getLastEvaluatedJavascript());
	}

	@Test
	public void fileUploadGetsRecordingOrNullOnCancel() throws Exception {
		MobiAudit activity = launch();
		// The preference is set before the page opens.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("permission_request_skipped", true).commit();
		activity.showInstructions();
		Uri[][] received = new Uri[2][];
		// Round 0 returns a recording with RESULT_OK; round 1 cancels.
		for (int i = 0; i < 2; i++) {
			final int call = i;
			web(activity).getWebChromeClient().onShowFileChooser(webView(activity.getCurrentPage()), new ValueCallback<Uri[]>() {
				@Override
				public void onReceiveValue(Uri[] value) {
					received[call] = value;
				}
			}, null);
			Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
			Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
			// The last initial intent of the chooser is the audio recorder, whose EXTRA_OUTPUT is
			// the file the answer refers to.
			Intent recorder = (Intent) initial[initial.length - 1];
			assertEquals("com.cylara.mobiaudit.audio.AudioHandler", recorder.getComponent().getClassName());
			Uri audio = recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (i == 0) {
				// Only an existing file is returned, so round 0 creates the file the recorder
				// would have written.
				assertTrue(new File(audio.getPath()).createNewFile());
			}
			shadowOf(activity).receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			if (i == 0) {
				assertEquals(audio, received[0][0]);
			}
		}
		// A cancelled chooser passes null to the page's callback.
		assertNull(received[1]);
	}

	@Test
	public void mobalyticsBridgeOpensBrowserAndFinishes() throws Exception {
		MobiAudit activity = launch();
		activity.showWebPage(MobiAudit.webPageArgs("Page", "https://shop.example/job?id=7&source=mobalytics", null, false), false);
		// The "Mobalytics" interface is not a type this test compiles against, so its methods are
		// called through reflection.
		Object mobalytics = web(activity).getJavascriptInterface("Mobalytics");
		mobalytics.getClass().getMethod("openInBrowser").invoke(mobalytics);
		// The page URL opens in a browser without its "source=mobalytics" parameter.
		assertEquals(Uri.parse("https://shop.example/job?id=7"), shadowOf(activity).getNextStartedActivity().getData());
		mobalytics.getClass().getMethod("finish").invoke(mobalytics);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksDownloadsAndLogos() throws Exception {
		MobiAudit activity = launch();
		activity.showWebPage(MobiAudit.webPageArgs("Page", "https://shop.example/jobs", null, false), false);
		WebView view = webView(activity.getCurrentPage());
		WebViewClient client = web(activity).getWebViewClient();
		// mailto links open through an activity and are not loaded in the page; file URLs load in
		// the page.
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@shop.example"));
		assertEquals(Uri.parse("mailto:help@shop.example"), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/a.html"));

		CookieManager.getInstance().setCookie("https://shop.example", "SESSION=abc");
		// The download keeps the file name from Content-Disposition and sends the WebView's cookie
		// for the download's host.
		web(activity).getDownloadListener().onDownloadStart("https://shop.example/files/get?id=4", "agent",
				"attachment; filename=\"report.pdf\"", "application/pdf", 10);
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		assertTrue(request.getDestination().toString().endsWith("/report.pdf"));
		assertEquals("SESSION=abc", request.getRequestHeaders().get(0).second);

		File logo = new File(activity.getFilesDir(), "mobalytics/inboxLogos/m1.jpg");
		logo.getParentFile().mkdirs();
		Files.write(logo.toPath(), new byte[] { 1, 2, 3 });
		// A logo URL whose path matches a file under the app's files dir is served from that file,
		// whatever the host or query.
		WebResourceResponse response = client.shouldInterceptRequest(view, "https://location-logos.example/mobalytics/inboxLogos/m1.jpg?v=2");
		// The three bytes written above.
		assertEquals(3, response.getData().available());
	}

	@Test
	public void scriptsDriveTheApp() throws Exception {
		MobiAudit activity = launch();
		activity.showWebPage(MobiAudit.webPageArgs("Page", "https://shop.example/jobs", null, false), false);
		MAJWebJSStuff bridge = bridge(activity.getCurrentPage());
		bridge.setPopupCloseURL("https://shop.example/done");
		// popupClose loads the URL set by setPopupCloseURL.
		bridge.popupClose();
		assertEquals("https://shop.example/done", web(activity).getLastLoadedUrl());
		bridge.showNetworkError();
		assertEquals(activity.getString(R.string.ma_message_no_connection), errorShown(activity));
		bridge.syncOnMyJobs();
		assertTrue(activity.syncOnMyJobs);
		// goJobBoard opens a page titled "Jobs" on the job board URL and puts it on top.
		bridge.goJobBoard();
		assertEquals("Jobs", activity.getActionBar().getTitle());
		assertEquals(activity.getString(R.string.job_board_url), web(activity).getLastLoadedUrl());
		MAJWebJSStuff jobBoard = bridge(activity.getCurrentPage());
		activity.closeCurrentPage();
		// Called on a page that has been closed, goLogin leaves a web page on top; called on the
		// current page, it opens the add-profile page.
		jobBoard.goLogin();
		assertTrue(activity.getCurrentPage() instanceof WebFragment);
		bridge(activity.getCurrentPage()).goLogin();
		assertTrue(activity.getCurrentPage() instanceof com.cylara.mobiaudit.settings.AddProfileFragment);
	}
}
