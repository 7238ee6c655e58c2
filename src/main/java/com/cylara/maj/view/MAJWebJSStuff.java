/*
 * Bridges page JavaScript in a WebView to the native host. Methods marked @JavascriptInterface are
 * callable from script, and most of them forward UI work to the MobiAudit activity through
 * runOnUiThread. Once destroy() clears that activity reference, queued and later UI actions are
 * dropped. Fields hold page state that script sets and reads back. HTTP calls use HttpRequest with
 * the current profile's cookie store: httpRequestPOST runs synchronously, while
 * httpRequestPOSTAsync runs an AsyncTask, returns a numeric key at once and later evaluates
 * httpRequestCallBack with that key and the response.
 */
package com.cylara.maj.view;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;

import com.QuanoTo.R;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.HttpRequest;
import com.cylara.mobiaudit.util.JsEscaper;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.localization.StringResources;
import com.cylara.mobiaudit.sync.ProfileSyncer;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MAJWebJSStuff {

    /**
     * Shared by all instances and incremented only inside the synchronized nextHttpRequestKey, so
     * keys are unique per process and start at 1.
     */
    private static long httpRequestKey = 0;
    private final WebFragment webFragment;
    private final WebView webView;
    /**
     * Strings that the page stores here and reads back later; nothing native interprets
     * locationHistory, and popupClose loads popupCloseURL.
     */
    private String locationHistory;
    private String popupCloseURL;
    /**
     * Nulled by destroy(); every posted action checks it again, because destroy may run after an
     * action has been queued.
     */
    private MobiAudit mobiaudit;

    public MAJWebJSStuff (MobiAudit mobiaudit, WebView webView, WebFragment majWebFragment) {
        this.webView = webView;
        this.mobiaudit = mobiaudit;
        this.webFragment = majWebFragment;
    }

    /**
     * Synchronized so that calls arriving on different threads cannot read the same value and
     * receive duplicate keys.
     */
    public static synchronized long nextHttpRequestKey() {
        httpRequestKey = httpRequestKey + 1;
        return httpRequestKey;
    }

    @JavascriptInterface
    public void backNotHandled() {
        // Every UI action below follows this shape: post through runOnUiThread, then re-check
        // mobiaudit inside the action, since destroy() may have run after posting.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.finishHost();
            }
        });
    }

    @JavascriptInterface
    public void changePassword(String password) {
        // Runs on the calling thread and is not posted. With no current profile nothing changes.
        // The current profile also loses its identity alias, and every stored profile gets the new
        // password and a cleared cookie store, so later requests built from these profiles carry
        // no stored cookies.
        ProfileStore store = ProfileStore.getInstance();
        Profile currentProfile = store.getCurrentProfile();
        if (currentProfile == null) {
            return;
        }

        currentProfile.setCookieStore(null);
        currentProfile.setIdentityAlias(null);
        currentProfile.setPassword(password);
        store.saveProfile(currentProfile.getId(), currentProfile);
        ArrayList<Profile> profileList = store.getProfiles();
        for (Profile profile : profileList) {
            profile.setPassword(password);
            profile.setCookieStore(null);
            store.saveProfile(profile.getId(), profile);
        }
    }

    @JavascriptInterface
    public void createProfileSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setMAJProfileCreated(true);
            }
        });
    }

    public void destroy() {
        mobiaudit = null;
    }

    private void runOnUiThread(Runnable action) {
        // Copying the field to a local first means a destroy() between the null check and the call
        // cannot cause a NullPointerException; after destroy the action is dropped silently.
        MobiAudit mobiaudit = this.mobiaudit;
        if ( mobiaudit != null ) {
            mobiaudit.runOnUiThread(action);
        }
    }

    @JavascriptInterface
    public String getActiveProfiles() {
        // Serialises the whole profile list from ProfileStore with Gson.
        return new GsonBuilder().create().toJson(ProfileStore.getInstance().getProfiles());
    }

    @JavascriptInterface
    public String getAutoSyncSetting() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences( webFragment.getActivity() );
        // Falls back to the resource default when pref_auto_sync has never been written;
        // setAutoSyncSetting is the writer.
        return defaultSharedPreferences.getString( "pref_auto_sync", webFragment.getActivity().getString(R.string.pref_auto_sync_default) );
    }

    @JavascriptInterface
    public String getCertificationIds(String identityAlias) {
        // Any alias other than this exact constant, null included, gets null.
        if (!"GIGSPOT_APP_GUID_54321".equals(identityAlias)) {
            return null;
        }

        // The JSON carries the fragment arguments ARG_CERT_MSP and ARG_CERT_IDS under the keys
        // MspID and getInboxCertificationsRequired; a JSONException is logged and turned into
        // null.
        Bundle args = webFragment.getArguments();
        try {
            JSONObject object = new JSONObject();
            object.put( "MspID", args.getString( "ARG_CERT_MSP" ));
            object.put("getInboxCertificationsRequired", args.getString("ARG_CERT_IDS"));
            return object.toString();
        } catch ( JSONException e ) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getCurrentAppLanguage() {
        // Any exception while resolving the locale code returns null to script instead of
        // propagating.
        try {
            return StringResources.getInstance().getLocale().getCode();
        } catch ( Exception e ) {
            return null;
        }
    }

    @JavascriptInterface
    public String getLocationHistory() {
        return this.locationHistory;
    }

    @JavascriptInterface
    public String getMAJServer() {
        Profile currentProfile = webFragment.getProfile();
        // Only a non-MAJ profile supplies a server. With no profile, or with a MAJ profile, the
        // empty string leaves relative URLs in httpRequestPOSTAsync relative.
        if (currentProfile != null && !currentProfile.isMAJ()) {
            return currentProfile.getUrl();
        }
        return "";
    }

    @JavascriptInterface
    public String getPlatform() {
        return "ANDROID_APP";
    }

    @JavascriptInterface
    public int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public int getVersion() {
        return AppConfig.getVersionCode();
    }

    @JavascriptInterface
    public String getVersionText() {
        return AppConfig.getVersionName();
    }

    @JavascriptInterface
    public void goInbox() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.showInbox(false);
            }
        });
    }

    @JavascriptInterface
    public void goJobBoard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.openJobBoard();
            }
        });
    }

    @JavascriptInterface
    public void goLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.openLogin();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.hideLoading();
            }
        });
    }

    @JavascriptInterface
    public String httpRequestPOST(String url, String data) {
        // Requests to this error handler path are swallowed: no HTTP call is made and script gets
        // an empty string.
        if ("/open/errorHandler.asp".equals(url)) {
            return "";
        }
        Profile currentProfile = webFragment.getProfile();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setData(data);
        if (currentProfile != null) {
            httpRequest.setCookieStore(currentProfile.getCookieStore());
        }
        // Blocks the calling thread until the request returns.
        String result = httpRequest.execute();
        // A null result counts as a connection failure: the current URL is saved and the
        // connection error is shown on the UI thread, while script still receives an empty string.
        if (result == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( mobiaudit == null ) {
                        return;
                    }
                    webFragment.saveCurrentUrl();
                    webFragment.showConnectionError();
                }
            });
            return "";
        }
        return result;
    }

    @JavascriptInterface
    public String httpRequestPOSTAsync(String url, String data) {
        // The key is returned to script at once and later passed to httpRequestCallBack, so the
        // page can match the asynchronous reply to its call; for example, the third call in a
        // process returns "3".
        final String requestKey = "" + nextHttpRequestKey();
        if (url != null) {
            // Relative URLs are prefixed with getMAJServer(). With server S, "/a" becomes S + "/a"
            // and "a/b" becomes S + "/a/b"; a url containing "://" or starting with http is kept
            // as is, and a null url passes through unchanged.
            if (url.startsWith("/")) {
                url = getMAJServer() + url;
            } else if (!url.contains("://") && !url.startsWith("http")) {
                url = getMAJServer() + "/" + url;
            }
        }
        final String finalUrl = url;

        final AsyncTask<Void, Void, String> httpTask = new AsyncTask<Void, Void, String>() {
            // Holds the most recent HttpRequest, so after a retry onPostExecute inspects the
            // second request's status.
            HttpRequest request = null;

            private String sendRequest (Profile profile, String url, String data) {
                request = new HttpRequest();
                request.setUrl(url);
                request.setData(data);
                if (profile != null) {
                    request.setCookieStore(profile.getCookieStore());
                }
                return request.execute();
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Profile currentProfile = webFragment.getProfile();
                    String result = sendRequest(currentProfile, finalUrl, data);
                    // On a 401 whose status message is Unauthorized, the session is refreshed, and
                    // the request is sent once more only if refreshSession returns non-null;
                    // otherwise the first result is kept. Any exception yields null, which
                    // onPostExecute reports as a connection error.
                    if ( request.getStatusCode() == 401 && "Unauthorized".equals( request.getStatusMessage()) )  {
                        // retry once when a new session could be obtained
                        if (ProfileSyncer.refreshSession(currentProfile) != null) {
                            return sendRequest(currentProfile, finalUrl, data);
                        }
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final String result) {
                // Drops the reply if the bridge was destroyed while the request ran.
                if ( mobiaudit == null ) {
                    return;
                }

                // A 401 Unauthorized that survived the background retry hands control to the
                // fragment's retry handling instead of delivering a result.
                if ( request.getStatusCode() == 401 && "Unauthorized".equals( request.getStatusMessage()) ) {
                    retryWithNewSession();
                    return;
                }

                if (result == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( mobiaudit == null ) {
                                return;
                            }
                            webFragment.saveCurrentUrl();
                            webFragment.showConnectionError();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( mobiaudit == null ) {
                                return;
                            }

                            String res = result;
                            if (res == null) {
                                res = "";
                            }

                            // The escaped result is wrapped in single quotes and passed through
                            // JavaScript unescape before reaching httpRequestCallBack along with
                            // the request key.
                            final String script = "httpRequestCallBack('" + requestKey + "', unescape('" + JsEscaper.escape(res) + "'));";
                            webFragment.evaluateScript(script);
                        }
                    });
                }
            }
        };

        // From Honeycomb on, the thread pool executor lets several requests run in parallel; plain
        // execute() is used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            httpTask.execute();
        }

        return requestKey;
    }

    @JavascriptInterface
    public boolean isWebViewDebug() {
        return AppConfig.isWebViewDebug();
    }

    @JavascriptInterface
    public void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.onLogoutClicked();
            }
        });
    }

    @JavascriptInterface
    public void openInBrowser(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.openExternalUrl( url );
            }
        });
    }

    @JavascriptInterface
    public void openInWebView(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void popupClose() {
        // Without a stored popupCloseURL the call does nothing; the field is read when the posted
        // action runs, so the latest value set by script is the one loaded.
        if (popupCloseURL != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( mobiaudit == null ) {
                        return;
                    }
                    webView.loadUrl( popupCloseURL );
                }
            });
        }
    }

    @JavascriptInterface
    public void retryWithNewSession() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.handleRetry();
            }
        });
    }

    @JavascriptInterface
    public void setAutoSyncSetting( String value ){
        // Only on, off and wifi are stored; null or any other value is ignored without feedback,
        // and apply() persists asynchronously.
        if ( value == null ) {
            return;
        }

        if ( !value.equals("on")
                && !value.equals("off")
                && !value.equals("wifi") ) {
            return;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences( webFragment.getActivity() );
        defaultSharedPreferences.edit().putString("pref_auto_sync", value).apply();
    }

    @JavascriptInterface
    public void setBackVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setHeaderBackVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setCloseButtonVisible (final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }

                if ( webFragment != null ) {
                    webFragment.setCloseVisible(visible) ;
                }
            }
        });
    }

    @JavascriptInterface
    public void setHeaderLogoVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setHeaderLogoVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setHeaderTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setHeaderTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void setHeaderVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setHeaderVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setLocationHistory(String locationHistory) {
        this.locationHistory = locationHistory;
    }


    @JavascriptInterface
    public void setNavigationVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                mobiaudit.setNavigationVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void setPopupCloseURL(String popupCloseURL) {
        this.popupCloseURL = popupCloseURL;
    }

    @JavascriptInterface
    public void showDatePicker(String onSelectFun) {
        // Defaults to today's date; Calendar.MONTH is zero-based, so January arrives in
        // monthOfYear as 0.
        Calendar calendar = Calendar.getInstance();
        showDatePicker(onSelectFun, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @JavascriptInterface
    public void showDatePicker(String onSelectFun, int year, int monthOfYear, int dayOfMonth) {
        // Called on the calling thread, unlike most actions here, which are posted to the UI
        // thread.
        webFragment.showDatePicker(onSelectFun, year, monthOfYear, dayOfMonth);
    }

    @JavascriptInterface
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.showLoadingMessageIfEnabled();
            }
        });
    }

    @JavascriptInterface
    public void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.showConnectionError();
            }
        });
    }

    @JavascriptInterface
    public void showTimePicker(String onSelectFun) {
        Calendar calendar = Calendar.getInstance();
        // Defaults to the current time, with the hour taken on the 24-hour clock (0 to 23).
        showTimePicker(onSelectFun, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @JavascriptInterface
    public void showTimePicker(String onSelectFun, int hour, int minute) {
        webFragment.showTimePicker(onSelectFun, hour, minute);
    }

    @JavascriptInterface
    public void syncMSPs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( mobiaudit == null ) {
                    return;
                }
                webFragment.showHostMenu();
            }
        });
    }

    @JavascriptInterface
    public void syncOnMyJobs() {
        // Sets the activity's syncOnMyJobs flag directly from the calling thread without posting;
        // after destroy it does nothing.
        MobiAudit mobiaudit = this.mobiaudit;
        if ( mobiaudit == null ) {
            return;
        }

        mobiaudit.syncOnMyJobs = true;
    }

    @JavascriptInterface
    public void testKillSession() {
        // Clears the current profile's cookie store, so later requests from this bridge carry no
        // stored cookies.
        Profile currentProfile = webFragment.getProfile();
        currentProfile.setCookieStore( null );
    }
}
