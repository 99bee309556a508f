/*
 * Prints a system value named by the name attribute, looked up through PTUtility's system data.
 * When the lookup gives null, it prints defaultValue, or a "No system value" message if no default
 * was set. Every path returns SKIP_BODY, so the tag body is never evaluated.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Prints system information.
 * 
 */
@Version("%full_filespec: SystemValue.java,2:java:W#1 %")
public class SystemValue extends TagSupport
{
	private static final Logger log = Logger.getLogger(com.torlavex.cs.taglibs.SystemValue.class);
	
	/** The name of the system data to print. */
	private String name;
	
	/** The default value if none was found. */
	private String defaultValue;

	/**
	 * Sets the default value.
	 * 
	 * @param defaultValue
	 */
	public void setDefaultValue(String defaultValue)
	{ this.defaultValue = defaultValue; }

	/**
	 * @param name The systemData property to set
	 */
	public void setName(String name) { this.name = name; }

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException
	{
		// Without a name there is nothing to look up, so the tag logs the problem and outputs an
		// empty string rather than failing the page.
		if (name == null) {
			log.info("SystemValue tag library requires the name attribute to be set.");
			try {
				pageContext.getOut().print("");
				return SKIP_BODY;
			} catch (IOException ioe) {
				throw new JspTagException(ioe.getMessage());
			}
		}

		String value = PTUtility.getSystemData().getSystemValue(name);
		if (null != value)
		{
			try {
				pageContext.getOut().print(value);
			} catch (IOException ioe) {
				throw new JspTagException(ioe.getMessage());
			}
		}
		else
		{
			try {
				// Null here means no default was given; an empty-string default is printed as is
				// and so shows nothing.
				if (defaultValue == null)
					pageContext.getOut().print("No system value for '" + name + "'.");
				else
					pageContext.getOut().print(defaultValue);
			} catch (IOException ioe) {
				throw new JspTagException(ioe.getMessage());
			}
		}

		return SKIP_BODY;
	}
}
