/*
 * Handles an Ajax request that flips the application-wide debug flag held by PTUtility after
 * activating the caller's token, and returns a localized notice only when debug has just been
 * switched on.
 */
package com.torlavex.cs;

import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

public class AdminDebugUtilsAjax  {
    private static final Logger log = Logger.getLogger(AdminDebugUtilsAjax.class);
    
    
    public static String debugLog(String fAction, String fTokenId) throws AjaxException 
    {
        AjaxUtils.activateUser(fTokenId);
        String rsltMsg = "";
        try {
            // Any action other than toggleDebug returns null, while switching debug off returns
            // the empty string, so the two outcomes stay distinguishable.
            if (fAction.equalsIgnoreCase("toggleDebug"))
            {

                if (PTUtility.getDebug()) {
                    PTUtility.setDebug(false);
                } else {
                    PTUtility.setDebug(true);
                    rsltMsg = PTUtility.getSystemData().getResourceString("logDebugMsg");
                }
            } 
            else
            {
                return null;
            }
            
        } catch (Exception e){
            log.fatal("An Exception occurred on the " + fAction +" \n Exception: " + e.getMessage(), e);
            throw new AjaxException(e);
        }
        return rsltMsg;
    }
}
