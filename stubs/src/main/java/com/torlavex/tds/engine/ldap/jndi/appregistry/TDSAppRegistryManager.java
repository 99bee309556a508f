/*
 * Stand-in for the directory (TDS/RDS) client library's
 * com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager: the directory's application registry under
 * ou=Application Registry,dc=torlavex,dc=com. A tool entry tdsTLSToolOID=<oid> holds the application servers
 * (tdsFullyQualifiedObjectId=<id>), each server its facilities (cn=<facility type>).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class TDSAppRegistryManager {

	public static final String REGISTRY_BASE = "ou=Application Registry," + TDSManager.BASE;

	public static final short SERVER_TYPE = 5;
	public static final short FACILITY_TYPE = 6;

	/**
	 * The application servers (type 5) or facilities (type 6) right under base, a DN or a name relative to the
	 * registry. An absent base holds nothing.
	 */
	public TDSNamingEnumeration tdssearch(LdapContext ctx, String base, String[] attrs, short type) throws NamingException {
		String dn = base.toLowerCase().endsWith(REGISTRY_BASE.toLowerCase()) ? base : base + "," + REGISTRY_BASE;
		String objectClass = type == FACILITY_TYPE ? "tdsApplicationFacility" : "tdsApplicationServer";
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		controls.setReturningAttributes(attrs);
		List<Object> found = new ArrayList<Object>();
		try {
			NamingEnumeration<SearchResult> en = ctx.search(new LdapName(dn), "(objectClass=" + objectClass + ")", controls);
			while (en.hasMore()) {
				SearchResult sr = en.next();
				found.add(type == FACILITY_TYPE ? new TDSApplicationFacility(sr.getNameInNamespace(), sr.getAttributes())
					: new TDSApplicationServer(sr.getNameInNamespace(), sr.getAttributes()));
			}
		}
		catch (NameNotFoundException e) {
			// nothing registered under this tool yet
		}
		return new TDSNamingEnumeration(found);
	}

	/**
	 * Registers an application server of the tool with the given OID under the id (a new id when null), with its
	 * alias names. NameAlreadyBoundException when the id is registered already.
	 */
	public TDSApplicationServer registerApplicationServer(LdapContext ctx, String toolOid, String id, String[] aliasNames) throws NamingException {
		String toolDn = "tdsTLSToolOID=" + Rdn.escapeValue(toolOid) + "," + REGISTRY_BASE;
		Attributes tool = new BasicAttributes(true);
		tool.put(new BasicAttribute("objectClass", "tdsTLSTool"));
		tool.put(new BasicAttribute("tdsTLSToolOID", toolOid));
		try {
			ctx.bind(new LdapName(toolDn), null, tool);
		}
		catch (NameAlreadyBoundException e) {
			// the tool is known already
		}
		String serverId = id == null ? UUID.randomUUID().toString() : id;
		String dn = "tdsFullyQualifiedObjectId=" + Rdn.escapeValue(serverId) + "," + toolDn;
		Attributes attrs = new BasicAttributes(true);
		attrs.put(new BasicAttribute("objectClass", "tdsApplicationServer"));
		attrs.put(new BasicAttribute("tdsFullyQualifiedObjectId", serverId));
		BasicAttribute aliases = new BasicAttribute("tdsExtendedTLSAttribute", true);
		for (String alias : aliasNames) {
			aliases.add(alias);
		}
		attrs.put(aliases);
		ctx.bind(new LdapName(dn), null, attrs);
		return new TDSApplicationServer(dn, attrs);
	}

	public void addApplicationFacility(LdapContext ctx, TDSApplicationServer server, String url, TDSStatus status, FacilityType type) throws NamingException {
		Attributes attrs = new BasicAttributes(true);
		attrs.put(new BasicAttribute("objectClass", "tdsApplicationFacility"));
		attrs.put(new BasicAttribute("cn", type.toString()));
		attrs.put(new BasicAttribute("tdsApplicationServerFacilityType", type.toString()));
		attrs.put(new BasicAttribute("tdsBaseURL", url));
		attrs.put(new BasicAttribute("tdsStatus", status.toString()));
		ctx.bind(new LdapName("cn=" + type + "," + server.getDN()), null, attrs);
	}

	/** Removes the application server with its facilities. */
	public void removeApplicationRegistryEntry(LdapContext ctx, TDSApplicationServer server) throws NamingException {
		for (TDSNamingEnumeration en = tdssearch(ctx, server.getDN(), new String[0], FACILITY_TYPE); en.hasMore();) {
			ctx.unbind(new LdapName(((TDSApplicationFacility) en.next()).getDN()));
		}
		ctx.unbind(new LdapName(server.getDN()));
	}
}
