/*
 * Returns the system value named by the required NAME parameter. If there is none, it returns the
 * DEFAULT parameter, and failing that the text "No value for " plus the name.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;

public class GetSystemValue extends Wslet
{
	/**
	 * The sccsid for this class
	 */
	public static final String SCCS_ID = "@(#) %full_filespec: GetSystemValue.java,2:java:W#1 %";

	protected String doRun() throws WsletException
	{
		String value = null;
		String name =  (String)getLocalParam( "NAME");
		if (name == null)
		{
			throw new NullPointerException("missing 'NAME' parameter");
		}

		value = PTUtility.getSystemData().getSystemValue(name);
		if (null != value)
		{
			return value;
		}
		// Reached only when the system lookup returns null; a DEFAULT that is an empty string is
		// still returned as it is.
		value = (String)getLocalParam("DEFAULT");
		if (value == null)
		{
			value = "No value for "+name;
		}
		return value;
	}
}
