package com.torlavex.cs.taglibs;

import javax.servlet.jsp.JspException;

public class ParamTag extends ParamSupport {
	private static final long serialVersionUID = 1L;
	private String localValue;
	
	
	/**
	 * The attribute is copied into the inherited value before the body runs. An unset attribute
	 * leaves value as it was.
	 */
	public int doStartTag() throws JspException {
		if (localValue != null) {
			value = localValue;
		}
		
		return super.doStartTag();
	}

	/**
	 * Set the parameter value from the JSP
	 * @param value
	 */
	public void setValue( String value ) { localValue = value; }
}
