/*
 * Serves listbox values to an Ajax request. The token is turned into a user, and values for the
 * attribute come from the shared ListBoxValuesCache using the extra argument and the dependency
 * pairs. An empty result is replaced by the configured listbox default. Script failures surface as
 * a localized AjaxException, and any other exception is wrapped.
 */
package com.torlavex.cs;

import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.scripting.ScriptException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.List;

public class ListboxUtilsAjax {
	public static final String SCCS_ID = "@(#) %full_filespec: ListboxUtilsAjax.java,7:java:W#1 %";
	
	public static List getListboxValues(String token, String attr,
			String extra, List<NameValueBean> dependencies) throws AjaxException {

		// Runs outside the try, so an exception from it is not converted by the catches below.
		UserInfo userInfo = AjaxUtils.activateUser(token);

		ListBoxValuesCache cache = ListBoxValuesCache.getInstance();

		List listboxValues = new ArrayList();

		try {
			listboxValues = cache.getListboxValues(attr, userInfo,
					extra, dependencies);

			if (listboxValues.isEmpty()) {
				listboxValues.add(PTUtility.getSystemData()
						.GetListboxDefault());
			}
			return listboxValues;
		} catch (ScriptException e) {
			throw new AjaxException(PTUtility.getSystemData()
					.getResourceString("failureExecutingScript"));
		} catch (Exception e) {
			throw new AjaxException(e);
		}
	}
}
