package com.torlavex.cs.process.trigger;

/**
 * Exception is thrown when a BEFORE transition has triggers
 * that are not met.  This will fail the transition event.
 */
public class TriggerStoppedTransitionException extends TriggerException {
		public final static String SCCS_ID="@(#) %full_filespec: TriggerStoppedTransitionException.java,1:java:W#1 %";

	/**
	 * Only a message is passed up; no cause is chained to it.
	 */
	public TriggerStoppedTransitionException(String message)	{
		super(message);
	}
	
}
