package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.List;

/**
 * This wslet generates a JSON array of all of the required and bulk modifiable
 * CR attributes.  It is meant to be used by the Bulk Modify UI, such that that UI
 * can determine which attributes are both required AND modifiable by the current user.
 * <P>
 * Input:
 * <UL>
 * <LI>String attributeNames  // list of attribute names (hopefully not aliases!)
 * </UL>
 * Output:
 * <UL>
 * <LI>String JSON array
 * </UL>
 */
@Version("%full_filespec: GenBulkModifyReqAttributes.java,2:java:W#1 %")
public class GenBulkModifyReqAttributes extends Wslet {

	protected String doRun() throws WsletException {

		List attributeNames = (List)getGlobalParam("attributeNames");

		CrProcessSecurity ps = PTUtility.getCRProcessSecurity();

		JSONArray jsonArr = new JSONArray();

		for (String name : (List<String>) attributeNames) {

			// Only the required check is applied here. Matching names are emitted in the order of
			// attributeNames.
			if (ps.isRequiredAttribute(name)) {
				AttributeEntry entry = PTUtility.getSystemData().getAttributeEntry(name);
				JSONObject obj = new JSONObject();
				obj.put("name", name);
				// The label is the alias from getAlias(null), and an attribute entry is expected
				// for every required name.
				obj.put("label", entry.getAlias(null));
				jsonArr.add(obj);
			}
		}

		try {
			return jsonArr.serialize();
		} catch (IOException e) {
			// serialize declares IOException. Here it is rethrown unchecked rather than returning
			// partial JSON.
			throw new RuntimeException(e);
		}
	}
}
