package com.cylara.mobiaudit.util;

/**
 * Encodes text as JavaScript's escape() does, so that a page's unescape() gives it back.
 */
public class JsEscaper {
	public static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
				out.append(c);
			} else if (c < 256) {
				out.append(String.format("%%%02X", (int) c));
			} else {
				out.append(String.format("%%u%04X", (int) c));
			}
		}
		return out.toString();
	}
}
