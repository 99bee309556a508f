package com.torlavex.cs.wslet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Abstract base class from which individual WSLETs extend.
 * 
 * <p>Subclasses must implement <tt>doRun()</tt> to implement the WSLET's 
 * functionality.
 * 
 * <p>WSLET:  <tt>&lt;!-- WSLET &lt;PARAM1&gt;=&lt;VALUE1&gt; ... &lt;PARAMn&gt;=&lt;VALUEn&gt; /WSLET --&gt;</tt>
 * 
 * <p>Each wslet holds a table of local parameters (its own) and a table of
 * global parameters (shared by the whole template expansion).
 */

public abstract class Wslet
{
    
    private Hashtable localParams;
    private Hashtable globalParams;
    
    /**
     * Default constructor
     */
    public Wslet()
    {
    	// Empty defaults let the getters work before the framework supplies its tables.
    	localParams = new Hashtable();
    	globalParams = new Hashtable();
    }

    /**
     * Subclasses must implement this method to implement the WSLET's functionality.
     * @return The WSLET's output to be embedded into the JSP.
     * @throws WsletException if the WSLET fails.
     */
    protected abstract String doRun() throws WsletException;
    
    /**
     * Used by the framework to set the WSLET's parameters
     * @param localParams The WSLET parameters
     * 
     * @see #addLocalParam(Object, Object)
     * @see #getLocalParam(Object)
     */
    public final void setLocalParams( Hashtable localParams )
    {
        // The given table is stored as-is, so later changes through this wslet are visible to
        // whoever holds that table.
        this.localParams = localParams;
    }
    
    /**
     * Used by the framework to set global parameter list.
     * @param globalParams The global parameters
     *
     * @see #addGlobalParam(Object, Object)
     * @see #getGlobalParam(Object)
     */
    public final void setGlobalParams( Hashtable globalParams )
    {
        // Global params are meant to be shared across a whole template expansion, so the same
        // table is stored, not copied.
        this.globalParams = globalParams;
    }
    
    /**
     * Gets the value of a local parameter.
     * @param key The parameter key
     * @return The parameter value or <code>null</code> if it doesn't exist.
     */
    public final Object getLocalParam( Object key )
    {
        return this.localParams.get(key);
    }
    
    /**
     * Gets the value of a global parameter.
     * @param key The parameter key
     * @return The parameter value or <code>null</code> if the key does not exist.
     * 
     * @see #getLocalParam(Object)
     */
    public final Object getGlobalParam( Object key )
    {
        return this.globalParams.get(key);
    }
    
    /**
     * Adds a local parameter.  If the parameter already exists it is overwritten with the
     * new value.  A <code>null</code> value is stored as an empty string.
     * @param key The parameter key
     * @param value The parameter value
     * 
     * @see #addGlobalParam(Object, Object)
     * @see #removeLocalParam(Object)
     */
    public final void addLocalParam( Object key, Object value )
    {
        // A null value is stored as "" because Hashtable rejects null values.
        if ( value == null )
        {
            this.localParams.put(key, "");
        } else
        {
            this.localParams.put(key, value);
        }
    }
    
    /**
     * If a local parameter exists for a given key it is removed.  If the key does
     * not exist no exception is thrown.
     * @param key The parameter key
     * 
     * @see #removeGlobalParam(Object)
     * @see #addLocalParam(Object, Object)
     */
    public final void removeLocalParam( Object key )
    {
        // A key that is not present is ignored, so removing twice is harmless.
        if ( this.getLocalParam(key) != null )this.localParams.remove(key);
    }
    
    /**
     * Adds new global parameter.  If a parameter exists with the same key it is
     * replaced.  A <code>null</code> value is stored as an empty string.
     * @param key The parameter key
     * @param value The parameter value
     * 
     * @see #removeGlobalParam(Object)
     * @see #addLocalParam(Object, Object)
     */
    public final void addGlobalParam( Object key, Object value )
    {
        // A null value is stored as "" for the same Hashtable reason as local params.
        if ( value == null )
        {
            this.globalParams.put(key, "");
        } else
        {
            this.globalParams.put(key, value);
        }
    }
    
    /**
     * If a global parameter exists for a given key it is removed.  If the key does
     * not exist no exception is thrown.
     * @param key The parameter key
     * 
     * @see #removeLocalParam(Object)
     * @see #addGlobalParam(Object, Object)
     */
    public final void removeGlobalParam( Object key )
    {
        if ( this.getGlobalParam(key) != null )this.globalParams.remove(key);
    }

    /**
     * Obtains the localParms Enumerator
     * @return localParms Enumerator
     */
    public final Enumeration enumLocalParams()
    {
    	return localParams.keys();
    }

    /**
     * <b>Table of local parameters.</b>
     * @see #enumLocalParams()
     */
    public final Hashtable getLocalParams()
    {
    	return localParams;
    }

    /**
     * Obtains the globalParms Enumerator
     * @return globalParms Enumerator
     */
    public final Enumeration enumGlobalParams()
    {
        return globalParams.keys();
    }

    /**
     * <b>Table of global parameters.</b>
     */
    public final Hashtable getGlobalParams()
    {
        return globalParams;
    }

    public String toString()
    {
        // Used in slow-wslet profiler logs, so local parameter values appear there.
        return getClass().getName() + localParams.toString();
    }
}
