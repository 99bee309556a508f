/*
 * Part of the stand-in for the directory (TDS/RDS) client library: the common base of the objects that the
 * stand-in makes of directory entries (users, groups, preferences, project data). It holds the entry's DN and
 * attributes; TDSDirObjectFactory turns it back into attributes when it is bound.
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapName;

public class TDSEntry {

	private String dn;
	private final Attributes attributes;

	protected TDSEntry(String dn, Attributes attributes) {
		this.dn = dn;
		this.attributes = attributes == null ? new BasicAttributes(true) : (Attributes) attributes.clone();
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	/** The value of the first RDN of the entry's DN, e.g. the uid of a user or the cn of a group. */
	public String getName() {
		try {
			LdapName name = new LdapName(dn);
			return name.size() == 0 ? "" : String.valueOf(name.getRdn(name.size() - 1).getValue());
		}
		catch (NamingException e) {
			return dn;
		}
	}

	public Attributes getAttributes() {
		return attributes;
	}

	/** First value of the attribute, or null. */
	protected Object firstValue(String attrId) {
		Attribute attr = attributes.get(attrId);
		try {
			return attr == null || attr.size() == 0 ? null : attr.get(0);
		}
		catch (NamingException e) {
			return null;
		}
	}

	protected static String asString(Object value) {
		if (value instanceof byte[]) {
			try {
				return new String((byte[]) value, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return value == null ? null : value.toString();
	}

	public Vector<String> getAttrIdVals(String attrId) {
		Vector<String> values = new Vector<String>();
		Attribute attr = attributes.get(attrId);
		if (attr != null) {
			try {
				for (NamingEnumeration<?> en = attr.getAll(); en.hasMore();) {
					values.add(asString(en.next()));
				}
			}
			catch (NamingException e) {
				// a BasicAttribute does not throw
			}
		}
		return values;
	}

	/** Adds a value to the attribute. */
	public void addAttribute(String attrId, Object value) {
		Attribute attr = attributes.get(attrId);
		if (attr == null) {
			attr = new BasicAttribute(attrId);
			attributes.put(attr);
		}
		attr.add(value);
	}

	/** Adds the values to the attribute, or replaces its values with them when append is false. */
	public void addAttributeMultipleValues(String attrId, Vector<?> values, boolean append) {
		Attribute attr = append ? attributes.get(attrId) : null;
		if (attr == null) {
			attr = new BasicAttribute(attrId);
			attributes.put(attr);
		}
		for (Object value : values) {
			if (!attr.contains(value)) {
				attr.add(value);
			}
		}
	}

	protected void setAttribute(String attrId, Object value) {
		attributes.put(attrId, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + dn + "]";
	}
}
