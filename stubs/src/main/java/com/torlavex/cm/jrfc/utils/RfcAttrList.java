/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of one process registered with the CM router, in the order the router gave.
 */
public class RfcAttrList {
	private final Map<Acc_String, Acc_Object> attributes = new LinkedHashMap<Acc_String, Acc_Object>();

	public RfcAttrList(Map<Acc_String, ? extends Acc_Object> attributes) {
		this.attributes.putAll(attributes);
	}

	public List getKeys() {
		return new ArrayList<Acc_String>(attributes.keySet());
	}

	public Acc_Object get(Acc_String key) {
		return attributes.get(key);
	}

	/**
	 * The value of key when it is a string, else null.
	 */
	public Acc_String getValue(Acc_String key) {
		Acc_Object value = attributes.get(key);
		return value instanceof Acc_String ? (Acc_String) value : null;
	}

	public String toString() {
		return attributes.toString();
	}
}
