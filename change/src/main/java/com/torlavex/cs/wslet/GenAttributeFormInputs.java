package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;

import java.util.List;

/**
 * Generates a bunch of hidden inputs for all of the wizard attributes.  These hidden
 * field all have values of NO_ACTION, and in client-side javascript, the values get
 * updated to whatever action the user wants.
 * <P>
 * Input:
 * <UL>
 * <LI>String attributeNames  // list of attribute names (hopefully not aliases!)
 * </UL>
 * Output:
 * <UL>
 * <LI>String generated code
 * </UL>
 */
public class GenAttributeFormInputs extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GenAttributeFormInputs.java,6:java:W#1 %";

	protected String doRun() throws WsletException {

		// The "attributeNames" global must be set; a null list fails in the loop below. Names are
		// used as given.
		List attributeNames = (List) getGlobalParam("attributeNames");

		StringBuilder buf = new StringBuilder();

		for (String attr : (List<String>) attributeNames) {
			// Each hidden input is named after its attribute and starts at NO_ACTION. Client
			// script later swaps in the chosen action.
			buf.append("<INPUT NAME=\"" + attr + "\" TYPE=\"HIDDEN\" VALUE=\"NO_ACTION\">");
			buf.append(PTUtility.Line_Separator);
		}

		return buf.toString();
	}
}
