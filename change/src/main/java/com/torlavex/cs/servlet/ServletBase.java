/*
 * Base servlet that prepares incoming requests and writes every kind of response its subclasses
 * send. Subclasses call initializeRequest before reading parameters, then getRequestParameters,
 * which checks global system state and transaction servers. On failure it writes an HTML alert
 * page or a SOAP fault before rethrowing. Output takes three forms: HTML pages from PTFailed or
 * TemplateParser templates, SOAP envelopes built by paired start/end helpers, and file downloads
 * with optional line-ending conversion and temp-file deletion. The class holds no per-request
 * instance state; everything shared comes from static PTUtility accessors such as system data, the
 * session table, the debug flag and directories.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.ReloginNeededException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.SystemInitializationException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.rest.controller.PrefilledSubmits;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CsUrlEncoder;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *         This class defines the common functionality used by the servlets and
 *         Serlvet subclasses.
 */
public class ServletBase extends HttpServlet
{
	private static final Logger log = Logger.getLogger(ServletBase.class);
	public static final String CCM_HOME = "ccm_home";
	public static final String PORT = "port";
	public static final String PROXY_PORT = "proxy_port";
	public static final String PROTOCOL = "protocol";
	public static final String PROXY_PROTOCOL = "proxy_protocol";
	public static final String HOSTNAME = "hostname";
	public static final String PROXY_HOSTNAME = "proxy_hostname";
	public static final String IS_CENTRAL_SERVER = "isCentralServer";
	public static final String IS_REMOTE_SERVER = "isRemoteServer";
	public static final String IS_STANDALONE_SERVER = "isStandAloneServer";
	public static final String CONTEXT = "context";

	/**
	 * Determine if request requires a token
	 */
	public static boolean checkIfNeedToken(HttpServletRequest req)
	{
		String actionflag = req.getParameter("ACTION_FLAG");

		// A token is needed unless ACTION_FLAG is exactly one of the three tokenless values. For
		// example, "tokenless_form" gives false, while null, "NO_ACTION" or "save" give true.
		if (actionflag == null || actionflag.equals("NO_ACTION") || !(actionflag.equals("tokenless_form") || actionflag.equals("tokenless_frameset_form") || actionflag.equals("tokenless_submit_problem")))
		{
			return true;
		}

		return false;
	}

	/**
	 * Validate the HTTP request source
	 */
	private void checkSystemInitialization(HttpServletRequest req, int requesttype) throws SystemInitializationException
	{
		String message = null;

		// Checked first because every later branch, and the error messages themselves, dereference
		// the system data.
		if (PTUtility.getSystemData() == null)
		{
			message = "System data is not loaded.";
			throw new SystemInitializationException(message);
		}

		/*
		 * Is this an API call?
		 */
		if (requesttype == 1)
		{
			/*
			 * If all our transaction servers are down, then valid API requests
			 * will have the action flag passed as enable Server or have a
			 * session role of Admin.
			 */
			if (PTUtility.getSessionTable().getTransactionServerDown())
			{
				// Request type 1 is handled as an API call. While all transaction servers are
				// down, only the raw XML_CONTENT text is inspected, because RequestParameters has
				// not been built yet.
				String xmlrequest = req.getParameter("XML_CONTENT");
				if (xmlrequest == null)
				{
					throw new SystemInitializationException("Invalid XML Data", PTUtility.getDebug());
				}

				// Plain substring matches on the unparsed XML, so the element must appear exactly
				// as written, with no spaces or attributes. Either an enable_server action or an
				// Admin role lets the request through.
				if (xmlrequest.indexOf("<csapi_action_flag>enable_server</csapi_action_flag>") >= 0)
				{
					return;
				}

				if (xmlrequest.indexOf("<csapi_role>Admin</csapi_role>") >= 0)
				{
					return;
				}

				throw new SystemInitializationException(PTUtility.getSystemData().getResourceString("java0557"), PTUtility.getDebug());
			}
		}
		else
		{
			String role = req.getParameter("role");
			// "NO_ACTION" is treated the same as an absent role, so no per-role server check is
			// made.
			if (role == null || role.equals("NO_ACTION"))
			{
				role = null;
			}


			// Only requests that need a token and name a role are checked against that role's
			// transaction servers. Tokenless forms pass even when those servers are down.
			if (ServletBase.checkIfNeedToken(req))
			{
				/*
				 * Validate the transaction servers for a role are running.
				 */
				if (role != null)
				{
					if (PTUtility.getSessionTable().getTransactionServerDown(role))
					{
						message = PTUtility.getSystemData().getResourceString("java0558", role);
						throw new SystemInitializationException(message, PTUtility.getDebug());
					}
				}
			}
		}
	}

