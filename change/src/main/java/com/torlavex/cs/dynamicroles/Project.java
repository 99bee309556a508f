/*
 * Holds one project's identity, parent link, direct admins and editors, roles and rules, and
 * decides whether a user may administer or edit it. The direct lists are wrapped unmodifiable at
 * construction. Children and inherited admins and editors stay mutable and are filled in
 * afterwards through addChild and the setInherited methods. isEditor falls back to isAdmin, which
 * also consults the local admin service, so any admin is also an editor.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.Named;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: Project.java,10:java:W#2 %")
public class Project implements Named
{
    private final String guid;

    private final String name;
    private final String parentGuid; //can be null if root Project
    private final List<String> admins;
    private final List<String> editors;

    private final List<ProjectRole> roles;
    private final List<ProjectOrRule> rules;

    private List<Project> children; // This is mutable, will be adding the children projects

    /**
     * Starts empty and is filled only through setInheritedAdmins, and the getter returns this live
     * list. If inheritance is never set, rights come only from the direct lists and local admins.
     */
    private List<String> inheritedAdmins;
    private List<String> inheritedEditors;

    Project(String guid, String name, List<String> admins, List<String> editors, List<ProjectRole> roles, List<ProjectOrRule> rules)
    {
        this(guid, name, null, admins, editors, roles, rules);
    }

    Project(String guid, String name, String parentGuid, List<String> admins, List<String> editors, List<ProjectRole> roles, List<ProjectOrRule> rules)
    {
        this.guid = guid;
        this.name = name;

        this.parentGuid = parentGuid;

        // Wrapped unmodifiable so the getters can return these lists directly; any attempt to add
        // through them throws UnsupportedOperationException.
        this.admins = Collections.unmodifiableList(Generic.<String> arrayList(admins));
        this.editors = Collections.unmodifiableList(Generic.<String> arrayList(editors));

        this.roles = Collections.unmodifiableList(Generic.<ProjectRole> arrayList(roles));
        this.rules = Collections.unmodifiableList(Generic.<ProjectOrRule> arrayList(rules));

        this.children = Generic.arrayList();

        this.inheritedAdmins = Generic.arrayList();
        this.inheritedEditors = Generic.arrayList();
    }

    public String getGuid()
    {
        return this.guid;
    }

    public String getName()
    {
        return this.name;
    }

    public List<String> getAdmins()
    {
        return this.admins;
    }

    public List<String> getEditors()
    {
        return this.editors;
    }

    public List<ProjectOrRule> getRules()
    {
        return this.rules;
    }

    /**
     * Collects each rule's attribute list in rule order, one inner list per rule; an empty rule
     * list gives an empty outer list.
     */
    public List<List<RuleAttribute>> getListOfListOfRules()
    {
        List<List<RuleAttribute>> listOfListOfRules = Generic.arrayList();
        for (ProjectOrRule rule : this.rules)
        {
            listOfListOfRules.add(rule.getRuleAttributes());
        }
        return listOfListOfRules;
    }

    public List<ProjectRole> getRoles()
    {
        return this.roles;
    }

    public List<Project> getChildren()
    {
        return Generic.arrayList(this.children);
    }

    public String getParentProjectGuid()
    {
        return this.parentGuid;
    }

    public List<String> getInheritedAdmins()
    {
        return this.inheritedAdmins;
    }

    public List<String> getInheritedEditors()
    {
        return this.inheritedEditors;
    }

    /**
     * Appends instead of replacing: names already among the direct admins are skipped, but earlier
     * inherited entries stay and duplicates within the argument are kept. Example: admins [a],
     * inherited [], argument [a, b, b] leaves inherited as [b, b].
     */
    public void setInheritedAdmins(List<String> inheritedAdmins)
    {
        for (String admin : inheritedAdmins)
        {
            if (!this.admins.contains(admin))
            {
                this.inheritedAdmins.add(admin);
            }
        }
    }

    public void setInheritedEditors(List<String> inheritedEditors)
    {
        for (String editor : inheritedEditors)
        {
            if (!this.editors.contains(editor))
            {
                this.inheritedEditors.add(editor);
            }
        }
    }

    public void addChild(Project project)
    {
        this.children.add(project);
    }

    /**
     * Compares guid, name, admins, editors and rules as sets, ignoring order and duplicates;
     * roles, parent and inherited users are not compared. Example: admins [x, y] and [y, x, x]
     * count as equal. This project's guid and name must be non-null.
     */
    public boolean areAdminOnlyPropertiesEqual(Project project)
    {
        if (!this.guid.equals(project.guid))
        {
            return false;
        }

        if (!this.name.equals(project.name))
        {
            return false;
        }

        if (!Generic.hashSet(this.admins).equals(Generic.hashSet(project.admins)))
        {
            return false;
        }

        if (!Generic.hashSet(this.editors).equals(Generic.hashSet(project.editors)))
        {
            return false;
        }

        if (!Generic.hashSet(this.rules).equals(Generic.hashSet(project.rules)))
        {
            return false;
        }

        return true;
    }

    public boolean isAdmin(UserInfo userInfo)
    {
        return (this.admins.contains(userInfo.getUser()) || this.inheritedAdmins.contains(userInfo.getUser()) || isLocalAdmin(userInfo));
    }

    private boolean isLocalAdmin(UserInfo userInfo)
    {
        // True when the user id equals the database admin or the local admin user id from the
        // service, whatever the project lists hold; the user id must be non-null for the equals
        // calls.
        LocalAdminService localAdminService = ServiceLocator.getLocalAdminService();
        if (userInfo.getUser().equals(localAdminService.getDatabaseAdmin()) || userInfo.getUser().equals(localAdminService.getLocalAdminUserId()))
        {
            return true;
        }
        return false;
    }

    public boolean isEditor(UserInfo userInfo)
    {
        if (this.editors.contains(userInfo.getUser()) || this.inheritedEditors.contains(userInfo.getUser()))
        {
            return true;
        }

        // Now check for admin also
        return (isAdmin(userInfo));
    }

    @Override
    public String toString()
    {
        return this.name + " - " + this.guid;
    }

    public void removeChildren()
    {
        this.children = Generic.arrayList();
    }

    /**
     * Keeps this project's identity, parent, admins, editors and rules but takes roles from
     * serverProject. Children and inherited admins and editors start empty in the result, because
     * the constructor creates them fresh.
     */
    public Project cloneWithEditorOkProperties(Project serverProject)
    {
        return new Project(this.guid, this.name, this.parentGuid, this.admins, this.editors, serverProject.roles, this.rules);
    }
}
