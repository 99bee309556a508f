package com.torlavex.cs.api;

import java.util.Map;

/**
 * A task: its id (task_number) and the attributes read for it.
 */
public class Task extends AttributedResult
{
    private static final long serialVersionUID = 1L;

    public Task(String id, Map<String, Attribute> attributes)
    {
        super(id, attributes);
    }
}
