package com.cylara.maj.view.web.download;

import android.webkit.URLUtil;

public class DownloadFileNamer {

	/**
	 * The name of a downloaded file, from the Content-Disposition header or the URL.
	 */
	public static String a(String url, String contentDisposition, String mimeType) {
		return URLUtil.guessFileName(url, contentDisposition, mimeType);
	}
}
