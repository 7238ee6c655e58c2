package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

/**
 * Optional helper that a WebFragment creates through MajConfig.webViewHelperFactory.
 */
public interface WebViewHelper {
	void init();

	void destroy();

	interface Factory {
		WebViewHelper create(MobiAudit mobiAudit, WebFragment fragment, WebView webView);
	}
}
