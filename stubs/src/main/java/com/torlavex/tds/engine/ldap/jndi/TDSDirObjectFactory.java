/*
 * Stand-in for the directory (TDS/RDS) client library's JNDI object factory,
 * com.torlavex.tds.engine.ldap.jndi.TDSDirObjectFactory. As object factory it makes the library objects of the
 * entries that a context looks up or searches (by objectClass). As state factory it turns what is bound or
 * rebound into the attributes of its entry: a library object gives its own attributes, bound Attributes are the
 * entry's, a Map (the project's preferences) is stored serialized in javaSerializedData (a lookup gives it back
 * as a TDSPreference), and any other object bound together with attributes is stored as those attributes.
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.DirStateFactory;

public class TDSDirObjectFactory implements DirObjectFactory, DirStateFactory {

	public TDSDirObjectFactory() {
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment, Attributes attrs) throws Exception {
		if (attrs == null || !(obj instanceof Context)) {
			// not an entry, or an object that JNDI already decoded (such as a serialized Hashtable)
			return null;
		}
		String dn = name == null ? null : fullName(name, nameCtx);
		return toEntry(dn, attrs);
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		return null;
	}

	public DirStateFactory.Result getStateToBind(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment, Attributes inAttrs) throws NamingException {
		Attributes attrs;
		if (obj instanceof TDSEntry) {
			attrs = (Attributes) ((TDSEntry) obj).getAttributes().clone();
		}
		else if (obj instanceof Attributes) {
			attrs = (Attributes) ((Attributes) obj).clone();
		}
		else if (obj instanceof Map) {
			attrs = serializedEntry(obj);
		}
		else if (obj != null && inAttrs != null) {
			// another object bound with its attributes: the entry is those attributes (a rebind of a directory
			// object above hands in the entry's old attributes, which the object's own replace)
			attrs = (Attributes) inAttrs.clone();
		}
		else {
			return null;
		}
		return new DirStateFactory.Result(null, attrs);
	}

	public Object getStateToBind(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws NamingException {
		return null;
	}

	private static Attributes serializedEntry(Object obj) throws NamingException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
		}
		catch (IOException e) {
			NamingException ne = new NamingException("Cannot serialize " + obj.getClass().getName());
			ne.setRootCause(e);
			throw ne;
		}
		Attributes attrs = new BasicAttributes(true);
		Attribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("javaSerializedData");
		attrs.put(objectClass);
		attrs.put(new BasicAttribute("javaSerializedData", bytes.toByteArray()));
		return attrs;
	}

	static String fullName(Name name, Context nameCtx) throws NamingException {
		String base = nameCtx == null ? "" : nameCtx.getNameInNamespace();
		String relative = name instanceof javax.naming.CompositeName && name.size() == 1 ? name.get(0) : name.toString();
		if (relative.length() == 0) {
			return base;
		}
		return base.length() == 0 ? relative : relative + "," + base;
	}

	/** The library object for an entry, by its object classes; null for other entries. */
	static TDSEntry toEntry(String dn, Attributes attrs) {
		Attribute objectClass = attrs.get("objectClass");
		if (objectClass != null) {
			if (hasValue(objectClass, "person")) {
				return new TDSUser(dn, attrs);
			}
			if (hasValue(objectClass, "groupOfUniqueNames")) {
				return new TDSGroup(dn, attrs);
			}
			if (hasValue(objectClass, "rdsChangeProject")) {
				return new RDSChangeProject(dn, attrs);
			}
			if (hasValue(objectClass, "rdsChangeProjectRole")) {
				return new RDSChangeProjectRole(dn, attrs);
			}
			if (hasValue(objectClass, "rdsChangeProjectRule")) {
				return new RDSChangeProjectRule(dn, attrs);
			}
			if (hasValue(objectClass, "rdsChangeRuleAttribute")) {
				return new RDSChangeRuleAttribute(dn, attrs);
			}
		}
		if (attrs.get("javaSerializedData") != null) {
			return new TDSPreference(dn, attrs);
		}
		return null;
	}

	private static boolean hasValue(Attribute attr, String value) {
		for (int i = 0; i < attr.size(); i++) {
			try {
				if (value.equalsIgnoreCase(String.valueOf(attr.get(i)))) {
					return true;
				}
			}
			catch (NamingException e) {
				return false;
			}
		}
		return false;
	}
}
