/*
 * Value object for one browsable view: a name, a config type and an admin-defined flag, all set at
 * construction with no setters. Sorting orders by name ignoring case, while equals and hashCode
 * compare the exact name and the config type. adminDefined takes part in neither.
 */
package com.torlavex.cs.homepage;

/**
 * Class representing a browsable view.
 */
public class BrowsableQuery implements Comparable<BrowsableQuery> {
	
	private String name;	
	private int configType;
	private boolean adminDefined;
	
	public BrowsableQuery(String name, int configType, boolean adminDefined) {

		this.name = name;
		this.configType = configType;
		this.adminDefined = adminDefined;
	}

	public BrowsableQuery(BrowsableQuery toCopy) {

		this.name = toCopy.getName();
		this.configType = toCopy.getConfigType();
		this.adminDefined = toCopy.getAdminDefined();
	}

	public String getName() {
		return name;
	}

	public int getConfigType() {
		return configType;
	}

	public boolean getAdminDefined() {
		return adminDefined;
	}

	@Override
	public int compareTo(BrowsableQuery o) {
		// Both names must be non-null. For example, "abc" and "ABC" compare as 0 here, yet they
		// are not equal.
		return name.toLowerCase().compareTo((o.getName().toLowerCase()));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: a null name with configType 6 gives 31*(31*1+0)+6 = 967.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + configType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BrowsableQuery other = (BrowsableQuery) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (configType != other.configType)
			return false;
		return true;
	}	
}
