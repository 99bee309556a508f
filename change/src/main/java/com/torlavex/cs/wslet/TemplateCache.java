/*
 * Keeps already built TemplateParser objects keyed by a template file plus its filter params, so a
 * parsed template can be reused; add and get rebuild the same key text from those inputs.
 */
package com.torlavex.cs.wslet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateCache {

	private Map<String, TemplateParser> cachedControls = new HashMap<String, TemplateParser>();
		
	public TemplateCache(){}
	
	public void addToCache(String file, Map<String, String> params, TemplateParser script) {
		String keyName = convertDataToKeyName(file, params);
		cachedControls.put(keyName.toString(), script);
	}
	
	private String convertDataToKeyName(String file, Map<String, String> filters) {
		//Rule based upon filterType->value. returned as
		//file.ext-filterType:value-filterType:value-...
		StringBuilder rtn = new StringBuilder(file);
		// A key looks like "a.jsp-type:x-state:y", with pairs in the map's iteration order; a null
		// filter value appears as "null".
		for (String key : new ArrayList<String>(filters.keySet())) {
			rtn.append("-").append(key).append(":").append(filters.get(key));
		}
		return rtn.toString();
			
	}
	
	public boolean containsTemplateParser(String file, Map<String, String> filters) {
		return (this.get(file, filters) != null);
	}

	public TemplateParser get(String file, Map<String, String> filters) { 
		TemplateParser rtn = null;
		
		String keyName = this.convertDataToKeyName(file, filters);
		
		if (cachedControls.containsKey(keyName)) {
			rtn = cachedControls.get(keyName);			
		}
		return rtn;
	}
	
	public void clear() {
		cachedControls.clear();
	}
}
