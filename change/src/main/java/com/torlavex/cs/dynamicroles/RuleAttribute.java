package com.torlavex.cs.dynamicroles;

/**
 * One term of a project rule: the CR attribute name and the value it must have. The guid names
 * its directory entry (empty for a term not saved yet).
 */
public class RuleAttribute
{
    private final String name;
    private final String value;
    private final String guid;

    public RuleAttribute(String name, String value, String guid)
    {
        this.name = name;
        this.value = value;
        this.guid = guid;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getGuid()
    {
        return guid;
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }
}
