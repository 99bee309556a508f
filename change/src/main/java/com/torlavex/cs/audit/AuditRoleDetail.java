/*
 * Records a role's name with its privilege lists before and after a change. Both lists are copied
 * into new ArrayLists at construction, which decouples the record from the caller's lists and
 * throws on null. The getters hand back the internal copies themselves, not further copies.
 */
package com.torlavex.cs.audit;

import com.torlavex.cm.annotations.Version;

import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: AuditRoleDetail.java,1:java:W#1 %")
public class AuditRoleDetail
{
    private String roleName;
    private List<String> previousPrivileges;
    private List<String> newPrivileges;
    
    public AuditRoleDetail(String roleName,List<String> previousPrivileges,List<String> newPrivileges)
    {
        super();
        this.roleName = roleName;
        this.previousPrivileges = new ArrayList<String>(previousPrivileges);
        this.newPrivileges = new ArrayList<String>(newPrivileges);
    }

    public String getRoleName()
    {
        return roleName;
    }

    public List<String> getPreviousPrivileges()
    {
        return previousPrivileges;
    }

    public List<String> getNewPrivileges()
    {
        return newPrivileges;
    }
    
}
