package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CSChartDispatcher extends Wslet {

	static final Logger log = Logger.getLogger(CSChartDispatcher.class);

	// Initialized fields
	private String wsletName;
	private String xml;

	private XmlMgrBase xmlDoc;

	/**
	 * Chart parameters at index 2 (wslet name) and index 3 (XML) override the report
	 * configuration. An empty value or "NO_ACTION" falls back to the configuration. A missing
	 * wslet name throws, while missing XML leaves xmlDoc null.
	 */
	private void initializeMyself() throws Exception {
		// Get variables from global params
		PTError ptError = (PTError) getGlobalParam("PT_ERROR");

		QueryData queryData = (QueryData) getGlobalParam("QUERY_DATA");
		// This is the report parameter entry for the query object currently being rendered.
		Vector chartParams = (Vector) queryData.getReportParams().elementAt(queryData.getQueryObjectPos());
		// name of custom Wslet to use for this chart (optional)
		wsletName = (String) chartParams.elementAt(2);
		if ((wsletName.length() == 0) || (wsletName.equals("NO_ACTION"))) { // not set?

			// use the Wslet that was defined in the report definition
			wsletName = queryData.getConfigEntry(ptError).GetCustomWslet();

			if ((wsletName.length() == 0) || (wsletName.equals("NO_ACTION"))) { // not set?
				throw new Exception(PTUtility.getSystemData().getResourceString("java0350"));
			}
		}

		// get xml document associated with this chart (optional)
		xml = (String) chartParams.elementAt(3);
		if ((xml.length() == 0) || (xml.equals("NO_ACTION"))) { // not set?

			// use the XML document that was defined in the report definition
			xml = queryData.getConfigEntry(ptError).GetXmlContent();
			if ((xml.length() == 0) || (xml.equals("NO_ACTION"))) {
				xmlDoc = null; // no XML document configured
			} else {
				xmlDoc = new XmlMgrBase();
				xmlDoc.LoadXMLDocument(xml, ptError);
			}
		} else { // chart parameters specifies an XML document to use
			xmlDoc = new XmlMgrBase();
			xmlDoc.LoadXMLDocument(xml, ptError);
		}
	}

	/**
	 * Entry-point for Wslet.
	 * 
	 * The Wslet framework invokes this method to process the Wslet-tag.
	 * Returns null when encountering failure situations.
	 */
	protected String doRun() {

		// Retrieve the PTError object
		PTError ptError = (PTError) getGlobalParam("PT_ERROR");
		if (ptError == null) {
			return null;
		} else if (ptError.isFatalError()) {
			return null;
		}

		// initializeMyself must run first because it sets wsletName, xml and xmlDoc, which are
		// used below.
		try {
			// must validate my arguments before executing
			initializeMyself();

			// Prepare to invoke custom template
			log.debug("CSChartDispatcher preparing to invoke " + wsletName + " with the following arguments:");
			log.debug(xml + "");

			// Here's the common case, Wslet name must point to Wslet that
			// does the work to create the chart
			Hashtable hashGlobalParams = copyGlobalParams();
			// XML_CONTENT is set only in the copy, so the caller's globals are not altered.
			if (xmlDoc != null) {
				hashGlobalParams.put("XML_CONTENT", xmlDoc);
			}

			// now we create Wslet that contains the chart Wslet
			String wsletRawString = 
				"<!-- WSLET CODE=" + wsletName + " -->" + getWsletParams() + "<!-- /WSLET -->";

			TemplateParser parser = new TemplateParser();
			String htmlBuffer = parser.evaluate(hashGlobalParams, wsletRawString);

			return htmlBuffer;
		} catch (WsletException e) {
			String uiMessage = PTUtility.getSystemData().getResourceString("java0350", wsletName);
			log.info(uiMessage + ": " + e);

			ptError.setReportError(uiMessage);
			return null;

		} catch (Exception e) {
			log.info("" + e);

			ptError.setReportError(e.getMessage());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0352"));

			return null;
		}
	}

	/**
	 * Copies global parameters from the current context into a Hashtable.
	 * 
	 * @return A Hashtable containing the params, may be empty
	 */
	private Hashtable copyGlobalParams() {

		// Hashtable rejects null values, so every global parameter must have one.
		Hashtable params = new Hashtable();
		Enumeration e = enumGlobalParams();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			params.put(key, getGlobalParam(key));
		}

		return params;
	}

	/**
	 * Gets the parameters into a special format so we can invoke a Wslet.
	 * 
	 * @return A String that can be used to invoke a Wslet
	 */
	private String getWsletParams() {

		// iterate through local params and create optional params
		Enumeration e = enumLocalParams();
		StringBuilder paramString = new StringBuilder();

		// Each local parameter becomes a PARAM tag, and an empty value omits VALUE. For example
		// COLOR=red gives <!-- PARAM NAME="COLOR" VALUE="red" -->.
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) getLocalParam(key);

			paramString.append("<!-- PARAM NAME=\"" + key + "\"");
			if (value.length() > 0) {
				paramString.append(" VALUE=\"" + value + "\"");
			}
			paramString.append(" -->");
		}
		return paramString.toString();
	}
}
