package com.torlavex.cs.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One named attribute value of a CR, task or object as the trigger, script and web service APIs
 * see it. It holds a string, a date or a boolean; the constructor used decides the type. An
 * attribute built from a name alone is a string attribute with no value.
 */
public class Attribute implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        STRING, BOOLEAN, DATE
    }

    private final String name;
    private final Type type;
    private final String stringValue;
    private final Date dateValue;
    private final Boolean booleanValue;

    public Attribute(String name)
    {
        this(name, (String) null);
    }

    public Attribute(String name, String value)
    {
        this.name = name;
        this.type = Type.STRING;
        this.stringValue = value;
        this.dateValue = null;
        this.booleanValue = null;
    }

    public Attribute(String name, Date value)
    {
        this.name = name;
        this.type = Type.DATE;
        this.stringValue = null;
        // Date is mutable; keep a copy so the attribute cannot change behind its back.
        this.dateValue = (value == null) ? null : new Date(value.getTime());
        this.booleanValue = null;
    }

    public Attribute(String name, boolean value)
    {
        this.name = name;
        this.type = Type.BOOLEAN;
        this.stringValue = null;
        this.dateValue = null;
        this.booleanValue = Boolean.valueOf(value);
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    /** Null unless this is a string attribute with a value. */
    public String getStringValue()
    {
        return stringValue;
    }

    /** Null unless this is a date attribute with a value. */
    public Date getDateValue()
    {
        return (dateValue == null) ? null : new Date(dateValue.getTime());
    }

    /** Null unless this is a boolean attribute. */
    public Boolean getBooleanValue()
    {
        return booleanValue;
    }

    @Override
    public String toString()
    {
        Object value = (stringValue != null) ? stringValue : (dateValue != null) ? (Object) dateValue : booleanValue;
        return name + "=" + value;
    }
}
