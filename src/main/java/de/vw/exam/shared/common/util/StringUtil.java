package de.vw.exam.shared.common.util;

/** Small null-safe helpers for strings. */
public final class StringUtil {

	private StringUtil() {
	}

	/** Returns true if the string is null or has no characters. */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Returns the string itself, or "" for null. */
	public static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
