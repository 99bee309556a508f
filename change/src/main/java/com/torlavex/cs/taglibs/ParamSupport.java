/*
 * Hands one parameter to the nearest enclosing ResourceSupporter when the tag ends, using the
 * preset value field if it is non-null and otherwise the trimmed body text.
 */
package com.torlavex.cs.taglibs;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Handles a parameter, either using the "value" attribute or the body text.
 */
public class ParamSupport extends BodyTagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Parameter value.
	 */
	protected Object value;

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		Tag parent = findAncestorWithClass(this, ResourceSupporter.class);
		if (parent == null) {
			throw new JspTagException("Param Tag found outside of Resource Tag.");
		}
		
		ResourceSupporter resParent = (ResourceSupporter) parent;
		Object dataValue = null;
		if (value != null) {
			dataValue = value;
		} else {
			dataValue = bodyContent.getString().trim();
		}
		
		// Parameters are appended in page order, and that order becomes the argument array the
		// resource string is formatted with.
		resParent.addParam(dataValue);
		return EVAL_PAGE;
	}
}
