/*
 * Holds a form's attribute formats in three fixed lists: optional, required and read-only. The
 * constructor copies each given collection and wraps the copy as unmodifiable. Later changes to
 * the caller's collections don't show here, and callers of the getters can't alter the lists.
 */
package com.torlavex.cs.lifecycle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * implementation of the form interface
 * @see ProcessForm
 */
class ProcessFormImpl
            implements ProcessForm
{
    public static final String SCCS_ID = "@(#) %full_filespec: ProcessFormImpl.java,3:java:W#1 %"; //$NON-NLS-1$
   
    /**
     * ctor
     * @param optionalAttrs optional attribute list
     * @param requiredAttrs required attribute list
     * @param readOnlyAttrs read only attribute list
     */
    ProcessFormImpl(Collection<AttributeFormat> optionalAttrs,
            Collection<AttributeFormat> requiredAttrs,
            Collection<AttributeFormat> readOnlyAttrs)
    {
        // No argument may be null: new ArrayList throws NullPointerException on a null collection.
        optional = Collections.unmodifiableList(new ArrayList<AttributeFormat>(optionalAttrs));
        required = Collections.unmodifiableList(new ArrayList<AttributeFormat>(requiredAttrs));
        readOnly = Collections.unmodifiableList(new ArrayList<AttributeFormat>(readOnlyAttrs));
    }
    
    public List<AttributeFormat> getOptionalAttributes()
    {
        return optional;
    }

    public List<AttributeFormat> getReadOnlyAttributes()
    {
        return readOnly;
    }

    public List<AttributeFormat> getRequiredAttributes()
    {
        return required;
    }
    
    // state
    private final List<AttributeFormat> optional;
    private final List<AttributeFormat> required;
    private final List<AttributeFormat> readOnly;
}
