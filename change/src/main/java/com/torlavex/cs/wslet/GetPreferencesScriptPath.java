/*
 * Returns the path of the shared report preferences JSON file for the current session. It first
 * checks that the session token still resolves to an active user. Missing or fatal error state
 * yields null, and an unknown request yields "".
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * Acquires/generates the path to the proper Preference script file 
 * based on the type of request.
 */
public class GetPreferencesScriptPath extends Wslet
{

    private static final Logger log = Logger.getLogger (GetPreferencesScriptPath.class);

    // Name of the local param for requesting the path of the
    // shared report preferences file.
    private static final String SHARED_REPORT_PREFERENCES = "SHARED_REPORT_PREFERENCES";


    protected String doRun() throws WsletException {

        String path = null;

        PTError error = (PTError)getGlobalParam("PT_ERROR");

        // A missing or already fatal error holder skips all work and returns null.
        if (error != null && ! error.isFatalError()) {
            
        	try {
            
        		// The user info returned is discarded. The call matters only if it throws, which
        		// records a general error and returns null.
        		String token = (String)getGlobalParam("token");
        		(new CcmApi()).GetActiveUserInfo(token);
            
        	} catch (CcmApiException e) {
            
        		log.error("GetPreferencesScriptFile: Failed to get active user: " + e.getMessage());
            
        		error.setGeneralError("Unable to retrieve user session."); // get resource string?
            
        		return null;
        	}

            String action = (String)getLocalParam(SHARED_REPORT_PREFERENCES);
            
            if (action != null) {
            	
            	// The same token global is passed as the session id that picks this session's
            	// preferences file.
            	String sessionId = (String) getGlobalParam("token");
            	
            	path = ServiceLocator.sharedPreferencesOutsourcer().getSharedReportsPreferencesJsonFilePath(sessionId);
            	
            } else {
            	
                // The SHARED_REPORT_PREFERENCES param is absent, so a general error is recorded
                // and the path is "", not null.
                log.info("GetPreferencesScriptFile: Invalid action specified.");
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0385"));
                error.setGeneralError();
                path = "";
            }
            
        }

        return path;
    }
}
