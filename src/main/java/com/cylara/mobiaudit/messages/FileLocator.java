package com.cylara.mobiaudit.messages;

import com.cylara.mobiaudit.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileLocator {

	/**
	 * The file at that path under the app's files folder, or null where there is none.
	 */
	public static FileInputStream openFile(String path) {
		try {
			return new FileInputStream(new File(AppConfig.getAppContext().getFilesDir(), path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
