package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import org.apache.log4j.Logger;

// Builds the HTML and RTF hyperlinks used in report cells.
public class PTReport extends Wslet {
    private Object queryData;
    private String user;
    private String role;
    private UserInfo userInfo;
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();
    private PTError ptError;
    static final Logger log = Logger.getLogger(PTReport.class);

    private String reportCheckBox()
    {
        StringBuilder checkboxSB = new StringBuilder("");
        String checkboxLabel = (String) getLocalParam("REPORT_CHECKBOX");
        QueryItem item = (QueryItem) queryData;
        String statusAttr;
        // Change requests (object type 17) keep their state in "crstatus"
        switch (item.getParent().getQueryObjectType()) {
            case 17:
                statusAttr = "crstatus";
                break;
            default:
                statusAttr = "status";
                break;
        }
        String status = item.getOrCreateAttribute(statusAttr).getValue();
        checkboxSB.append("<INPUT TYPE=CHECKBOX NAME='bulkTrans' VALUE='");
        checkboxSB.append(htmlEscape(status));
        checkboxSB.append("|");
        checkboxSB.append(htmlEscape(String.valueOf(item.getCv())));
        checkboxSB.append("' OnClick='checkbox_onClick(this)'>");
        if (checkboxLabel != null) {
            if (checkboxLabel.equalsIgnoreCase("%status")) {
                checkboxSB.append(" ");
                checkboxSB.append(htmlEscape(status));
            } else {
                checkboxSB.append(" ");
                checkboxSB.append(checkboxLabel);
            }
        }
        return checkboxSB.toString();
    }

