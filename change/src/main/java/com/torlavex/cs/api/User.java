/*
 * Holds an immutable snapshot of a user's session data, copied from a UserInfo at construction or
 * filled with empty values by the no-argument constructor. The timeout is the system's active-user
 * timeout added to the last-access time. Both times are formatted once, when the object is built.
 * Role, group and privilege checks read the stored lists. Display names are fetched through
 * LdapCacheService on each call and cut at the first parenthesis.
 */
package com.torlavex.cs.api;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.SystemLoadUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class User implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private final String userName;
    private final String role;
    private final String database;
    private final String contextDatabase;
    private final String token;
    private final List<String> groups;
    private final String readSecurityValue;
    private final boolean canAccessApplet;
    private final List<String> privileges;
    private final boolean crProcessAdmin;
    /**
     * Last access time as a long taken from UserInfo.getLastAccess; zero for an empty user.
     */
    private final long lastAccessedDate;
    /**
     * Last access plus the system active-user timeout, fixed at construction.
     */
    private final long timeoutDate;
    private final String formattedLastAccessedDate;
    private final String formattedTimeoutDate;
    
    /**
     * Builds an empty user with blank strings, immutable empty lists, false flags and zero times,
     * so hasPrivilege and isGroupMember return false instead of failing on null.
     */
    public User()
    {
        super();
        userName = ""; //$NON-NLS-1$
        role = ""; //$NON-NLS-1$
        database = ""; //$NON-NLS-1$
        contextDatabase = ""; //$NON-NLS-1$
        token = ""; //$NON-NLS-1$
        groups = Collections.EMPTY_LIST;
        readSecurityValue = ""; //$NON-NLS-1$
        privileges = Collections.EMPTY_LIST;
        canAccessApplet = false;
        crProcessAdmin = false;
        lastAccessedDate = 0;
        timeoutDate = 0;
        formattedLastAccessedDate = ""; //$NON-NLS-1$
        formattedTimeoutDate = ""; //$NON-NLS-1$
    }
    
    public User(UserInfo info)
    {
        this.userName = info.getUser();
        this.database = info.getDatabase();
        this.role = info.getRole();
        this.contextDatabase = info.getContextDatabase();
        this.token = info.getToken();
        this.canAccessApplet = info.getCanAccessApplet();
        this.lastAccessedDate = info.getLastAccess();
        // For example, a last access of 1000 and a timeout of 300 give a timeout date of 1300;
        // getTimeoutDate repeats the same sum later.
        this.timeoutDate = lastAccessedDate + PTUtility.getSystemData().GetActiveUserTimeout();
        // Both strings are formatted here, so they reflect the timeout setting in force when the
        // object was built.
        this.formattedLastAccessedDate = SystemLoadUtil.formatDate(lastAccessedDate);
        this.formattedTimeoutDate = SystemLoadUtil.formatDate(timeoutDate);
        this.groups = info.getGroups();
        this.readSecurityValue = info.getReadSecurityValue();
        this.privileges = info.getPrivileges();
        this.crProcessAdmin = info.isCrProcessAdmin();
    }
    
    /**
     * Returns a localized label only for the internal role and only when a string provider exists;
     * any other role, or a missing provider, yields the raw role.
     */
    public String getPrettyRole()
    {
        StringProvider sp = PTUtility.getStringProvider();
        if ((sp != null) && "_InternalUser".equals(role)) //$NON-NLS-1$
            return sp.getResourceString("prettyInternalUserRole"); //$NON-NLS-1$
        
        return role;
    }
    
    public String getRole()
    {
        return role;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public String getDatabase()
    {
        return database;
    }
    
    public String getContextDatabase()
    {
        return contextDatabase;
    }
    
    public String getToken()
    {
        return token;
    }
    
    public String getReadSecurityValue()
    {
        return readSecurityValue;
    }

    public boolean getCanAccessApplet()
    {
        return canAccessApplet;
    }
    
    public List<String> getGroups()
    {
        return groups;
    }
    
    public List<String> getPrivileges()
    {
        return privileges;
    }
    
    public boolean isCrProcessAdmin()
    {
        return crProcessAdmin;
    }
    
    /**
     * Exact, case-sensitive match through List.contains; for a user built by the no-argument
     * constructor this is always false.
     */
    public boolean hasPrivilege(String privilege)
    {
        return privileges.contains(privilege);
    }

    public boolean isGroupMember(String group)
    {
        return groups.contains(group);
    }
   
    /**
     * Looks up the display name and cuts it just before the first '(', so "Build Admin (badmin)"
     * becomes "Build Admin " with the trailing space kept. A null lookup result throws on indexOf.
     */
    public String getUserDisplayName()
    {
        String user = LdapCacheService.getUserDisplayName(userName);
        if(user.indexOf("(") >= 0)
            user = user.substring(0,user.indexOf("("));
        
        return user;
    }
    
    public long getLastAccessedDate()
    {
        return lastAccessedDate;
    }
    
    /**
     * Recomputed from the current system timeout on each call, unlike the stored timeoutDate and
     * formattedTimeoutDate, so it can differ from them if that setting has changed.
     */
    public long getTimeoutDate()
    {
        return lastAccessedDate + PTUtility.getSystemData().GetActiveUserTimeout();
    }
    
    /**
     * Same lookup and parenthesis trim as getUserDisplayName.
     */
    public String getRealName()
    {
        String userRealName = LdapCacheService.getUserDisplayName(this.userName);
        if(userRealName.indexOf("(") >= 0)
            userRealName = userRealName.substring(0,userRealName.indexOf("("));
        
        return userRealName;
    }
    
    public String getFormattedLastAccessedDate()
    {
        return formattedLastAccessedDate;
    }
    
    public String getFormattedTimeoutDate()
    {
        return formattedTimeoutDate;
    }
}
