/*
 * Saves users' read-security attribute values from an Ajax call. It resolves the caller from the
 * security token, turns away anyone who is not a CR process administrator, and otherwise passes
 * the name/value list to UserMgr before returning a localized confirmation.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMgr;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxResponseMessage;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

/**
 * Designated Administrator: Modify secured by role Users read/write attributes.
 */
@Version("%full_filespec: SaveReadSecurityAjax.java,2:java:W#1 %")
public class SaveReadSecurityAjax
{
    /**
     * Designated Administrator: Modify secured by role Users read/write attributes.
     *
     * @param securityToken
     * @param userRsrcValues User attribute values
     */
    public AjaxResponseMessage saveReadSecurityValues(String securityToken, List<NameValueBean> userRsrcValues)
        throws AjaxException
    {
        UserInfo userInfo = AjaxUtils.activateUser(securityToken);
        if (!userInfo.isCrProcessAdmin())
        {
            // A non-administrator gets the localized text for key java0599, with the response's
            // second argument set to true, and nothing is written. The success path below passes
            // false instead.
            String errorMessage = PTUtility.getSystemData().getResourceString("java0599");
            return new AjaxResponseMessage(errorMessage, true);
        }

        final UserMgr userMgr = new UserMgr();
        // The update runs only after the administrator check has passed, and it receives the
        // caller's UserInfo along with the submitted values.
        userMgr.updateUsersReadSecurityValues(userInfo, userRsrcValues);
        String resultMessage = PTUtility.getSystemData().getResourceString("savedReadSecurityValues");
        return new AjaxResponseMessage(resultMessage, false);
    }
}