    private static String htmlEscape(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private String GetALink(QueryItem node, String dbPath, String baseLinkString, String itemID, boolean queryTimestampCheck, boolean queryRevCheck, String modifyAttr, String cscmParam, String reportAttr)
    {
    	String makeLink = null;
        try {
            String pReportTargetFrame = null;
            String pReportLinkImage = null;
            String pReportImagePrompt = null;
            String sWindowOptions = null;
            String linkType = null;
            String gmcKey = null;
            String taskStatus = null;

            pReportTargetFrame = (String) getLocalParam("REPORT_TARGET_FRAME");
            pReportLinkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            pReportImagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            sWindowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            linkType = (String) getLocalParam("REPORT_LINK_TYPE");

            if(sWindowOptions == null)
                sWindowOptions = ptDS.GetUserWindowOptions();

            int objectType = node.getParent().getQueryObjectType();
            switch(objectType){
                case 17: {
                    gmcKey = "problem_number";
                    taskStatus = "crstatus";
                    break;
                }
                case 18: {
                    gmcKey = "task_number";
                    taskStatus = "status";
                    break;
                }
                case 19: {
                    gmcKey = "cvid";
                    taskStatus = "status";
                    break;
                }
                default:{
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return null;
                }

            }

            if(reportAttr != null && reportAttr.length() > 0)
            {
                 makeLink = makeReportLink(reportAttr, baseLinkString, pReportTargetFrame, pReportLinkImage, pReportImagePrompt, sWindowOptions, linkType, objectType);
            }
            else
            {
                 makeLink = GetModifyLink(itemID, pReportTargetFrame, pReportLinkImage, pReportImagePrompt, gmcKey, taskStatus, dbPath, cscmParam, queryTimestampCheck, queryRevCheck, modifyAttr, sWindowOptions, baseLinkString, linkType);
            }

            if (ptError.isFatalError() == true) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
            return makeLink;
        }catch(Exception e){
            log.info("PTReport: GetALink(): REPORT_AUTO_ATTR_VALUE: "+ e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
        }
        return null;
    }


    private String GetObjectSourceDetails(
            String attrName, String linkText, String attrValue,
            String pImagePrompt, String pModifyImage, String pModifyImageAlt, String pDbPath, String outputFormat,
            QueryItem node)
    {

    	QueryAttribute attribute = node.getAttribute("type");
    	// Directories and projects have no source to download
    	if(attribute != null && (attribute.getValue().equals("dir")||attribute.getValue().equals("project")))
    	{
    		return "&nbsp;";
    	}

        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        linkSB.append(getServletUrl(true));
        linkSB.append("?");
        linkSB.append("ACTION_FLAG");
        linkSB.append("=object_show_form");
        linkSB.append("&");
        linkSB.append("TEMPLATE_FLAG");
        linkSB.append("=DownloadObject");
        linkSB.append("&");
        linkSB.append("RELATION_NAME");
        linkSB.append("=attachment");

        // Use CC database if running against CC server
        String useDb;
        if (ServiceLocator.getServerTypeService().isCentralServer())
            useDb = PTUtility.getSystemData().getCentralCrDatabase();
        else
            useDb = pDbPath;
        linkSB.append("&");
        linkSB.append("database");
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));

        String fromDbPath = ((QueryItem) queryData).getDatabase();
        linkSB.append("&");
        linkSB.append("from_db_path");
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(fromDbPath, "\\\\", "|")));
        linkSB.append("&");
        linkSB.append("role");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(role));
        else
            linkSB.append(PTUtility.urlEscape(role));
        linkSB.append("&");
        linkSB.append(attrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(attrValue));

        if(userInfo.hasContextDatabase())
        {
            linkSB.append("&");
            linkSB.append("context_database");
            linkSB.append("=");
            linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        linkSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        if (toRtf) {
            finalSB.append(linkSB);
        } else {
            finalSB.append("<A HREF=\"");
            finalSB.append(linkSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(linkSB);
            finalSB.append("', '");
            finalSB.append("related_obj");
            finalSB.append("', '");
            finalSB.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        if(pModifyImage == null)
        {
            if(!toRtf)
            {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"Download Object Source\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
        if (toRtf)
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        else
            return finalSB.toString();
    }


    private String GetAttachDetails(String attrName, String linkText, String attrValue, String pImagePrompt,
            String pModifyImage, String pModifyImageAlt, String pDbPath, String outputFormat)
    {
        StringBuilder hrefSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        hrefSB.append(getServletUrl(true));
        hrefSB.append("?");
        hrefSB.append("ACTION_FLAG");
        hrefSB.append("=object_show_form");
        hrefSB.append("&");
        hrefSB.append("TEMPLATE_FLAG");
        hrefSB.append("=DownloadAttachment");
        hrefSB.append("&");
        hrefSB.append("RELATION_NAME");
        hrefSB.append("=attachment");

		// Use CC database if running against CC server
		String useDb;
		if (ServiceLocator.getServerTypeService().isCentralServer())
			useDb = PTUtility.getSystemData().getCentralCrDatabase();
		else
			useDb = pDbPath;
        hrefSB.append("&");
        hrefSB.append("database");
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));
        hrefSB.append("&");
        hrefSB.append("from_db_path");
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(pDbPath, "\\\\", "|")));
        hrefSB.append("&");
        hrefSB.append("role");
        hrefSB.append("=");
        if (toRtf)
            hrefSB.append(PTUtility.rtfUrlEscape(role));
        else
            hrefSB.append(PTUtility.urlEscape(role));
        hrefSB.append("&");
        hrefSB.append(attrName);
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(attrValue));

        if(userInfo.hasContextDatabase())
        {
            hrefSB.append("&");
            hrefSB.append("context_database");
            hrefSB.append("=");
            hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        hrefSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        if (toRtf) {
            finalSB.append(hrefSB);
        } else {
            finalSB.append("<A HREF=\"");
            finalSB.append(hrefSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(hrefSB);
            finalSB.append("', '");
            finalSB.append("related_obj");
            finalSB.append("', '");
            finalSB.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        if(pModifyImage == null)
        {
            if(!toRtf) {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"View Attachment\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
        if (toRtf) {
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        }
        return finalSB.toString();

    }

    private String GetTransDetails(String firstAttrName, String secondAttrName, String linkText,
            String firstAttrValue, String secondAttrValue, String templateName, String pTargetFrame,
            String pImagePrompt, String action, String pModifyImage, String pModifyImageAlt, String winOptions,
            String pDatabase, String outputFormat) {
        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String targetFrame = "NoFrame";
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        //check on report hyperlinks to see if these should be turned on/off
        boolean standardReport = PTUtility.getSystemData().getCrstatusHyperlink();

        if (templateName != null && standardReport) {
        if (pTargetFrame != null)
            targetFrame = pTargetFrame;
        linkSB.append(getServletUrl(true));
        linkSB.append("?");
        linkSB.append("ACTION_FLAG");
        linkSB.append("=");
        linkSB.append(action);
        linkSB.append("&");
        linkSB.append("TEMPLATE_FLAG");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(templateName));
        else
            linkSB.append(PTUtility.urlEscape(templateName));

        // Use CC database if running against CC server
        String useDb;
        if (ServiceLocator.getServerTypeService().isCentralServer())
        	useDb = PTUtility.getSystemData().getCentralCrDatabase();
        else
        	useDb = pDatabase;
        linkSB.append("&");
        linkSB.append("database");
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));
        linkSB.append("&");
        linkSB.append("role");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(role));
        else
            linkSB.append(PTUtility.urlEscape(role));
        linkSB.append("&");
        linkSB.append(firstAttrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(firstAttrValue));
        linkSB.append("&");
        linkSB.append(secondAttrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(secondAttrValue));

        if(userInfo.hasContextDatabase())
        {
            linkSB.append("&");
            linkSB.append("context_database");
            linkSB.append("=");
            linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        linkSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        if (toRtf) {
            finalSB.append(linkSB);
        } else {
            finalSB.append("<A HREF=\"");
            finalSB.append(linkSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(linkSB);
            finalSB.append("', '");
            finalSB.append(targetFrame);
            finalSB.append("', '");
            finalSB.append(winOptions);
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        if(pModifyImage == null)
        {
            if(!toRtf) {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"View results\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
    }
    else {
        if (toRtf)
            finalSB.append(PTUtility.rtfUrlEscape( linkText));
        else
            finalSB.append(linkText);
    }
        if (toRtf && standardReport)
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        else
            return finalSB.toString();
    }


    private static String getDatabaseLabel(String database)
    {
        DatabaseEntry dbe = ServiceLocator.databaseInfoProvider().getDatabase(database);
    	if(dbe == null)
    		return database;
        return dbe.getLabel();
    }

    private String getAttrDetails(String attrName, String linkText, String attrValue, String templateName,
            String pTargetFrame, String pModifyImagePrompt, String action, String pModifyImage,
            String pModifyImageAlt, String winOptions, String pDbPath, String outputFormat,
            boolean showDbLabel, int fieldType, String cscmParam) {

        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String targetFrame = "NoFrame";
        String pTitle = "TITLE=\"" + pModifyImagePrompt + "\"";

        /*
        * Multi-Site support: central defect reports get no database label.
		*/
    	boolean isCentralReport = ServiceLocator.getServerTypeService().isCentralServer() && fieldType == 17;
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        if (templateName != null)
        {
        	if (pTargetFrame != null)
        		targetFrame = pTargetFrame;
        	linkSB.append(getServletUrl(true));
        	linkSB.append("?");
        	linkSB.append("ACTION_FLAG");
        	linkSB.append("=");
        	linkSB.append(action);
        	linkSB.append("&");
        	linkSB.append("TEMPLATE_FLAG");
        	linkSB.append("=");
      		if (toRtf)
		 		linkSB.append(PTUtility.rtfUrlEscape(templateName));
		 	else
         		linkSB.append(PTUtility.urlEscape(templateName));

        	// use central tables when running against a central server
        	String useDb = null;
        	if (ServiceLocator.getServerTypeService().isCentralServer())
        	{
        		useDb = PTUtility.getSystemData().getCentralCrDatabase();
        	}
        	else
        		useDb = pDbPath;

			linkSB.append("&");
			linkSB.append("database");
			linkSB.append("=");
			linkSB.append(PTUtility.urlEscape(
			   StringUtils.convertChar(useDb, "\\\\", "|")));

            if( fieldType == 18 || fieldType == 19 )
            {
                linkSB.append("&");
				linkSB.append("from_db_path");
				linkSB.append("=");
				linkSB.append(PTUtility.urlEscape(
				   StringUtils.convertChar(pDbPath, "\\\\", "|")));
            }

            linkSB.append("&");
			linkSB.append("role");
			linkSB.append("=");
		 	if (toRtf)
		 		linkSB.append(PTUtility.rtfUrlEscape( role));
		 	else
         		linkSB.append(PTUtility.urlEscape( role));

            linkSB.append("&");
			linkSB.append(attrName);
			linkSB.append("=");
			linkSB.append(PTUtility.urlEscape(attrValue));

            if( fieldType == 19 )
            {
            	if(((QueryItem) queryData).getAttribute("displayname") != null)
            	{
            		linkSB.append("&displayname=");
            		linkSB.append(PTUtility.urlEscape(((QueryItem) queryData).getAttribute("displayname").getValue()));
            	}
            	else if(((QueryItem) queryData).getAttribute("doors_object_path") != null)
            	{
            		linkSB.append("&displayname=");
            		linkSB.append(PTUtility.urlEscape(((QueryItem) queryData).getAttribute("doors_object_path").getValue()));
            	}
            }

            if(userInfo.hasContextDatabase())
            {
            	linkSB.append("&");
            	linkSB.append("context_database");
            	linkSB.append("=");
            	linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));

            }
			linkSB.append("&");
			linkSB.append("user");
			linkSB.append("=");
			if (toRtf)
				linkSB.append(PTUtility.rtfUrlEscape(user));
			else
				linkSB.append(PTUtility.urlEscape(user));

        if (toRtf) {
        	finalSB.append(linkSB);
        }
        else { // html report
        	finalSB.append("<A HREF=\"");
        	finalSB.append(linkSB);
        	finalSB.append("\" ");
        	finalSB.append("ONCLICK=\"window.open('");
        	finalSB.append(linkSB);
        	finalSB.append("', '");
        	finalSB.append(targetFrame);
        	finalSB.append("', '");
        	finalSB.append(winOptions);
        	finalSB.append("').focus(); return false;\" ");

        	finalSB.append(pTitle);
        	finalSB.append(">");

        }
        	if(pModifyImage == null)
        	{
        		if(!toRtf) {
        			finalSB.append(linkText);

        			//Add database label...
        			if (showDbLabel && !isCentralReport) {
        				finalSB.append(" ");
        				String dbLabelSpec = PTUtility.getSystemData().getResourceString("java0608",
        						getDatabaseLabel(pDbPath));
        				finalSB.append(dbLabelSpec);
        			}

        			finalSB.append("</A>");
        		}
        	}
        	else if(pModifyImageAlt == null)
        	{
        		finalSB.append("<IMG SRC=\"");
        		finalSB.append(PTUtility.getPTImages());
        		finalSB.append(pModifyImage);
        		finalSB.append("\" BORDER=0 ALT=\"View results\">");
        		finalSB.append("</A>");
        	}
        	else
        	{
        		finalSB.append("<IMG SRC=\"");
        		finalSB.append(PTUtility.getPTImages());
        		finalSB.append(pModifyImage);
        		finalSB.append("\" BORDER=0 ALT=\"");
        		finalSB.append(pModifyImageAlt);
        		finalSB.append("\">");
        		finalSB.append("</A>");

        	}

        } else {

        	finalSB.append(linkText);
        	//Add database label...
        	if (showDbLabel && !isCentralReport) {
        		finalSB.append(" ");
        		String dbLabelSpec = PTUtility.getSystemData().getResourceString("java0608",
        				getDatabaseLabel(pDbPath));
        		finalSB.append(dbLabelSpec);
        	}

        }

        if(!toRtf)
        {
        	if (fieldType == 18)
        		finalSB.append(createCSCMLink(cscmParam, pDbPath, false));
        	else if (fieldType == 19)
        		finalSB.append(createCSCMLink(cscmParam, pDbPath, true));
            return finalSB.toString();
        }
        StringBuilder sbValue = new StringBuilder(linkText);
	 	if (!isCentralReport) {
	 		sbValue.append(" ").append(PTUtility.getSystemData().getResourceString("java0608", getDatabaseLabel(pDbPath)));
	 	}
		return ReportMgrRtf.convertToRTF( finalSB.toString(), sbValue.toString() );
    }

    private String getServletUrl(boolean ptWeb) {
        String servletUrl =
            ptWeb?PTUtility.getPTweb():PTUtility.getPTaction();
        String generatedLinks =
            PTUtility.getSystemData().GetGeneratedLinks();
        if ("relative".equalsIgnoreCase(generatedLinks)) {
            String ptOutputFormat =
                ((QueryItem)queryData).getParent().getReportFormat();
            if (!"HTML".equalsIgnoreCase(ptOutputFormat)) {
                servletUrl = PTUtility.getBaseUrl() + (ptWeb?PTUtility.getRelativePTweb():
                        PTUtility.getRelativePTAction());
            }
        }
        return servletUrl;
    }

}
