package com.torlavex.cs.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What ChangeRequest, Task and ChangeObject share: an id and the attributes read for it, keyed by
 * attribute name.
 */
abstract class AttributedResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String id;
    private final Map<String, Attribute> attributes;

    AttributedResult(String id, Map<String, Attribute> attributes)
    {
        this.id = id;
        this.attributes = new LinkedHashMap<String, Attribute>();
        if (attributes != null)
            this.attributes.putAll(attributes);
    }

    String getId()
    {
        return id;
    }

    /** Null when the attribute was not read. */
    public Attribute getAttribute(String name)
    {
        return attributes.get(name);
    }

    /** All attributes, in the order they were given. */
    public Attribute[] getAttributes()
    {
        return attributes.values().toArray(new Attribute[attributes.size()]);
    }

    @Override
    public String toString()
    {
        return id + attributes.values();
    }
}
