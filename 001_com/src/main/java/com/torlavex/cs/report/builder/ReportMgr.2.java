package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

public class ReportMgr extends XmlMgrBase implements Comparator
{
	// Gets the report data of a home page's relationship report; empty when the home page or its content is missing
	public String getCSReportDataForHomePageRelReport(UserInfo userInfo, String homePageName, boolean guestMode, String relReportName, PTError error)
       {
          String sHomePageRelReportContent = "";
          HomePage homePage = null;
          HomePages homePages = LdapCacheService.getHomePages(userInfo, guestMode, true);
          try
          {
             homePage = homePages.getHomePage(homePageName);
          }
          catch (UnknownHomePageException e)
          {
             // An unknown home page gives the same empty result as a missing one instead of
             // raising an error.
             return sHomePageRelReportContent;
          }
       
          // A null home page is handled like an unknown one.
          if (homePage != null)
          {
             String sAdhocRelRptXmlContent = homePage.getConfigFile().GetRelReportEntry(relReportName).getAdhocRelRptXmlContent();
      
             // Null or empty ad hoc content skips report generation and leaves the result empty.
             if (sAdhocRelRptXmlContent != null && sAdhocRelRptXmlContent.length() > 0) 
             {
                sHomePageRelReportContent = GetCSReportData(sAdhocRelRptXmlContent, error, true);
             }
          }   
          return sHomePageRelReportContent;
       }
	// Builds the default script of the main report for the relationship report format
       private String getCSReportDataForNewRelFormat()
       {
          StringBuilder sScript = new StringBuilder("");
          //=====[MAIN_REPORT]=====
          sScript.append("var ").append("MAIN_REPORT").append(" = new Object(); //").append("MAIN_REPORT").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".type = ").append("\"").append("CHANGE_REQUEST").append("\"; //").append("TYPE").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".format = ").append("\"").append("HTML").append("\"; //").append("FORMAT").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".title = ").append("\"").append("").append("\"; //").append("TITLE").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".items_per_page = ").append("20").append("; //").append("ITEMS_PER_PAGE").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".page = ").append("true").append("; //").append("PAGE").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".reload = ").append("true").append("; //").append("RELOAD").append(PTUtility.Line_Separator);  
    
          // The query limit is read from system data on every call, while the string limit below
          // is a fixed 30000.
          sScript.append("MAIN_REPORT").append(".query_limit = ").append(PTUtility.getSystemData().GetMaxQuery()).append("; //").append("QUERY_LIMIT").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".string_limit = ").append("30000").append("; //").append("STRING_LIMIT").append(PTUtility.Line_Separator); 
    
          // The query string goes out empty inside an unescape call, so any value put there must
          // be in escaped form for the script to decode it.
          sScript.append("MAIN_REPORT").append(".query_string = ").append("unescape(\"").append("").append("\"); //").append("QUERY_STRING").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".use_attr = ").append("true").append("; //").append("USE_ATTR").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".use_header = ").append("true").append("; //").append("USE_HEADER").append(PTUtility.Line_Separator); 
            
          // header_template must be created before the six lines below set its fields, or the
          // script fails when assigning properties on an undefined object.
          sScript.append("MAIN_REPORT").append(".header_template = new Object(); //").append("HEADER_TEMPLATE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_title = ").append("true").append("; //").append("USE_TITLE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_count = ").append("true").append("; //").append("USE_COUNT").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_date = ").append("false").append("; //").append("USE_DATE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_report_name = ").append("false").append("; //").append("USE_REPORT_NAME").append(PTUtility.Line_Separator);    
          sScript.append("MAIN_REPORT").append(".header_template.use_query_name = ").append("true").append("; //").append("USE_QUERY_NAME").append(PTUtility.Line_Separator);   
          sScript.append("MAIN_REPORT").append(".header_template.use_query_string = ").append("true").append("; //").append("USE_QUERY_STRING").append(PTUtility.Line_Separator);            
          
          // The footer template starts with no fields.
          sScript.append("MAIN_REPORT").append(".footer_template = new Object(); //").append("FOOTER_TEMPLATE").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".use_footer = ").append("true").append("; //").append("USE_FOOTER").append(PTUtility.Line_Separator); 
    
    
          // Sub-reports start as an empty array for the client to fill.
          sScript.append("MAIN_REPORT").append(".sub_reports = new Array(); //").append("SUB_REPORTS").append(PTUtility.Line_Separator);       
           return sScript.toString();
       }
}
