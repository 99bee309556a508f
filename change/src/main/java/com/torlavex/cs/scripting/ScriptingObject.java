/*
 * Holds its own copy of a name-to-Attribute map, plus readable and writable flags that start false
 * and an optional search hit number. Changes to the caller's map after construction do not show
 * here. toString names the object by the first identifier attribute it finds.
 */
package com.torlavex.cs.scripting;

import java.util.HashMap;
import java.util.Map;

public class ScriptingObject {
	
	private final Map attributes;
	private boolean readable = false;
	private boolean writable = false;
	/**
	 * Stays -1 when the one-argument constructor is used.
	 */
	private int searchHitNum = -1;
	
	public ScriptingObject(Map attributes) {
		this.attributes = new HashMap(attributes);
	}
	
	public ScriptingObject(Map attributes, int searchHitNum) {
		this.attributes = new HashMap(attributes);
		this.searchHitNum = searchHitNum;
	}
	
	public int getSearchHitNumber() {
		return searchHitNum;
	}
	
	public boolean doesAttributeExist(String name) {
		return attributes.containsKey(name);
	}
	
	public Attribute getAttribute(String name) {
		return (Attribute)attributes.get(name);
	}
	
	public boolean isReadable() {
		return readable;
	}
	
	public void setReadable(boolean readable) {
		this.readable = readable;
	}
	
	public boolean isWritable() {
		return writable;
	}
	
	public void setWritable(boolean writable) {
		this.writable = writable;
	}
	
	public String toString() {
		// Tries problem_number, then cvid, then task_number; a key mapped to null also falls
		// through to the next one.
		Attribute attr = getAttribute("problem_number");
		if (attr != null) {
			return attr.getValue();
		}
		
		attr = getAttribute("cvid");
		if (attr != null) {
			return attr.getValue();
		}
		
		attr = getAttribute("task_number");
		if (attr != null) {
			return attr.getValue();
		}
		
		return "unknown scripting object";
	}

}
