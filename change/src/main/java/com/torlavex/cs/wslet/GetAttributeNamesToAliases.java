package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Returns a JSON object of the attribute names mapped to their aliases
 * Output:
 * <UL>
 * <LI>String A JSON object representing the attribute->alias relationships
 * </UL>
 */
public class GetAttributeNamesToAliases extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GetAttributeNamesToAliases.java,2:java:W#1 %";

	protected String doRun() throws WsletException {


		JSONObject jsonObject = new JSONObject();

		// A ProcessException is ignored, so the result is "{}" or holds only the entries added
		// before the failure.
		try {
			for (AttributeDefinition attribDef : ServiceLocator.processService().getProcess().getAttributeDefs()) {
				// If a name repeats, the later alias replaces the earlier one.
				jsonObject.put(attribDef.getName(), attribDef.getAlias());
			}
		} catch (ProcessException e) {
			// do nothing
		}

		return jsonObject.toString();
	}
}
