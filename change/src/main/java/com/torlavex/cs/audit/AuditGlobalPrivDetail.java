/*
 * Records one global privilege entry's name with its privilege lists before and after a change.
 * The constructor copies both lists into new ArrayLists, so later edits to the caller's lists
 * leave the record unchanged, and a null list throws. The getters return those internal copies
 * directly, so callers that modify them change the record.
 */
package com.torlavex.cs.audit;

import com.torlavex.cm.annotations.Version;

import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: AuditGlobalPrivDetail.java,1:java:W#1 %")
public class AuditGlobalPrivDetail
{
    private String name;
    private List<String> previousPrivileges;
    private List<String> newPrivileges;
    
    public AuditGlobalPrivDetail(String name,List<String> previousPrivileges,List<String> newPrivileges)
    {
        super();
        this.name = name;
        this.previousPrivileges = new ArrayList<String>(previousPrivileges);
        this.newPrivileges = new ArrayList<String>(newPrivileges);
    }

    public String getName()
    {
        return name;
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
