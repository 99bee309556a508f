/*
 * Directory names used to read the dynamic privilege data. There are three search bases, one each
 * for roles, global privilege groups and projects, all under the same application-data subtree.
 * Alongside them sit the object classes and attribute names that identify role names, privilege
 * groups and their privileges, projects and their parent links, project roles and rules, and rule
 * attributes.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: LdapDynamicPrivilegesConstants.java,4:java:W#1 %")
class LdapDynamicPrivilegesConstants {
    
    /**
     * Role entries are searched below this base, and ROLE_NAME holds each role's name.
     */
    static final String ROLE_SEARCH_BASE = "ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String ROLE_NAME = "rdsChangeRoleName";
    
    /**
     * Global privilege groups live below this base; each carries privilege values and a flag
     * saying whether the group applies to a group or to a single user.
     */
    static final String GLOBAL_PRIVILEGE_SEARCH_BASE = "ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String GROUP_OF_PRIVILEGES_OBJECTCLASS = "rdsChangeGroupOfPrivileges";
    static final String PRIVILEGE_NAME = "rdsChangePrivilege";
    static final String IS_FOR_GROUP = "rdsChangeIsForGroup";
    
    /**
     * Projects are searched below this base, and each project names its parent through
     * PROJECT_PARENT_GUID, whatever its constant name suggests.
     */
    static final String PROJECT_SEARCH_BASE = "ou=Projects,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
    static final String PROJECT_OBJECTCLASS = "rdsChangeProject";
    static final String PROJECT_NAME = "rdsChangeProjectName";
    static final String PROJECT_PARENT_GUID = "rdsChangeProjectParentName";
    static final String PROJECT_ADMIN = "rdsChangeProjectAdmin";
    static final String PROJECT_EDITOR = "rdsChangeProjectEditor";
    
    /**
     * Object classes and attributes of the entries found under a project, namely its rules and
     * roles, together with role membership and the database link.
     */
    static final String PROJECT_RULE_OBJECTCLASS = "rdsChangeProjectRule";
    static final String PROJECT_ROLE_OBJECTCLASS = "rdsChangeProjectRole";
    static final String DATABASE_GUID = "rdsChangeDatabaseGuid";
    static final String UNIQUE_MEMBER = "rdsChangeUniqueMember";
    
    /**
     * A rule attribute entry pairs a name with a value.
     */
    static final String RULE_ATTRIBUTE_OBJECTCLASS = "rdsChangeRuleAttribute";
    static final String RULE_ATTRIBUTE_NAME = "rdsChangeRuleAttributeName";
    static final String RULE_ATTRIBUTE_VALUE = "rdsChangeRuleAttributeValue";
}
