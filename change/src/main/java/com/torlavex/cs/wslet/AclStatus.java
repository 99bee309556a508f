/*
 * Returns "true" or "false" for the system's ACL security setting of change requests, tasks or
 * objects, chosen by the ACL_ID local parameter. Any other ID, a missing one included, throws
 * IllegalArgumentException.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;

public class AclStatus extends Wslet {
    protected String doRun() throws WsletException {
        String acl = (String)getLocalParam("ACL_ID");
        boolean status;
        if ("ChangeRequests".equals(acl)) {
			status = PTUtility.getSystemData().getCrAclSecuritySetting();
        } else if ("Tasks".equals(acl)) {
			status = PTUtility.getSystemData().getTaskAclSecuritySetting();
        } else if ("Objects".equals(acl)) {
			status = PTUtility.getSystemData().getObjectAclSecuritySetting();
        } else {
            throw new IllegalArgumentException("unknown ACL ID: " + acl);
        }
        return String.valueOf(status);
    }
}
