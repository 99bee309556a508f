/*
 * Emits JavaScript variable declarations that tell a page whether to show the filter tab and, on
 * request, whether to disable the "all" tab, for either users or groups. COUNT_TYPE picks the
 * count cache, and one count is compared with both the system threshold and the absolute limit. If
 * counting times out, fixed declarations are returned that show the filter tab and keep the all
 * tab enabled.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class GetUserCountOverThreshold extends Wslet
{
	public static final String
		SCCS_ID = "@(#) %full_filespec: GetUserCountOverThreshold.java,12:java:W#1 %",
		COUNT_TYPE = "COUNT_TYPE",
		CHECK_ABS_LIMIT = "CHECK_ABS_LIMIT",
		TYPE_USERS = "users",
		TYPE_GROUPS = "groups";
	static final Logger log = Logger.getLogger(GetUserCountOverThreshold.class);

	protected String doRun() throws WsletException
	{
		String countType = (String)getLocalParam(COUNT_TYPE);
		String checkAbsLimit = (String)getLocalParam(CHECK_ABS_LIMIT);
		CountCache counter = null;
		if (TYPE_GROUPS.equals(countType)) {
			counter = ServiceLocator.groupCountCache();
		} else {
			if (TYPE_USERS.equals(countType)) {
				counter = ServiceLocator.userCountCache();
			} else {
				log.debug("Unknown count type in threshold check (" + countType + "). Defaulting to user count.");
				counter = ServiceLocator.userCountCache();
			}
		}
		try {
			int threshold = PTUtility.getSystemData().getAllUsersThreshold();
			int absoluteLimit = PTUtility.getSystemData().getAllUsersAbsoluteLimit();
			// getCountAndUpdate may throw the TimeoutException handled below.
			int totalCount = (counter==null) ? 0 : counter.getCountAndUpdate();
			StringBuilder result = new StringBuilder();
			// An unknown count type uses the user variable names, matching the user cache chosen
			// above.
			if (TYPE_GROUPS.equals(countType)) {
				result.append("var isGroupsFilterTab = ");
			} else {
				result.append("var isFilterTab = ");
			}
			// Example: threshold 100, limit 500 and count 120 give "var isFilterTab = true;"; with
			// CHECK_ABS_LIMIT "true", isAllTabDisabled is false because 120 < 500.
			result.append((totalCount >= threshold || totalCount >= absoluteLimit) ? "true" : "false").append(';');
			if (checkAbsLimit != null && checkAbsLimit.equals("true")) {
				if (TYPE_GROUPS.equals(countType)) {
					result.append("\nvar isGroupsAllTabDisabled = ");
				} else {
					result.append("\nvar isAllTabDisabled = ");
				}
				result.append((totalCount >= absoluteLimit) ? "true" : "false").append(';');
			}
			return result.toString();
		} catch (TimeoutException e) {
			// Counting timed out: show the filter tab and keep the all tab enabled.
			if (TYPE_GROUPS.equals(countType)) {
				return "var isGroupsFilterTab = true; var isGroupsAllTabDisabled = false;";
			}
			return "var isFilterTab = true; var isAllTabDisabled = false;";
		}
	}
}
