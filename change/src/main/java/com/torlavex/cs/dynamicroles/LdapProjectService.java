package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.Generic;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProject;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRole;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRule;
import com.torlavex.tds.engine.ldap.jndi.RDSChangeRuleAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapProjectService.java,17:java:W#1 %")
class LdapProjectService {
    private static final Logger log = Logger.getLogger(LdapProjectService.class);

    void addProject(final Project project, final String parentGuid)
            throws NamingException {
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            _addProject(ctx, project, parentGuid);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                _addProject(ctx, project, parentGuid);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    private void _addProject(final LdapContext ctx, final Project project,
            final String parentGuid) throws CommunicationException,
            NamingException {
        final String bindStr = "ou=" + project.getGuid()
                + ","
                + "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

        final Attributes attributes = new BasicAttributes(true);
        final Attribute objectClass = new BasicAttribute("objectclass");
        objectClass.add("top");
        objectClass.add("rdsChangeProject");
        objectClass.add("organizationalUnit");
        attributes.put(objectClass);

        final Attribute ou = new BasicAttribute("ou");
        ou.add(project.getGuid());
        attributes.put(ou);

        final Attribute guidAttr = new BasicAttribute(
                "tdsFullyQualifiedObjectId");
        guidAttr.add(project.getGuid());
        attributes.put(guidAttr);

        final Attribute pn = new BasicAttribute("rdsChangeProjectName");
        pn.add(project.getName());
        attributes.put(pn);

        if (parentGuid != null) {
            final Attribute ppn = new BasicAttribute(
                    "rdsChangeProjectParentName");
            ppn.add(parentGuid);
            attributes.put(ppn);
        }

        if (!project.getAdmins().isEmpty()) {
            final Attribute admin = new BasicAttribute("rdsChangeProjectAdmin");
            for (final String p : project.getAdmins()) {
                admin.add(p);
            }
            attributes.put(admin);
        }

        if (!project.getEditors().isEmpty()) {
            final Attribute editor = new BasicAttribute(
                    "rdsChangeProjectEditor");
            for (final String p : project.getEditors()) {
                editor.add(p);
            }
            attributes.put(editor);
        }

        ctx.bind(bindStr, null, attributes);
        try {
            for (final ProjectRole p : project.getRoles()) {
                addProjectRole(ctx, bindStr, p);
            }
            for (final ProjectOrRule r : project.getRules()) {
                addProjectRule(ctx, bindStr, r);
            }
        } catch (final NamingException e) {
            deleteProject(project.getGuid(), false);
            throw e;
        }
    }

    private void addProjectRole(final LdapContext ctx, final String projectBind,
            final ProjectRole pr) throws NamingException {
        String guid = pr.getGuid();
        if (guid == null || guid.equals("") || guid.length() <= 0) {
            guid = UUID.randomUUID().toString();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("tdsFullyQualifiedObjectId");
        sb.append("=");
        sb.append(guid);
        sb.append(",");
        sb.append(projectBind);

        final Attributes attrs = new BasicAttributes(true);
        final Attribute objectClass = new BasicAttribute("objectclass");
        objectClass.add("top");
        objectClass.add("rdsChangeProjectRole");
        attrs.put(objectClass);

        final Attribute roleName = new BasicAttribute("rdsChangeRoleName");
        roleName.add(pr.getRoleName());
        attrs.put(roleName);

        final Attribute uuid = new BasicAttribute(
                "tdsFullyQualifiedObjectId");
        uuid.add(guid);
        attrs.put(uuid);

        if (!pr.getMembers().isEmpty()) {
            final Attribute um = new BasicAttribute("rdsChangeUniqueMember");
            for (final String m : pr.getMembers()) {
                um.add(m);
            }
            attrs.put(um);
        }

        ctx.bind(sb.toString(), null, attrs);
    }

    private void addProjectRule(final LdapContext ctx,
            final String projectBind, final ProjectOrRule pr)
            throws NamingException {
        String guid = pr.getGuid();
        if (guid == null || guid.equals("") || guid.length() <= 0) {
            guid = UUID.randomUUID().toString();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("tdsFullyQualifiedObjectId");
        sb.append("=");
        sb.append(guid);
        sb.append(",");
        sb.append(projectBind);

        final Attributes attrs = new BasicAttributes(true);
        final Attribute objectClass = new BasicAttribute("objectclass");
        objectClass.add("top");
        objectClass.add("rdsChangeProjectRule");
        attrs.put(objectClass);

        final Attribute uuid = new BasicAttribute(
                "tdsFullyQualifiedObjectId");
        uuid.add(guid);
        attrs.put(uuid);

        ctx.bind(sb.toString(), null, attrs);

        for (final RuleAttribute ra : pr.getRuleAttributes()) {
            addRuleAttribute(ctx, sb.toString(), ra);
        }
    }

    private void addRuleAttribute(final LdapContext ctx,
            final String ruleBind, final RuleAttribute ra)
            throws NamingException {
        String guid = ra.getGuid();
        if (guid == null || guid.equals("") || guid.length() <= 0) {
            guid = UUID.randomUUID().toString();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("tdsFullyQualifiedObjectId");
        sb.append("=");
        sb.append(guid);
        sb.append(",");
        sb.append(ruleBind);

        final Attributes attrs = new BasicAttributes(true);
        final Attribute objectClass = new BasicAttribute("objectclass");
        objectClass.add("top");
        objectClass.add("rdsChangeRuleAttribute");
        attrs.put(objectClass);

        final Attribute uuid = new BasicAttribute(
                "tdsFullyQualifiedObjectId");
        uuid.add(guid);
        attrs.put(uuid);

        final Attribute attrName = new BasicAttribute(
                "rdsChangeRuleAttributeName");
        attrName.add(ra.getName());
        attrs.put(attrName);

        if (ra.getValue() != null) {
            final Attribute attrValue = new BasicAttribute(
                    "rdsChangeRuleAttributeValue");
            attrValue.add(ra.getValue());
            attrs.put(attrValue);
        }

        ctx.bind(sb.toString(), null, attrs);
    }

    void modifyProject(final Project project) throws NamingException {
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            _modifyProject(ctx, project);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                _modifyProject(ctx, project);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    private void _modifyProject(final LdapContext ctx, final Project project)
            throws CommunicationException, NamingException {
        // Preserve the parent GUID
        final String pGuid = _getProjectParentGuid(ctx, project);
        final Project original = _getProjectByfilter(
                filterForProject(project.getGuid()), ctx);

        deleteProject(project.getGuid(), false);
        try {
            addProject(project, pGuid);
        } catch (final NamingException e) {
            if (original != null) {
                addProject(original, pGuid);
            }
            throw e;
        }
    }

    void deleteProject(final String guid, final boolean deleteSubProjects)
            throws NamingException {
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            _deleteProject(ctx, guid, deleteSubProjects);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                _deleteProject(ctx, guid, deleteSubProjects);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    private void _deleteProject(final LdapContext ctx, final String guid,
            final boolean deleteSubProjects) throws CommunicationException,
            NamingException {
        final String filter = filterForProject(guid);

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        ctls.setCountLimit(0);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);

            while (results.hasMore()) {
                final SearchResult sr = results.next();
                if (sr.getObject() instanceof RDSChangeProject) {
                    final RDSChangeProject rcp = (RDSChangeProject) sr.getObject();

                    // Delete all related information
                    deleteChildNodesOfAProject(guid, ctx, ctls);

                    // Finally delete the project
                    ctx.unbind(rcp.getDN());
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        if (deleteSubProjects) {
            _deleteAllSubProjects(ctx, guid);
        }
    }

    private void deleteChildNodesOfAProject(final String guid,
            final LdapContext ctx, final SearchControls ctls) {
        final String filter = "(&"
                + "(tdsFullyQualifiedObjectId=*)"
                + "(|(objectClass=rdsChangeProjectRole)(objectClass=rdsChangeProjectRule))"
                + ")";
        try {
            final NamingEnumeration<SearchResult> results = ctx
                    .search("ou="
                            + guid
                            + ","
                            + "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            try {
                while (results.hasMoreElements()) {
                    final SearchResult sr = results.next();
                    if (sr.getObject() instanceof RDSChangeProjectRule) {
                        // If it's a rule, then delete all the rule attributes also
                        final RDSChangeProjectRule rcpRule = (RDSChangeProjectRule) sr
                                .getObject();
                        findAndRemoveAllProjectRuleAttributes(rcpRule.getDN(), ctx,
                                ctls);
                        ctx.unbind(rcpRule.getDN());
                    } else if (sr.getObject() instanceof RDSChangeProjectRole) {
                        // If it's a project role, then delete it
                        final RDSChangeProjectRole rcpRole = (RDSChangeProjectRole) sr
                                .getObject();
                        ctx.unbind(rcpRole.getDN());
                    }
                }
            } finally {
                TDSService.closeNamingEnumeration(results);
            }
        } catch (final NamingException e) {
            log.error("Unable to delete some project related data.");
        }
    }

    private void findAndRemoveAllProjectRuleAttributes(final String dn,
            final LdapContext ctx, final SearchControls ctls)
            throws NamingException {
        final String filter = "(&"
                + "(objectclass=rdsChangeRuleAttribute)"
                + "(tdsFullyQualifiedObjectId=*)"
                + ")";
        final NamingEnumeration<SearchResult> results = ctx.search(dn, filter,
                ctls);
        try {
            while (results.hasMoreElements()) {
                final SearchResult sr = results.next();
                final RDSChangeRuleAttribute rcraAttr = (RDSChangeRuleAttribute) sr
                        .getObject();
                ctx.unbind(rcraAttr.getDN());
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }
    }

    private void _deleteAllSubProjects(final LdapContext ctx,
            final String parentGuid) throws CommunicationException,
            NamingException {
        final String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectParentName="
                + escapeFilterValue(parentGuid) + "))";

        final String[] attrIDs = { "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        ctls.setCountLimit(0);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    _deleteProject(ctx, TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attributes), true);
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }
    }

    private static String filterForProject(final String guid) {
        return "(&(objectclass=rdsChangeProject)(tdsFullyQualifiedObjectId="
                + escapeFilterValue(guid) + "))";
    }

    // Escapes LDAP filter special characters (RFC 4515) in an assertion value
    private static String escapeFilterValue(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\u0000':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    List<Project> getProjectsWithRules() throws NamingException {
        final List<Project> projects = Generic.arrayList();
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            return _getProjects(ctx, false, true);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                return _getProjects(ctx, false, true);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    boolean doesProjectExist(final String name) throws NamingException {
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            return _doesProjectExist(name, ctx);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                return _doesProjectExist(name, ctx);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    boolean _doesProjectExist(final String name, final LdapContext ctx)
            throws CommunicationException, NamingException {
        final String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectName="
                + escapeFilterValue(name) + "))";

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(false);
        ctls.setCountLimit(0);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            if (results.hasMore()) {
                return true;
            }
        } catch (final NameNotFoundException e) {
            // No-op & returning false is OK
        } finally {
            TDSService.closeNamingEnumeration(results);
        }
        return false;
    }

    Project getProjectByName(final String pName) throws NamingException {
        Project p = null;
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;
        final String filter = "(&(objectclass=rdsChangeProject)(rdsChangeProjectName="
                + escapeFilterValue(pName) + "))";

        try {
            ctx = tdsClient.getDerivedContext();
            p = _getProjectByfilter(filter, ctx);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                p = _getProjectByfilter(filter, ctx);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
        return p;
    }

    Project getProjectByGuid(final String projectGuid) throws NamingException {
        Project p = null;
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;
        final String filter = "(&(objectclass=rdsChangeProject)(tdsFullyQualifiedObjectId="
                + escapeFilterValue(projectGuid) + "))";

        try {
            ctx = tdsClient.getDerivedContext();
            p = _getProjectByfilter(filter, ctx);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                p = _getProjectByfilter(filter, ctx);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
        return p;
    }

    private Project _getProjectByfilter(final String filter, final LdapContext ctx)
            throws CommunicationException, NamingException {
        final String[] attrIDs = { "rdsChangeProjectName",
                "rdsChangeProjectParentName", "rdsChangeProjectAdmin",
                "rdsChangeProjectEditor", "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        ctls.setCountLimit(0);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    final String guid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attributes);
                    final String name = TDSService.getAttributeValue(
                            "rdsChangeProjectName", attributes);
                    final String parentGuid = TDSService.getAttributeValue(
                            "rdsChangeProjectParentName", attributes);
                    final List<String> admins = TDSService
                            .getAllAttributeValues("rdsChangeProjectAdmin",
                                    attributes);
                    final List<String> editors = TDSService
                            .getAllAttributeValues("rdsChangeProjectEditor",
                                    attributes);
                    final List<ProjectRole> projectRoles = getProjectRoles(ctx,
                            guid);
                    final List<ProjectOrRule> projectRules = getProjectRules(
                            ctx, guid);
                    return new Project(guid, name, parentGuid, admins, editors,
                            projectRoles, projectRules);
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }
        return null;
    }

    public List<Project> getProjectWithAncestors(final String pGuid)
            throws NamingException {
        final List<Project> pList = Generic.arrayList();
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            return _getProjectWithAncestors(pGuid, ctx);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                return _getProjectWithAncestors(pGuid, ctx);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    private List<Project> _getProjectWithAncestors(String pGuid,
            LdapContext ctx) throws NamingException {
        final List<Project> pList = Generic.arrayList();
        final Project p = getProjectByGuid(pGuid);
        if (p == null) {
            return pList;
        }
        
        pList.add(p);
        
        if (p.getParentProjectGuid() != null) {
            pList.addAll(_getProjectWithAncestors(p.getParentProjectGuid(), ctx));
        }
        
        return pList;
    }

    List<Project> getAllProjects(final boolean isInHierarchyOrder)
            throws NamingException {
        final List<Project> projects = Generic.arrayList();
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext ctx = null;

        try {
            ctx = tdsClient.getDerivedContext();
            return _getProjects(ctx, isInHierarchyOrder, false);
        } catch (final CommunicationException e) {
            log.error(e.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null) {
                ctx = tdsClient.getDerivedContext();
                return _getProjects(ctx, isInHierarchyOrder, false);
            } else {
                throw new CommunicationException(
                        "Unable to contact directory server.");
            }
        } finally {
            tdsClient.releaseTDSDerivedContext(ctx);
        }
    }

    private List<Project> _getProjects(final LdapContext ctx,
            final boolean isInHierarchyOrder, final boolean skipWithNoRules)
            throws CommunicationException, NamingException {
        final List<Project> projects = Generic.arrayList();

        final String filter = "(objectclass=rdsChangeProject)";

        final String[] attrIDs = { "rdsChangeProjectName",
                "rdsChangeProjectParentName", "rdsChangeProjectAdmin",
                "rdsChangeProjectEditor", "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        ctls.setCountLimit(0);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;

        final Map<String, String> guidVsParentGuid = Generic.hashMap();

        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    final String guid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attributes);
                    final String name = TDSService.getAttributeValue(
                            "rdsChangeProjectName", attributes);
                    final String parentGuid = TDSService.getAttributeValue(
                            "rdsChangeProjectParentName", attributes);
                    final List<String> admins = TDSService
                            .getAllAttributeValues("rdsChangeProjectAdmin",
                                    attributes);
                    final List<String> editors = TDSService
                            .getAllAttributeValues("rdsChangeProjectEditor",
                                    attributes);
                    final List<ProjectRole> projectRoles = getProjectRoles(ctx,
                            guid);
                    final List<ProjectOrRule> projectRules = getProjectRules(
                            ctx, guid);

                    if (skipWithNoRules) {
                        if (!projectRules.isEmpty()) {
                            projects.add(new Project(guid, name, parentGuid,
                                    admins, editors, projectRoles, projectRules));
                        }
                    } else {
                        projects.add(new Project(guid, name, parentGuid,
                                admins, editors, projectRoles, projectRules));
                    }

                    if (parentGuid != null) {
                        guidVsParentGuid.put(guid, parentGuid);
                    }

                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        return isInHierarchyOrder ? getInHierarchyOrder(projects,
                guidVsParentGuid) : projects;
    }

    private String _getProjectParentGuid(final LdapContext ctx,
            final Project project) throws NamingException {
        String parentGuid = null;
        final String filter = filterForProject(project.getGuid());
        final String[] attrIDs = { "rdsChangeProjectParentName" };

        final SearchControls ctls = new SearchControls();
        ctls.setReturningObjFlag(true);
        ctls.setCountLimit(0);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx
                    .search("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                            filter, ctls);
            if (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    parentGuid = TDSService.getAttributeValue(
                            "rdsChangeProjectParentName", attributes);
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        return parentGuid;
    }

    private List<ProjectOrRule> getProjectRules(final LdapContext ctx,
            final String projectGuid) throws CommunicationException,
            NamingException {
        final List<ProjectOrRule> rules = Generic.arrayList();

        final String filter = "(objectclass=rdsChangeProjectRule)";
        final String[] attrIDs = { "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setCountLimit(0);
        ctls.setReturningObjFlag(true);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("ou=");
            sb.append(projectGuid);
            sb.append(",");
            sb.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");

            results = ctx.search(sb.toString(), filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    final String ruleGuid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attributes);
                    rules.add(getProjectRule(ctx, projectGuid, ruleGuid));
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        return rules;
    }

    private ProjectOrRule getProjectRule(final LdapContext ctx,
            final String projectGuid, final String ruleGuid)
            throws CommunicationException, NamingException {
        final List<RuleAttribute> attributes = Generic.arrayList();

        final String filter = "(objectclass=rdsChangeRuleAttribute)";
        final String[] attrIDs = { "rdsChangeRuleAttributeName",
                "rdsChangeRuleAttributeValue", "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setCountLimit(0);
        ctls.setReturningObjFlag(true);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("tdsFullyQualifiedObjectId");
            sb.append("=");
            sb.append(ruleGuid);
            sb.append(",ou=");
            sb.append(projectGuid);
            sb.append(",");
            sb.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");

            results = ctx.search(sb.toString(), filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    final String attrName = TDSService.getAttributeValue(
                            "rdsChangeRuleAttributeName", attrs);
                    final String attrValue = TDSService.getAttributeValue(
                            "rdsChangeRuleAttributeValue", attrs);
                    final String fullyQualifiedId = TDSService
                            .getAttributeValue("tdsFullyQualifiedObjectId",
                                    attrs);

                    attributes.add(new RuleAttribute(attrName, attrValue,
                            fullyQualifiedId));
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        return new ProjectOrRule(attributes, ruleGuid);
    }

    private List<ProjectRole> getProjectRoles(final LdapContext ctx,
            final String projectGuid) throws CommunicationException,
            NamingException {
        final List<ProjectRole> roles = new ArrayList<ProjectRole>();

        final String filter = "(objectclass=rdsChangeProjectRole)";
        final String[] attrIDs = { "rdsChangeRoleName",
                "rdsChangeDatabaseGuid", "rdsChangeUniqueMember",
                "tdsFullyQualifiedObjectId" };

        final SearchControls ctls = new SearchControls();
        ctls.setCountLimit(0);
        ctls.setReturningObjFlag(true);
        ctls.setReturningAttributes(attrIDs);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("ou=");
            sb.append(projectGuid);
            sb.append(",");
            sb.append("ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com");

            results = ctx.search(sb.toString(), filter, ctls);
            while (results.hasMore()) {
                final SearchResult sr = results.next();
                final Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    final String roleName = TDSService.getAttributeValue(
                            "rdsChangeRoleName", attributes);
                    final List<String> uniqueMembers = TDSService
                            .getAllAttributeValues("rdsChangeUniqueMember",
                                    attributes);
                    final String guid = TDSService.getAttributeValue(
                            "tdsFullyQualifiedObjectId", attributes);
                    roles.add(new ProjectRole(roleName, uniqueMembers, guid));
                }
            }
        } finally {
            TDSService.closeNamingEnumeration(results);
        }

        return roles;
    }

    private static Map<String, Project> mapGuids(final List<Project> projects) {
        final Map<String, Project> guidVsProject = Generic.hashMap();
        for (final Project p : projects) {
            guidVsProject.put(p.getGuid(), p);
        }
        return guidVsProject;
    }

    private List<Project> getInHierarchyOrder(final List<Project> projects,
            final Map<String, String> guidVsParentGuid) {
        final Map<String, Project> guidVsProject = mapGuids(projects);
        final Map<String, Project> allProjects = mapGuids(projects);
        for (final String guid : guidVsParentGuid.keySet()) {
            final Project p = guidVsProject.get(guid);
            final Project parent = guidVsProject.get(guidVsParentGuid.get(guid));
            if (parent != null) {
                parent.addChild(p);
            }
        }

        for (final String guid : guidVsParentGuid.keySet()) {
            if (allProjects.containsKey(guidVsParentGuid.get(guid))) {
                guidVsProject.remove(guid);
            }
        }

        return new ArrayList<Project>(guidVsProject.values());
    }
}
