package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.util.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A named group of privileges kept in the directory (objectclass rdsChangeGroupOfPrivileges).
 * Two roles are equal when they have the same name and the same privileges, in any order; roles
 * with the same name and other privileges are a modification of each other. The no-argument
 * constructor and the setters let the Ajax layer build roles from the browser's data.
 */
public class Role implements Named
{
    private String name;
    private List<String> privileges;

    public Role()
    {
        this(null, null);
    }

    public Role(String name, List<String> privileges)
    {
        this.name = name;
        setPrivileges(privileges);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<String> getPrivileges()
    {
        return privileges;
    }

    public void setPrivileges(List<String> privileges)
    {
        this.privileges = (privileges == null) ? new ArrayList<String>() : new ArrayList<String>(privileges);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Role))
            return false;
        Role other = (Role) o;
        return (name == null ? other.name == null : name.equals(other.name))
            && new HashSet<String>(privileges).equals(new HashSet<String>(other.privileges));
    }

    @Override
    public int hashCode()
    {
        return 31 * (name == null ? 0 : name.hashCode()) + new HashSet<String>(privileges).hashCode();
    }

    @Override
    public String toString()
    {
        return name + privileges;
    }
}
