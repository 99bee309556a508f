package com.torlavex.cs.util;

/**
 * A name and its value, handed to the browser through DWR (listbox entries, dependencies).
 */
public class NameValueBean {
	private String name;
	private String value;

	public NameValueBean() {
	}

	public NameValueBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
