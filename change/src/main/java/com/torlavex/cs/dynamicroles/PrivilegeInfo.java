package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that stores the data selected by property in page scope under var and renders no body.
 */
@Version("%full_filespec: PrivilegeInfo.java,3:java:W#1 %")
public class PrivilegeInfo extends TagSupport
{
    private String var;

    private String property;

    enum PrivilegeProperties
    {
        /**Property to get all supported privileges.*/
        PRIVILEGE_LIST,
        /**Property to get lifecycle privileges.*/
        LIFECYCLE_PRIVILEGES,
        /**Property for getting lifecycle names.*/
        LIFECYCLE_NAMES,
        /**Property for getting all lifecycles and special privileges*/
        LIFECYCLE_AND_SPECIAL_PRIVILEGES
    }

    public int doStartTag() throws JspException
    {
        // valueOf needs an exact constant name. An unknown name throws IllegalArgumentException,
        // and an unset property throws NullPointerException.
        PrivilegeProperties privilegeProperties = PrivilegeProperties.valueOf(property);
        // A new helper per tag call, so each use reads the current process.
        ManageRolesHelper privilegeData = new ManageRolesHelper();

        switch (privilegeProperties)
        {
            case LIFECYCLE_NAMES:
                pageContext.setAttribute(var, privilegeData.getLifecycleNames());
                break;
            case LIFECYCLE_PRIVILEGES:
                //All Lifecycle related privileges.
                pageContext.setAttribute(var, privilegeData.getPrivilegesForLifecycles());
                break;
            case LIFECYCLE_AND_SPECIAL_PRIVILEGES:
                pageContext.setAttribute(var, privilegeData.getPrivilegesForLifecyclesAndSpecial());
                break;
            case PRIVILEGE_LIST:
                pageContext.setAttribute(var, privilegeData.getAllPossiblePrivileges());
                break;
        }
        // Any tag body is never evaluated.
        return SKIP_BODY;
    }

    /**
     * Sets the variable that will receive the result of custom tag.
     * 
     * @param name The name of the variable.
     */
    public void setVar(String name)
    {
        this.var = name;
    }

    /**
     * Sets the property to get value for.
     * 
     * @param name The name of the property.
     */
    public void setProperty(String name)
    {
        property = name;
    }
}
