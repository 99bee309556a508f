/*
 * Immutable named role with a guid and its member user ids. The member list is wrapped
 * unmodifiable so getMembers can return it directly, and ProjectAction merges the members of all
 * roles into one deduplicated list.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: ProjectRole.java,3:java:W#1 %")
public class ProjectRole
{
    private final String roleName;
    private final List<String> members;
    private final String guid;

    ProjectRole(String roleName, List<String> members, String guid)
    {
        this.members = Collections.unmodifiableList(Generic.<String> arrayList(members));
        this.roleName = roleName;
        this.guid = guid;
    }

    public String getRoleName()
    {
        return this.roleName;
    }

    public List<String> getMembers()
    {
        return this.members;
    }

    public String getGuid()
    {
        return this.guid;
    }
}
