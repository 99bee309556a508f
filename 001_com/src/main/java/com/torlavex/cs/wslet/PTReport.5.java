package com.torlavex.cs.wslet;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.IconMapper;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.SubscriptionMgr;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Renders report content for one request: single attribute values in many output formats, change
 * logs, charts, and blocks of JavaScript variables that carry report parameters.
 */
public class PTReport extends Wslet {
	static final Logger log = Logger.getLogger(PTReport.class);

	private Object queryData;
	private String database;
	private UserInfo userInfo;
	private PTError ptError;
	private String reportName;
	
	private ConfigFile ptDS;
	{

		// Runs for every new instance, so each report reads the system data structure when it is
		// constructed.
		ptDS = PTUtility.getSystemData().GetPTDataStruct();
	}
	
		
	/**
	 * Returns the formatted value of REPORT_DETAILS, "" or REPORT_NULL_VALUE for an empty value,
	 * or null with a report error when the attribute is missing or has no value.
	 */
	private String getDetails() {
        String att = (String) getLocalParam("REPORT_DETAILS");

   		String value = null;
           // On a central server, queries of object type 17 do not get the database suffix
           boolean ism=ServiceLocator.getServerTypeService().isCentralServer() &&
           ((QueryItem) queryData).getParent().getQueryObjectType() == 17;
           if (att != null)
   				value = getAttrValue(att);

		if (value == null) {
			log.info("PTReport: REPORT_DETAILS: " + "Invalid or missing attribute: " + att);
			ptError.setReportError("Invalid or missing attribute: " + att);
			return null;
		}

		// Empty values return here, before any formatter runs, so the signature, subscription and
		// link formatters never see an empty string.
		if (value.length() == 0) {
			String nullValue = (String) this.getLocalParam("REPORT_NULL_VALUE");
			if (nullValue != null)
				return nullValue;
			else
				return "";
		}else {
     	// Read now but applied only as the very last step, after encoding and the database suffix.
     	boolean iconFlag = (getLocalParam("REPORT_AS_ICON") != null);

        
        // The first matching parameter wins. Explicit signature formats are checked before
        // subscription formats, and both come before any check on the attribute's web type.
        if ( getLocalParam("REPORT_E_SIGNATURE_HTML") != null)
        	return displayAsHTMLSignature( value );
        if ( getLocalParam("REPORT_E_SIGNATURE_RTF") != null)
        	return displayAsRTFSignature( value );
        if ( getLocalParam("REPORT_E_SIGNATURE_XML") != null)
        	return displayAsXMLSignature( value );        	
        if ( getLocalParam("REPORT_E_SIGNATURE_CSV") != null)
        	return displayAsCSVSignature( value );              	
        if ( getLocalParam("REPORT_E_SIGNATURE_TXT") != null)
			return displayAsTXTSignature( value );
        	

        
        // Requires att to have an attribute entry in ptDS. A signature type with no explicit
        // format parameter is shown as HTML.
        if ( ptDS.getAttributeEntry( att ).webTypeEquals("CCM_E_SIGNATURE") )
			return displayAsHTMLSignature( value );

		
        if ( getLocalParam("REPORT_SUBSCRIPTION_HTML") != null)
        	return displayAsHTMLSubscription( value );
        if ( getLocalParam("REPORT_SUBSCRIPTION_RTF") != null)
        	return displayAsRTFSubscription( value );
        if ( getLocalParam("REPORT_SUBSCRIPTION_XML") != null)
        	return displayAsXMLSubscription( value );        	
        if ( getLocalParam("REPORT_SUBSCRIPTION_CSV") != null)
        	return displayAsCSVSubscription( value );              	
        if ( getLocalParam("REPORT_SUBSCRIPTION_TXT") != null)
			return displayAsTXTSubscription( value );
        
        // The XLS form reuses the HTML table output.
        if(getLocalParam("REPORT_OSLC_LINK_RTF") != null) {
           return OslcLinkMarshaller.convertToRTF(value);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_CSV") != null) {
           return OslcLinkMarshaller.convertToCSV(value);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_XLS") != null) {
           return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att, value, false);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_XML") != null) {
           return OslcLinkMarshaller.convertToXML(value);
        }
        
        
		// Values returned by the web type branches below are never passed through encodeString.
		// Extended text gets the encoding directly instead.
		String encoding = (String) getLocalParam("REPORT_ENCODING");
		int webTypeId = ptDS.getAttributeEntry(att).getWebTypeId();
		
		if (webTypeId == 296) {
        	return displayAsHTMLSubscription( value );
		}
		
		if (webTypeId == 352) {
        	return handleExtendedText( value, encoding );
		}
		if (webTypeId == 361 &&
				(getLocalParam("REPORT_OSLC_LINK_HTML") != null || "HTML".equals(encoding))) {
			return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att,value,false);
		}
		if (webTypeId == 361) {
			return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att,value,false);
		}
		// Encoding happens before the TEXTAREA/PRE wrapping and before the database suffix is
		// added, so those tags and the suffix are left as they are.
		value = StringUtils.encodeString(value, encoding);

		if (getLocalParam("REPORT_TEXTAREA") != null)
			return displayAsTextArea(value);

		if (getLocalParam("REPORT_PRE") != null)
			return displayAsPreformattedText(value);

		// The database label is added only to task and problem numbers in merged queries, and only
		// when ism is false.
		if (att.equals("task_number") || att.equals("problem_number")) {
			QueryItem qItem = (QueryItem) queryData;
			boolean queryisMerged;
			queryisMerged = qItem.getParent().getMerged();
			if (queryisMerged && !ism) {
				String db = qItem.getOrCreateAttribute(att).getDatabase();
				value = value + " " + PTUtility.getSystemData().getResourceString("java0608", getDatabaseLabel(db));
			}
		}

		if (iconFlag)
			return getIconForAttribute(att, value);
		return value;
		}
	}

	/**
	 * Maps only "type" and "cvtype" to an icon. Any other attribute's value is returned unchanged.
	 */
	static private String getIconForAttribute(String att, String value) 
	{
		if ( att.equals ( "type" ) || att.equals ( "cvtype" ))
		{
			value = IconMapper.instance().getIconForForType( value );
		}

		return value;
	}

	private String handleExtendedText (String value , String encoding) {
		ExtendedTextMgr etMgr = ExtendedTextMgr.fromHtmlString(value);
		return etMgr.toString(encoding);
	}
	
	/**
	 * Every subscription and signature helper shares ptError with its manager. An exception or a
	 * fatal error gives "". Only the fatal error path clears ptError, so the failure does not mark
	 * the rest of the report as failed.
	 */
	private String displayAsHTMLSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toHTML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}

	private String displayAsRTFSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toRTF();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	private String displayAsXMLSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toXML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	private String displayAsCSVSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toCSV();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	private String displayAsTXTSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toTXT();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}	
	
	/**
	 * Same rules as the subscription helpers, using the signature manager.
	 */
	private String displayAsHTMLSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toHTML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}
		return value;
	}
	
	private String displayAsRTFSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toRTF();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}
		
	private String displayAsXMLSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toXML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	private String displayAsCSVSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toCSV();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	private String displayAsTXTSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toTXT();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	/**
	 * Defaults are 5 rows, 60 columns and virtual wrap. The parameter values are inserted into the
	 * tag without quotes.
	 */
	private String displayAsTextArea(String value) {
		String rows = (String) getLocalParam("REPORT_ROWS");
		String cols = (String) getLocalParam("REPORT_COLS");
		String wrap = (String) getLocalParam("REPORT_WRAP");

		if (rows == null)
			rows = "5";
		if (cols == null)
			cols = "60";
		if (wrap == null)
			wrap = "virtual";

		return "<TEXTAREA ROWS=" + rows + " COLS=" + cols + " WRAP=" + wrap + ">" + value + "</TEXTAREA>";
	}

	private String displayAsPreformattedText(String value) {
		return "<PRE>" + value + "</PRE>";
	}

	/**
	 * Returns null with a report error when REPORT_LOG is missing or its attribute has no value.
	 * An empty value is still passed to formatLog.
	 */
	private String reportLog() {
		String att = (String) getLocalParam("REPORT_LOG");
		String encoding = (String) getLocalParam("REPORT_ENCODING");

		if (att != null) {
			String value = getAttrValue(att);
			if (value != null)
				return formatLog(value, encoding);
		}
		log.info("PTReport: REPORT_LOG: " + "Invalid or missing attribute: " + att);
		ptError.setReportError("Invalid or missing attribute: " + att);
		return null;
	}

	private String parseChartTemplate(String templateName, String attribute, String width, String height, String chartStyle,
			boolean group) {
		QueryData qData = (QueryData) this.queryData;
		// width and height are parsed outside the try block, so a non-numeric size throws out of
		// this method and does not set a report error.
		ChartProvider chart = new ChartProvider(userInfo, templateName, Integer.parseInt(width), Integer.parseInt(height));

		// Grouped charts and plain charts both fill the dataset that getChartDataset reads next.
		if (group)
			qData.processGroupChartData(attribute, ptDS.GetChartUndefinedLabel());
		else
			qData.processChartData(attribute, ptDS.GetChartUndefinedLabel());

		ChartDataset set = qData.getChartDataset();

		try {
			if (chartStyle.equals("REPORT_HBAR_CHART"))
				return chart.createBarChart(set, true, true);
			else if (chartStyle.equals("REPORT_VBAR_CHART"))
				return chart.createBarChart(set, false, true);
			else if (chartStyle.equals("REPORT_PIE_CHART"))
				return chart.createPieChart(set);
			else if (chartStyle.equals("REPORT_LINE_CHART"))
				return chart.createLineChart(set, false);
			
			// Reached only when chartStyle matches none of the four known styles.
			log.info("PTReport: ParseChartTemplate: Could not identify chart style");
			ptError.setReportError("Could not Identify Chart Style");
			return null;
		} catch (Exception e) {
			log.info("PTReport: ParseChartTemplate: " + e.getMessage());
			ptError.setReportError("Failed to Process Chart");
			return null;
		}
	}
	
	/**
	 * Emits one line per requested parameter, in the form var NAME = unescape("..."). A null or
	 * empty value is written as the escaped text NO_ACTION. Any exception discards everything
	 * built so far and returns null.
	 */
	private String GetReportData() {
		try {
			QueryData qData = (QueryData)this.queryData;
			
			StringBuilder result = new StringBuilder("");
			
			if((String)this.getLocalParam("REPORT_TITLE") != null)
			{
				result.append("var ");
				result.append("REPORT_TITLE");
				result.append(" = unescape(\"");
				String str = qData.getTitle();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("INCREMENT_SIZE") != null)
			{
				result.append("var ");
				result.append("INCREMENT_SIZE");
				result.append(" = unescape(\"");
				String str = qData.getIncrementSize();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("INCREMENT_PAGE_NUMBER") != null)
			{
				result.append("var ");
				result.append("INCREMENT_PAGE_NUMBER");
				result.append(" = unescape(\"");
				// Expects the global "incremental" parameter to be a Hashtable. If it is absent,
				// the outer catch turns the whole result into null.
				Hashtable glb = (Hashtable)this.getGlobalParam("incremental");
				String str = (String)glb.get("INCREMENT_PAGE_NUMBER");
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("CHOSEN_REPORT") != null)
			{
				result.append("var ");
				result.append("CHOSEN_REPORT");
				result.append(" = unescape(\"");
				String str = qData.getReportName();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("CHOSEN_QUERY") != null)
			{
				result.append("var ");
				result.append("CHOSEN_QUERY");
				result.append(" = unescape(\"");
				String str = qData.getQueryName();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("QUERY_STRING") != null)
			{
				result.append("var ");
				result.append("QUERY_STRING");
				result.append(" = unescape(\"");
				String str = qData.getOriginalQueryString();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("QUERY_DBS") != null)
			{
				result.append("var ");
				result.append("QUERY_DBS");
				result.append(" = unescape(\"");
				String str = qData.getQueriedDatabases();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			// This block is controlled by the global parameter, not by a local one. XML_CONTENT is
			// written only when the flag's string form is exactly "true", and line separators are
			// removed from it before escaping.
			if(this.getGlobalParam("ADHOC_REL_REPORT") != null) {	
				result.append("var ");
				result.append("ADHOC_REL_REPORT");
				result.append(" = unescape(\"");
				result.append(PTUtility.escape16(this.getGlobalParam("ADHOC_REL_REPORT").toString()));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
				if("true".equals(this.getGlobalParam("ADHOC_REL_REPORT").toString()) && this.getGlobalParam("XML_CONTENT") != null) {
					result.append("var ");
					result.append("XML_CONTENT");
					result.append(" = unescape(\"");
					result.append(PTUtility.escape16(this.getGlobalParam("XML_CONTENT").toString()
              .replace(PTUtility.Line_Separator, "")));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
			
			}
			
			//Always put the Config Types
			{
				result.append("var ");
				result.append("REPORT_CONFIG_TYPE");
				result.append(" = unescape(\"");
				String str = Integer.toString(qData.getReportConfigType());
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			{
				result.append("var ");
				result.append("QUERY_CONFIG_TYPE");
				result.append(" = unescape(\"");
				String str = Integer.toString(qData.getQueryConfigType());
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			
			// Each level i that has a requested tag needs getReportParams() element i to be a
			// Vector. Attributes, sort order, custom wslet and XML content are read from indexes 0
			// to 3. These values are escaped as they are, with no NO_ACTION fallback.
			int reports = ptDS.GetSubReportLevel();
			
			for(int i = 0; i < reports; i++)
			{
				String param = getReportTag("ATTRIBUTES_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(0);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("SORT_ORDER_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(1);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("CUSTOM_WSLET_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(2);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("XML_CONTENT_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(3);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
			}
			
			return result.toString();
		} catch (Exception e) {
			log.info("PTReport: GetReportData: " + e.getMessage());
			ptError.setReportError("Failed to Get the Report Parameters");
			return null;
		}
	}
}
