package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.PTError;

import org.apache.log4j.Logger;

@Version("%full_filespec: RelReportDataStructureAjax.java,2:java:W#1 %")
public class RelReportDataStructureAjax
{
	private static final Logger log = Logger.getLogger(RelReportDataStructureAjax.class);
   
	/**
	 *  returns the content describing the relreport data structure
     *  
     * @param userName - LoginName of current user
     * @param tableName - Name of the table for which the data structure is needed
     * @param adHocEntryJSON - ad hoc entry; an empty result is returned when null
     * @param scope - if this option is shared, returns data structure of shared table
     * @return the content describing the relreport data structure
     * @throws AjaxException in case of an error
     */
	public String relReportDS(String userName, String tableName, String adHocEntryJSON, String scope) throws AjaxException
	{
		StringBuffer responseBuffer = new StringBuffer();
		ReportMgr rmgr = new ReportMgr();		
		
		// A null ad hoc entry gives an empty response. Otherwise only its presence matters,
		// because its content is not read here.
		if(null!=adHocEntryJSON)		
		{
			UserInfo userInfo;

			try {
				// get user info
		    	CcmApi ccmApi = new CcmApi();
		    	// A lookup failure is rethrown as an AjaxException with the same message. The
		    	// original cause is not attached.
		    	userInfo =  ccmApi.GetActiveUserInfo(userName);
			} catch (CcmApiException e1) {
				throw new AjaxException(e1.getMessage());
			}
			// Scope is compared to "shared" ignoring case. Null or any other value means not
			// shared.
			boolean isShared = "shared".equalsIgnoreCase(scope);
			responseBuffer.append(rmgr.getCSReportDataForAdhocRelFormat(userInfo, tableName, isShared, new PTError()));
		}

		return responseBuffer.toString();
	}

}
