/*
 * Looks up app strings by resource name through reflection on the generated R.string class, and
 * gives the UI language. getString strips an optional "R.string." prefix, reads the field of that
 * name to get the resource id, and asks the app context for the text. A name with no such field
 * comes back as the name itself, not as an error. getLocale prefers the language stored by
 * InboxStore and otherwise uses the device's default locale.
 */
package com.cylara.mobiaudit.model.localization;

import com.QuanoTo.R;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.model.InboxStore;

/**
 * The app's texts by name: "R.string.name" or "name" gives the string resource of that name.
 */
public class StringResources {
	private static final StringResources instance = new StringResources();

	public static StringResources getInstance() {
		return instance;
	}

	public String get(String key) {
		return getString(key);
	}

	public String getString(String key) {
		// For example "R.string.ma_title" becomes "ma_title", and "ma_title" stays as it is.
		String name = key.startsWith("R.string.") ? key.substring("R.string.".length()) : key;
		try {
			return AppConfig.getAppContext().getString(R.string.class.getField(name).getInt(null));
		} catch (ReflectiveOperationException e) {
			// A missing resource returns the bare name, so the UI shows a key instead of failing.
			return name;
		}
	}

	public Language getLocale() {
		String language = InboxStore.getInstance().getLanguage();
		// Only the language part of the device locale is used, for example "de" and not "de_AT".
		return new Language(language != null ? language : java.util.Locale.getDefault().getLanguage());
	}

	public static class Language {
		private final String code;

		Language(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
