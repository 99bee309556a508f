/*
 * Works out one of two yes/no folder-security answers for the active user and returns it as the
 * text "true" or "false". doRun needs a non-fatal PT_ERROR holder first. It then resolves the user
 * from the session token into userInfo, and only then reads local params to choose the question.
 * Failures go into that shared error holder as a general error and are not thrown.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.acl.FolderAclEvaluator;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Retrieves folder security-relevant information.
 */
public class GetFolderSecurityInfo extends Wslet
{
    private static final Logger log = Logger.getLogger (GetFolderSecurityInfo.class);

    // Name of the local param for finding out if user is the
    // manager of the report folder root.
    private static final String IS_USER_FOLDER_ROOT_MANAGER = "IS_USER_FOLDER_ROOT_MANAGER";

    // Name of the local param for finding out if user is a
    // folder security manager.
    private static final String IS_USER_FOLDER_SECURITY_MANAGER = "IS_USER_FOLDER_SECURITY_MANAGER";

    /**
     * Instance state set on each run before either check reads it, so between calls it still holds
     * the last resolved user.
     */
    private UserInfo userInfo;

    protected String doRun()
            throws WsletException
    {
        String result = null;

        PTError error = (PTError)getGlobalParam("PT_ERROR");

        // A missing or already fatal error holder skips all work, and the method returns null.
        if (error != null && ! error.isFatalError()) {
            String token = (String)getGlobalParam("token");
            try {
                userInfo = (new CcmApi()).GetActiveUserInfo(token);
            } catch (CcmApiException e) {
                log.error("GetFolderSecurityInfo: Failed to get active user: " + e.getMessage());
                error.setGeneralError("Unable to retrieve user session."); // get resource string?
                return null;
            }

            String action = (String)getLocalParam(IS_USER_FOLDER_ROOT_MANAGER);
            // The root-manager param is checked first, so if both params are set only that answer
            // is returned.
            if (action != null) {
                result = Boolean.toString(new FolderAclEvaluator(userInfo).isUserReportFolderRootManager());
            } else {
                action = (String)getLocalParam(IS_USER_FOLDER_SECURITY_MANAGER);
                if (action != null) {
                	// With folder security turned off, nobody counts as a security manager, not
                	// even a process admin.
                	if (PTUtility.getSystemData().getEnableFolderSecurity() == false) {
                		result = "false";
                	} else {
                        List roles = userInfo.getPrivileges();
                        String managerRole = PTUtility.getSystemData().getFolderSecurityManagerRole();
						// A CR process admin passes whatever roles it has. Anyone else needs the
						// configured manager role name in their privilege list.
						if (userInfo.isCrProcessAdmin()) {
							result = "true";
						} else {
							// Check whether the user holds the folder security manager role.
							result = Boolean.toString(roles.contains(managerRole));
						}
                	}
                } else {
                    // Neither param was given, so the error gets the resource message and a
                    // general error, and the result is an empty string, not null.
                    log.info("GetFolderSecurityInfo: Invalid action specified.");
                    error.appendMessage(PTUtility.getSystemData().getResourceString("java0385"));
                    error.setGeneralError();
                    result = "";
                }
            }
        }

        return result;
    }
}
