/*
 * Saves the submitted role list for a process administrator through ManageRolesHelper.updateRoles.
 * It returns a localized success message, the failing exception's message as an error, or the
 * java0599 text for users without the flag.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxResponseMessage;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import org.apache.log4j.Logger;

@Version("%full_filespec: ManageRolesAjax.java,5:java:W#1 %")
public class ManageRolesAjax
{
    private static final Logger log = Logger.getLogger(ManageRolesAjax.class);

    public AjaxResponseMessage saveRoles(String token, List<Role> roles) throws AjaxException
    {
        UserInfo userInfo = AjaxUtils.activateUser(token);
        AjaxResponseMessage msg;
        if(userInfo.isCrProcessAdmin())
        {
            ManageRolesHelper helper = new ManageRolesHelper();
            try
            {
                // Any exception from the helper is logged and its message becomes the error
                // response; only token activation can throw AjaxException out of this method.
                helper.updateRoles(userInfo, roles);
            }
            catch (Exception e)
            {
                log.error("Failure while saving roles.", e);
                msg = new AjaxResponseMessage(e.getMessage(), true);
                return msg;
            }
            msg = new AjaxResponseMessage(PTUtility.getSystemData().getResourceString("successfullySavedRoles"), false);
        }
        else {
            msg = new AjaxResponseMessage(PTUtility.getSystemData().getResourceString("java0599"), true);
        }
        return msg;
    }


    
}
