package com.torlavex.cs.api;

import java.util.Map;

/**
 * A CM object: its id (cvid) and the attributes read for it.
 */
public class ChangeObject extends AttributedResult
{
    private static final long serialVersionUID = 1L;

    public ChangeObject(String id, Map<String, Attribute> attributes)
    {
        super(id, attributes);
    }
}
