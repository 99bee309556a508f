package com.torlavex.cs.util;

/**
 * Interface defining a method to filter a string with extended text.
 *
 */
public interface ExtendedTextXlsFilter {
    /**
     * Filters an extended text.
     * @param extendedText the text to be stripped of its styles
     * @return the updated extended text
     */
	public String filter(String extendedText);
}
