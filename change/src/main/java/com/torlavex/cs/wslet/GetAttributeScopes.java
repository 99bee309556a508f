package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

/**
 * Returns a JSON object of the attribute scopes for each lifecycle.  The structure
 * of the JSON is such that the key is the name of the lifecycle, and the value
 * of the key is a list (in JSON array format) of the attributes that are in
 * scope for that lifecycle.
 * <P>
 * Input:
 * <UL>
 * </UL>
 * Output:
 * <UL>
 * <LI>String the JSON object, as a string
 * </UL>
 */
public class GetAttributeScopes extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GetAttributeScopes.java,3:java:W#1 %";
	

	protected String doRun() throws WsletException {
			
		JSONObject jsonObject = new JSONObject();
		
		// A ProcessException is not swallowed; it propagates so a failed read is never returned
		// as an empty or partial scope.
		try {

			List<Lifecycle> lcs = ServiceLocator.processService().getProcess().getLifecycles();
			
			for (Lifecycle lc : lcs) {
				
				List<String> aNames = lc.getAttributes();
				
				// Lifecycles with no attributes in scope are left out entirely rather than mapped
				// to an empty array.
				if (! aNames.isEmpty()) {

					JSONArray jsonAnames = new JSONArray();
					
					for (String aname : aNames)
						jsonAnames.add(aname);
					
					// A repeated lifecycle name keeps the later array.
					jsonObject.put(lc.getName(), jsonAnames);
					
				}
			}
			
		} catch (ProcessException e) {
			throw new IllegalStateException("Unable to read lifecycle attribute scopes", e);
		}
		
		
		return jsonObject.toString();
	}
}
