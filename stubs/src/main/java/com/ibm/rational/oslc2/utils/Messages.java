/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

/**
 * Looks up the library's message texts through the strategy the application installs.
 */
public class Messages {
	private static volatile MessageStrategy strategy;

	public static void setMessageStrategy(MessageStrategy messageStrategy) {
		strategy = messageStrategy;
	}

	/**
	 * Without a strategy, or when it has no text, the key itself is returned.
	 */
	public static String getString(String key) {
		MessageStrategy s = strategy;
		String text = s == null ? null : s.lookup(key);
		return text == null ? key : text;
	}
}
