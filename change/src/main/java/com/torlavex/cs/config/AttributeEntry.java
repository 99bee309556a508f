package com.torlavex.cs.config;

import com.torlavex.cm.annotations.Version;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an AttributeEntry record.
 */
@Version("%full_filespec: AttributeEntry.java,1:java:W#1 %")
public class AttributeEntry {

	// Contains set of role names and their corresponding aliases
	private Map<String, String> rolesToAliases;

	private String alias, name, webType;
	private int webTypeId;

	/**
	 * Defaults are an empty alias, an empty web type, a web type id of -1 and no role aliases.
	 */
	public static class Builder {
		private final String name;
		private String alias = "";
		private String webType = "";
		private int webTypeId = -1;
		private Map<String, String> rolesToAliases = new HashMap<String, String>();

		public Builder(String name) {
			this.name = name;
		}

		public Builder webType(String webType) {
			this.webType = webType;
			return this;
		}

		public Builder alias(String alias) {
			this.alias = alias;
			return this;
		}

		public Builder webTypeId(int webTypeId) {
			this.webTypeId = webTypeId;
			return this;
		}

		public Builder rolesToAliases(Map<String, String> rolesToAliases) {
			// Copies the map, so later changes to the caller's map don't reach the builder. A null
			// map throws NullPointerException.
			this.rolesToAliases = new HashMap<String, String>(rolesToAliases);
			return this;
		}

		public AttributeEntry build() {
			return new AttributeEntry(name, alias, rolesToAliases, webType,
					webTypeId);
		}

	}

	public AttributeEntry(String name, String alias,
			Map<String, String> rolesToAliases, String webType, int webTypeId) {
		this.name = name;
		this.alias = alias;
		// Copied again here, so each entry owns its own role map.
		this.rolesToAliases = new HashMap<String, String>(rolesToAliases);

		this.webType = webType;
		this.webTypeId = webTypeId;
	}

	public String getName() {
		return name;
	}

	// If roleName is null or empty or if a role alias with the specified
	// roleName is not found, then return the global alias
	// Otherwise, if a role alias mapped by this roleName is found, return it
	public String getAlias(String roleName) {
		if (roleName == null || roleName.isEmpty()) {
			return alias;
		}

		// containsKey is used rather than a null check on get. A role mapped to null therefore
		// returns null, not the global alias.
		if (rolesToAliases.containsKey(roleName)) {
			return rolesToAliases.get(roleName);
		} else {
			return alias;
		}
	}

	public String getWebType() {

		return webType;
	}

	public int getWebTypeId() {
		return webTypeId;
	}

	public boolean webTypeEquals(String webType) {
		// Throws NullPointerException if this entry was built with a null web type.
		return this.webType.equals(webType);
	}

	public Map<String, String> getRoleToAlias() {
		return Collections.unmodifiableMap(rolesToAliases);
	}

}
