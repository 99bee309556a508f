package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;

import java.util.List;

/**
 * Generates a javascript function which when execute will return a map of the current values of the
 * CR attributes.  Input name is the name of the script final JAVASCRIPT_IDENTIFIER
 * <P>
 * Input:
 * <UL>
 * <LI>final String JAVASCRIPT_IDENTIFIER
 * <LI>String attributeNames  // list of attribute names (hopefully not aliases!)
 * </UL>
 * Output:
 * <UL>
 * <LI>String generated javascript function
 * </UL>
 */
public class GenAttributeValuesCollector extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GenAttributeValuesCollector.java,7:java:W#1 %";

	protected String doRun() throws WsletException {

		List attributeNames = (List)getGlobalParam("attributeNames");

		String jsId = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		// The identifier becomes the generated function's name, so it is checked before any output
		// is built.
		if (null == jsId)
			throw new NullPointerException("missing JAVASCRIPT_IDENTIFIER");

		StringBuilder buf = new StringBuilder();

		// the javascript function that returns a map of attribute values
		buf.append("function " + jsId + "()" + PTUtility.Line_Separator);
		buf.append("{" + PTUtility.Line_Separator);
		buf.append("var valueMap = new Object();" + PTUtility.Line_Separator);
		// An empty attribute list still yields a function, and that function returns an empty
		// object.
		for (String attr : (List<String>) attributeNames) {
			// For attributes A and B, the body gets valueMap['A'] = CtrlUtils.getValue("A"); and
			// the same for B. The map keys therefore match the field names read.
			buf.append("valueMap['" + attr + "'] = CtrlUtils.getValue(\"" + attr + "\");" + PTUtility.Line_Separator);
		}
		buf.append("return valueMap;" + PTUtility.Line_Separator);
		buf.append("}" + PTUtility.Line_Separator);

		return buf.toString();
	}
}
