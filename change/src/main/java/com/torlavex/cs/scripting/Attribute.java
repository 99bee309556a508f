package com.torlavex.cs.scripting;

/**
 * A name and its text value as ACL rules and ACL scripts see an object's attribute. Two
 * attributes are equal when name and value are, so rules holding the same attributes compare
 * equal.
 */
public class Attribute
{
    private final String name;
    private final String value;

    public Attribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Attribute))
            return false;
        Attribute other = (Attribute) o;
        return equal(name, other.name) && equal(value, other.value);
    }

    @Override
    public int hashCode()
    {
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }

    private static boolean equal(String a, String b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
