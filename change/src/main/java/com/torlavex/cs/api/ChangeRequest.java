package com.torlavex.cs.api;

import java.util.Map;

/**
 * A change request: its id (problem_number) and the attributes read for it.
 */
public class ChangeRequest extends AttributedResult
{
    private static final long serialVersionUID = 1L;

    public ChangeRequest(String id, Map<String, Attribute> attributes)
    {
        super(id, attributes);
    }

    public String getCrid()
    {
        return getId();
    }
}
