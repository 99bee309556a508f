/*
 * JSP tag that, on start, loads every role through ManageRolesHelper, sorts the list by name
 * ignoring case, and stores it as a page attribute under the name given through setVar, skipping
 * the tag body. A directory failure is logged and turned into an Error carrying the localized
 * "tdsDownMessage" text, so the page cannot go on with a missing attribute.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Comparator;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

@Version("%full_filespec: GetRolesList.java,2:java:W#1 %")
public class GetRolesList extends TagSupport {

    private Logger logger = Logger.getLogger(GetRolesList.class);

    private String var;

    public GetRolesList() {
        super();
    }

    @SuppressWarnings("unchecked")
    public int doStartTag() throws JspException {
        ManageRolesHelper manageRolesHelper = new ManageRolesHelper();
        try {
            List<Role> allRoles = manageRolesHelper.getAllRoles();

            // Sorts the helper's list in place, so that list must be modifiable.
            Collections.sort(allRoles, new Comparator<Role>() {
                public int compare(Role role, Role role1) {
                    return role.getName().compareToIgnoreCase(role1.getName());
                }
            });

            pageContext.setAttribute(var, allRoles);
        }
        catch (NamingException e) {
            logger.error("GetRolesList tag library was unable to get 'roles' from RDS.", e);
            throw new Error(PTUtility.getSystemData().getResourceString("tdsDownMessage"));
        }

        return SKIP_BODY;
    }

    public void setVar(String var) {
        this.var = var;
    }

}
