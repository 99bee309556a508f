package com.torlavex.cs.taglibs;

import javax.servlet.jsp.JspException;

public class ResourceTag extends ResourceSupporter {
	private static final long serialVersionUID = 1L;
	
	private String key;
	private String bundle;

	
	/**
	 * Each attribute is copied into the inherited field only when set. With no key, the parent
	 * falls back to the body text.
	 */
	public int doStartTag() throws JspException {
		if (key != null) {
			keyName = key;
		}
		if (bundle != null) {
			bundleName = bundle;
		}
		
		// This runs after the fields are filled, and it clears any params left from an earlier
		// use.
		return super.doStartTag();
	}

	/**
	 * Key to index into the resource bundle
	 * @param key
	 *         The key property from the jsp
	 */
	public void setKey(String key) {this.key = key;}

	/**
	 * Name of the resource bundle
	 * @param bundle
	 *         The resource bundle name property from the jsp
	 */
	public void setBundle(String bundle) {this.bundle = bundle;}
	
	/**
	 * Whether or not the output should be set to a valid js String.
	 * 
	 * @param js If true then the output will be set to a valid js String.
	 * 			 If false then the output will be output as is.
	 */
	public void setJs(boolean js) { this.js = js; }
}
