package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Returns a user preference value for the ValueName.
 * 
 *
 */
public class UserPreference extends TagSupport {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The user preference value to return.
	 */
	private String value;
	/**
	 * Varaible to return tag. Not necessary if only strings are being returned.
	 * <p>
	 * Optional value.<br>
	 */
	private String var;
	/**
	 * Default value to return.
	 */
	private String defaultValue;
	/**
	 * Escape special (non-alphabet) characters<br>
	 * Default is false; special characters are not escaped 
	 * <p>
	 * Optional value.<br>
	 */
	private boolean escape = false;
	
	/**
	 * Start Tag for handling the '&ltsys:user-preference&gt' 
	 */
	public int doStartTag() throws JspException {

		User user = null;
		UserInfo anInfo;
		String retVal;
		
		// get the info from the user bean
		user = (User) pageContext.getAttribute("user", PageContext.REQUEST_SCOPE);
		// The request-scoped "user" bean must be present. Any failure, including a missing bean,
		// is reported as "Unable to validate user." and the cause is dropped.
		try {
			CcmApi anApi = new CcmApi();
			anInfo = anApi.GetActiveUserInfo(user.getToken());
		} catch (Exception e) {
			throw new JspException("Unable to validate user.");
		}
		
		// get the info from anInfo or the default value
		retVal = UserPreferenceMgr.getUserProfileValue(anInfo, this.value, this.defaultValue, true);
		
		// With var set, the raw value goes to page scope and escape is ignored. Escaping applies
		// only to printed output.
		if (var != null)
		{
			pageContext.setAttribute(var, retVal);
		}
		else
		{
			if (escape)
			{
				// This uses the same JS string conversion as the resource tag's js flag, not the
				// HTML encoding used by SearchInfo.
				retVal = StringUtils.valueToJSString(retVal);
			}

			// print the value instead of returning it
			try {
				pageContext.getOut().print(retVal);
			} catch (IOException e) {
				throw new JspTagException(e.getMessage());
			}
		}
		
		return SKIP_BODY;
	}

	/*
	 * Setting Functions
	 */
	/**
	 * Sets the default value.
	 * 
	 * @param defaultValue
	 * 		default value of the user preference return value
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	/**
	 * @param escape
	 * 		the escape to set
	 */
	public void setEscape(String escape) {
		// Only "true", in any case, sets the flag. Any other text, or null, gives false.
		this.escape = Boolean.valueOf(escape);
	}
	/**
	 * @param value 
	 * 		User Preference Value
	 * 		<br>Calls to get the "value" attributes
	 */
	public void setValue(String value) {
		this.value = value;
	}	
	/**
	 * @param var
	 * 		User defined varaible to put the value into		
	 */
	public void setVar(String var) {
		this.var = var;
	}	

}
