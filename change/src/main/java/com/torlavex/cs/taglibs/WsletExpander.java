package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * Evaluates its body as a wslet template and writes the result in place of the body.
 */
public class WsletExpander extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger.getLogger(WsletExpander.class);
	
	/**
	 * 
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doAfterBody()
	 */
	public int doAfterBody() throws JspTagException
	{
		BodyContent body = getBodyContent();
		int aReturn = SKIP_BODY;
		
		// The text must be read before clearBody discards the buffer.
		String bodyString = body.getString();

		// The buffer is cleared so the raw template is not sent to the page along with its result.
		body.clearBody();

		// set up the parameter table to pass into the parser
		PTError e = new PTError();

		User user = (User) pageContext.getAttribute("user", PageContext.REQUEST_SCOPE);

		Hashtable params = new Hashtable();
		// The parser can record errors in this object, which is checked after evaluation.
		params.put("PT_ERROR", e);
		// Without a user bean, the template gets no user keys.
		if (user != null) {
			params.put("token", user.getToken());
			params.put("role", user.getRole());
			params.put("user", user.getUserName());
			params.put("database", user.getDatabase());
			params.put("userInfo", user);
		}

		TemplateParser parser = new TemplateParser();

		// Get the home page name from request scope if exist
		if (pageContext.getAttribute("homePageName", PageContext.REQUEST_SCOPE) != null) {
			// Each optional attribute is copied only when set, because a Hashtable rejects null
			// values.
			params.put("homePageName", pageContext.getAttribute("homePageName", PageContext.REQUEST_SCOPE));
		}
		// Get the home page report name from request scope if exist
		if (pageContext.getAttribute("homePageReportName", PageContext.REQUEST_SCOPE) != null) {
			params.put("homePageReportName", pageContext.getAttribute("homePageReportName", PageContext.REQUEST_SCOPE));
		}
		// Is Admin defined report or not
		if (pageContext.getAttribute("isAdminDefined", PageContext.REQUEST_SCOPE) != null) {
			params.put("isAdminDefined", pageContext.getAttribute("isAdminDefined", PageContext.REQUEST_SCOPE));
		}
		// Is adhoc relationship report or not
		if (pageContext.getAttribute("isAdhocRelRpt", PageContext.REQUEST_SCOPE) != null) {
			params.put("isAdhocRelRpt", pageContext.getAttribute("isAdhocRelRpt", PageContext.REQUEST_SCOPE));
		}

		try
		{									
			// note that we are also putting the error object in the parms table. This will be empty a lot of the time.
			// it is useful to check its isFatalError() and getMessage() anyway
			body.getEnclosingWriter().print(parser.evaluate(params, bodyString));
		}
		catch (WsletException wsletEx)
		{
		    throw new JspTagException("WsletExpander parse exception: " + wsletEx.getMessage());
		}
		catch (IOException ioEx)
		{
		    throw new JspTagException("WsletExpander IO exception: " + ioEx.getMessage());
		}		

		// A fatal error is only logged. Output already written stays on the page.
		if (e.isFatalError())
			LOG.error(e.getMessage());

		// SKIP_BODY means the body is evaluated only once.
		return aReturn;
	}
}
