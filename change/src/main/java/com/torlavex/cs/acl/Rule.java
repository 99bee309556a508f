package com.torlavex.cs.acl;

import com.torlavex.cs.scripting.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Immutable representation of a parsed ACL rule for display group permissions
 *  in a specific Scripting Object type.
 */
public class Rule {

	private boolean isGranting;
	private boolean readable;
	private boolean writable;
	private List<Attribute> attributes;
	private List<String> groups;

	/**
	 * CTOR
	 * @param attributes List of attributes. May be null, meaning no attributes
	 * @param groups list display groups. Can not be null
	 * @param isGranting does the rule matching grant access to the attribute, or not grant access
	 * @param readable rule details set of readable attributes
	 * @param writable rule details set of writable attributes
	 */
	public Rule( List<Attribute> attributes, List<String> groups, 
			boolean isGranting, boolean readable, boolean writable) {
		// A null attributes list becomes an empty list, meaning the rule applies to all
		// attributes. Both lists are copied into new lists.
		this.attributes = ( null == attributes  ? Collections.<Attribute>emptyList() : new ArrayList<Attribute>( attributes ));
		
		this.isGranting = isGranting;
		this.readable = readable;
		this.writable = writable;

		// A null groups list makes the ArrayList constructor throw NullPointerException.
		this.groups = new ArrayList<String>( groups );
	}
	
	/**
	 * Attributes to which this ACL applies, else empty
	 * @return locked-down list of attributes
	 */
	public List<Attribute> getAttributes() {
		return Collections.unmodifiableList( this.attributes );
	}
	
	/**
	 * display groups to which this rule applies
	 * @return locked-down list of display groups
	 */
	public List<String> getGroups() {
		return Collections.unmodifiableList( this.groups );
	}
	
	/**
	 * Return whether this is a granting or non-granting rule
	 * @return whether this is a granting or non-granting rule
	 */
	public boolean isGranting() {
		return isGranting;
	}
	
	/**
	 * Return whether this rule applies to read or not
	 * @return whether rule applies to read
	 */
	public boolean readable() {
		return readable;
	}
	
	/**
	 * Return whether this rule applies to write or not
	 * @return whether rule applies to write
	 */
	public boolean writable() {
		return writable;
	}

	/**
	 * Does this rule apply to all attributes (ie no attributes specified)
	 * @return does this rule apply to all attributes
	 */
	public boolean appliesToAll() {
		return attributes.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example, a rule with no attributes, granting read only to group g1, prints "All
		// grant=true permission=read [g1]".
		if( attributes.isEmpty() ) {
			sb.append("All");
		}
		else {
			sb.append(attributes);
		}
		sb.append(" grant=" + isGranting);
		String s;
		if (readable && !writable) {
			s = "read";
		}
		else if (!readable && writable) {
			s = "write";
		}
		else if (readable && writable) {
			s = "read-write";
		}
		else {
			s = "<no permission>";
		}
		sb.append(" permission=" + s);
		sb.append(' ');
		sb.append(groups);
		return sb.toString();
	}

	/**
	 * Does <code>f</code> equal this object?
	 * @param f object to test for equality
	 * @return boolean id f equals this
	 */
	@Override
	public boolean equals(Object f) {
		if (!(f instanceof Rule) ) {
			return false;
		}
		Rule r = (Rule) f;
		// Attributes and groups are compared as sets, so order and duplicates are ignored. For
		// example, groups [a,b] equal [b,a,a].
		return ( isGranting == r.isGranting
				&& readable == r.readable
				&& writable == r.writable 
				&& new HashSet<Attribute>(attributes).equals(new HashSet<Attribute>(r.attributes))
				&& new HashSet<String>(groups).equals(new HashSet<String>(r.groups)) 
		);
	}

	/**
	 *  @return	the hashcode
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		// True maps to 0 and false maps to 1. Only consistency with equals matters here.
		hashCode = 31*hashCode + (isGranting ? 0 : 1 );
		hashCode = 31*hashCode + (readable ? 0 : 1 );
		hashCode = 31*hashCode + (writable ? 0 : 1 );
		// order-independent, consistent with equals
		hashCode = 31*hashCode + new HashSet<String>(groups).hashCode();
		return 31*hashCode + new HashSet<Attribute>(attributes).hashCode();
	}




}
