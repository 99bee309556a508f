/*
 * Declares a long request that settles with either a value or a recorded exception, both read back
 * through getValue.
 */
package com.torlavex.cs.request;

public interface ValueRequest extends LongRequest {

	static final String SCCS_ID = "@(#) %full_filespec: ValueRequest.java-1:java:W#1 %";

	public boolean hasValue();

	public void setValue(Object value);

	public Object getValue() throws ValueException, CanceledException;

	public void recordException(Exception ex);

}
