package cn.renvotia.sync.client;

/** Turns pasted login text into one Cookie header line. */
final class CookieInput {
	private CookieInput() {}

	/**
	 * Accepts a whole Cookie header, with or without its "Cookie:" name and across several lines,
	 * or a bare MUSIC_U value, which gets the "MUSIC_U=" prefix. Null gives "".
	 */
	static String normalize(String raw) {
		if (raw == null) return "";
		String text = raw.strip();
		if (text.regionMatches(true, 0, "Cookie:", 0, 7)) text = text.substring(7);
		// Lines are joined as separate cookie parts; empty parts are skipped by the caller.
		text = String.join(";", text.strip().split("\\R"));
		if (text.isBlank()) return "";
		return text.contains("=") ? text : "MUSIC_U=" + text.strip();
	}
}
