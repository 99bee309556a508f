/*
 * Holds one project assignment: its identifier, name, privileges and groups of rule attributes,
 * plus child assignments added after construction.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: AssignedProject.java,3:java:W#1 %")
public class AssignedProject
{
    private String guid;
    private String name;

    private boolean isChild;
    private List<String> privileges;
    private List<List<RuleAttribute>> attributes;
    private List<AssignedProject> children;

    public AssignedProject(String guid, String name, boolean isChild, List<String> privs, List<List<RuleAttribute>> ruleAttributes)
    {
        this.guid = guid;
        this.name = name;

        this.isChild = isChild;
        // Wrapped as unmodifiable so the list returned by getPrivileges cannot be changed through
        // it.
        this.privileges = Collections.unmodifiableList(Generic.arrayList(privs));
        // Only the outer list is wrapped; the inner lists of rule attributes are not wrapped here.
        this.attributes = Collections.unmodifiableList(Generic.arrayList(Generic.arrayList(ruleAttributes)));
        this.children = Generic.arrayList();
    }

    public void addChild(AssignedProject ap)
    {
        children.add(ap);
    }

    public List<AssignedProject> getChildren()
    {
        // Returns the live list, so children added later through addChild are visible to earlier
        // callers.
        return children;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getName()
    {
        return name;
    }

    public List<List<RuleAttribute>> getAttributes()
    {
        return attributes;
    }

    public List<String> getPrivileges()
    {
        return privileges;
    }

    public boolean isChild()
    {
        return isChild;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
