package com.torlavex.cs.lifecycle.icon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Works with forward and reverse relationships and icons. */
@SuppressWarnings("nls")
abstract class ReverseUtils {
	public static final String SCCS_ID = "@(#) %full_filespec: ReverseUtils.java,1:java:W#1 %";
	
	static final Logger log = Logger.getLogger(ReverseUtils.class);
	
	private ReverseUtils() {
		// Not instantiated.
	}
	
	/**
	 * The optional prefix and suffix are captured only when present: "is_part_of" gives "is_",
	 * "part", "_of". Any non-empty string matches.
	 */
	private static final Pattern FORWARD_RELATION_PATT = Pattern.compile("^(is_)?(.+?)(_of)?$");
	/**
	 * A reverse name needs at least one character after "has_", so "has_" alone is not reverse.
	 */
	private static final Pattern REVERSE_RELATION_PATT = Pattern.compile("^has_(.+)");
	
	/**
	 * Normalizes a user-entered alias to make it slightly nicer for a user to see in the GUI.
	 *	For example, "is_part_of" would be "part". Names without both the "is_" prefix and
	 *	the "_of" suffix are returned unchanged.
	 * @throws IllegalArgumentException If the given relationship is not a forward relationship
	 *  (it should not have a "has_" prefix.)
	 */
	public static String normalizeForwardRelationship(String relationship) {
		Matcher reverseMatcher = REVERSE_RELATION_PATT.matcher(relationship);
		Matcher forwardMatcher = FORWARD_RELATION_PATT.matcher(relationship);
		
		// The reverse check must come first, because the forward pattern also matches names like
		// "has_part". Only the empty string fails the forward match.
		if (reverseMatcher.matches())
			throw new IllegalArgumentException(relationship + "is a reverse relationsip");
		else if (!forwardMatcher.matches())
			throw new IllegalArgumentException("not a recognized relationship: '" + relationship
				+ "'");
		else if (forwardMatcher.group(1) != null && forwardMatcher.group(3) != null)
			return forwardMatcher.group(2);
		else
			return relationship;
	}
	
	/**
	 * Strips the "has_" prefix off of a relationship.
	 * @throws IllegalArgumentException If the parameter is not a reverse relationship.
	 */
	static String normalizeReverseRelationship(String relationship) {
		Matcher matcher = REVERSE_RELATION_PATT.matcher(relationship);
		
		if (!matcher.matches())
			throw new IllegalArgumentException("not a reverse relationship" + relationship);
		else
			return matcher.group(1);
	}
	
	static boolean isRelationshipReverse(String relationship) {
		return REVERSE_RELATION_PATT.matcher(relationship).matches();
	}
	
	static boolean isIconReverse(String iconName) {
		// Needs a non-empty stem and an extension: "x-reverse.gif" is true, "-reverse.gif" and
		// "x-reverse" are false.
		return iconName.matches(".+-reverse(\\..+)");
	}
	
	/**
	 * The reluctant stem leaves "-reverse" to group 2, and the extension is the last dot segment:
	 * "a.b-reverse.gif" gives "a.b", "-reverse", ".gif".
	 */
	private static final Pattern ICON_PATT = Pattern.compile("(.+?)(-reverse)?(\\.[^\\.]+)");
	
	/**
	 * Transforms a forward icon name to a reverse icon name and vice versa
	 *	by adding (or stripping) "-reverse" prior to the file extension.
	 * For example "file.gif" becomes "file-reverse.gif" and "file-reverse.gif"
	 *	becomes "file.gif".
	 */
	public static String reverseIconName(String iconName) {
		Matcher matcher = ICON_PATT.matcher(iconName);		
		
		// A name without an extension is returned as is, so reversing it changes nothing.
		if (!matcher.matches()) {
			log.warn("Not an expected icon name. Possibly missing file extension: " + iconName);
			return iconName;
		} else if (matcher.group(1) == null || matcher.group(3) == null) {
			log.error("Unable to match icon name: " + iconName);
			return iconName;
		}
		
		// If there was no "-reverse" in the name, add it,
		//  else strip out the "-reverse".
		if (matcher.group(2) == null)
			return matcher.group(1) + "-reverse" + matcher.group(3);
		else
			return matcher.group(1) + matcher.group(3);
	}
	
}
