/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi;

import com.torlavex.cm.objectapi.helper.Attribute;

/**
 * An attribute with an integer value.
 */
public class AttributeInteger extends Attribute {
	public AttributeInteger(String name, String type, int value) {
		super(name, type, Integer.valueOf(value));
	}
}
