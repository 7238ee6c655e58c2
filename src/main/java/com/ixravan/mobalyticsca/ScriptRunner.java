/*
 * Runs a JavaScript snippet in a WebView and discards its result.
 */
package com.ixravan.mobalyticsca;

import android.os.Build;
import android.webkit.WebView;

public class ScriptRunner {

    public static void execute(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            // Before API 19 evaluateJavascript does not exist, so the script runs as a javascript:
            // URL.
            webView.loadUrl("javascript:" + script);
        }
    }
}
