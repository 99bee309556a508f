/*
 * Creates, deletes, modifies and lists role entries under the fixed ou=Roles subtree through a
 * directory context taken from TDSClient. Each package-private method gets a derived context and
 * runs its underscore-prefixed worker. On a CommunicationException it releases that context, calls
 * TDSService.reconnect once and retries the worker once on a fresh context. The finally block then
 * releases whatever context is held at the end. Delete and modify find the entry by a cn search
 * whose value is escaped by escapeFilterValue, while add builds the DN straight from the role
 * name.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapRolesService.java,3:java:W#1 %")
class LdapRolesService
{
    private static final Logger log = Logger.getLogger(LdapRolesService.class);

    /**
     * A failure during the single retry is not caught again: CommunicationException is a
     * NamingException, so it reaches the caller as one, after finally has released the new
     * context.
     */
    void addRole(Role role)        throws NamingException
    {
        TDSClient tds = TDSClient.getInstance();
        LdapContext tdsCtx = null;
        try
        {
            tdsCtx = tds.getDerivedContext();
            _addRole(tdsCtx, role);
        }
        catch (CommunicationException cantConnectException)
        {
            log.error(cantConnectException.getMessage());
            log.info("Trying to re-connect to RDS");
            // Releases the broken context and nulls the variable, so the finally block acts on the
            // new context, or on null, and not on the one already released here.
            tds.releaseTDSDerivedContext(tdsCtx);
            tdsCtx = null;
            TDSService.reconnect();
            // The instance is fetched again after reconnect rather than reusing the reference
            // taken before it.
            tds = TDSClient.getInstance();
            // If reconnect left no context, the call fails with a NamingException instead of
            // retrying.
            if (tds.getTdsCtx() != null)
            {
                tdsCtx = tds.getDerivedContext();
                _addRole(tdsCtx, role);
            }
            else
                throw new NamingException("Unable to contact TDS");
        }
        finally {
            tds.releaseTDSDerivedContext(tdsCtx);
        }
    }


    /**
     * Adds one entry cn=<role name> under the Roles subtree. For a role named Reviewer with
     * privileges p1 and p2, the entry gets objectclass top and rdsChangeGroupOfPrivileges, two
     * rdsChangePrivilege values, cn Reviewer, and a fresh random UUID string as
     * tdsFullyQualifiedObjectId.
     */
    private void _addRole (LdapContext tdsCtx, Role role)        throws CommunicationException, NamingException
    {
        String objectGuid = UUID.randomUUID().toString();
        String newObjectDn = "cn=" +
                role.getName() + "," + "ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

        // Create the attributes
        Attributes added_attributes = new BasicAttributes(true);
        //Add the object class
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("top");
        oc.add("rdsChangeGroupOfPrivileges");

        Attribute privileges = new BasicAttribute("rdsChangePrivilege");
        for (String privilege : role.getPrivileges()) // required
        {
            privileges.add(privilege);
        }

        Attribute cn = new BasicAttribute("cn");
        cn.add(role.getName()); // required

        Attribute tdsFullyQualifiedObjectId = new BasicAttribute("tdsFullyQualifiedObjectId");
        tdsFullyQualifiedObjectId.add(objectGuid); //required

        added_attributes.put(oc);
        added_attributes.put(privileges);
        added_attributes.put(cn);
        added_attributes.put(tdsFullyQualifiedObjectId);

        // Binding a null object creates the entry from the attribute set alone; if the DN is
        // already bound, the directory call throws and the exception goes up through addRole.
        tdsCtx.bind(newObjectDn, null, added_attributes);
    }

    void deleteRole(Role role)
            throws NamingException
    {
        TDSClient tds = TDSClient.getInstance();
        LdapContext tdsCtx = null;
        try
        {
            tdsCtx = tds.getDerivedContext();
            _deleteRole(tdsCtx, role);
        }
        catch (CommunicationException cantConnectException)
        {
            log.error(cantConnectException.getMessage());
            log.info("Trying to re-connect to RDS");
            tds.releaseTDSDerivedContext(tdsCtx);
            tdsCtx = null;
            TDSService.reconnect();
            tds = TDSClient.getInstance();
            if (tds.getTdsCtx() != null)
            {
                tdsCtx = tds.getDerivedContext();
                _deleteRole(tdsCtx, role);
            }
            else
                throw new NamingException("Unable to contact TDS");
        }
        finally {
            tds.releaseTDSDerivedContext(tdsCtx);
        }
    }

    /**
     * Resolves the DN by searching the Roles subtree for the escaped cn. If the search matches
     * more than one entry, it only logs and returns, so deleteRole finishes without deleting
     * anything.
     */
    private void _deleteRole(LdapContext tdsCtx, Role role)  throws CommunicationException, NamingException
    {
        String searchFilter = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(role.getName()) + "))";
        String distinguishedName = null;
        try
        {
            distinguishedName = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", searchFilter, true);
        }
        catch(DuplicateUserException due)
        {
            log.info("Filter '" + searchFilter + "' found more than one object, filter must be more specific.");
            return;
        }
        tdsCtx.unbind(distinguishedName);
    }

    void modifyRole(Role role)        throws NamingException
    {
        TDSClient tds = TDSClient.getInstance();
        LdapContext tdsCtx = null;
        try
        {
            tdsCtx = tds.getDerivedContext();
            _modifyRole(tdsCtx, role);
        }
        catch (CommunicationException cantConnectException)
        {
            log.error(cantConnectException.getMessage());
            log.info("Trying to re-connect to RDS");
            tds.releaseTDSDerivedContext(tdsCtx);
            tdsCtx = null;
            TDSService.reconnect();
            tds = TDSClient.getInstance();
            if (tds.getTdsCtx() != null)
            {
                tdsCtx = tds.getDerivedContext();
                _modifyRole(tdsCtx, role);
            }
            else
                throw new NamingException("Unable to contact TDS");
        }
        finally {
            tds.releaseTDSDerivedContext(tdsCtx);
        }
    }

    /**
     * Replaces the whole rdsChangePrivilege value set of the matching entry with the role's
     * privileges, so any privilege missing from the role is removed. As in delete, an ambiguous
     * match is only logged and nothing changes.
     */
    private void _modifyRole(LdapContext tdsCtx, Role role)        throws CommunicationException, NamingException
    {

        ModificationItem item[] = new ModificationItem[1];
        Attribute mod_attr = new BasicAttribute("rdsChangePrivilege");

        for (String privilege : role.getPrivileges()) // required
        {
            mod_attr.add(privilege);
        }
        item[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod_attr);
        String searchFilter = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(role.getName()) + "))";

        String distinguishedName = null;
        try
        {
            distinguishedName = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", searchFilter, true);
        }
        catch(DuplicateUserException due)
        {
            log.info("Filter '" + searchFilter + "' found more than one object, filter must be more specific.");
            return;
        }
        tdsCtx.modifyAttributes(distinguishedName, item);
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value)
    {
        // Null in, null out.
        if (value == null)
            return null;
        StringBuilder escaped = new StringBuilder();
        // Each input character is looked at once, so a backslash produced by one escape is never
        // escaped again; for example a*(b) becomes a\2a\28b\29.
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    List<Role> getRoles()
            throws NamingException
    {

        List<Role> roles = new ArrayList<Role>();
        TDSClient tds = TDSClient.getInstance();
        LdapContext tdsCtx = null;
        try
        {
            tdsCtx = tds.getDerivedContext();
            // The list is built before finally runs, so the context is released only after the
            // search has been fully read.
            return _getRoles(tdsCtx);

        }
        catch (CommunicationException cantConnectException)
        {
            log.error(cantConnectException.getMessage());
            log.info("Trying to re-connect to RDS");
            tds.releaseTDSDerivedContext(tdsCtx);
            tdsCtx = null;
            TDSService.reconnect();
            tds = TDSClient.getInstance();
            if (tds.getTdsCtx() != null)
            {
                tdsCtx = tds.getDerivedContext();
                return _getRoles(tdsCtx);
            }
            else
                throw new NamingException("Unable to contact TDS");
        }
        finally {
            tds.releaseTDSDerivedContext(tdsCtx);
        }
    }

    private List<Role> _getRoles(LdapContext tdsCtx)
            throws CommunicationException, NamingException
    {
        List<Role> roles = new ArrayList<Role>();
        String[] attrlist = {"rdsChangePrivilege", "cn"};
        SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        // A count limit of 0 means no limit, and subtree scope takes in entries at any depth below
        // ou=Roles; only cn and rdsChangePrivilege are requested.
        ctls.setCountLimit(0);
        ctls.setReturningAttributes(attrlist);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ne = null;
        try
        {
            ne = tdsCtx.search("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                    "(objectclass=rdsChangeGroupOfPrivileges)", ctls);

            while (ne.hasMore())
            {
                SearchResult entry = (SearchResult) ne.next();
                Attributes attrSet = entry.getAttributes();
                if (attrSet == null)
                    continue;
                String roleName = TDSService.getAttributeValue("cn", attrSet);
                List<String> privileges = TDSService.getAllAttributeValues("rdsChangePrivilege", attrSet);
                Role role = new Role(roleName, privileges);
                // Entries that Role's equals reports as equal are kept once, in the order the
                // search returns them.
                if (!roles.contains(role))
                    roles.add(role);
            }
        }
        finally
        {
            // Closed in finally so the enumeration is released even when reading it throws.
            TDSService.closeNamingEnumeration(ne);
        }

        return roles;
    }
}
