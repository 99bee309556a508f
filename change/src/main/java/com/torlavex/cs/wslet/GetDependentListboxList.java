package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;

/**
 * This wslet generates an empty list if the process is not loaded, otherwise
 * a list of all listboxes that have parent dependencies.
 */
@Version("%full_filespec: GetDependentListboxList.java,1:java:W#1 %")
public class GetDependentListboxList extends Wslet {

	protected String doRun() throws WsletException {

		JSONArray jsonArr = new JSONArray();
		
		// With no process loaded, "[]" is returned before any attribute definitions or
		// dependencies are read.
		if (! ServiceLocator.processService().isProcessLoaded()) {
			try {
				return jsonArr.serialize();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		ListboxDependencies deps = PTUtility.getCRProcessSecurity().getListboxDependencies();
		
		for (AttributeDefinition attr : ServiceLocator.processService().getProcess().getAttributeDefs()) {
			
			// Only listbox attributes qualify; other web types are skipped.
			if (! attr.getWebType().equals("CCM_LISTBOX")) 
				continue;
			
			// is the listbox independent or does it have any ancestors?
			if (deps.getAncestors(attr.getName()).isEmpty())
				continue;
			
			// This is reached only for listboxes with at least one ancestor. Independent listboxes
			// are omitted.
			jsonArr.add(attr.getName());
		}

		// A serialize failure is rethrown unchecked.
		try {
			return jsonArr.serialize();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
