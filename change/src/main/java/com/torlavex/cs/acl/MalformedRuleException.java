package com.torlavex.cs.acl;

/**
 *  Exception thrown if a rule cannot be parsed because it is malformed in the XML file.
 */
public class MalformedRuleException extends Exception 
{
	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8068808702686614575L;

	public MalformedRuleException(String str) {
		super(str);
	}
}
