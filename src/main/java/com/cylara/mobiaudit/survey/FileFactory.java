package com.cylara.mobiaudit.survey;

import com.cylara.mobiaudit.AppConfig;

import java.io.File;
import java.util.UUID;

public class FileFactory {

	/**
	 * A new file, not yet created, in the app's media folder: 1 an image, 9 audio.
	 */
	public static File createMediaFile(int type) {
		File folder = new File(AppConfig.getAppContext().getFilesDir(), "media");
		folder.mkdirs();
		return new File(folder, (type == 9 ? "AUD_" : "IMG_") + UUID.randomUUID() + (type == 9 ? ".3gp" : ".jpg"));
	}
}