	/**
	 * Method to support initialization of request params
	 */
	protected RequestParameters getRequestParameters(HttpServletRequest request, HttpServletResponse response, boolean suppressRelogin, boolean soapFault, boolean logParameters, int requestType) throws SystemInitializationException, InvalidTokenException, IOException, Exception
	{
		// Stays null and is returned as null when a relogin or invalid-token exception is caught
		// with suppressRelogin set, so callers must handle a null result.
		RequestParameters initRequestParams = null;

		try
		{
			/*
			 * Validate the HTTP request source
			 */
			checkSystemInitialization(request, requestType);

			/*
			 * Initialize and validate parameters
			 */
			initRequestParams = new RequestParameters(request, logParameters, requestType);
		}
		catch (SystemInitializationException pex)
		{
			// soapFault chooses the output format: an XML fault with code 1000 for API clients, or
			// an HTML alert page otherwise. In both cases the exception is rethrown so the caller
			// stops processing.
			if (soapFault)
			{
				xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", pex.getMessage()), "");
			}
			else
			{
				sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0559", pex.getMessage())));
			}
			throw pex;
		}
		catch (LicensingException e)
		{
			sendResponse(response, PTFailed(e.getMessage(), true));
			throw new Exception(e);
		}
		catch (ReloginNeededException rlginEx)
		{
			// When suppressRelogin is true the exception is swallowed, and the method falls
			// through to return null without writing anything.
			if (!suppressRelogin)
			{
				// The relogin page is forwarded before rethrowing, so the caller must not write to
				// the response again.
				reloginConfirmPage(request, response);
				throw rlginEx;
			}
		}
		catch (InvalidTokenException ex)
		{
			if (!suppressRelogin)
			{
				sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("tokenObsolete"), true));
				throw ex;
			}
		}
		catch (IOException ex)
		{
			// I/O failures use resource key java0559 for SOAP output but java0560 for HTML, the
			// same pairing as the generic handler below.
			if (soapFault)
			{
				xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", ex.getMessage()), "");
			}
			else
			{
				sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0560", ex.getMessage())));
			}
			throw ex;
		}
		catch (Exception ex)
		{
			if (soapFault)
			{
				xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", ex.getMessage()), "");
			}
			else
			{
				sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0560", ex.getMessage())));
			}
			throw ex;
		}

		return initRequestParams;
	}

	/**
	 *  Initialize the request with the correct character encoding 
	 */
	protected void initializeRequest(HttpServletRequest req)
	{

		/*
		 * Always require a session.
		 */
		req.getSession();

		/**
		 *  Do not set the character encoding on multi part    
		 */
		String contentType = req.getContentType();

		// Multipart bodies are returned early without forcing UTF-8 here.
		if (contentType != null && contentType.indexOf("multipart/form-data") >= 0)
		{
			return;
		}

		try
		{
			// The encoding is only replaced when it is not already UTF-8 in any letter case. Per
			// the servlet API it only affects parameters read after this call, so this method must
			// run before any getParameter.
			String requestCode = req.getCharacterEncoding();
			if (requestCode == null || !requestCode.equalsIgnoreCase("UTF-8"))
			{
				req.setCharacterEncoding("UTF-8");
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			log.error("Unsupported character set error.");
			log.error(ex.getMessage(), ex);
		}
		catch (Exception ex)
		{
			log.debug("Error while attempting to set character encoding on request.");
			log.debug(ex.getMessage(), ex);
		}
	}

	/**
	 * Method to support display of Re-Login Page
	 */
	protected void reloginPage(HttpServletRequest req, HttpServletResponse response) throws IOException
	{

		// The login template is looked up by name and the request's role parameter.
		String template = PTUtility.getSystemData().getTemplateFile("Login", req.getParameter("role"));

		// The two-argument loadTemplate returns a PTFailed alert page with message java0573 if the
		// template is missing or fails to render.
		sendResponse(response, loadTemplate(template, PTUtility.getSystemData().getResourceString("java0573")));
	}

	protected void reloginConfirmPage(HttpServletRequest req, HttpServletResponse response) throws IOException
	{
		sendConfirmResponse(req, response);
	}

	/**
	 * Create the start of the SOAP xml response.
	 */
	protected String getStartXMLResponse(String faultStr, int faultCode)
	{
		// Opens the envelope, writes the Fault element, then leaves Response and csapi_response
		// open. The caller writes the body and must finish with getEndXMLResponse.
		StringBuilder sb = new StringBuilder("");
		String faultCodeStr = null;

		sb.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Envelope>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Body>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Fault>" + PTUtility.Line_Separator);

		faultCodeStr = Integer.toString(faultCode);
		sb.append("<faultcode>" + faultCodeStr + "</faultcode>" + PTUtility.Line_Separator);

		sb.append("<faultstring>" + faultStr + "</faultstring>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Fault>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Response>" + PTUtility.Line_Separator);
		sb.append("<csapi_response>");

		if (PTUtility.getDebug())
		{
			log.info(sb.toString());
		}

		return sb.toString();
	}

	/**
	 * Create the end of the SOAP xml response.
	 */
	protected String getEndXMLResponse()
	{
		// Closes the four elements left open by getStartXMLResponse, in reverse order.
		StringBuilder sb = new StringBuilder("");

		sb.append("</csapi_response>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Response>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Body>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Envelope>" + PTUtility.Line_Separator);

		if (PTUtility.getDebug())
		{
			log.info(sb.toString());
		}

		return sb.toString();
	}

	/**
	 * Method to support Displaying a XML response file.
	 */
	protected void xmlResponse(String fn, HttpServletResponse response, int faultCode, String faultStr) throws IOException
	{

		// The file is streamed between the envelope halves with no Content-Length set, and the
		// output stream is closed at the end.
		setNoCacheHeaders(response);
		response.setContentType("text/xml; charset=UTF-8");

		ServletOutputStream os = response.getOutputStream();
		File data = null;
		byte[] responseBuffer = null;

		/*
		 * Write out the frame information.
		 */
		responseBuffer = getStartXMLResponse(faultStr, faultCode).getBytes("UTF-8");
		os.write(responseBuffer);

		/*
		 * Write out the File.
		 */
		data = new File(fn);
		PTUtility.writeFileToStream(data, os);

		/*
		 * Write out a closing data.
		 */
		responseBuffer = getEndXMLResponse().getBytes("UTF-8");
		os.write(responseBuffer);
		os.close();
	}

	/**
	 * Method to support sending a XML response.
	 */
	protected void xmlResponse(HttpServletResponse response, int faultCode, String faultStr, String xmlphrase) throws IOException
	{
		// Builds the whole envelope in memory, with xmlphrase as the csapi_response body. Unlike
		// the file variant, sendXMLResponse can therefore set an exact Content-Length.
		StringBuilder sb = new StringBuilder("");

		sb.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Envelope>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Body>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Fault>" + PTUtility.Line_Separator);
		sb.append("<faultcode>" + Integer.toString(faultCode) + "</faultcode>" + PTUtility.Line_Separator);
		sb.append("<faultstring>" + faultStr + "</faultstring>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Fault>" + PTUtility.Line_Separator);
		sb.append("<SOAP-ENV:Response>" + PTUtility.Line_Separator);
		sb.append("<csapi_response>" + xmlphrase + "</csapi_response>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Response>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Body>" + PTUtility.Line_Separator);
		sb.append("</SOAP-ENV:Envelope>" + PTUtility.Line_Separator);

		if (PTUtility.getDebug())
		{
			log.info(sb.toString());
		}

		sendXMLResponse(response, sb.toString());
	}

	/**
	 * Method to support loading of a Template
	 */
	protected String loadTemplate(Hashtable data, String file)
	{
		String empty = null;

		// A missing or empty name returns null before the data table is touched.
		if (file == null || file.length() == 0)
		{
			log.info("LoadTemplate Error");
			return empty;
		}

		try
		{
			PTError error = new PTError();
			// Writes PT_ERROR into the caller's table, so the caller's Hashtable is modified.
			data.put("PT_ERROR", error);
			TemplateParser templateParser = new TemplateParser();
			File temp = new File(PTUtility.getFormsDir() + file);
			String results = templateParser.evaluate(data, temp);
			// A fatal error raises an exception inside the try, so the caller gets no partially
			// evaluated template output.
			if (error.isFatalError())
			{
				throw new ChangeRuntimeException("Could not load template. " + error.getMessage());
			}

			return results;
		}
		catch (WsletException wex)
		{
			log.info("LoadTemplate WsletException: " + wex.getMessage());
		}
		catch (Exception ex)
		{
			log.info("LoadTemplate Exception: " + ex);
			log.error(ex.getMessage(), ex);
		}

		// Every failure path, whether an empty name, a parser exception or a fatal error, ends in
		// a null result. Errors are only logged.
		return empty;
	}

	/**
	 * Method to support loading of a Template
	 */
	protected String loadTemplate(String file, String messageStr)
	{
		// This variant never returns null from its own branches; failures become a PTFailed alert
		// page built from messageStr.
		if (file == null || file.length() == 0)
		{
			return PTFailed(messageStr);
		}

		try
		{
			// Fresh template globals: an empty PTError and an empty ContextData. Fatal errors
			// reported through PT_ERROR are not checked here, unlike the other overloads.
			Hashtable data = new Hashtable();
			ContextData dataTree = new ContextData();

			PTError nullError = new PTError();
			data.put("PT_ERROR", nullError);
			data.put("CONTEXT_DATA", dataTree);

			TemplateParser templateParser = new TemplateParser();
			File temp = new File(PTUtility.getFormsDir() + file);

			return templateParser.evaluate(data, temp);
		}
		catch (WsletException wex)
		{
			log.info("LoadTemplate WsletException: " + wex.getMessage());
		}
		catch (Exception ex)
		{
			log.info("LoadTemplate Exception: " + ex);
			log.error(ex.getMessage(), ex);
		}

		return PTFailed(messageStr);
	}

	/**
	 * Method to support loading of a Template
	 */
	protected static String loadTemplate(Hashtable data, String file, PTError error)
	{
		String empty = null;

		// Failures are reported by setting messages on the caller's PTError, and the method
		// returns null in each failure case.
		if (file == null || file.length() == 0)
		{
			log.info("LoadTemplate: CRCHG0709E Template not found.");
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0226"));
			return empty;
		}

		if (PTUtility.getDebug())
		{
			log.info("LoadTemplate: " + PTUtility.getFormsDir() + file);

			Enumeration iterator = data.keys();

			// Display the Data
			while (iterator.hasMoreElements())
			{
				// Debug mode casts every key to String, so a non-String key in data would throw
				// ClassCastException here.
				String key = (String) iterator.nextElement();
				log.info("Global Template Data: " + key + ": " + data.get(key));
			}
		}

		// Both PT_ERROR and CONTEXT_DATA in the caller's table are replaced, so the caller sees
		// the same PTError the template used.
		data.put("PT_ERROR", error);
		ContextData dataTree = new ContextData();

		String token = (String) data.get("token");
		// The "token" value, which may be null, pairs this begin with the logEnd in finally, so
		// the profile entry is closed on every path.
		Profiler.logBegin(token, "templateParser.evaluate");
		try
		{
			// Add external context data to the context data
			FormData externalSummaryData;
			// remove, not get: the external data is taken out of the globals so the template only
			// sees it through the context tree.
			externalSummaryData = (FormData) data.remove("EXTERNAL_CONTEXT_DATA");
			if (externalSummaryData != null)
			{
				// Context data is layered with fixed second arguments: template data 0, prefilled
				// form 1, external summary 3.
				dataTree.put(externalSummaryData, 3);
			}

			// Add template content to the context data
			String templateName = (String) data.get("TEMPLATE_NAME");
			if (templateName != null)
			{
				FormData templateData = PTUtility.getObjectProcessSecurity().GetTemplateData(templateName);
				dataTree.put(templateData, 0);
			}

			// Add prefilled content to the context data
			String prefillKey = (String) data.get(RequestParameters.PREFILL);
			if (prefillKey != null)
			{
				// The prefilled entry is removed from the shared store, so each prefill key is
				// used once. A second render with the same key finds nothing and adds no prefill
				// layer.
				PrefilledSubmits.Prefilled prefilled = ServiceLocator.prefilledSubmits().remove(prefillKey);
				if (prefilled != null)
				{
					dataTree.put(prefilled.getPartialForm(), 1);
				}
			}
			// Stored only after all layers are added, replacing any CONTEXT_DATA the caller
			// supplied.
			data.put("CONTEXT_DATA", dataTree);

			TemplateParser templateParser = new TemplateParser();
			File temp = new File(PTUtility.getFormsDir() + file);
			String results = templateParser.evaluate(data, temp);
			if (!error.isFatalError())
			{
				return results;
			}
			// With a fatal error the evaluated text is discarded. A further message is appended to
			// the error, and null is returned below.
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
		}
		catch (WsletException wex)
		{

			log.info("LoadTemplate WsletException: " + wex.getMessage());
			// Parser and other exceptions both set the same general error, java0069, so the caller
			// cannot tell them apart through PTError.
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
		}
		catch (Exception ex)
		{

			log.info("LoadTemplate Exception: " + ex);
			log.error(ex.getMessage(), ex);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
		}
		finally
		{
			Profiler.logEnd(token);
		}

		// return empty in error case.
		return empty;
	}

	/**
	 * Method to support setting the no cache attributes
	 */
	protected void setNoCacheHeaders(HttpServletResponse response)
	{
		/*
		 * Set Headers for no caching.
		 */
		response.setHeader("Expires", "0");
		// Expires 0 and no-store together tell browsers and proxies not to reuse the response.
		response.setHeader("Cache-Control", "no-store");
	}

	/**
	 * Method to support sending a HTML response
	 */
	protected void sendResponse(HttpServletResponse response, String htmlOutput) throws IOException
	{
		ServletOutputStream fo = null;
		byte[] htmlBytes = null;

		/*
		 * Ensure proper translation of any non-ascii characters
		 */

		htmlBytes = htmlOutput.getBytes("UTF-8");
		// No-cache headers are skipped when the system data allows caching.
		if (!PTUtility.getSystemData().CacheHeaders())
		{
			setNoCacheHeaders(response);
		}

		response.setContentType(PTUtility.getContentType());

		// The length comes from the UTF-8 bytes, not the characters. For example "é" is one char
		// but two bytes, so using htmlOutput.length() would undercount.
		response.setContentLength(htmlBytes.length);

		/*
		 * Send the output
		 */
		try
		{
			// Write failures and an already-used response are swallowed, so callers cannot detect
			// a failed send. The stream is flushed but not closed.
			fo = response.getOutputStream();
			fo.write(htmlBytes);
			fo.flush();
		}
		catch (IllegalStateException ex)
		{
			/* ignore */
		}
		catch (IOException ex)
		{
			/* ignore */
		}
	}

	/**
	 * Method to support the sending of a XML buffered type response.
	 */
	protected void sendXMLBufferedResponse(HttpServletResponse response, int faultCode, String faultString, String fileName, String addWsfiles)
	{
		ServletOutputStream fo = null;
		// fileName is appended directly to the wsfiles directory string chosen by addWsfiles, so
		// it must be a relative name.
		final File tempFile = new File(PTUtility.getWsfilesDir(addWsfiles) + fileName);

		try
		{
			/*
			 * Get the xml response phrasing.
			 */
			byte[] responseBeginBytes = getStartXMLResponse(faultString, faultCode).getBytes("UTF-8");
			byte[] responseEndBytes = getEndXMLResponse().getBytes("UTF-8");

			/*
			 * Add No Cache Headers
			 */
			setNoCacheHeaders(response);
			// The Content-Length below is the sum of the three parts. For example a 300-byte
			// start, an 80-byte end and a 1000-byte file give 1380. The file length is cast to
			// int.
			response.setContentType("text/xml; charset=UTF-8");

			/*
			 * Set the full content length then stream the file to the client.
			 */
			response.setContentLength(responseBeginBytes.length + responseEndBytes.length + (int) tempFile.length());

			fo = response.getOutputStream();
			fo.write(responseBeginBytes);
			PTUtility.writeFileToStream(tempFile, fo);
			fo.write(responseEndBytes);
			fo.flush();
		}
		catch (IllegalStateException ex)
		{ /* ignore */
		}
		catch (IOException ex)
		{ /* ignore */
		}
	}

	/**
	 * Method to support sending a XML response.
	 */
	protected void sendXMLResponse(HttpServletResponse response, String xmlOutput) throws IOException
	{
		ServletOutputStream fo = null;
		byte[] xmlBytes = null;

		/*
		 * Ensure proper translation of any non-ascii characters
		 */

		xmlBytes = xmlOutput.getBytes("UTF-8");
		// The no-cache headers are always set for XML, regardless of the CacheHeaders setting used
		// by sendResponse.
		setNoCacheHeaders(response);

		response.setContentType("text/xml" + "; charset=" + "UTF-8");
		response.setContentLength(xmlBytes.length);

		/*
		 * Send the output
		 */
		fo = response.getOutputStream();
		fo.write(xmlBytes);
		// The stream is closed, not just flushed, so nothing more can be written to this response.
		// Any IOException propagates to the caller.
		fo.close();
	}

	// Method to confirm Re-login
	protected void sendConfirmResponse(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			response.setContentType(PTUtility.getContentType());
			// Forwarding requires a response that has not been committed yet. A ServletException
			// is only logged, leaving the response as it is.
			RequestDispatcher dispatch = request.getRequestDispatcher("/reLogin.do");
			dispatch.forward(request, response);
		}
		catch (ServletException e)
		{
			log.error("Failed to forward the request. " + e.getMessage(), e);
		}

	}

	/**
	 * Generic Failure Message Format.
	 */
	protected String PTFailed(String Message)
	{
		return PTFailed(Message, false);
	}

	/**
	 * Generic Failure Message Format with Relogin Flag.
	 */
	protected String PTFailed(String message, boolean setRelogin)
	{
		StringBuilder sb = new StringBuilder(512);

		// Backslashes are doubled before the message is placed inside a single-quoted JavaScript
		// string, so they survive as literal characters in the dialog text.
		String realmessage = StringUtils.convertChar(message, "\\\\", "\\\\\\\\");

		sb.append("<HTML>" + PTUtility.Line_Separator);
		sb.append(" <HEAD>" + PTUtility.Line_Separator);
		sb.append(PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
		sb.append("  <TITLE>" + PTUtility.Line_Separator);
		sb.append(PTUtility.getSystemData().getResourceString("java0574") + PTUtility.Line_Separator);
		sb.append("  </TITLE>" + PTUtility.Line_Separator);
		sb.append("  <SCRIPT LANGUAGE='JavaScript1.1'>" + PTUtility.Line_Separator);
		sb.append("\tfunction onLoad()" + PTUtility.Line_Separator);
		sb.append("\t{" + PTUtility.Line_Separator);
		// The page shows a confirm dialog on load. Cancel returns immediately, so the relogin
		// redirect below runs only if the user accepts.
		sb.append("\t\tif (!confirm('" + PTUtility.createValidHtmlString(realmessage) + "'))" + PTUtility.Line_Separator);
		sb.append("\t\t{" + PTUtility.Line_Separator);
		sb.append("\t\t\treturn;" + PTUtility.Line_Separator);
		sb.append("\t\t}" + PTUtility.Line_Separator + PTUtility.Line_Separator);

		// The role is read from the first frame of the top window. An Admin role goes to admin.do;
		// any other or unset role goes to user.
		if (setRelogin == true)
		{
			/*
			 * Figure out what role the user is to return them back in the proper role.
			 */
			sb.append("\t\tvar role;" + PTUtility.Line_Separator);
			sb.append("\t\tif (top.frames[0])" + PTUtility.Line_Separator);
			sb.append("\t\t{" + PTUtility.Line_Separator);
			sb.append("\t\t\trole = top.frames[0].role;" + PTUtility.Line_Separator);
			sb.append("\t\t}" + PTUtility.Line_Separator);
			// When shown in a popup, the popup closes itself and redirects its opener's top window
			// instead.
			sb.append("\t\telse if (window.opener && window.opener.top.frames[0])" + PTUtility.Line_Separator);
			sb.append("\t\t{" + PTUtility.Line_Separator);
			sb.append("\t\t\trole = window.opener.top.frames[0].role;" + PTUtility.Line_Separator);
			sb.append("\t\t\twindow.close();" + PTUtility.Line_Separator);
			sb.append("\t\t\twindow.opener.top.location = (role == 'Admin')? 'admin.do' : 'user';" + PTUtility.Line_Separator);
			sb.append("\t\t\treturn;" + PTUtility.Line_Separator);
			sb.append("\t\t}" + PTUtility.Line_Separator);
			sb.append("\t\ttop.location = (role == 'Admin')? 'admin.do' : 'user';" + PTUtility.Line_Separator);
		}

		sb.append("\t}" + PTUtility.Line_Separator);
		sb.append("  </SCRIPT>" + PTUtility.Line_Separator);
		sb.append(" </HEAD>" + PTUtility.Line_Separator);
		sb.append(" <BODY BGCOLOR=white ONLOAD='onLoad()'>" + PTUtility.Line_Separator);
		sb.append(" </BODY>" + PTUtility.Line_Separator);
		sb.append("</HTML>" + PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Method that allows the streaming of a file to the client
	 */
	protected void streamFileToClient(HttpServletResponse response, String fileName, boolean errorMsg, String addWsfiles)
	{
		final File tempFile = new File(PTUtility.getWsfilesDir(addWsfiles) + fileName);
		// The same path string is kept for log messages. A missing file returns silently, with no
		// headers or body written.
		final String path = PTUtility.getWsfilesDir(addWsfiles) + fileName;

		if (!tempFile.exists())
		{
			/*
			 * The file no longer exists.
			 */
			return;
		}

		/*
		 * Data.
		 */
		ServletOutputStream fo = null;

		/*
		 * Set the response mime-type and content-length.
		 */
		response.setContentType(PTUtility.getContentType());
		// The Content-Length is the on-disk size cast to int, and is set before streaming.
		response.setContentLength((int) tempFile.length());

		/*
		 * Stream the file.
		 */
		try
		{
			fo = response.getOutputStream();

			/*
			 * Output the file.
			 */
			PTUtility.writeFileToStream(tempFile, fo);

			/*
			 * Flush the Stream.
			 */
			fo.flush();
		}
		catch (IllegalStateException ex)
		{
			log.debug("Failed to stream file: '" + path + "' to client: " + ex);
		}
		catch (FileNotFoundException ex)
		{
			/*
			 * Log the expcetion.
			 */
			log.warn("Cannot read temp file: " + path, ex);
		}
		catch (IOException ex)
		{
			log.debug("Failed to stream file: '" + path + "' to client: " + ex);
		}

		// This info line is logged whenever errorMsg is false and debug is off, whatever the
		// outcome of streaming.
		if (!errorMsg && !PTUtility.getDebug())
		{
			log.info("Cannot read temp file: " + path);
		}
	}

	/**
	 * Method that allows the streaming of a file, given by its full path,
	 * to the client; the file is deleted afterwards unless in debug mode
	 */
	protected void streamFileToClient(HttpServletResponse response, String fileName) throws IOException
	{

		/*
		 * The file where the displayable diff file exists.
		 */
		final File tempFile = new File(fileName);

		response.setContentType(PTUtility.getContentType());
		// The length is taken before streaming. If the file is absent, File.length() gives 0.
		response.setContentLength((int) tempFile.length());

		/*
		 * Stream the file.
		 */
		try
		{
			OutputStream fo = response.getOutputStream();

			/*
			 * Output the file.
			 */
			PTUtility.writeFileToStream(tempFile, fo);

			/*
			 * Flush the Stream.
			 */
			fo.flush();
		}
		catch (IllegalStateException ex)
		{ /* ignore */
		}
		catch (IOException ex)
		{ /* ignore */
		}

		/*
		 * Delete the File
		 */
		if (PTUtility.getDebug() == false)
		{
			// Deletion is attempted even if streaming failed, because those exceptions are
			// swallowed above. Debug mode keeps the file for inspection.
			if (!tempFile.delete())
			{
				log.info("Failed to delete temp file: " + fileName);
			}
		}

	}

	/**
	 * Method that allows the streaming of a cached download to the client
	 */
	protected void streamAttachmentFileToClient(HttpServletResponse response, HttpServletRequest request, CachedDownload download, PTError error)
	{
		File file = null;
		boolean deleteFile = true;

		// Files from the CM cache are served in place by absolute path and never deleted. Other
		// downloads are resolved by file name in the temp directory and flagged for deletion.
		if (download.isFromCmCache())
		{
			file = new File(download.getTempFile().getAbsolutePath());
			deleteFile = false;
		}
		else
		{
			file = new File(PTUtility.getTempDir(), download.getTempFile().getName());
		}

		streamFileToClient(response, request, file, deleteFile, download.getDisplayName(), error, download.getObjectType(), false);
	}

	/**
	 * Method that allows the streaming of an attachment to the requesting
	 * client.
	 */
	protected void streamFileToClient(HttpServletResponse response, HttpServletRequest request, String tempFile, boolean deleteFile, String attachmentFile, PTError error, String fileType, boolean isWsFile, String addWsfiles)
	{
		File file = null;

		// isWsFile both selects the base directory and is passed on, which blocks deletion of
		// wsfiles content in the worker method.
		if (isWsFile)
		{
			file = new File(PTUtility.getWsfilesDir(addWsfiles), tempFile);
		}
		else
		{
			file = new File(PTUtility.getTempDir(), tempFile);
		}

		streamFileToClient(response, request, file, deleteFile, attachmentFile, error, fileType, isWsFile);
	}

	protected void streamFileToClient(HttpServletResponse response, HttpServletRequest request, File file, boolean tempFile, String saveAs, PTError error, String fileType, boolean isWsFile)
	{
		/*
		 * Set the Response Header for Cache Control.
		 */
		response.setHeader("Cache-Control", "private");

		if (PTUtility.getDebug())
		{
			log.info("StreamFileToClient: [TempFile:" + file + "]" + "[AttachmentFile:" + saveAs + "]" + "[FileType:" + fileType + "]");
		}

		/*
		 * Ensure the file exists and can be read.
		 */
		try
		{
			// A missing or unreadable file sets an error on the caller's PTError and returns
			// before any body is written. Only Cache-Control is set by that point.
			if (!file.exists() || !file.canRead())
			{
				error.setGeneralError(PTUtility.getSystemData().getResourceString("java0232"));
				log.info("StreamFileToClient: Attachment File Read Error");
				return;
			}
		}
		catch (NullPointerException ex)
		{
			log.info("Attachment File not found Exception: " + ex.getMessage());
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0580"));
			return;

		}
		catch (SecurityException ex)
		{
			log.info("Attachment File Access Exception: " + ex.getMessage());
			error.setGeneralError("Attachment File not Accessible");
			return;
		}

		/*
		 * Get the file extension.
		 */
		String extension = null;
		int extensionIndex = 0;
		// The extension is the text after the last dot. For example "report.tar.gz" gives "gz",
		// "name." gives "", and a name with no dot leaves it null for GetMimeType.
		if ((extensionIndex = saveAs.lastIndexOf(".")) >= 0)
		{
			try
			{
				extension = saveAs.substring(extensionIndex + 1, saveAs.length());
			}
			catch (Exception ex)
			{
				extension = null;
			}
		}

		/*
		 * Stream the file.
		 */
		try
		{
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file), 8192);
			try
			{

			String encodingStyle = request.getHeader("User-Agent");

			// fileType must be non-null. "BINARY" copies bytes unchanged in blocks; any other
			// value goes through the text path, which may convert line endings.
			if (fileType.compareTo("BINARY") != 0)
			{
				int ch = 0;
				int numberOfBytes = 0;
				final int CARRIAGE_RETURN = 13;
				final int LINE_FEED = 10;
				boolean clientIsPC = true;

				/*
				 * Determine the EOL char per file read
				 */
				String eolChar = PTUtility.getEolChar(encodingStyle);

				/*
				 * Get the MIME type of the file.
				 */
				response.setContentType(PTUtility.getSystemData().GetMimeType(extension, false, encodingStyle));
				// The download name is encoded for the requesting browser, as identified by the
				// User-Agent.
				response.setHeader("Content-Disposition", "attachment; filename=\"" + CsUrlEncoder.encodeFileName(saveAs, encodingStyle) + "\"");

				/*
				 * If the client is of type *NIX then LFs, otherwise CRLFs
				 */
				if (eolChar.equalsIgnoreCase("LF"))
				{
					// getEolChar returning "LF" marks a Unix-style client; any other value is
					// treated as a PC expecting CRLF.
					clientIsPC = false;
					if (PTUtility.getDebug())
					{
						log.info("StreamFileToClient: " + "ClientIsPC = false: " + "[User-Agent:" + encodingStyle + "]" + "[EOL:" + eolChar + "]");
					}
				}
				else
				{
					if (PTUtility.getDebug())
					{
						log.info("StreamFileToClient: " + "ClientIsPC = true: " + "[User-Agent:" + encodingStyle + "]" + "[EOL:" + eolChar + "]");
					}
				}

				ServletOutputStream bout = response.getOutputStream();

				try
				{
					/*
					 * Header: CRLF, Client Enviroment = PC
					 */
					if (clientIsPC == true && fileType.compareTo("CRLF") == 0)
					{
						// CRLF file to a PC client: bytes pass through unchanged, so the file size
						// is the exact length.
						response.setContentLength((int) file.length());
						while ((ch = bin.read()) != -1)
						{
							bout.write(ch);
						}
					}

					/*
					 * Header: CRLF, Client Enviroment = *NIX
					 */
					else if (clientIsPC == false && fileType.compareTo("CRLF") == 0)
					{
						// Every carriage-return byte (13) is dropped, not only those before a line
						// feed. The length is known only after counting the written bytes.
						while ((ch = bin.read()) != -1)
						{
							if (ch != CARRIAGE_RETURN)
							{
								numberOfBytes++;
								bout.write(ch);
							}
						}
						response.setContentLength(numberOfBytes);
					}
					/*
					 * Header: LF, Client Enviroment = PC
					 */
					else if (clientIsPC == true && fileType.compareTo("LF") == 0)
					{
						while ((ch = bin.read()) != -1)
						{
							// A CR is inserted before each LF. For example "a\nb\n" (4 bytes) is
							// sent as "a\r\nb\r\n" (6 bytes), and numberOfBytes counts both.
							if (ch == LINE_FEED)
							{
								numberOfBytes++;
								bout.write(CARRIAGE_RETURN);
							}
							numberOfBytes++;
							bout.write(ch);
						}
						response.setContentLength(numberOfBytes);
					}
					/*
					 * Header: LF, Client Enviroment = *NIX
					 */
					else if (clientIsPC == false && fileType.compareTo("LF") == 0)
					{
						response.setContentLength((int) file.length());
						while ((ch = bin.read()) != -1)
						{
							bout.write(ch);
						}
					}
					/*
					 * Default Behavior
					 */
					else
					{
						// Any other fileType on the text path, such as an unknown value, is copied
						// unchanged byte by byte.
						response.setContentLength((int) file.length());
						while ((ch = bin.read()) != -1)
						{
							bout.write(ch);
						}
					}
				}
				finally
				{
					bout.close();
				}
			}
			else
			{
				/*
				 * Get the MIME type of the file.
				 */
				response.setContentType(PTUtility.getSystemData().GetMimeType(extension, true, encodingStyle));
				response.setHeader("Content-Disposition", "attachment; filename=\"" + CsUrlEncoder.encodeFileName(saveAs, encodingStyle) + "\"");

				int    ch = 0;
				boolean done = false;
				byte   buffer[] = new byte[8192];

				ServletOutputStream bout = response.getOutputStream();
				try
				{
					while (!done)
					{
						// read returns the number of bytes filled, up to 8192, or a negative value
						// at end of file. Only that many bytes are written from the buffer.
						ch = bin.read(buffer);
						if (ch < 0) // End of File
						{
							done = true;
						}
						else
						{
							bout.write(buffer, 0, ch);
						}
					}
				}
				finally
				{
					bout.close();
				}
			}
			}
			finally
			{
				// The input is closed in this finally, so the file is released before the deletion
				// step below.
				bin.close();
			}

			/*
			 * Delete the File
			 */
			if (isWsFile == false && tempFile == true && PTUtility.getDebug() == false)
			{
				// Deletion runs only for non-wsfiles temp files with the deletion flag set and
				// debug off. It is skipped when an IOException reached the outer catch.
				boolean fileDeleted = false;

				try
				{
					fileDeleted = file.delete();
				}
				catch (NullPointerException ex)
				{
					fileDeleted = false;
				}

				if (!fileDeleted)
				{
					log.info("Failed to Delete File: " + file);
				}
				/*
				 * Delete the Lock File.
				 */
				try
				{
					// The companion lock file is the same absolute path with "_lck" appended. For
					// example /tmp/abc gives /tmp/abc_lck. It is removed only if present.
					final File lockFile = new File(file.getAbsolutePath() + "_lck");
					if (lockFile.exists())
					{
						if (!lockFile.delete())
						{
							log.info("Failed to Delete Lock File: " + file + "_lck");
						}

					}
				}
				catch (NullPointerException ex)
				{
					log.error(ex, ex);
				}

			}
		}
		catch (IOException ex)
		{
			// Read or write failures are only logged. The PTError is not set here, and the file is
			// kept.
			log.info("Download Attachment File Exception: " + ex.getMessage());
		}
	}
}
