package com.torlavex.cs.lifecycle.icon;

/**
 * Represents a pair of a forward icon, and a reverse icon that may be matched to that forward
 *  icon. Hierarchical relationships generally appear as pairs, e.g. "Specification -> Document"
 *  and "Document -> Specification".
 */
class IconPair {
	
	/**
	 * Both fields are set only in the constructor, which accepts any string, including null.
	 */
	private final String forwardIcon;
	private final String reverseIcon;
	
	/** Constructs an icon pair with the given forward and reverse icons. */
	public IconPair(String forwardIcon, String reverseIcon) {
		this.forwardIcon = forwardIcon;
		this.reverseIcon = reverseIcon;
	}
	
	/** Returns the forward icon. */
	public String getForwardIcon() {
		return forwardIcon;
	}
	
	/** Returns the reverse icon. */
	public String getReverseIcon() {
		return reverseIcon;
	}
	
	@Override
	public String toString() {
		// Formats as forward then reverse, e.g. "a.gif/a-reverse.gif".
		return forwardIcon + "/" + reverseIcon;
	}
	
}
