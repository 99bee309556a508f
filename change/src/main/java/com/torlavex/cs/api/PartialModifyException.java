package com.torlavex.cs.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A modify that changed some attributes and failed on others: it names the CR and the attributes
 * that were not set.
 */
public class PartialModifyException extends ModifyException
{
    private static final long serialVersionUID = 1L;

    private final String crid;
    private final Collection<String> failedAttributes;

    public PartialModifyException(String message, String crid, Collection<String> failedAttributes)
    {
        super(message);
        this.crid = crid;
        this.failedAttributes = new ArrayList<String>(failedAttributes);
    }

    public String getCrid()
    {
        return crid;
    }

    public Collection<String> getFailedAttributes()
    {
        return Collections.unmodifiableCollection(failedAttributes);
    }
}
