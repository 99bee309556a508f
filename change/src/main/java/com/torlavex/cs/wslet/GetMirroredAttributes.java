package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.MirroredAttribute;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.List;

/**
 * Returns a JSON object containing attributes which are mirrored to the query
 * definition from CR ALM. The structure of the JSON which is returned is a JSON
 * array as in the example below.
 * <P>
 * [{"name":"SEVERITY","attribute":"multidefault","type":"unique","delimiter":"#","queryString":"PROCESS_ATTRIBUTES,SEVERITY,NAME"},
 * {"name":"DISCOVERED_IN","attribute":"DISCOVERED_IN","type":"multi","delimiter":"\n","queryString":"PROCESS_ATTRIBUTES,DISCOVERED_IN,NAME"}]
 */
@Version("%full_filespec: GetMirroredAttributes.java,4:java:W#1 %")
public class GetMirroredAttributes extends Wslet {

    protected String doRun( )
        throws WsletException
    {
    	// This stays "" only if serializing fails. No mirrored attributes gives "[]".
    	String jsonString = "";
    	
    	List<MirroredAttribute> mirroredAttributes = PTUtility.getSystemData().getMirroredAttributes();
    	JSONArray jsonArr = new JSONArray();
    	
    	for (MirroredAttribute mirroredAttribute : mirroredAttributes) {
    		// These keys match the example in the class comment. A newline delimiter is written as
    		// the escaped sequence \n in the JSON text.
    		JSONObject json = new JSONObject();
    		json.put("name", mirroredAttribute.getName());
    		json.put("attribute", mirroredAttribute.getAttribute());
    		json.put("type", mirroredAttribute.getType());
    		json.put("delimiter", mirroredAttribute.getDelimiter());
    		json.put("queryString", mirroredAttribute.getQueryString());
    		// Entries keep the order of getMirroredAttributes.
    		jsonArr.add(json);
    	}

    	try {
			jsonString = jsonArr.serialize();
		} catch (IOException e) {
			// fall back to an empty string
		}
        return jsonString;
    }
}
