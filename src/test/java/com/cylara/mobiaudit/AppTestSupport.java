/*
 * Test helpers shared by the app's Robolectric tests. One stub HTTPS server is started lazily and
 * reused by every test in the JVM. Profiles are stored through ProfileStore before launch, so the
 * activity starts with them. waitFor runs the main looper while background threads work, and the
 * other helpers find the WebView, its script bridge and the latest dialog's message.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.QuanoTo.R;
import com.cylara.maj.view.MAJWebJSStuff;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Helpers of the tests: the stub server, the app started as MobiAudit, and waiting for its
 * background work.
 */
public abstract class AppTestSupport {
	/**
	 * Static, so every test class in the JVM uses the same server and port.
	 */
	private static StubServer stub;

	protected static synchronized StubServer stub() throws Exception {
		if (stub == null) {
			// Port 0 lets the server pick a free port; stubUrl reads it back.
			stub = StubServer.start(0, new File("target/stub-keystore.p12"), new File("stubs/accounts.txt"));
		}
		return stub;
	}

	protected static String stubUrl() throws Exception {
		return "https://localhost:" + stub().getPort();
	}

	protected static MobiAudit launch() {
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(MobiAudit.class).setup().get();
	}

	/** Stores a profile as a login would, before the app starts. */
	protected static Profile storeProfile(String user, String password, String url) {
		// ProfileStore.getInstance takes its context from AppConfig, so the context must be set
		// first, or the store is built on the wrong context.
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		Profile profile = new Profile(user, password, url);
		// A random id keeps profiles of the same user apart, for example two stored with the same
		// username.
		profile.setId(UUID.randomUUID().toString());
		ProfileStore.getInstance().add(profile);
		return profile;
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s. A condition still false afterwards does not
		// fail here; the caller's assertion reports it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs tasks queued by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the web page on top has loaded or shows its error panel. */
	protected static void waitForPage(MobiAudit activity) throws InterruptedException {
		// Either outcome ends the wait: a loaded URL or the visible error panel.
		waitFor(() -> shadowOf(webView(activity.getCurrentPage())).getLastLoadedUrl() != null
				|| activity.findViewById(R.id.error_panel).getVisibility() == View.VISIBLE);
	}

	protected static void fillLogin(MobiAudit activity, String user, String password, String url) {
		((EditText) activity.findViewById(R.id.profileAddUsername)).setText(user);
		((EditText) activity.findViewById(R.id.profileAddPassword)).setText(password);
		((EditText) activity.findViewById(R.id.profileURL)).setText(url);
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed or never shown dialog counts as no message.
		CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	protected static WebView webView(Fragment page) {
		return (WebView) page.getView().findViewById(R.id.webView);
	}

	protected static MAJWebJSStuff bridge(Fragment page) {
		// The bridge is the object the page was given under the name "MobiAuditJobs".
		return (MAJWebJSStuff) shadowOf(webView(page)).getJavascriptInterface("MobiAuditJobs");
	}
}
