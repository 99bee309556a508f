package com.torlavex.cs.lifecycle;

import java.util.List;

/**
 * @see ProcessFormImpl
 */
public interface ProcessForm
{
    /**
     * Each getter returns one attribute group of a form: optional, required or read-only.
     */
    public static final String SCCS_ID           = "@(#) %full_filespec: ProcessForm.java,1:java:W#2 %";        //$NON-NLS-1$
    
    /**
     * @return list of optional attributes
     */
    public List<AttributeFormat> getOptionalAttributes();
    
    /**
     * @return list of required attributes
     */
    public List<AttributeFormat> getRequiredAttributes();
    
    /**
     * @return list of read only attributes
     */
    public List<AttributeFormat> getReadOnlyAttributes();
}
