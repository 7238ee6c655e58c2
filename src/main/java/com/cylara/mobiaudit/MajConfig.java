package com.cylara.mobiaudit;

import com.cylara.maj.view.WebViewHelper;

/**
 * Job-board settings. Nothing in the app sets the factory; WebFragment uses it when it is set.
 */
public class MajConfig {
	public static WebViewHelper.Factory webViewHelperFactory;
}
