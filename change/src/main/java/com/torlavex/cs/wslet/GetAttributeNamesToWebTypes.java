package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;

/**
 * Returns a JSON object of the attribute names mapped to their web types
 * Output:
 * <UL>
 * <LI>String A JSON object representing the attribute->webtype relationships
 * </UL>
 */
@Version("%full_filespec: GetAttributeNamesToWebTypes.java,2:java:W#1 %")
public class GetAttributeNamesToWebTypes extends Wslet {

	protected String doRun() throws WsletException {


		JSONObject jsonObject = new JSONObject();

		// The mapping comes from the configured attributes, not the loaded process. The JSON key
		// is each entry's own name.
		Map<String, AttributeEntry> modifyAttrs = PTUtility.getSystemData().getCfgDefinedAttributes();

		for (AttributeEntry entry : modifyAttrs.values()) {
			// An empty configuration gives "{}". A repeated name keeps the last web type.
			jsonObject.put(entry.getName(), entry.getWebType());
		}

		return jsonObject.toString();
	}
}
