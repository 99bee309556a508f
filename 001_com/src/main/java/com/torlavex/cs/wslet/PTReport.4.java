package com.torlavex.cs.wslet;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PTReport extends Wslet {
	// Get reference to logging class
	static final Logger log = Logger.getLogger(PTReport.class);
	private Object queryData; // Query Data object
	private String role; // Logon Role
	private String token; // Database token
	private String database; // Database Name
	private String user; // Logon User Name
	private PTError ptError; // Error Object
	private OutputStreamWriter rptOutputStream; // Report Output io object
	// System Data Data Structure
	private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

	/**
	 * Method to parse the automatically generated label template
	 */
	private String AutoGenerateLabelsReport() {

		try {
			// Expand AUTO
			QueryItem queryItem = (QueryItem) queryData;
			ConfigEntry cfgEntry = null;
			// Get the label definition entry from the label file
			cfgEntry = queryItem.getParent().getConfigEntry(ptError);
			if (cfgEntry == null || ptError.isFatalError()) {
				return null;
			}
			// Validate the sort order list to have all the attributes
			String rsoAttrList = (String) ((Vector<?>) queryItem.getParent()
					.getReportParams().elementAt(
							queryItem.getParent().getQueryObjectPos()))
					.elementAt(0); // sort order
			// Value
			if (rsoAttrList.equals("NO_ACTION")) {
				// NO_ACTION means no explicit sort order was given, so every attribute of the
				// config entry is used, joined with the system delimiter.
				rsoAttrList = cfgEntry
						.GetAttrsList(ptDS.GetDelimiter());
			}
			// Order the report items as per the sort order string
			queryItem.order(rsoAttrList);
			// Auto labels output
			StringBuilder rptPage = new StringBuilder("");
			// Get the auto label template file name
			String autoLblTmpl = cfgEntry
					.GetAutoLabelTemplate();
			if (autoLblTmpl == null || autoLblTmpl.length() == 0) {
				return null;
			}
			// Get the template file
			String tempFile = PTUtility
					.getReportsDir()
					+ autoLblTmpl;
			String autoTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			// An unreadable or empty template file yields an empty report rather than an error,
			// while a missing template name yields null.
			if (autoTmpl == null || autoTmpl.length() <= 0) {
				return "";
			}
			// Template Parser
			TemplateParser tp = new TemplateParser();
			// Parse the template
			tp.parse(autoTmpl);
			// Unlike the attribute report, this loop advances the position itself after each
			// expansion.
			queryItem.setCurrentPosition(0); // Set the Current Position to the
			// Beginning
			Hashtable<String, Object> hParams = new Hashtable<String, Object>();
			// Loop over the Buffer to extract each Item and print them
			while (queryItem.getAttribute() != null) {
				// Add all global parameters to the hashtable
				hParams.put("PT_ERROR", ptError);
				// The map is cleared at the end of every pass, so each key must be put again
				// before every expansion.
				hParams.put("QUERY_DATA", queryItem);
				hParams.put("BUFFER_FILE", this.rptOutputStream);
				hParams.put("role", this.role);
				hParams.put("token", this.token);
				hParams.put("user", this.user);
				hParams.put("database", this.database);
				hParams.put("user_cr_transitions",
						getGlobalParam("user_cr_transitions"));
				hParams.put("user_cr_modifications",
						getGlobalParam("user_cr_modifications"));
				hParams.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				hParams.put("user_report_link_target",
						getGlobalParam("user_report_link_target"));
				hParams.put("incremental", getGlobalParam("incremental"));
				// Parse the template and write the report to the file
				tp.expand(hParams, this.rptOutputStream);
				// Set the position to the next item
				queryItem.bumpCurrentPosition();
				// If the report parser returns errors then
				// the report cannot be printed ... need to exit the loop
				// to prevent overwriting of the error message
				if (ptError.isFatalError()) {
					return null;
				}
				// Clear the Hash Table
				hParams.clear();
			}
			// The report itself is written to the output stream
			return rptPage.toString();
		} catch (Exception ex) {
			log.info("PTReport: AutoGenerateLabelsReport: " + ex.getMessage());
			// Set the error and exit
			ptError.setReportError("Failed to Parse Auto Label Template");
			return null;
		}

	}

	/**
	 * Method to generate the Automatic Report. This is template based and uses
	 * the user defined template to generate the reports.
	 * 
	 * @return String : empty string on success (the report is written to the
	 *         output stream), null on error
	 */
	private String AutoGenerateReport() {

		try {
			QueryItem queryItem = (QueryItem) queryData; // Query Data
			ConfigEntry cfgEntry = null;
			// Get the Report definition entry from the Config file
			cfgEntry = queryItem.getParent().getConfigEntry(
					ptError);
			if (cfgEntry == null || ptError.isFatalError()) {
				return null;
			}
			// Validate the sort order list to have all the attributes
			String rsoAttrList = (String) ((Vector<?>) queryItem.getParent()
					.getReportParams().elementAt(
							queryItem.getParent().getQueryObjectPos()))
					.elementAt(0); // sort order
			// Value
			if (rsoAttrList.equals("NO_ACTION")) {
				rsoAttrList = cfgEntry
						.GetAttrsList(ptDS.GetDelimiter());
			}
			// Adjust the sort order if the source attribute is requested for
			// a directory or project
			List<String> rsoAttrNames = parseSortOrderAttrNames(rsoAttrList);
			// This is an exact match on the names taken from each name:order entry, so entries
			// such as "resource" do not trigger the rewrite.
			if (rsoAttrNames.contains("source")) {
				QueryAttribute qaType = queryItem.getAttribute("type");
				if (qaType != null
						&& (qaType.getValue().equalsIgnoreCase("dir") || qaType
								.getValue().equalsIgnoreCase("project"))) {
					// Source is dropped from the sort order only when the current item's type is
					// dir or project, compared ignoring case.
					rsoAttrList = getReqParmsForDirs(rsoAttrList);
				}
			}
			// Sort Order
			queryItem.order(rsoAttrList); // Order the report items as per the
			// sort order string
			StringBuilder rptPage = new StringBuilder(""); // Auto attrs output

			String spnAttrTmpl = cfgEntry
					.GetSpanAttrTemplate(); // Get the auto span attr template
			// file name
			String autoAttrTmpl = cfgEntry
					.GetAutoAttrTemplate(); // Get the auto attr template file
			// name
			// If either of the span or auto templates are null
			// return a null else proceed
			if (spnAttrTmpl == null || spnAttrTmpl.length() == 0) {
				return null;
			}
			if (autoAttrTmpl == null || autoAttrTmpl.length() == 0) {
				return null;
			}
			// Get the span attribute template file
			String tempFile = PTUtility
					.getReportsDir()
					+ spnAttrTmpl;
			String spnTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			tempFile = PTUtility.getReportsDir() + autoAttrTmpl;
			String autoTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			// Create the parsers
			TemplateParser spnTmplParser = new TemplateParser();
			TemplateParser autoTmplParser = new TemplateParser();
			spnTmplParser.parse(spnTmpl); // Parse the span template
			autoTmplParser.parse(autoTmpl); // Parse the auto template
			// The loop never advances the position itself: each pass relies on the template
			// expansion moving it on, as reportAttrValue does. Otherwise getAttribute keeps
			// returning the same attribute.
			queryItem.setCurrentPosition(0); // Set the Current Position to the
			// Beginning
			Hashtable<String, Object> hParams = new Hashtable<String, Object>();
			// Loop over the Buffer to extract each Item and print them
			for (QueryAttribute qa = null; (qa = queryItem.getAttribute()) != null;) {
				// Add all global parameters to the hashtable
				hParams.put("PT_ERROR", ptError); // Put the error object
				hParams.put("QUERY_DATA", queryItem);
				hParams.put("BUFFER_FILE", this.rptOutputStream);
				hParams.put("role", this.role);
				hParams.put("token", this.token);
				hParams.put("user", this.user);
				hParams.put("database", this.database);
				hParams.put("user_cr_transitions",
						getGlobalParam("user_cr_transitions"));
				hParams.put("user_cr_modifications",
						getGlobalParam("user_cr_modifications"));
				hParams.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				hParams.put("user_report_link_target",
						getGlobalParam("user_report_link_target"));
				hParams.put("incremental", getGlobalParam("incremental"));
				// Attributes flagged as span are expanded with the span template, all others with
				// the auto template. The name and value tags then report only attributes whose
				// span flag matches the mode they were called in.
				if (qa.getSpan()) {
					spnTmplParser.expand(hParams, this.rptOutputStream);
				} else {
					autoTmplParser.expand(hParams, this.rptOutputStream);
				}
				// If the report parser returns errors then
				// the report cannot be printed ... need to exit the loop
				// to prevent overwriting of the error message
				if (ptError.isFatalError()) {
					return null;
				}
				// Clearing happens only after the fatal-error check. On an early return the map
				// keeps the last pass's entries.
				hParams.clear();// Clear the Hash Table
			}
			// rptPage is never appended to, so success always returns "". Output goes only to
			// rptOutputStream.
			return rptPage.toString(); // The report itself is written to the
			// output stream
		} catch (Exception ex) {
			log.info("PTReport: AutoGenerateReport: " + ex.getMessage());
			// Set the error and exit
			ptError.setReportError("Failed to Parse Auto Attribute Template");
			return null;
		}

	}

	/**
	 * Extracts the attribute names from a delimited sort order string of
	 * name:order entries.
	 */
	private List<String> parseSortOrderAttrNames(String rsoAttrList) {
		List<String> result = Generic.arrayList();
		Vector<?> attrs = PTUtility.parseValues(rsoAttrList, PTUtility
				.getSystemData().GetDelimiter());
		// Element 0 of each name:order split is the name. For example, "a:0|source:1" gives [a,
		// source].
		for (String attrStr : (Iterable<String>) attrs) {
			Vector<?> attrIdAndOrderV = PTUtility.parseValues(attrStr, ":");
			result.add((String) attrIdAndOrderV.elementAt(0));
		}
		return result;
	}

	/**
	 * Remove the source attribute from the sort order string and renumber the
	 * order of the remaining attributes
	 * 
	 * @param rsoAttrList
	 *            String : Attribute List of the report
	 * 
	 * @return String : Modified list of name:order entries Delimited By the
	 *         Delimiter, empty if no source attribute was found
	 */
	private String getReqParmsForDirs(String rsoAttrList) {

		String delimiter = PTUtility.getSystemData().GetDelimiter();
		Vector valuesV = PTUtility.parseValues(rsoAttrList, PTUtility
				.getSystemData().GetDelimiter());
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < valuesV.size(); i++) {
			String attrName = (String) valuesV.elementAt(i);
			// This is a substring match on the whole name:order entry, and only the first matching
			// entry is removed.
			if (attrName.contains("source")) {
				// Remove the attr from the order
				valuesV.removeElementAt(i);
				for (int j = 0; j < valuesV.size(); j++) {
					String attrKey = (String) valuesV.elementAt(j);
					Vector attrIdAndOrderV = PTUtility.parseValues(attrKey,
							":");
					// The order field is reset to the entry's new index, counting from 0. With
					// delimiter "|", "a:0|source:1|b:2" becomes "a:0|b:1". Each remaining entry
					// must have an order part at index 1.
					attrIdAndOrderV.setElementAt(j + "", 1);
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < attrIdAndOrderV.size(); k++) {
						sb.append((String) attrIdAndOrderV.elementAt(k));
						if (k < (attrIdAndOrderV.size() - 1)) {
							sb.append(":");
						}
					}
					valuesV.setElementAt(sb.toString(), j);
					buff.append((String) valuesV.elementAt(j));
					if (j < (valuesV.size() - 1)) {
						buff.append(delimiter);
					}
				}
				// If no entry matches, the empty buffer is returned. If source was the only entry,
				// the result is also empty.
				break;
			}
		}
		return buff.toString();
	}

	/**
	 * Method to get the attribute name for the report.
	 */
	private String reportAttrName(boolean span) {
		String retVal = null;
		QueryItem queryItem = null;
		QueryAttribute queryAttr = null;
		Object oDefVal = null;
		try {
			queryItem = (QueryItem) queryData;
			queryAttr = queryItem.getAttribute();
		} catch (Exception e) {
			// When the current attribute cannot be read, the REPORT_NULL_VALUE local parameter is
			// returned, or "" when unset. Null is returned only on a fatal error or an exception.
			retVal = (String) getLocalParam("REPORT_NULL_VALUE"); // Get the null
			// value
			if (retVal == null) // If it's null set to empty string
			{
				retVal = "";
			}
			return retVal;
		}

		try {
			try {
				// Return the default value i.e. the REPORT_NULL_VALUE defined in
				// htm file
				// These are the pages which need not show details of the columns
				// but would like to make sure that some fixed field does not
				// violate the no null rule
				if (queryAttr == null) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE"); // Get
					// the
					// null
					// value
					if (retVal == null) // If it's null set to empty string
					{
						retVal = "";
					}
					return retVal;
				}
				// Return the name of the attribute
				// Or return the default value is the attribute is not valid
				// i.e. the REPORT_NULL_VALUE defined in html file
				String attrName = queryAttr.getName();
				if (attrName == null || attrName.length() == 0
						|| attrName.equals("{BLANK}") || attrName.equals("{LINE}")) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE");
					if (retVal == null) // If it's null set to empty string
					{
						retVal = "";
					}
					return retVal;
				}
				// Span - If i'm in the auto headers, i'm looking for
				// attributes which do not span two columns
				// If i'm in span headers, i'm looking only for attributes which
				// must span two columns
				if (span || queryAttr.getSpan()) {

					// Taken together with the outer test, an attribute is named only when the span
					// mode equals its span flag. A span attribute seen in auto mode, or the
					// reverse, yields the null value.
					if (!span || !queryAttr.getSpan()) {
						retVal = (String) getLocalParam("REPORT_NULL_VALUE");
						if (retVal == null) // If it's null set to empty string
						{
							retVal = "";
						}
						return retVal;
					}
					retVal = ptDS.getAttributeEntry(attrName).getAlias(role);
				} else {
					retVal = ptDS.getAttributeEntry(attrName).getAlias(role);
				}
			} catch (Exception f) {
				retVal = null;
			}
			// If the return value exists and is non - empty then return the
			// attribute name
			if (retVal != null && retVal.length() != 0) {
				// A valid alias is still discarded when an earlier step left a fatal error, and
				// the message is extended instead.
				if (ptError.isFatalError()) {
					ptError.appendMessage("Failed to get the Report Attribute Name");
					retVal = null;
				}
				return retVal;
			}
			// Else return the Null Value
			retVal = (String) getLocalParam("REPORT_NULL_VALUE");
			if (retVal == null) {
				retVal = "";
			}
			return retVal;
		} catch (Exception ex) {
			log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_NAME: "
					+ ex.getMessage());
			log.error(ex);

			ptError
					.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

	}

	/**
	 * Method to get the Attribute Value
	 */
	private String reportAttrValue(boolean span) {
		QueryItem queryItem = null;
		String tmpStr = null;
		String sAttrParam = null;
		QueryAttribute queryAttr = null;
		String retVal = null;
		Object oDefVal = null;
		try {
			queryItem = (QueryItem) queryData;
			queryAttr = queryItem.getAttribute();
		} catch (Exception e) {
			// The null value here follows the same rule as in reportAttrName: the local parameter,
			// or "" when it is unset.
			retVal = (String) getLocalParam("REPORT_NULL_VALUE");
			if (retVal == null) {
				retVal = "";
			}
			return retVal;
		}

		try {
			// Return the default value i.e. the REPORT_NULL_VALUE defined in
			// htm file
			// These are the pages which need not show details of the columns
			// but would like to make sure that some fixed field does not
			// violate the no null rule
			if (queryAttr == null) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) // If it's null set to empty string
				{
					retVal = "";
				}
				return retVal;
			}
			if (span || queryAttr.getSpan()) {
				// A mismatch returns the null value without bumping the position, so the attribute
				// stays current for the template pass whose span mode matches it.
				if (!span || !queryAttr.getSpan()) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE");
					if (retVal == null) {
						retVal = "";
					}
					return retVal;
				}
				// Move on to the next attribute
				queryItem.bumpCurrentPosition();
			} else {
				queryItem.bumpCurrentPosition();
			}
			// The position has already moved past this attribute, so blank, line and empty entries
			// are consumed here too.
			String attrName = queryAttr.getName();
			// Return the default value if the attribute is not valid
			// i.e. the REPORT_NULL_VALUE defined in html file
			// If the value is a blank then need to return the NUll Value
			if (attrName == null || attrName.length() == 0
					|| attrName.equals("{BLANK}")) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}
			// If it's the special attribute value
			else if (attrName.equals("{LINE}")) {
				// {LINE} gives no name in reportAttrName but renders as a horizontal rule here.
				return "<HR>";
			}

			String attrVal = null;
			try {
				attrVal = queryAttr.getReportFormattedValue((String) this
						.getLocalParam("REPORT_DATE_FORMAT"));
			} catch (Exception f) {
				// A formatting failure is not reported as an error. The cell just shows the null
				// value.
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			// If the value is null or is empty then return
			// the null value
			if (attrVal == null) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			else if (attrVal.length() == 0) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			// A non-breaking space placeholder is passed through without encoding, so it is not
			// escaped again.
			if (attrVal.equals("&nbsp;")) {
				return attrVal;
			}
			String tempEncoding = (String) this.getLocalParam("REPORT_ENCODING");
			// If the Attribute is to be presented using a signature web type
			String sigStr = null;
			// The output-format flags are checked in this fixed order before the attribute's web
			// type, so the first one set wins. Only the HTML signature and subscription variants
			// receive an encoded value. RTF, XML, CSV and TXT get the raw value.
			if (getLocalParam("REPORT_E_SIGNATURE_HTML") != null) {
				return displayAsHTMLSignature(StringUtils.encodeString(attrVal,
						tempEncoding));
			} else if (getLocalParam("REPORT_E_SIGNATURE_RTF") != null) {
				return displayAsRTFSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_XML") != null) {
				return displayAsXMLSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_CSV") != null) {
				return displayAsCSVSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_TXT") != null) {
				return displayAsTXTSignature(attrVal);
			} else if (ptDS.getAttributeEntry(attrName).webTypeEquals(
					"CCM_E_SIGNATURE")) {
				return displayAsHTMLSignature(StringUtils.encodeString(attrVal,
						tempEncoding));
			} else if (getLocalParam("REPORT_SUBSCRIPTION_HTML") != null) {
				return displayAsHTMLSubscription(StringUtils.encodeString(
						attrVal, tempEncoding));
			} else if (getLocalParam("REPORT_SUBSCRIPTION_RTF") != null) {
				return displayAsRTFSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_XML") != null) {
				return displayAsXMLSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_CSV") != null) {
				return displayAsCSVSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_TXT") != null) {
				return displayAsTXTSubscription(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_RTF") != null) {
				// OSLC links in RTF format
				return OslcLinkMarshaller.convertToRTF(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_CSV") != null) {
				// OSLC links in CSV format
				return OslcLinkMarshaller.convertToCSV(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_XLS") != null) {
				// OSLC links as an HTML table for spreadsheet export
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			} else if (getLocalParam("REPORT_OSLC_LINK_XML") != null) {
				// OSLC links in XML format
				return OslcLinkMarshaller.convertToXML(attrVal);
			}

			// Switch for the types
			// get the web type from the data structure
			String webTypeSelect = null;
			// The web type id is consulted only when none of the local format flags above is set.
			int webType = ptDS.getAttributeEntry(attrName).getWebTypeId();
			if (webType == 296) {
				return displayAsHTMLSubscription(StringUtils.encodeString(
						attrVal, tempEncoding));
			} else if (webType == 352) {
				return handleExtendedText(attrVal, tempEncoding);
			} else if (webType == 361
					&& (getLocalParam("REPORT_OSLC_LINK_HTML") != null || "HTML"
							.equals(tempEncoding))) {
				// OSLC links for HTML output
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			} else if (webType == 361) {
				// OSLC links for all other outputs
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			}
			// First encode it so that all the HTML special characters are taken
			// care of
			String attrValue = StringUtils.encodeString(attrVal, tempEncoding);
			// Display as a text area if requested
			if (getLocalParam("REPORT_TEXTAREA") != null) {
				// Text area and preformatted output receive the value after encoding with
				// REPORT_ENCODING.
				return displayAsTextArea(attrValue);
			}
			if (getLocalParam("REPORT_PRE") != null) {
				return displayAsPreformattedText(attrValue);
			}
			// If the webtype is a CCM_E_SIGNATURE
			if (ptDS.getAttributeEntry(queryAttr.getName()).webTypeEquals(
					"CCM_E_SIGNATURE")) {
				return displayAsHTMLSignature(attrValue);
			}
			// Subscription
			else if (ptDS.getAttributeEntry(queryAttr.getName()).webTypeEquals(
					"CCM_SUBSCRIPTION")) {

				return displayAsHTMLSubscription(attrValue);
			}

			Object oAttrValue = null;
			// If there is a automatically configured attribute then report it
			String autoAttr = null;
			// If the attribute to be reported is the LOG attribute

			autoAttr = (String) this.getLocalParam("AUTO_ATTR_REPORT_LOG");
			// The log, modify, transition and attachment links match when the parameter's value
			// equals the attribute name, checked in this order.
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				String val = queryAttr.getValue();
				return formatLog(val, null);
			}
			// If the attribute to be reported is the modifiable attribute

			autoAttr = (String) this.getLocalParam("AUTO_ATTR_ALLOW_MODIFY");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				return GetALink(queryItem, autoAttr, attrValue,
						(String) this.getLocalParam("AUTO_ATTR_MODIFY_POPUP"),
						false, false, null, (String) this
								.getLocalParam("AUTO_ATTR_MODIFY_FORM_TYPE"),
						(String) this.getLocalParam("CHOSEN_REPORT"));

			}
			// If the attribute is the CCMTransitions then report the transition
			// url
			autoAttr = (String) this.getLocalParam("AUTO_ATTR_TRANSITION");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				return GetALink(
						queryItem,
						autoAttr,
						attrValue,
						(String) this
								.getLocalParam("AUTO_ATTR_TRANSITION_POPUP"),
						true,
						false,
						null,
						(String) this
								.getLocalParam("AUTO_ATTR_TRANSITION_FORM_TYPE"),
						(String) this.getLocalParam("CHOSEN_REPORT"));

			}
			// If attribute to be reported is the CCM Attachment
			autoAttr = (String) this.getLocalParam("AUTO_ATTR_VIEW_ATTACHMENT");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				return GetALink(queryItem, autoAttr, attrValue, null, false,
						true, null, null, null);
			}
			// If attribute to be reported is the CCM Object source
			autoAttr = (String) this
					.getLocalParam("AUTO_ATTR_VIEW_OBJECT_SOURCE");
			// Unlike the checks above, this one matches on the attribute name "source", ignoring
			// case. The parameter only has to be set, and it is also passed as the source
			// argument.
			if (autoAttr != null && attrName.equalsIgnoreCase("source")) {

				return GetALink(queryItem, autoAttr, attrValue, null, false,
						false, autoAttr, null, null);
			}
			retVal = attrValue;
			// Even a plain value is dropped when a fatal error is pending. This keeps the existing
			// error message intact.
			if (ptError.isFatalError()) {
				ptError.appendMessage("Failed to Get the Report Attribute Value");
				retVal = null;
			}
		} catch (Exception ex) {

			// Any unexpected failure turns into a generic report error and a null result, and the
			// exception is logged.
			log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_VALUE: "
					+ ex.getMessage());
			log.error(ex);

			ptError
					.setReportError("Report Parsing Error: Contact Your Administrator");
			retVal = null;
		}
		return retVal;
	}

}
