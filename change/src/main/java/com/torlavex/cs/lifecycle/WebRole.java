package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

/**
 * A role named in the process's WEB_ROLES section. Transitions look up their role based form
 * fields by its name. Equal by name.
 */
public class WebRole implements Named
{
    private final String name;

    public WebRole(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof WebRole) && name.equals(((WebRole) o).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
