package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Displays a String from a resource bundle.
 */
public class ResourceSupporter extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;
	/**
	 * Resource key name to use.
	 */
	protected String keyName;
	/**
	 * Name of the resource bundle to use.
	 */
	protected String bundleName;
	/**
	 * Flag to escape the output as a valid js String.
	 */
	protected boolean js;
	/**
	 * Resource parameters to use.
	 */
	private List params = new ArrayList();

	/**
	 * Adds a parameter to the resource data.
	 * 
	 * @param dataValue
	 */
	public void addParam(Object dataValue) {
		// Params are kept in the order their tags end and are passed to the bundle lookup in that
		// order.
		params.add(dataValue);
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// Params from an earlier use of this handler are cleared before nested param tags add new
		// ones.
		params.clear();
		// The body is buffered so its text can serve as the key when no key attribute is set.
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException
	{
		// A key read from the body serves this use only, so a reused handler reads its next body.
		String keyName = this.keyName;
		// is the keyName empty. If so then use the body text as the keyName
		if (keyName == null && bodyContent != null && bodyContent.getString() != null)
		{
			keyName = bodyContent.getString().trim();
		}
		
		// An empty or absent key prints a fixed message instead of failing the page.
		if (keyName == null || keyName.equals("")) {
			try {
				pageContext.getOut().print("Missing resource string key.");
				return EVAL_PAGE;
			} catch (IOException e) {
				throw new JspTagException(e.getMessage());
			}
		}

		String isMissing = (bundleName == null) ? 
				StringBundle.getDefault().getResourceString(keyName):
				StringBundle.forName(bundleName).getResourceString(keyName);
		
		// With no params, the one-argument lookup is used. Otherwise the collected params are
		// passed as an array.
		String val = (bundleName == null) ?
				((params.size() == 0) ? StringBundle.getDefault().getResourceString(keyName) : StringBundle.getDefault().getResourceString(keyName, params.toArray()) )
				: ((params.size() == 0) ? StringBundle.forName(bundleName).getResourceString(keyName) : StringBundle.forName(bundleName).getResourceString(keyName, params.toArray()));
		
		try {
			// post process the string if we are to escape it to be a valid js string
			if (js)
			{
				// Escaping runs after the lookup, so text filled in from params is escaped too.
				val = StringUtils.valueToJSString(val);
			}
			pageContext.getOut().print(val);
			return EVAL_PAGE;
		} catch (IOException e) {
			throw new JspTagException(e.getMessage());
		}
	}
}
