package com.cylara.mobiaudit.survey;

import android.net.Uri;

public class SurveyAudioCapture {

	public static Uri createOutputUri(int type) {
		return Uri.fromFile(FileFactory.createMediaFile(type));
	}
}
