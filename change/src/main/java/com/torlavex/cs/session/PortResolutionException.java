/*
 * Unchecked failure to find an ESD or ESS port; getEsdPort propagates it without declaring it.
 */
package com.torlavex.cs.session;

/**
 * Signals that an esd/ess port could not be resolved from the CM router.
 */
public class PortResolutionException extends AllocationException
{
    public final static String SCCS_ID3 =
	"@(#) %full_filespec: PortResolutionException.java-3:java:W#1 %";

    private static final long serialVersionUID = 1L;

    public PortResolutionException(String message)
    {
	super(message);
    }

    public PortResolutionException(String message, Throwable cause)
    {
	super(message, cause);
    }

    public PortResolutionException(Throwable cause)
    {
	super(cause);
    }

    public static PortResolutionException asPortResolutionException(Throwable e)
    {
	// Returns the same instance when it already has this type, and otherwise wraps the throwable
	// as the cause.
	if (e instanceof PortResolutionException)
	    return (PortResolutionException)e;
	return new PortResolutionException(e);
    }

}
