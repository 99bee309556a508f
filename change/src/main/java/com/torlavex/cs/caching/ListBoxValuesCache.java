/*
 * Holds listbox values from external scripts per database, keyed by attribute name or by
 * "attribute|parentValue" for dependent listboxes. cacheExternalListBoxValues fills the map up
 * front by running the external fetcher for every configured external listbox in every database.
 * getListboxValues then answers from that map when external listbox caching is enabled, or
 * otherwise runs the script with the user's parent values and stores the result. The single
 * instance is created eagerly at class load.
 */
package com.torlavex.cs.caching;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.scripting.ScriptException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListBoxValuesCache {

	/**
	 * Maps database name to (key to values); per-database maps are stored or created under a lock
	 * on this map.
	 */
	private HashMap<String, HashMap<String, List<String>>> listboxAttrValues = null;
	private static ListBoxValuesCache listBoxValuesCache = new ListBoxValuesCache();

	private ListBoxValuesCache() {
		listboxAttrValues = new HashMap<String, HashMap<String, List<String>>>();
	}

	public static ListBoxValuesCache getInstance() {
		return listBoxValuesCache;
	}

	@SuppressWarnings("unchecked")
	public void cacheExternalListBoxValues() {
		List<String> databases = ServiceLocator.databaseInfoProvider().getAllDatabaseNames();
		ExternalListboxFetcher extListBoxFetcher = new ExternalListboxFetcher();
		Hashtable<String, ConfigEntry> csListBox = (Hashtable) PTUtility.getSystemData().GetPTDataStruct().getListBoxEntries();
		HashMap<String, List<String>> listboxValues = null;
		for (String db : databases) {
			listboxValues = new HashMap<String, List<String>>();
			for (String attrName : csListBox.keySet()) {

				ConfigEntry listBoxInfo = csListBox.get(attrName);

				if (listBoxInfo != null && listBoxInfo.getExternal() != null && !listBoxInfo.getExternal().equals("")) {
					try {

						// Fetch all the dependent attributes for the current attribute.
						List<String> ancestors = getAncestorAttributes(attrName);

						if (ancestors.isEmpty()) {
							listboxValues.put(attrName,
								extListBoxFetcher.getListboxValues(attrName, db, "QUERY",
									Collections.EMPTY_MAP));
						} else {
							List<String> values;

							// Each ancestor is handled on its own with a one-entry parent map,
							// e.g. City with parent Country values [US, FR] stores keys City|US
							// and City|FR, fetched with {Country=US} and {Country=FR}.
							for (String parent : ancestors) {

								// Check if values are already cached for the parent
								if (listboxAttrValues.get(db) != null && (listboxAttrValues.get(db).get(parent) != null)) {
									values = listboxAttrValues.get(db).get(parent);
									for (String value : values) {
										String listboxAttrName = attrName + "|" + value;
										Map<String, String> map = new HashMap<String, String>();
										map.put(parent, value);
										listboxValues.put(listboxAttrName, extListBoxFetcher.getListboxValues(attrName, db,
											"QUERY", map));
									}
								} else {
									// Otherwise the parent's own values are fetched unfiltered and
									// stored under its bare name first, so later children can
									// reuse them.
									listboxValues.put(parent, extListBoxFetcher.getListboxValues(parent, db,
										"QUERY", Collections.EMPTY_MAP));
									values = listboxValues.get(parent);

									for (String value : values) {
										String listboxAttrName = attrName + "|" + value;
										Map<String, String> map = new HashMap<String, String>();
										map.put(parent, value);
										listboxValues.put(listboxAttrName, extListBoxFetcher.getListboxValues(attrName,
											db, "QUERY", map));
									}
								}
							}
						}
					} catch (MissingConfigEntryException e) {
					} catch (ScriptException e) {
					}
				}
				synchronized (listboxAttrValues) {
					listboxAttrValues.put(db, listboxValues);
				}
			}
		}
	}

	private List<String> getAncestorAttributes(String attrName) {
		return PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attrName);
	}

	/**
	 * Returns the stored list itself, or, when the database or key is unknown, a new empty list
	 * that is not cached; never null.
	 */
	public List<String> getListboxValues(String attributeName, String dbName) {
		List<String> lb = null;
		Map<String, List<String>> listBoxValues = listboxAttrValues.get(dbName);
		if (listBoxValues != null)
			lb = listBoxValues.get(attributeName);
		if (lb == null)
			lb = new ArrayList<String>();
		return lb;
	}

	public List<String> getListboxValues(String attributeName, UserInfo userInfo, String scriptFullPathName,
		List<NameValueBean> parentsNameValues) throws ScriptException, MissingConfigEntryException {

		List<String> listboxValues = null;
		boolean cachingEnableForExternalAttributes = PTUtility.getSystemData()
			.isCachingEnableForExternalListboxAttributes();

		listboxValues = Generic.arrayList();

		// The cache lookup uses only the last parent, to match the one-parent keys built by
		// cacheExternalListBoxValues; with no parents the bare attribute name is the key.
		if (cachingEnableForExternalAttributes) {
			String listBoxDefaultValue = PTUtility.getSystemData().GetListboxDefault();
			// look at the parent values size, if parents have values then look
			// for value at last parent (fields returns ordered list so value at
			// last parent is the default value, if no value is selected at last
			// parent than read configured default value).
			if (parentsNameValues.size() > 0) {
				NameValueBean nameValue = parentsNameValues.get(parentsNameValues.size() - 1);
				if (nameValue != null) {
					String nameValueBeanValue = nameValue.getValue();
					if (nameValueBeanValue != null)
						listBoxDefaultValue = nameValueBeanValue;
				}
			}

			String listBoxNameKey = attributeName;
			if (parentsNameValues.size() > 0) {
				// For example, State with parents [Country=US, Region=West] looks up State|West;
				// if the last parent's value is null, the configured listbox default takes its
				// place.
				listBoxNameKey = attributeName + "|" + listBoxDefaultValue;
			}
			listboxValues = getListboxValues(listBoxNameKey, userInfo.getDatabase());
		} else {
			Map<String, String> parentNameValuePair = new HashMap<String, String>();
			// convert the list to map to pass to script.
			for (NameValueBean nameValueBean : parentsNameValues) {
				parentNameValuePair.put(nameValueBean.getName(), nameValueBean.getValue());
			}
			ExternalListboxFetcher extListBoxFetcher = new ExternalListboxFetcher(userInfo);
			listboxValues = extListBoxFetcher.getListboxValues(attributeName, userInfo.getDatabase(),
				scriptFullPathName, parentNameValuePair);
			// Creates the database's map if cacheExternalListBoxValues has not done so.
			synchronized (listboxAttrValues) {
				HashMap<String, List<String>> dbValues = listboxAttrValues.get(userInfo.getDatabase());
				if (dbValues == null) {
					dbValues = new HashMap<String, List<String>>();
					listboxAttrValues.put(userInfo.getDatabase(), dbValues);
				}
				// Stored under the bare attribute name whatever the parents were, so each call
				// replaces the previous result for that attribute.
				dbValues.put(attributeName, listboxValues);
			}
		}
		return listboxValues;
	}

}
