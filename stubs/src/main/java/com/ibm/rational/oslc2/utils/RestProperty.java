/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

/**
 * A named property of a resource; the name is a prefixed name such as "dcterms:title".
 */
public abstract class RestProperty<T> {
	private final String name;

	protected RestProperty(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public abstract void acceptVisitor(RestPropertyVisitor visitor);

	/**
	 * Puts the prefix before a name that has none: ("change", "x") gives "change:x", while
	 * ("change", "dcterms:title") stays "dcterms:title".
	 */
	public static String addPrefix(String prefix, String name) {
		if (name.indexOf(':') >= 0 || prefix == null || prefix.length() == 0) {
			return name;
		}
		return prefix + ":" + name;
	}
}
