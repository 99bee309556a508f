package com.torlavex.cs.wslet;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import org.apache.log4j.Logger;

public class PTReport extends Wslet {

    static final Logger log = Logger.getLogger (PTReport.class);

    private Object queryData;

    private String role;
    private String database;

    private UserInfo userInfo;

    private PTError ptError;

    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

    // generate link to modify task or object
    private String GetALink(QueryItem queryItem, String attrName, String formattedValue) {
        String result = null;

        try {
    		String modifyPopup = (String)getLocalParam("REPORT_MODIFY_POPUP");

            // these are used for the 'Status Change' attribute link
            boolean hasTransition = false;
            boolean hasAttachment = false;

            if(getLocalParam("REPORT_TRANSITION") != null) {
                hasTransition = true;
            }
            if(getLocalParam("REPORT_VIEW_ATTACHMENT") != null) {
                hasAttachment = true;
            }

            String objectSource = (String)getLocalParam("REPORT_VIEW_OBJECT_SOURCE");
            if (objectSource != null && !objectSource.equals("")) {
                String temp = PTUtility.getSystemData().getResourceString(objectSource);
                if (temp != null && !temp.equals("")) {
                    objectSource = temp;
                }
            }

            // link-targeting parameters
            String linkTargetFrame = null;
            String linkTargetWindow = null;
            String linkTargetLink = null;
            linkTargetFrame = (String)getLocalParam("REPORT_TARGET_FRAME");

            // alternate link image parameters
            String linkImage = (String)getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String)getLocalParam("REPORT_IMAGE_PROMPT");

            // user_window_options parameter
            String windowOptions = (String)getLocalParam("WINDOW_OPTIONS");

            // available prereport linking
            String chosenReport = (String)getLocalParam("CHOSEN_REPORT");
            
            String linkType = (String)getLocalParam("REPORT_LINK_TYPE");

            // Get the correct report definition if using correct key attribute.
            int objectType = queryItem.getParent().getQueryObjectType();
            
            String keyAttr;
            String keyAttrForStatus;

            switch (objectType) {
            case 17:
                keyAttr          = "problem_number";
                keyAttrForStatus = "crstatus";
                break;

            case 18:
                keyAttr          = "task_number";
                keyAttrForStatus = "status";
                break;

            case 19:
                keyAttr          = "cvid";
                keyAttrForStatus = "status";
                break;

            default:
                log.info("PTReport: REPORT_ALLOW_MODIFY: " + "Could not find correct report definition");
                ptError.setReportError("Could not find Correct Report Definition");
                return null;
            }
            // If user window options not set from command-line then get them from config file
            if (windowOptions == null) {
                windowOptions = ptDS.GetUserWindowOptions();
            }

            String rFormType = (String)getLocalParam("REPORT_FORM_TYPE"); // possible values, null, default_form, frameset_form
            if(rFormType == null) {
                rFormType = "frameset_form";
            }

            String tempTargetLink = null;

            if(chosenReport != null && chosenReport.length() > 0) {
                result = makeReportLink(chosenReport, formattedValue, linkTargetFrame, linkImage, imagePrompt, windowOptions, linkType, objectType);
            } else {
                result = GetModifyLink(modifyPopup, linkTargetFrame, linkImage, imagePrompt, keyAttr, keyAttrForStatus, attrName, rFormType, hasTransition, hasAttachment, objectSource, windowOptions, formattedValue, linkType);
            }

            if(ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
        } catch(Exception e) {
            log.info("PTReport: REPORT_ALLOW_MODIFY: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return result;
    }

    private String makeReportLink(String chosenReport, String linkText, String linkTarget, String linkImage, String imagePrompt, String windowOptions, String linkType, int objectType) {
        boolean isRTFreport = linkType != null && linkType.equalsIgnoreCase("RTF");
        
        if(isRTFreport){
          return  ReportMgrRtf.convertToRTF(getRTFReportURL(chosenReport), linkText);
        }
        
        StringBuilder sb = null;
        String target = "NoFrame";
        String mouseOverText = createMouseOverText(((QueryItem)queryData).getDatabase(), ((QueryItem)queryData).getModifiableIn());
        String titleTag = new StringBuilder("TITLE=\"").append(mouseOverText).append("\"").toString();
        //get cvid using the following method, so it'll work for group queries without cvid
        String cvid = ((QueryItem) queryData).getOrCreateAttribute("cvid").getValue();
        String reportURL = getReportURL(chosenReport);

        if (null == cvid || "".equals(cvid))
        	cvid = String.valueOf(((QueryItem) queryData).getCv());
        String databasePath = ((QueryItem)queryData).getDatabase();

        
        // set target frame
        if (linkTarget != null) target = linkTarget;
        if (target.equals("REPORT_UNIQUE")) target = cvid;
        sb = new StringBuilder();

        if (isRTFreport) {
            sb.append(reportURL);
        }else{
            sb.append("<A HREF=\"");
            sb.append(reportURL);
            sb.append("\" ");
            sb.append("ONCLICK=\"window.open('");
            sb.append(reportURL);
            sb.append("', '");
            sb.append(escapeHtmlAttr(escapeJsString(target)));
            sb.append("', '");
            sb.append(escapeHtmlAttr(escapeJsString(windowOptions)));
            sb.append("').focus(); return false;\" ");
            sb.append(titleTag);
            sb.append(">");
        }

        // set image or report name
        if(linkImage == null) {
            sb.append(linkText);
            sb.append("</A>");
        } else {	
            sb.append("<IMG SRC=\"");
            sb.append(PTUtility.getPTImages());
            sb.append(escapeHtmlAttr(linkImage));
            sb.append("\" BORDER=0 ALT=\"");
            if(imagePrompt == null) {
                sb.append("View results\"></A>"); // default alt text
            } else {
                sb.append(escapeHtmlAttr(imagePrompt));
                sb.append("\"></A>");
            }
        }
        if (objectType == 18) {
        	sb.append(createCSCMLink(cvid, databasePath, false));
        } else if (objectType == 19) {
        	sb.append(createCSCMLink(cvid, databasePath, true));
        }

        return sb.toString();
    }

    private static String escapeHtmlAttr(String value) {
        String str = String.valueOf(value);
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJsString(String value) {
        String str = String.valueOf(value);
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private String createCSCMLink (String cvid, String databaseName, boolean isObject) {
    	if(this.getLocalParams().containsKey("NO_CM_MENU"))
        	return "";
    	StringBuilder sb = new StringBuilder();
    	if (PTUtility.canDisplayApplet(userInfo)) {
        	sb.append("<A HREF='' ONCLICK='return false' ONMOUSEOVER='DropDownMenu(this, event,");
        	if (isObject) {
        		sb.append("objectMenu,");
        	} else {
        		sb.append("taskMenu,");
        	}
        	String fixedDatabaseName = databaseName.replaceAll("\\\\", "\\\\\\\\");
        	String fixedUserDatabase = userInfo.getDatabase().replaceAll("\\\\", "\\\\\\\\");
        	sb.append("\"" + fixedUserDatabase + "\",");
        	sb.append(cvid + ",");
        	sb.append("\"" + fixedDatabaseName + "\"");
        	sb.append(")' ONMOUSEOUT='DelayHideMenu()'> <IMG SRC='");
        	sb.append(PTUtility.getPTImages() + "integrationMenu.gif' BORDER=0 VALIGN=middle></A>");
    	}
    	return sb.toString();

    }

    
    private String reportCharting(boolean isGroup) {
        String chartResult = "";
        try {
            if(ptError.isEmptyResults()) {
                return "";
            }

            String title = (String)getLocalParam("REPORT_CHART_TITLE");
            String chartType = (String)getLocalParam("REPORT_CHART_ON");
            String param1 = (String)getLocalParam("REPORT_CHART_HEIGHT");
            String param2 = (String)getLocalParam("REPORT_CHART_WIDTH");

            String chartTemplate = null;
            if(isGroup)
                chartTemplate = (String)getLocalParam("REPORT_GROUP_CHART");
            else
                chartTemplate = (String)getLocalParam("REPORT_CHART");

            chartResult = parseChartTemplate(title, chartType, param1, param2, chartTemplate, isGroup);

            if(ptError.isFatalError()) {
                if(isGroup)
                    ptError.appendMessage("Failed to Parse the Report Group Chart");
                else
                    ptError.appendMessage("Failed to Parse the Report Chart");
                return null;
            }
        } catch(Exception e) {
            if(isGroup)
                log.info("PTReport: REPORT_GROUP_CHART: " + e.getMessage());
            else
                log.info("PTReport: REPORT_CHART: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return chartResult;
    }
    private String reportDualAttrChart(boolean isGroup) {
        try {
            if(((QueryData)queryData).size() == 0) {
                return "The query results were empty.";
            }

            //chart type: stacked area, stacked horizontal/vertical bar, line, etc.
            String chartType;
            if (isGroup) {
                chartType = (String)getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART");
            } else {
                chartType = (String)getLocalParam("REPORT_DUAL_ATTR_CHART");
            }

            //first attribute for dual attribute report
            String attr1 = (String)getLocalParam("REPORT_ATTR_1");

            //second attribute for dual attribute report
            String attr2 = (String)getLocalParam("REPORT_ATTR_2");

            String chartTitle = (String)getLocalParam("REPORT_CHART_TITLE");
            String height = (String)getLocalParam("REPORT_CHART_HEIGHT");
            String width = (String)getLocalParam("REPORT_CHART_WIDTH");
            int dimHeight = 0;
            int dimWidth = 0;
            if (height != null) {
            	dimHeight = Integer.parseInt(height);
            }
            if (width != null) {
            	dimWidth = Integer.parseInt(width);
            }

            ChartProvider chartCreator = new ChartProvider(userInfo, chartTitle, dimHeight, dimWidth);
            ChartDataset chartData;

            chartData = ((QueryData)queryData).processDualAttrChartData(attr1, attr2, ptDS.GetChartUndefinedLabel(), isGroup);
            
            if(chartType.equalsIgnoreCase("REPORT_STACKED_AREA_CHART")) {
                return chartCreator.createStackedAreaChart(chartData, true);
            } else if(chartType.equalsIgnoreCase("REPORT_STACKED_BAR_CHART")) {
                return chartCreator.createStackedBarChart(chartData, true);
            } else if(chartType.equalsIgnoreCase("REPORT_LINE_CHART")) {
                return chartCreator.createLineChart(chartData, true);
            } else if (chartType.equalsIgnoreCase("REPORT_VBAR_CHART")) {
                return chartCreator.createBarChart(chartData, false, true);
            } else if (chartType.equalsIgnoreCase("REPORT_HBAR_CHART")) {
                return chartCreator.createBarChart(chartData, true, true);
            } else {
                throw new IllegalArgumentException("Invalid chart type: " + chartType);
            }

        } catch(Exception e) {
            log.info("PTReport: " + (isGroup ? "REPORT_GROUP_DUAL_ATTR_CHART" : "REPORT_DUAL_ATTR_CHART") + ": " + e.getMessage());
            log.error(e);
            ptError.setReportError("Failed to create chart: Contact Your Administrator");
            return null;
        }
    }

    private String getReportURL(String chosenReport) {
        QueryItem queryItem = (QueryItem)this.queryData;

        String queryType;
        String keyAttr = null;
        String keyValue = null;
        String linkTitle= null;
    	linkTitle = (String) getLocalParam("REPORT_TITLE");
        // build entire URL manually
        StringBuilder sb = new StringBuilder();
        int objectType = queryItem.getParent().getQueryObjectType();
        
        switch(objectType) {
        	case 17:
        	    queryType = "problemreport";
                keyAttr = "problem_number";
                keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        		if (linkTitle == null)
        			linkTitle = "CR Detail Report";
        	    break;
        	case 18:
        	    queryType = "taskreport";
                keyAttr = "task_number";
                keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        		if (linkTitle == null)
        			linkTitle = "Task Detail Report";
        	    break;
        	case 19:
        	    queryType = "objectreport";
        	    keyAttr = "cvid";
        	    keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
            	if ("".equals(keyValue)) keyValue = String.valueOf(queryItem.getCv());
        		if (linkTitle == null)
        			linkTitle = "Object Detail Report";
        		break;
        	default:
        		log.info("Invalid object type for report link: "+queryItem.getParent().getQueryObjectType());
        		return "#";
        }

        String database = queryItem.getOrCreateAttribute(keyAttr).getParent().getDatabase();

        sb.append(getServletUrl(false));
        sb.append("?");
        sb.append("ACTION_FLAG");
        sb.append("=");
        sb.append(queryType);

        String centralCrDatabase;
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        } else {
            centralCrDatabase = database;
        }
        sb.append("&");
        sb.append("database");
        sb.append("=");
        sb.append(PTUtility.urlEscape(StringUtils.convertChar(centralCrDatabase, "\\\\", "|")));
        if (objectType == 18 || objectType == 19){
        	sb.append("&");
            sb.append("QUERY_DBS");
        	sb.append("=");
        	sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
        	
        	sb.append("&");
            sb.append("from_db_path");
        	sb.append("=");
        	sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));        	
        }
        sb.append("&");
        sb.append("role");
        sb.append("=");
        sb.append(PTUtility.urlEscape(role));
        sb.append("&");
        sb.append("CHOSEN_REPORT");
        sb.append("=");
        sb.append(PTUtility.urlEscape(chosenReport));
        sb.append("&");
        sb.append("REPORT_TITLE");
        sb.append("=");
        sb.append(PTUtility.urlEscape(linkTitle));
        sb.append("&");
        sb.append(keyAttr);
        sb.append("=");
        sb.append(PTUtility.urlEscape(keyValue));
        
        
        
        if (userInfo.hasContextDatabase()) {
            sb.append("&");
            sb.append("context_database");
            sb.append("=");
            sb.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        sb.append("&user=" + userInfo.getUser());
        return sb.toString();
    }
    
    private String getRTFReportURL(String chosenReport) {
        QueryItem queryItem = (QueryItem)this.queryData;
        String queryType = null;
        String keyAttr =null;
        String linkTitle= null;
        linkTitle = (String) getLocalParam("REPORT_TITLE");

        StringBuilder sb = new StringBuilder();
        
        switch(queryItem.getParent().getQueryObjectType()) {
        	case 17:
        	    queryType = "problemreport";
                keyAttr = "problem_number";
        		if (linkTitle == null)
        			linkTitle = "CR Detail Report";
        	    break;
        	case 18:
        	    queryType = "taskreport";
                keyAttr = "task_number";
        		if (linkTitle == null)
        			linkTitle = "Task Detail Report";
        	    break;
        	case 19:
        	    queryType = "objectreport";
        	    keyAttr = "cvid";
        		if (linkTitle == null)
        			linkTitle = "Object Detail Report";
        		break;
        	default:
        }
        String database = queryItem.getOrCreateAttribute(keyAttr).getDatabase();

        sb.append(getServletUrl(false));
        sb.append("?");
        sb.append("ACTION_FLAG");
        sb.append("=");
        sb.append(queryType);

        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            database = PTUtility.getSystemData().getCentralCrDatabase();
        } 
        
        sb.append("&");
        sb.append("database");
        sb.append("=");
        sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));

        sb.append("&");
        sb.append("role");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(role));
        sb.append("&");
        sb.append("CHOSEN_REPORT");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(chosenReport));
        sb.append("&");
        sb.append("REPORT_TITLE");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(linkTitle));
        sb.append("&");
        sb.append(keyAttr);
        sb.append("=");
        String keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        sb.append(PTUtility.urlEscape(keyValue));

        return sb.toString();
    }

    private String GetModifyLink(String modifyPopup, String linkTargetFrame, String linkImage, String imagePrompt,
                        String keyAttr, String keyAttrForStatus, String attrName, String rFormType, boolean hasTransition,
                        boolean hasAttachment, String objectSource, String windowOptions, String formattedValue, String linkType) {

        String result = null;

        try {
            result = GetDetails(modifyPopup, linkTargetFrame, linkImage, imagePrompt, keyAttr, keyAttrForStatus, attrName, rFormType, hasTransition, hasAttachment, objectSource, (QueryItem)queryData, windowOptions, formattedValue, linkType);
            if(ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
        } catch(Exception e) {
            log.info("PTReport: GetModifyLink: " + e.getMessage());
            ptError.setReportError("Failed to Parse Attribute Template");
            return null;
        }
        return result;
    }

    private String GetDetails(String modifyPopup, String linkTargetFrame, String linkImage, String imagePrompt, 
                        String key_attr, String keyAttrForStatus, String attrName, String rformType, boolean hasTransition, 
                        boolean hasAttachment, String objectSource, QueryItem queryItem, String windowOptions, String formattedValue, String linkType) {
        try {
            String attrValue = formattedValue;
            String targetLink;
            String userLinkTarget = (String)getGlobalParam("user_report_link_target");
            String database = queryItem.getOrCreateAttribute(key_attr).getDatabase();
            
            try {
                if (ptDS.getAttributeEntry(attrName).webTypeEquals("CCM_DATE")) {
                    attrValue = queryItem.getOrCreateAttribute(attrName).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                }
            } catch (Exception e) {			
            	attrValue = formattedValue; // failing gracefully here, this shouldn't be an error
            }
            if (hasAttachment) {
                return GetAttachDetails(key_attr, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), PTUtility.getSystemData().getResourceString("alt00195"), linkImage, imagePrompt, database, linkType);
            }
            if (objectSource != null) {
                String tempCVID = queryItem.getOrCreateAttribute(key_attr).getValue();
                if (tempCVID.length() == 0) {
                    tempCVID = "" + queryItem.getCv();
                }
                return GetObjectSourceDetails(key_attr, objectSource, tempCVID, PTUtility.getSystemData().getResourceString("alt00196"), linkImage, imagePrompt, database, linkType, queryItem);
            }
            
            if (hasTransition) {
            	targetLink = ((("false".equals(userLinkTarget)) ?
            			("' + (top == self ? '_self' : '" + queryItem.getCv() + "') + '") :
            				("" + queryItem.getCv())));
                return GetTransDetails(key_attr, keyAttrForStatus, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), queryItem.getOrCreateAttribute(keyAttrForStatus).getValue(), modifyPopup, targetLink, PTUtility.getSystemData().getResourceString("java0249"), rformType, linkImage, imagePrompt, windowOptions, database, linkType);
            }
            
            targetLink = ((("false".equals(userLinkTarget)) ? 
            		("' + (top == self ? '_self' : '" + queryItem.getCv() + "') +'") :
            			("" + queryItem.getCv())));
            String cvid = queryItem.getOrCreateAttribute("cvid").getValue();
            if (cvid.length() == 0) {
                cvid = "" + queryItem.getCv();
            }
            
    		String mouseOverText = createMouseOverText(queryItem.getDatabase(), queryItem.getModifiableIn());

            return getAttrDetails(key_attr, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), modifyPopup, targetLink, mouseOverText, rformType, linkImage, imagePrompt, windowOptions, database, linkType, queryItem.getParent().getMerged(), queryItem.getParent().getQueryObjectType(), cvid);
        } catch (Exception e) {
            log.error("Failed to get attribute details.", e);
            ptError.setReportError("Failed to get attribute details.");
            return null;
        }
    }

    private String reportAllowModify() {
        QueryItem queryItem = (QueryItem)this.queryData;
        boolean hasTransitionAttr = getLocalParam("REPORT_TRANSITION") != null;
        String linkType = (String)getLocalParam("REPORT_LINK_SHOW");

        // Get the link attribute value
        int queryObjectType = queryItem.getParent().getQueryObjectType();

        switch(queryObjectType) {
            case 17:
                if(linkType == null)
                    linkType = (hasTransitionAttr) ? "crstatus" : "problem_number";
                break;

            case 19:
                if(linkType == null)
                    linkType = "cvid";
                break;

            case 18:
                if(linkType == null)
                    linkType = (hasTransitionAttr) ? "status" : "task_number";
                break;

            default:
                log.info("PTReport: REPORT_ALLOW_MODIFY: " + "Could not find correct report definition");
                ptError.setReportError("Could not find Correct Report Definition");
                return null;
        }
        
        return GetALink(queryItem, linkType, queryItem.getOrCreateAttribute(linkType).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT")));

    }

    private String getAttrValue(String attrName) {
        String result = null;

        if(attrName.equals("{BLANK}")) {
            result = "&nbsp;";
        } else if(attrName.equals("{LINE}")) {
            result = "<HR>";
        } else {
            QueryAttribute qAttr = ((QueryItem)queryData).getAttribute(attrName);
            if(qAttr != null)
                result = qAttr.getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
        }
        return result;
    }
}
