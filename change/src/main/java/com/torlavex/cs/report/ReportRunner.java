package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StopWatch;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Runs one report for a LongRequest. The constructor resolves the user and the databases. run()
 * queries every database, merges, converts user names, sorts, and either renders the report into
 * the user's wsfiles directory or, when runQueryOnly is set, leaves the data in getQueryData().
 * Failures are recorded on the PTError rather than thrown, and a "_lck" file marks completion when
 * a file is written.
 */
public class ReportRunner implements Runnable
{
   final static Logger log = Logger.getLogger(ReportRunner.class);

   private String reportFileName;
   private String reportName;
   private String reportType;
   private String token;
   private String timestamp;
   private String reportQueryString;
   private String reportEmptyString;
   private String reportNoMainFile;
   private String homePageName;

   private Vector dbs;

   private int reportConfigType;
   private int queryConfigType;

   private UserInfo uInfo;
   private RequestParameters reqParams;
   private PTError ptError;
   private QueryData topQueryData;
   private CV[]      cvs;
   /**
    * Read for INCREMENT_SIZE and CVID_LIST. When it is non-null, the query's last-run date is not
    * updated.
    */
   private Hashtable incremental;

   private volatile boolean  saveReport;
   private boolean  reportNoMain;
   private boolean  sortAttrsOnly;
   private boolean  noSorting;
   private boolean  runQueryOnly;
   private volatile String   noResultsTemplate;
   private String originalQueryString;
   private boolean isAdhocRelRpt;

   private String maxQueryTemplate;

   private final LongRequest request;

   private static final Logger LOG = Logger.getLogger(ReportRunner.class);
   /**
    * Default constructor.
    * Inputs:-
    *        reportName        - report name
    *        reportType        - report file type
    *        reqParams         - request parameter list
    *        ptError           - Framework Error Object
    *        request           - The long request
    */
   public ReportRunner(String  reportName,
                       String  reportType,
                       RequestParameters  reqParams,
                       PTError ptError,
                       LongRequest request) {

      // Query-only and saving. The caller's PTError collects the errors, so the caller can inspect
      // them after run().
      this(null,
           reportName,
           reportType,
           reqParams,
           false, //sortAttrsOnly
           null,  //cvs
           true,  //saveReport
           null,  //incremental
           reqParams.getParameter("token"), //token
           null,  //reportQueryString
           false, //reportNoMain
           null,  //reportEmptyString
           null,  //reportNoMainFile
           false, //noSorting
           ptError,
           true,  //run report query only
           request,
           null); //homePageName
   }

   /**
    * Another constructor.
    * Inputs:-
    *        reportFileName    - report file Name
    *        reportName        - report name
    *        reportType        - report file type
    *        reqParams         - request parameter list
    *        sortAttrsOnly     - returns sorting information of all items and there associated
    *        request           - The long request
    */
   public ReportRunner(String  reportFileName,
                       String  reportName,
                       String  reportType,
                       RequestParameters  reqParams,
                       boolean sortAttrsOnly,
                       LongRequest request){

      this(reportFileName,
           reportName,
           reportType,
           reqParams,
           sortAttrsOnly,
           null,  //cvs
           false, //saveReport
           null,  //incremental
           reqParams.getParameter("token"), //token
           null,  //reportQueryString
           false, //reportNoMain
           null,  //reportEmptyString
           null,  //reportNoMainFile
           false, //noSorting
           new PTError(),
           false, //run report query only
           request,
           null); //homePageName
   }

   /**
    * Constructor used for build CR summary report
    * Inputs:-
    *        reportFileName    - report file Name
    *        reportName        - report name
    *        reportType        - report file type
    *        reqParams         - request parameter list
    *        cvs               - CV list to report on
    *        saveReport        - whether the report is saved
    *        incremental       - incremental update data
    *        request           - The long request
    *        sortable          - whether the top level data is sorted
    */
   public ReportRunner(String  reportFileName,
                       String  reportName,
                       String  reportType,
                       RequestParameters  reqParams,
                       CV[]            cvs,
                       boolean saveReport,
                       Hashtable incremental, LongRequest request, boolean sortable) {

      // noSorting is the inverse of sortable.
      this(reportFileName,
           reportName,
           reportType,
           reqParams,
           false, //sortAttrsOnly
           cvs,
           saveReport,
           incremental,
           reqParams.getParameter("token"), //token
           null,  //reportQueryString
           false, //reportNoMain
           null,  //reportEmptyString
           null,  //reportNoMainFile
           !sortable, //noSorting
           new PTError(),
           false, //run report query only
           request,
           null); //homePageName
   }

   /**
    * Constructor used for home page reports.
    *       reportName -        report name
    *       homePageName -      homepage name
    *       reqParams  -        request parameter list
    *       Inputs: token
    */
   public ReportRunner(String token, String  reportName, String  homePageName, LongRequest request, RequestParameters reqParams)
   {
      // reportType is null here, which holds only while runQueryOnly stays true. Writing a report
      // file reads reportType.
      this(null,
           reportName,
           null, //reportType
           reqParams,
           false, //sortAttrsOnly
           null,  //cvs
           false, //saveReport
           null,  //incremental
           token,
           null,  //reportQueryString
           false, //reportNoMain
           null,  //reportEmptyString
           null,  //reportNoMainFile
           false, //noSorting
           new PTError(),
           true,  //run report query only
           request,
           homePageName);
   }

   /**
    * Default constructor.
    * Inputs:-
    *        reportFileName    - report file Name
    *        reportName        - report name
    *        reportType        - report file type
    *        reqParams         - request parameter list
    *        request           - The long request
    */
   public ReportRunner(String  reportFileName,
                       String  reportName,
                       String  reportType,
                       RequestParameters  reqParams,
                       LongRequest request) {

      this(reportFileName,
           reportName,
           reportType,
           reqParams,
           false,  //sortAttrsOnly
           null,   //cvs
           true,   //saveReport
           null,   //incremental
           reqParams.getParameter("token"), //token
           null,   //reportQueryString
           false,  //reportNoMain
           null,   //reportEmptyString
           null,   //reportNoMainFile
           false,  //noSorting
           new PTError(),
           false,  //run report query only
           request,
           null);  //homePageName
   }

   /**
    * Constructor used for incremental updates and for building empty report templates.
    * Inputs:-
    *        reportFileName  - report file name
    *        reportName      - report name
    *        reportType      - report file type
    *        reqParams       - request parameter list
    *        reportQueryString        - report query string
    *        reportNoMain    - whether the report is built without its main template
    *        reportEmptyString - text written to the report when there are no results
    *        reportNoMainFile - main template name to use
    *        cvs             - CV list to report on
    *        saveReport      - whether the report is saved
    *        request         - The long request
    */
    public ReportRunner(
    String      reportFileName,
    String      reportName,
    String      reportType,
    RequestParameters  reqParams,
    String      reportQueryString,
    boolean     reportNoMain,
    String      reportEmptyString,
    String      reportNoMainFile,
    CV[]        cvs,
    boolean     saveReport,
    LongRequest request
    ) {
        this(reportFileName,
             reportName,
             reportType,
             reqParams,
             false, //sortAttrsOnly
             cvs,
             saveReport,
             null,  //incremental
             reqParams.getParameter("token"), //token
             reportQueryString,
             reportNoMain,
             reportEmptyString,
             reportNoMainFile,
             false, //noSorting
             new PTError(),
             false, //run report query only
             request,
             null); // homepage
    }


   /**
    * All public constructors delegate here. request must be non-null, and reqParams is read
    * without a null check at several points. The token must resolve to an active user, or the
    * CcmApiException is rethrown as a RuntimeException. Databases are fixed here, in the order
    * QUERY_DBS parameter, query entry, report base type.
    */
   private ReportRunner(String reportFileName,
                        String reportName,
                        String reportType,
                        RequestParameters reqParams,
                        boolean sortAttrsOnly,
                        CV[] cvs,
                        boolean saveReport,
                        Hashtable incremental,
                        String token,
                        String reportQueryString,
                        boolean reportNoMain,
                        String reportEmptyString,
                        String reportNoMainFile,
                        boolean noSorting,
                        PTError ptError,
                        boolean runQueryOnly,
                        LongRequest request,
                        String homePageName)
   {

      if (request == null)
         throw new NullPointerException("missing long request");

      this.token = token;
      try
      {
         final CcmApi api = new CcmApi();
         this.uInfo = api.GetActiveUserInfo(this.token);
         // The final field is assigned inside the try. On failure the constructor throws, so no
         // instance is left without it.
         this.request = request;
      }
      catch (CcmApiException cae)
      {
         log.info("User is not defined: " + cae.getMessage());
         throw new RuntimeException(cae.getMessage(), cae);
      }

      topQueryData = null;
      this.saveReport = saveReport;

      this.ptError = ptError;
      this.reportFileName = reportFileName;
      // A null name falls back to CHOSEN_REPORT, and every lookup below uses the resolved name.
      this.reportName = reportName == null ? reqParams.getParameter("CHOSEN_REPORT") : reportName;
      this.reportType = reportType;
      this.reqParams = reqParams;
      this.incremental = incremental;
      this.cvs         = cvs;
      this.reportQueryString = reportQueryString;
      this.reportNoMain = reportNoMain;
      this.reportEmptyString = reportEmptyString;
      this.reportNoMainFile = reportNoMainFile;
      this.sortAttrsOnly = sortAttrsOnly;
      this.noSorting   = noSorting;
      this.runQueryOnly = runQueryOnly;

      this.homePageName = homePageName;

      timestamp = (this.reqParams != null) ? this.reqParams.getParameter("timestamp") : null;

      //if the report is an adhoc report
      String val = this.reqParams.getParameter("ADHOC_REL_REPORT");
      if (val != null && "true".equals(val)) {
         isAdhocRelRpt = true;
      } else {
         isAdhocRelRpt = false;
      }

      if (timestamp == null) {
         // Without a timestamp parameter, the configuration load time is used.
         timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
      }

      String rctString = (this.reqParams != null) ? this.reqParams.getParameter("REPORT_CONFIG_TYPE") : null;
      if (rctString == null) {
         reportConfigType = 0;
      } else {
         // A non-numeric REPORT_CONFIG_TYPE throws NumberFormatException out of the constructor.
         // QUERY_CONFIG_TYPE behaves the same.
         reportConfigType = (this.reqParams != null) ? Integer.parseInt(rctString) : 0;
      }

      String qctString = (this.reqParams != null) ? this.reqParams.getParameter("QUERY_CONFIG_TYPE") : null;
      if (qctString == null) {
         //by default, query config type is the same as report config type
         queryConfigType = reportConfigType;
      } else {
         queryConfigType = (this.reqParams != null) ? Integer.parseInt(qctString) : 0;
      }

      // Support multiple database connection for ccm report.
      ConfigEntry cr = getReportEntry(this.reportName);
      // cr is dereferenced without a check, so a report name that does not resolve ends the
      // constructor with an exception.
      ConfigEntry cq = getQueryEntry(cr.GetQuery());
      dbs = new Vector();

      // QUERY_DBS is a ';'-separated list. For example, "db1;;db2" yields two databases, because
      // StringTokenizer skips empty tokens. An empty value yields none, so the fallbacks below
      // apply.
      String query_dbs = this.reqParams.getParameter("QUERY_DBS");
      if(query_dbs != null){
        StringTokenizer st = new StringTokenizer(query_dbs, ";");
        while (st.hasMoreTokens()){
            dbs.addElement(st.nextToken());
         }
      }

      // The query entry's databases are used only when no explicit list was given.
      if (dbs.isEmpty() && cq != null)
         dbs.addAll(cq.getDatabases());
      if (dbs.isEmpty()) {
         try {
            int type = cr.GetRelReportBaseType();
            // When neither QUERY_DBS nor the query entry names a database, the base type decides.
            // Types 18 and 19 use the context database, and all others use the user's database.
            if( type == 18 || type == 19 ) {
               if (type == 18) {
                  dbs.add(uInfo.getContextDatabase());
               } else {
                  // For base type 19, an attachment query on a central server uses the user's own
                  // database. Every other case uses the context database.
                  String qryStr = isAttachmentReportOrQuery(cr) ? (ServiceLocator.getServerTypeService().isCentralServer() ? uInfo.getDatabase() : uInfo.getContextDatabase()) : uInfo.getContextDatabase();
                  dbs.add(qryStr);
               }
            } else {
               dbs.add(uInfo.getDatabase());
            }
         } catch (Exception e) {
            log.warn("Unknown report '"+this.reportName+"'. Assuming it returns CRs.", e);
            dbs.add(uInfo.getDatabase());
         }
      }
   }

   /**
    * Outputs:
    *        true  - save list of reports on the project or CM object
    *        false - Do not save list of reports on the project or CM object
    */
   public void setSaveReport(boolean b)
   {
      saveReport = b;
   }
   /**
    * With no max-query template, max-query errors take the error-file path in run().
    */
   public void setMaxQueryTemplate(String mqt)
   {
      if(mqt == null)  log.info("ReportRunner: maxQueryTemplate is not set... ");
      maxQueryTemplate=mqt;
   }

   /**
    * When set, empty or fatal results render this template instead of the error template.
    * performJavaQuery also returns empty-results data only when it is set.
    */
   public void setEmptyResultsTemplate(String t)
   {
      noResultsTemplate = t;
   }

   public void setRunQueryOnly(boolean b)
   {
      runQueryOnly = b;
   }

   //--------------------------------------------------------------------------
   // Interface Methods
   //--------------------------------------------------------------------------

   /**
    * Runs queryReport Action
    */
   public void run()
   {
      final StopWatch watch = new StopWatch();

      Profiler.logBegin(token, 1, "ReportRunner.run");
      final int level = 1;
      try
      {
         PTUtility.startProfile();
         PTUtility.printProfile("Building a report...", level);

         //------------------------------------------------------------------------------------
         // Run the query to build the report
         // Runs queryReportAction
         //------------------------------------------------------------------------------------
         PTUtility.printProfile("Begin queryReportAction...", level);
         watch.reset();
         Profiler.logBegin(token, 1, "queryReportAction");
         try {
            queryReportAction();
         } finally {
            Profiler.logEnd(token);
         }
         PTUtility.printProfile("End queryReportAction: "+watch.read(), level);

         if (runQueryOnly == false)
         {
            //=================================================================================
            //  Check query results for an error that will result in blocking the report
            //=================================================================================

            String reportFile = PTUtility.getWsfilesDir(uInfo.getUser()) + reportFileName;

            // Template precedence: empty or fatal results with a no-results template, or a
            // max-query error with a max-query template, render that template. The next branch
            // writes an error file, and the last saves the report.
            if (((ptError.isEmptyResults() ||
                  ptError.isFatalError()  ) && noResultsTemplate != null) ||
               (ptError.isMaxQueryError() && maxQueryTemplate != null))
            {
               OutputStreamWriter ds =
                   new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8");
               try
               {
                  // The flag and message are read before ClearError, which discards them.
                  // loadTemplate then hands the cleared ptError to the template.
                  boolean ptError_isMaxQueryError=false;
                  String  ptErrorMessage="";
                  ptError_isMaxQueryError=ptError.isMaxQueryError();
                  ptErrorMessage = ptError.getMessage();
                  ptError.ClearError();
                  Hashtable h = new Hashtable();
                  h.put("token", uInfo.getToken());
                  h.put("role", uInfo.getRole());
                  // This second "token" entry replaces the first, so the template sees this
                  // runner's token.
                  h.put("token", token);
                  h.put("timestamp", timestamp);
                  h.put("user",  uInfo.getUser());
                  h.put("database", uInfo.getDatabase());
                  if (ptError_isMaxQueryError)
                  {
                     h.put("maxQueryMessage", ptErrorMessage);
                     log.error("ReportRunner(run): maxqueryerror");
                     String file = PTUtility.getSystemData().getTemplateFile(maxQueryTemplate,uInfo.getRole());
                     loadTemplate(h, file, ds);
                  }
                  else
                  {
                     String file = PTUtility.getSystemData().getTemplateFile(noResultsTemplate,uInfo.getRole());
                     loadTemplate(h, file, ds);
                  }
               }
               finally
               {
                  ds.flush();
                  ds.close();
               }
               // The lock value false marks a rendered outcome. The error-file branch writes true.
               buildLockFile(PTUtility.getWsfilesDir(uInfo.getUser()) + reportFileName+"_lck", false);
            }
            else if (ptError.isEmptyResults() ||
                     ptError.isFatalError() ||
                     ptError.isMaxQueryError() ||
                     ptError.isSyntaxError())
            {
               //=================================================================================
               //  Build a report error file
               //=================================================================================

               OutputStreamWriter ds;
               String errorState = "";
               // This encoding will handle all charaters
               ds = new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8");
               // A non-empty reportEmptyString replaces the error template for every error except
               // max-query.
               if (reportEmptyString != null && reportEmptyString.length() > 0 &&
                   !ptError.isMaxQueryError())
                  ds.write(reportEmptyString);
               else
               {
                  String isError = Boolean.toString(ptError.isSyntaxError() ||
                                                           ptError.isFatalError());

                  // Falls back to reportQueryString when performJavaQuery stopped before capturing
                  // the original query.
                  String reportQueryStr = originalQueryString == null ? reportQueryString:originalQueryString;
                  errorState = ptError.getReportErrorMessage(reportQueryStr);

                  // even though the report may be an attr report
                  // there are no results, so empty string message
                  // is fine
                  if (ptError.isEmptyResults()) {
                     // For empty results the first message replaces the composed report error
                     // message.
                     errorState = ptError.getFirstMessage();
                  }

                  loadReportErrorTemplate(errorState, reqParams.getParameter("TEMPLATE_FLAG"),
                                          uInfo.getRole(), ds, isError);
               }

               ds.flush();
               ds.close();

               // The request is flagged and notified before the lock file is written, so the lock
               // file is the last step.
               request.setReportError(true);
               request.notifyToReportInfo();
               buildLockFile(PTUtility.getWsfilesDir(uInfo.getUser()) + reportFileName+"_lck", true);
            }
            else
            {
               //=================================================================================
               //  Save the report
               //=================================================================================

               if (saveReport &&
                   PTUtility.getSystemData().isUserSavingOfReportsEnabled())
               {
                  ResultsMetadata resultsMetadata =
                         new ResultsMetadata(
                                  reportFileName,
                                  reportName,
                                  reportType,
                                  PTUtility.getTrapezeWsfilesDir(uInfo.getUser()),
                                  DateUtils.fileNameDateStamp(PTUtility.getSystemData().GetReportsFormat()),
                                  new Date()
                               );

                  ResultsMetadataAccessor.forUser(uInfo.getUser()).addMetadata(resultsMetadata, token, ptError);
               }
               // sortAttrsOnly runs write no report file, so no lock file is written for them.
               if (!sortAttrsOnly)
               {
                  //=================================================================================
                  //  Write '_lck' filename if everything was OK
                  //=================================================================================
                  buildLockFile(PTUtility.getWsfilesDir(uInfo.getUser()) + reportFileName+"_lck", false);
               }
            }
         } else { //if query only, ie. not generate report file
            if (ptError.isEmptyResults() || ptError.isFatalError() ||
                ptError.isMaxQueryError() ||
                ptError.isSyntaxError())
            {
               // In query-only mode errors are stored on the query data. An empty QueryData is
               // created when the query returned none, so getQueryData() is non-null here.
               final String reportQueryStr = originalQueryString == null ? reportQueryString:originalQueryString;

               if (topQueryData == null) topQueryData = new QueryData();
               String queryError = ptError.getReportErrorMessage(reportQueryStr);
               // even though the report may be an attr report
               // there are no results, so empty string message
               // is fine
               if (ptError.isEmptyResults()) {
                  queryError = ptError.getFirstMessage();
               }
               topQueryData.setQueryErrorMessage(queryError);
               topQueryData.setQueryError(ptError.getErrorCode());
            }
         }

         PTUtility.printProfile("Done building a report...", level);
         PTUtility.saveProfile();

      }
      catch (CanceledSessionRequestException e)
      {
         // The exception message is used as a resource key.
         ptError.setReportError(PTUtility.getSystemData().getResourceString(e.getMessage())); //i18n_message
      }
      catch (Exception e)
      {
         log.info("Failed to Build Report: " + e.getMessage());
         log.error(e);      
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0058")); //i18n_message
      }
      finally {
         // Ends the profiling section begun at the top of run().
         Profiler.logEnd(token);
         // Reset the adhoc rel report
         if (isAdhocRelRpt) {
            // Uses the flag as performJavaQuery may have changed it, not the constructor's value.
            PTUtility.getSystemData().removeRelReportEntry(this.reportName);
         }
      }
   }

   /**
    * Returns query data object.
    */
   public QueryData getQueryData() { return topQueryData; }

   /**
    * Returns null when no data exists or the lookup fails.
    */
   public CV[] getCVIDList(){
      try {
         if (topQueryData == null) {
            return null;
         }
         return topQueryData.getCVIDList(true);
      } catch (Exception e){
         log.debug("getCVIDList(): Error");
         if(log.isDebugEnabled()) log.error(e);
         return null;
      }
   }

   /**
    * Returns incremental object.
    */
   public Map<String,String> getIncremental() { return incremental; }

   /**
    * Returns the original query string for the query
    */
   public String getOriginalQueryString() { return originalQueryString; }

   /**
    * Returns whether the ReportRunner has a fatal error
    */
   public boolean hasFatalError() { return ptError.isFatalError(); }

   /**
    * Writes the query data to file in XML format
    * @param fileName the file to write the xml to
    * @param changeDbs the change databases passed to the xml writer
    * @throws UnsupportedEncodingException
    * @throws FileNotFoundException
    * @throws IOException
    */
   public void writeXmlDataToFile(String fileName, List<String> changeDbs)
     throws UnsupportedEncodingException,
     FileNotFoundException,
     IOException
   {
      // Set the offline databases
      topQueryData.setOfflineDatabase(ptError.getOfflineDatabases());
      // topQueryData must be non-null, meaning run() produced data.
      OutputStreamWriter ds =
          new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
      topQueryData.toXml(changeDbs, ds);
      ds.flush();
      ds.close();
   }

   /**
    * Returns the message of the error
    */
   public String getMessage() {
      return ptError.getMessage();
   }

   /**
    * Returns list of databases that appear in the databases parameter
    * passed in to the to ReportRunner that were offline and Could not
    * be queried.
    */
   public List<String> getOfflineDatabases() {
      return ptError.getOfflineDatabases();
   }

   //--------------------------------------------------------------------------
   // Private Methods
   //--------------------------------------------------------------------------

   /**
    * Returns the report's main template name
    * @param cEntry - the report config entry
    * @return - the report's main template name
    */
   private String getMainTemplate(ConfigEntry cEntry) {
      String mainTemplate = null;

      // With reportNoMain, an explicit reportNoMainFile wins, otherwise
      // "sub_report_no_main_rpt.html" is used. Without it, the entry's main template is used.
      if (reportNoMain) {
         if (reportNoMainFile != null && reportNoMainFile.length() > 0) {
            mainTemplate = reportNoMainFile;
         }
         else {
            mainTemplate = "sub_report_no_main_rpt.html";
         }
      }
      else {
         mainTemplate = cEntry.GetMainTemplate();
      }
      return mainTemplate;
   }

    /**
     * Runs the query, converts user names, sorts the data and writes the report file.
     * @throws Exception if errors occur
     */
    private void queryReportAction() throws Exception {
      PTUtility.printMemoryUsage("Before queryReportAction");
      final StopWatch w = new StopWatch();

      //=====================================================================================
      //  Execute Query Java class or translate CCM Query String
      //=====================================================================================
      Profiler.logBegin(token, 1, "performJavaQuery");
      try {
         PTUtility.printProfile("Start performJavaQuery()...", 1);
         w.reset();

         // Canceling here leaves topQueryData null.
         if (request.isCanceled())
            return;

         topQueryData = performJavaQuery();

         PTUtility.printProfile("Done performJavaQuery(): "+w.read(), 1);

         // performJavaQuery has already recorded why it returned null; the extra message is added
         // only under debug logging.
         if (topQueryData == null) {
            if (log.isDebugEnabled()) {
               ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0059"));
            }
            return;
         } else if (ptError.isFatalError()) {
            ptError.setReportError(PTUtility.getSystemData().getResourceString("java0060"));
            return;
         }
      } catch (Exception e) {
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0058"));
         throw e;
      } finally {
         Profiler.logEnd(token);
      }

      //=====================================================================================
      //  Replace all usernames in the query data with displayname values.
      //=====================================================================================
      try
      {
         if (request.isCanceled())
            return;

         // User names stay as stored for sortAttrsOnly runs.
         if(!sortAttrsOnly){
            w.reset();
            PTUtility.printProfile("Start username replacement.", 1);
            Profiler.logBegin(token, 1, "convertUserNames");
            try
            {
               convertUserNames(topQueryData);
            }
            finally
            {
               Profiler.logEnd(token);
            }
            PTUtility.printProfile("End usename replacement: " + w.read(), 1);
         }
      } catch (Exception e) {
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0061"));
         throw e;
      }

      //=====================================================================================
      //  Sort the  data
      //=====================================================================================
      try {
         w.reset();
         Profiler.logBegin(token, 1, "sorting query results");
         try {
            // With noSorting the top-level order is kept as returned, and only associated data is
            // sorted.
            if (noSorting) {
               PTUtility.printProfile("Start sorting (child data only)...", 1);
               childrenSort(topQueryData);
            } else {
               PTUtility.printProfile("Start sorting...", 1);
               sort(topQueryData);
            }
            PTUtility.printProfile("Done sorting: "+w.read(), 1);
            // This runs on both paths, so after sort() the associated data is sorted a second
            // time.
            childrenSort(topQueryData);
         } finally {
            Profiler.logEnd(token);
         }
         if (ptError.isFatalError()) {
            ptError.setReportError(PTUtility.getSystemData().getResourceString("java0061"));
            return;
         }
      } catch (Exception e) {
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0061"));
         throw e;
      }

      //=====================================================================================
      // If sortAttrsOnly or runQueryOnly, return
      //=====================================================================================

      if (!runQueryOnly && !sortAttrsOnly) {

         //=====================================================================================
         //  Get main template to use.
         //=====================================================================================
         OutputStreamWriter ds = null;
         try {

            // Cancel report processing if the request was canceled.
            if (request.isCanceled())
               return;

            // getConfigEntry may set a fatal error itself. A null entry returns without any
            // further message.
            ConfigEntry cEntry = topQueryData.getConfigEntry(ptError);
            if (cEntry != null && !ptError.isFatalError() ) {
               String mainTemplate = getMainTemplate(cEntry);
               if (mainTemplate == null || mainTemplate.length() == 0) {
                  ptError.setReportError(PTUtility.getSystemData().getResourceString("java0062"));
                  return;
               }
               //=================================================================================
               //  Set Output filename and other values
               //=================================================================================
               String outputFile = PTUtility.getWsfilesDir(uInfo.getUser()) + reportFileName;

               // RTF uses the platform default encoding, and every other type uses UTF-8.
               // reportType must be non-null here.
               if (reportType.equals("RTF"))
               {
                  ds = new OutputStreamWriter(new FileOutputStream(outputFile));
               }
               else
               {
                  // This encoding  will handle all charaters
                  ds = new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8");
               }

               PTUtility.printProfile("Report file name: "+outputFile, 1);
               //=================================================================================
               //  Load the template.
               //=================================================================================
               PTUtility.printProfile("Start template parsing...", 1);
               w.reset();
               Profiler.logBegin(token, 1, "loadReportTemplate");
               try {
                  loadReportTemplate(topQueryData, mainTemplate, ds);
               } finally {
                  Profiler.logEnd(token);
               }
               PTUtility.printProfile("Done template parsing: "+w.read(), 1);
               if (ptError.isFatalError()) {
                  ptError.setReportError(PTUtility.getSystemData().getResourceString("java0046"));
                  return;
               }
            } else {
               return;
            }
         } catch(Exception e) {
            ptError.setReportError(PTUtility.getSystemData().getResourceString("java0063"));
            throw e;
         }
         finally {
            // The writer is closed on every path once it was opened.
            if (ds != null) ds.close();
         }

         PTUtility.printMemoryUsage("After queryReportAction");
      }
   }

   /**
    * Replaces user names with fullNames for all columns that have a webType
    * of "CCM_USER".  Recurses down through the children.
    * @param qData - The query data
    */
    private void convertUserNames(QueryData qData)
    {
       // With the "userID" format, values are left as user IDs at every level, including
       // associated data.
       if (PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
          return;
       }

       try
       {
          // This list of items is used to eliminate those
          // columns that are not a CCM USER Web type
          HashMap userNameAttrs = new HashMap();

          // Get the column names and set the attribute for those columns that
          // are a CCM USER Web type
          ArrayList reportAttrs = (ArrayList)qData.getReportAttributes();
          for (int i=0; i < reportAttrs.size(); i++)
          {
             String attrName = (String)reportAttrs.get(i);
             AttributeEntry attrEntry =
                PTUtility.getSystemData().getAttributeEntry(attrName);

             if (attrEntry == null) continue;

             if (attrEntry.webTypeEquals("CCM_USER"))
             {
                // Used as a set; only the keys matter.
                userNameAttrs.put(attrName, "");
             }
          }

          // Now figure out which column headings have a webType
          // of CCM_USER and replace the value with the users' fullName
          if (!userNameAttrs.isEmpty()) {
             for (int i=0; i < qData.size(); i++) {
                QueryItem item = qData.getItem(i);
                for (int j=0; j < item.attributeCount(); j++)
                {
                   QueryAttribute attr = item.getAttribute(j);
                   if (userNameAttrs.containsKey(attr.getName()))
                   {
                      String userName = attr.getValue();
                      // Null and empty values are skipped. The raw value is kept, and the display
                      // name is stored as the formatted name.
                      if (userName != null && !userName.equals("")) {
                         String userID = attr.getValue();
                         String userN = LdapCacheService.getUserDisplayName(userID);
                         attr.setFormattedUserName(userN);
                      }
                   }
                }
             }
          }
          // Associated data is converted even when this level has no user columns.
          childrenConvertUserNames(qData);
       }
       catch(Exception e)
       {
          log.info("ReportRunner: convertUserNames: Failed to convert user names for the report data.");
          ptError.setReportError(PTUtility.getSystemData().getResourceString("java0610"));
       }
    }

    /**
     * Recurses down through associated query data.
     * @param queryData
     */
    private void childrenConvertUserNames(QueryData queryData) {
      QueryData qd = null;
      QueryItem queryItem = null;
      try {
         // The walk stops at the first null item. An exception from getItem ends it through the
         // catch below.
         for (int i=0; (queryItem = queryData.getItem(i)) != null; i++) {
            // Get an associated queryData and convert user names.
            qd = queryItem.getAssociated();
            if (qd != null) {
               convertUserNames(qd);
               // A fatal error stops the walk over the remaining siblings.
               if (ptError.isFatalError()) { break; }
            }
         }
      } catch(Exception e) {
         log.info("ReportRunner: convertUserNames: Failed to convert user names for the report data.");
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0610"));
      }
    }

   /**
    * Sets the sorting data of the given query data from its report parameters
    * or its config entry.
    * @param lqd QueryData
    */
    private void setSortingData(QueryData lqd) {

      ConfigEntry cEntry = lqd.getConfigEntry(ptError);
      if (cEntry == null || ptError.isFatalError()) { return; }

      // Each reportParams entry is the four-element vector built in performJavaQuery: attributes,
      // sort order, custom wslet and XML content. Index 1 is therefore the sort order for this
      // query object's level.
      String sort = (String)((Vector) lqd.getReportParams().elementAt(
             lqd.getQueryObjectPos())).elementAt(1);

      // An explicit sort order from the report parameters overrides the config entry's sorting.
      // Only the group-by comes from the entry.
      if (!sort.equals("NO_ACTION")) {
         //create a config File with the correct sorting data
         String groupBy = cEntry.GetGroupBy();
         if (groupBy.length() > 0) {
            // The group-by name is replaced by ":" + first sort type + ":" + first sort direction.
            // An empty group-by stays empty.
            groupBy = ":"+cEntry.GetSortTypebyIndex(0)+":"+cEntry.GetSortDirbyIndex(0);
         }
         // This is a dummy ConfigEntry that only holds the sorting data
         ConfigEntry sortingData = new ConfigEntry(lqd.getQueryObjectType(),
                                                   "SortingData", "", "", "", "",
                                                   "", "", "", "", "", "", "", groupBy, sort, "","",
                                                   PTUtility.getSystemData().GetDelimiter());

         lqd.setSortingData(sortingData);

      } else if (cEntry.SizeSortOrder() > 0) {
         lqd.setSortingData(cEntry);
      }
    }

    /**
     * Sorts the given QueryData and recurses down through associated data.
     * @param lqd QueryData - the query Data to sort.
     */
    private void sort(QueryData lqd) {
      try {

         setSortingData(lqd);
         lqd.sort();
         childrenSort(lqd);
      } catch(Exception e) {
         log.warn("PTReport: Sort: Failed to sort the report data", e);
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0064"));
      }
    }

    /**
     * Sorts the associated QueryData.  Recurses down all associateds.
     * @param lqd QueryData
     */
    private void childrenSort(QueryData lqd) {
      try {
         QueryData qd = null;
         QueryItem queryItem = null;
         for (int i=0; (queryItem = lqd.getItem(i)) != null; i++) {
            // Get an associated queryData and sort it.
            qd = queryItem.getAssociated();
            if (qd != null) {
               sort(qd);
               if (ptError.isFatalError()) { break; }
            }
         }
      } catch(Exception e) {
         log.info("PTReport: Sort: Failed to sort the report data");
         ptError.setReportError(PTUtility.getSystemData().getResourceString("java0064"));
      }
    }

    /**
     * Performs CM Java Query using the various report query method parameters
     * passed off into the report parameters object
     */
    private QueryData performJavaQuery()
    {
       QueryData ldata = null;
       try
       {
          // Gather the report doc type requested.
          String reportName = (this.reportName == null) ? reqParams.getParameter("CHOSEN_REPORT") : this.reportName;

          if (reportName == null || reportName.length() == 0 )
          {
             ptError.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
             return null;
          }

          ConfigEntry cEntry = getReportEntry(reportName);

          if (cEntry == null) {
             ptError.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
             return null;
          }

          // Get query type
          String qType = reqParams.getParameter("CHOSEN_QUERY");
          // An explicit query string forces the query name "Over-Ride". A query entry under that
          // name must exist, or java0066 is reported.
          if (reportQueryString != null) {
             qType = "Over-Ride";
          }
          if (qType == null || qType.length() == 0) {
             qType  = cEntry.GetQuery();
          }


          if (qType == null || qType.length() == 0)
          {
             ptError.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
             return null;
          }

          // Gather query object for query type.
          String queryName = qType;
          ConfigEntry cqEntry  = getQueryEntry(queryName);

          if (cqEntry == null) {
             ptError.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
             return null;
          }
          // Check to see if we need to over-ride query string.
          String tempQryString = reqParams.getParameter("QUERY_STRING");

          // Query string precedence: the constructor's reportQueryString, then the QUERY_STRING
          // parameter, then the query entry's string. An empty value falls through to the next
          // source.
          if (reportQueryString != null)
             tempQryString = reportQueryString;

          if ( tempQryString == null || tempQryString.length() == 0 )
             tempQryString = cqEntry.GetQryString();

          if (tempQryString == null || tempQryString.length() == 0)
          {
             ptError.setReportError(PTUtility.getSystemData().getResourceString("java0007"));
             return null;
          }

          // Check for global placeholders
          final Map<String,String> placeholderValues = PromptingQueryExpander.extractPlaceholderValues(reqParams);
          // Placeholders are expanded before SUB_ATTR substitution, so a placeholder value may
          // itself contain SUB_ATTR.
          if (!placeholderValues.isEmpty())
          {
             tempQryString =
                   new PromptingQueryExpander(tempQryString).expand(placeholderValues);
          }

          final String immediateRelName = reqParams.getParameter("INLINE_IMMEDIATE_RELATIONSHIP_NAME");
          if (tempQryString.contains("SUB_ATTR") && immediateRelName != null && immediateRelName.length() > 0)
          {
             // A relationship name containing "has_" replaces the whole "is_SUB_ATTR_of" token;
             // any other name replaces only "SUB_ATTR". For example, "has_child" turns
             // "is_SUB_ATTR_of" into "has_child", while "child" turns it into "is_child_of". A
             // "has_" name leaves a bare "SUB_ATTR" without the "is_..._of" wrapper untouched.
             if (immediateRelName.contains("has_")) {
                 tempQryString = tempQryString.replace("is_SUB_ATTR_of", immediateRelName);
             } else {
                 tempQryString = tempQryString.replace("SUB_ATTR", immediateRelName);
             }
          }

          // Captured after placeholder and SUB_ATTR substitution but before date expansion. Error
          // messages and ORIGINAL_QUERY_STRING use this form.
          originalQueryString = tempQryString;
          // Perform a QueryExpander to substitute query strings
          QueryExpander qe = new QueryExpander();
          qe.setDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
          String database = reqParams.getParameter("database");
          // lastRun is read before updateDateLastRun below, so expansion uses the previous run
          // date. It is null when the query has no entry in the config file.
          Date lastRun = getDateLastRun(qType, database);

          // Get form parameters table
          Hashtable formParameters = reqParams.asParamTable();

          tempQryString = qe.expandDates(qe.expand(tempQryString, lastRun, formParameters));
          if(log.isDebugEnabled())  log.info("Query String ["+tempQryString+"]");

          // The last-viewed tokens must make up the entire expanded query. A null list is reported
          // as empty results.
          if(tempQryString.equals("%lastViewedCRs")) {
             cvs = LdapCacheService.getLastViewedCrCvidList(this.token, true);
             if(cvs == null) {
                ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));
                return null;
             }
          } else if (tempQryString.equals("%lastViewedTasks")) {
             cvs = LdapCacheService.getLastViewedTaskCvidList(this.token, true);
             if(cvs == null) {
                ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339"));
                return null;
             }
          } else {
             // Either token combined with other expressions is a syntax error, and no query runs.
             if (tempQryString.indexOf("%lastViewedCRs") != -1) {
                LOG.error("Invalid query string: '" + tempQryString +
                      "'. " + "%lastViewedCRs" +
                      " cannot be combined with any other expressions.");
                ptError.setSyntaxError();
                return null;
             }
             if (tempQryString.indexOf("%lastViewedTasks") != -1) {
                LOG.error("Invalid query string: '" + tempQryString +
                      "'. " + "%lastViewedTasks" +
                      " cannot be combined with any other expressions.");
                ptError.setSyntaxError();
                return null;
             }
          }
          // Incremental runs do not advance the query's last-run date.
          if (incremental == null)
             updateDateLastRun(qType, database);

          // From here on reportQueryString holds the fully expanded query. This is why the error
          // paths in run() prefer originalQueryString.
          reportQueryString = tempQryString;

          String reportTitle = reqParams.getParameter("REPORT_TITLE");
          if ( reportTitle == null ) {
             reportTitle = "";
          }
          //=====================================================================================
          //  Build MULTIDATA dynamic reportParam table
          //=====================================================================================
          Vector  reportParams = new Vector();
          Vector  cVector;
          int     i;

          int maxReportLevel = PTUtility.getSystemData().GetSubReportLevel();

          String xmlContentVal = reqParams.getParameter("XML_CONTENT");

          if (isAdhocRelRpt && (xmlContentVal == null || xmlContentVal.length() == 0)) {

             // Get the chosen type
             int chosenRptType = reqParams.getParameter("ORIG_REPORT_CONFIG_TYPE") == null ?
                   0 : Integer.parseInt(reqParams.getParameter("ORIG_REPORT_CONFIG_TYPE"));

             // For a non-persistence adhoc report, take the xml content from the
             // chosen report's config entry.
             xmlContentVal = PTUtility.getSystemData().GetRelReportItem(reqParams.getParameter("CHOSEN_REPORT"), token, chosenRptType, ptError).getAdhocRelRptXmlContent();
             // isAdhocRelRpt stays set only when the fetched content is non-empty. A null or empty
             // value clears it. That switches the level loop below to request
             // parameters, and it also stops run() from removing the rel report entry in its
             // finally block.
             if (xmlContentVal != null && xmlContentVal.length() > 0) {
                isAdhocRelRpt = true;
             } else {
                isAdhocRelRpt = false;
             }
          }

          ReportMgr report = new ReportMgr();

          // One four-element vector per sub-report level. For example, a level limit of 3 gives
          // three vectors, indices 0 to 2.
          for (i = 0; i < maxReportLevel; i++)
          {
             // check for xmlContent and get params
             cVector = new Vector();
             if (isAdhocRelRpt) {
                //----------  get the Attribute list   ------------------------
                cVector.add(report.parseReportValue(xmlContentVal, "ATTRIBUTES_", i));
                //----------  get the Sort Order   ----------------------------
                cVector.add(report.parseReportValue(xmlContentVal, "SORT_ORDER_", i));
                //----------  get the custom wslet   --------------------------
                cVector.add(report.parseReportValue(xmlContentVal, "CUSTOM_WSLET_", i));
                //----------  no parameters  ----------------------------------
                cVector.add("NO_ACTION");
             } else {
                //----------  get the Attribute list   ------------------------
                cVector.add(PTUtility.getReportValue(reqParams, "ATTRIBUTES_", i));
                //----------  get the Sort Order   ----------------------------
                cVector.add(PTUtility.getReportValue(reqParams, "SORT_ORDER_", i));
                //----------  get the custom wslet   --------------------------
                cVector.add(PTUtility.getReportValue(reqParams, "CUSTOM_WSLET_", i));
                //----------  Dynamic Query Parameters   ----------------------
                String xmlContent = PTUtility.getReportValue(reqParams, "XML_CONTENT_", i);
                // "NO_ACTION" means no dynamic parameters. Any other value is expanded like the
                // query itself.
                if (!xmlContent.equals("NO_ACTION")) {
                   xmlContent = qe.expand(xmlContent, lastRun, reqParams.asParamTable());
                }
                cVector.add(xmlContent);
             }

             reportParams.add(cVector);
          }

          //=====================================================================================
          //  Build Data Hashtable        // sets up expected query session HashTable.
          //=====================================================================================
          Hashtable dataTable   = new Hashtable();
          dataTable.put("role",         uInfo.getRole());
          dataTable.put("timestamp",    timestamp );
          dataTable.put("user",         uInfo.getUser());
          dataTable.put("CHOSEN_REPORT",      reportName);
          dataTable.put("CHOSEN_QUERY",       qType);
          dataTable.put("ORIGINAL_QUERY_STRING", originalQueryString);
          dataTable.put("QUERY_STRING",       tempQryString);
          dataTable.put("REPORT_TITLE",       reportTitle);
          dataTable.put("REPORT_PARAMS",      reportParams);
          dataTable.put("USER_CONFIG",        getReportConfigFile(reportName));
          dataTable.put("REPORT_CONFIG_TYPE", String.valueOf(reportConfigType));
          dataTable.put("QUERY_CONFIG_TYPE", String.valueOf(queryConfigType));
          if(incremental != null)
             dataTable.put("INCREMENT_SIZE", incremental.get("INCREMENT_SIZE"));
          if(cvs != null)
             dataTable.put("CVID_LIST", cvs);


          int length = dbs.size();
          final CcmApi api = new CcmApi();
          String[] taskTokens = new String[length];

          try
          {
             for (int j=0; j<length; j++)
             {
                if (request.isCanceled())
                   return null;

                String dbName = (String)dbs.get(j);
                // On a central server every database other than the central CR database gets its
                // token from the task-token service and skips the role check below.
                if (ServiceLocator.getServerTypeService().isCentralServer() &&
                        !dbName.equals(PTUtility.getSystemData().getCentralCrDatabase()))
                {
                   taskTokens[j] = ServiceLocator.taskTokens().getTaskToken(uInfo, dbName);
                }
                else
                {
                   // The user's own database reuses the session token. Any other database
                   // activates the user there under the same role.
                   String taskToken = uInfo.getDatabase().equals(dbName) ? uInfo.getToken() :
                                      api.activateUser(uInfo.getUser(), dbName, null, uInfo.getRole());
                   taskTokens[j] = taskToken;

                   // for checking the user's privilege to perform the report,
                   // we need to get the user info again
                   final UserInfo userWrapper = api.GetUserInfo(taskToken);
                   // A user without a web role on any listed database is expired and fails the
                   // whole run.
                   if (!LoginUtils.hasWebRole(userWrapper)) {
                      PTUtility.getSessionTable().getUserTable().expireUser(userWrapper);
                      log.info("Invalid login role for user: " + uInfo.getUser() +
                                " for database: " + dbs.get(j));
                      String[] msgParams = new String[3];
                      msgParams[0] = uInfo.getUser();
                      msgParams[1] = uInfo.getRole();
                      msgParams[2] = (String)dbs.get(j);
                      ptError.setReportError(PTUtility.getSystemData()
                                            .getResourceString("java0568", msgParams));
                      return null;
                   }
                }

             }
          }
          catch (CcmApiException cae)
          {
             log.info(cae.getMessage());
             ptError.setReportError(cae.getMessage());
             return null;
          }

          //=====================================================================================
          //  Execute the Query and return query results as a QueryData Object.
          //=====================================================================================
          boolean emptyResultsForAll = true;
          QueryRunner qRunner = new QueryRunner(ptError);
          QueryData[] qDatas = new QueryData[length];
          for (int j = 0; j < length; j++)
          {
             // One dataTable is shared by all queries; only "token" changes per database, taken
             // from the index-aligned taskTokens.
             dataTable.put("token", taskTokens[j]);
             String dbName = (String)dbs.get(j);

             //Execute query to QueryApi
             qDatas[j] = qRunner.performQuery(request, dbName, dataTable, this.sortAttrsOnly);

             // Syntax and max-query errors end the run at the first database that reports them.
             if (ptError.isSyntaxError() || ptError.isMaxQueryError())
                return null;

             if ((qDatas[j] == null && !ptError.isEmptyResults()) || ptError.isFatalError()) {
                ptError.setReportError(PTUtility.getSystemData().getResourceString("java0009")); //i18n_message
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0010",tempQryString)); //i18n_message
             }
             if(ptError.getErrorCode() == 5)
             {
               ptError.setReportError(PTUtility.getSystemData().getResourceString("java0008")); //i18n_message
             }
             // A database counts as having results when the error code is 0 after its query. The
             // errors set just above are cleared on the next line either way.
             if( ptError.getErrorCode() == PTError.NO_ERROR)
                   emptyResultsForAll = false;
             // Each database's error is cleared before the next one runs, so a failing database
             // does not stop the rest. Only syntax and max-query errors end the loop, and they
             // leave the error set for run().
             ptError.ClearError();
          }

          // Empty results are reported only when no database finished with error code 0.
          if (emptyResultsForAll) {
              ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0339")); //i18n_message
              return null;
          }

          QueryDataMerger merger = new QueryDataMerger(uInfo.getToken());
          // qDatas is index-aligned with dbs, and an entry may be null for a database that
          // returned nothing.
          ldata = merger.performMerge(qDatas, dbs);

          dataTable.clear();

          queryErrorCheck(ldata);
          if (ptError.isFatalError()) {
             return null;
          }
          // Empty results return data only when a no-results template will render it. Otherwise
          // null is returned with the empty-results error kept.
          if (ptError.isEmptyResults() && null == noResultsTemplate) {
             return null;
          }

          ldata.setDateLastRun(lastRun);

          if(log.isDebugEnabled()) log.info(ldata.toString());

       }
       catch (Exception e)
       {
          if (e instanceof ChangeRuntimeException)
             log.debug(e.getMessage(), e);
          else if (e instanceof RuntimeException)
             log.error(e.getMessage(), e);
          String message = (e.getMessage() == null) ? PTUtility.getSystemData().getResourceString("java0058") : e.getMessage();
          ptError.setReportError(message);
          return null;
       }
       return ldata;
    }

    /**
     * Get the date last run for a specific query
     * @param queryName Query name -local or cooperative query
     * @param database the database of the config file
     * @return date on which last query was run
     */
    private Date getDateLastRun(final String queryName, final String database) {

       // Returns null when the query is not in the config file, and the current time when it has
       // never run.
       final ConfigFile cfgFile = PTUtility.getSystemData().GetCfg(token, database, 1, ptError, false);
       final ConfigEntry queryEntry = cfgFile.GetQueryEntry(queryName);
       if (queryEntry == null) return null;
       Date lastRun = queryEntry.GetDateLastRun();
       if(lastRun == null) {
          lastRun = new Date();
       }

       return lastRun;
    }

    /**
     * Sets the date last run of the given query to now, if updating is enabled.
     * @param queryName the query name
     * @param database the database of the config file
     */
    private void updateDateLastRun(final String queryName, final String database) {

       // Nothing is written while last-run updating is disabled globally.
       if( !PTUtility.getSystemData().isDateLastRunUpdatingEnabled() ) return;

       final ConfigFile cfgFile = PTUtility.getSystemData().GetCfg(token, database, 1, ptError, true, true);
       final ConfigEntry queryEntry = cfgFile.GetQueryEntry(queryName);

       // SetCfg also releases the lock GetCfg took, when the query is not in this configuration too
       if (queryEntry != null)
          queryEntry.SetDateLastRun(new Date());
       PTUtility.getSystemData().SetCfg(token, ptError, cfgFile, false);
    }

    /**
     * Maps the query error of the QueryData to an empty results error.
     * @param qd - QueryData
     * @see QueryData
     */
    private void queryErrorCheck(QueryData qd) {

       // Every non-zero query error becomes an empty-results error. The query's own message, when
       // present, comes first, followed by the matching resource text.
       switch(qd.getQueryError())
       {
          case 0:
             break;
          case 1:
             if(qd.getQueryErrorMessage().length() > 0) {
                ptError.setEmptyResultsError(qd.getQueryErrorMessage());
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0234"));
             }
             else{
                ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0234"));
             }
             break;
          case 2:
             if(qd.getQueryErrorMessage().length() > 0) {
               ptError.setEmptyResultsError(qd.getQueryErrorMessage());
               ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0235"));
             }
             else {
               ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0235"));
            }

             break;
          default:
             if(qd.getQueryErrorMessage().length() > 0) {
               ptError.setEmptyResultsError(qd.getQueryErrorMessage());
               ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
             }
             else {
               ptError.setEmptyResultsError(PTUtility.getSystemData().getResourceString("java0232"));
            }

       }
    }

    /**
    * Builds and loads the report error template.
    * @param errorState String - error status state
    * @param templateName String - template name GLOBALS
    * @param role String - user role GLOBALS
    * @param ds OutputStreamWriter - Stream for output
    * @param isError String - whether or not the error is an exceptionn (ie. for severe failure)
    */
    private void loadReportErrorTemplate(
    String                errorState,
    String                templateName,
    String                role,
    OutputStreamWriter    ds,
    String                isError) {
       Hashtable h = new Hashtable();

       h.put("BUFFER_FILE",  ds);
       h.put("ERROR_STATE", errorState);
       h.put("role", role);
       h.put("token", token);
       h.put("timestamp", timestamp);
       h.put("user",  uInfo.getUser());
       h.put("database", uInfo.getDatabase());
       h.put("ACTION_STATUS_VALUE", isError);

       // The error is cleared before rendering. The template receives it through ERROR_STATE and
       // ACTION_STATUS_VALUE instead.
       ptError.ClearError();
       String file;

       // A TEMPLATE_FLAG template wins. Otherwise the inline or block status template is chosen.
       if (null != templateName) {
          file = PTUtility.getSystemData().getTemplateFile(templateName, role);

          loadTemplate(h, file, ds);
       }
       else {
          String actionFlag = reqParams.getParameter("ACTION_FLAG");
          // Inline when INLINE_IMMEDIATE_REPORT is present with any value, or ACTION_FLAG is
          // "immediate_report".
          boolean isInline = (null != reqParams.getParameter("INLINE_IMMEDIATE_REPORT") || "immediate_report".equals(actionFlag)) ? true : false;
          templateName = isInline ? "BlockReportStatusInline" : "BlockReportStatus";

          file = PTUtility.getSystemData().getTemplateFile(templateName, role);

          loadTemplate(h, file, ds);

       }
    }

    /**
    * Executes and loads the report template specified by parameter templateName
    * Called by queryReportAction method.
    * @param data QueryData - table of query results
    * @param templateName String - template name GLOBALS
    * @param ds OutputStreamWriter - Stream for ouput
    */
    private void loadReportTemplate(QueryData data, String templateName, OutputStreamWriter ds)
    {
       ContextData contextData = null;

       if (templateName == null || templateName.length() == 0 )
       {
          log.info("LoadTemplate: CRCHG0709E Template not found.");
          ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0226"));
          ptError.setGeneralError();
          return;
       }
       else
       {
          if(log.isDebugEnabled()) log.info("LoadTemplate: "+PTUtility.getReportsDir() + templateName);
       }

       String cr_transitions = null;
       String cr_modifications = null;
       String cr_notes = null;
       String user_report_link_target = null;
       try {
          // Extract user attributes
          final Hashtable ldapAttributes = new Hashtable();

          ConfigEntry crt = PTUtility.getSystemData().GetUserProfileEntry("user_cr_transitions");
          ConfigEntry crm = PTUtility.getSystemData().GetUserProfileEntry("user_cr_modifications");
          ConfigEntry crn = PTUtility.getSystemData().GetUserProfileEntry("user_cr_notes");
          ConfigEntry link_target = PTUtility.getSystemData().GetUserProfileEntry("user_report_link_target");

          // Preferences are loaded only when all four profile entries exist. Otherwise all four
          // template values stay null.
          if (crt != null && crm != null && crn != null && link_target != null) {
             String user_cr_transitionsKey = "user_cr_transitions";
             String user_cr_modificationsKey = "user_cr_modifications";
             String user_cr_notesKey = "user_cr_notes";
             String user_report_link_targetKey = "user_report_link_target";
             // Entries marked per-database get a database suffix. For example, "user_cr_notes"
             // with database "db1" becomes "user_cr_notes_db1".
             if (crt.GetUseDB())
                user_cr_transitionsKey += "_"+uInfo.getDatabase();
             ldapAttributes.put(user_cr_transitionsKey, "");
             if (crm.GetUseDB())
                user_cr_modificationsKey += "_"+uInfo.getDatabase();
             ldapAttributes.put(user_cr_modificationsKey, "");
             if (crn.GetUseDB())
                user_cr_notesKey += "_"+uInfo.getDatabase();
             ldapAttributes.put(user_cr_notesKey, "");
             if (link_target.GetUseDB())
                user_report_link_targetKey += "_"+uInfo.getDatabase();
             ldapAttributes.put(user_report_link_targetKey, "");

             // Now get the user attributes
             if (!UserPreferenceMgr.getUserLdapInfoCached(uInfo.getUser(), token, ldapAttributes)) {
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0020")); //i18n_message
                return;
             }

             if (ptError.isFatalError()) return;

             cr_transitions = (String)ldapAttributes.get(user_cr_transitionsKey);
             // Empty CR preferences default to "true". The link target has no default.
             if (StringUtils.valueIsEmty(cr_transitions)) cr_transitions = "true";
             cr_modifications = (String)ldapAttributes.get(user_cr_modificationsKey);
             if (StringUtils.valueIsEmty(cr_modifications)) cr_modifications = "true";
             cr_notes = (String)ldapAttributes.get(user_cr_notesKey);
             if (StringUtils.valueIsEmty(cr_notes)) cr_notes = "true";
             user_report_link_target = (String)ldapAttributes.get(user_report_link_targetKey);
          }
       }
       catch (Exception e) {
          ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0067",e.getMessage())); //i18n_message
          return;
       }

       try
       {
         // Creates needed composite classes before creating
         // Hashtable of items to send to the template
         contextData = new ContextData();
         final Hashtable h = new Hashtable();
         h.put("PT_ERROR",   ptError);
         h.put("CONTEXT_DATA", contextData);
         h.put("QUERY_DATA", data);
         h.put("BUFFER_FILE",  ds);
         h.put("role", uInfo.getRole());
         h.put("token", token);
         h.put("database", uInfo.getDatabase());
         h.put("user",  uInfo.getUser());
         h.put("user_cr_transitions",  cr_transitions);
         h.put("user_cr_modifications",  cr_modifications);
         h.put("user_cr_notes",  cr_notes);
         h.put("user_report_link_target",  user_report_link_target);
         h.put("reportName", data.getReportName());
         String supressToken = reqParams.getParameter("isSupressTokenValue");
         if(supressToken != null)
             h.put("isSupressTokenValue", supressToken);
         if(incremental != null){
             h.put("incremental", incremental);
             String cvidList = (String)incremental.get("CVID_LIST");
             if( cvidList != null )
                h.put("CVID_LIST", cvidList);
         }
         else
             h.put("incremental", new Hashtable());
         h.put("long_request_id", request.getId());
         // change to the adhoc rel report for quick switch to the relationship ahoc report type
         String adhocRelVal = reqParams.getParameter("ADHOC_REL_REPORT");
         if (adhocRelVal != null && "true".equals(adhocRelVal)) {
             h.put("ADHOC_REL_REPORT", true);
             h.put("XML_CONTENT", reqParams.getParameter("XML_CONTENT"));
         }
         // applet version
         if (PTUtility.canDisplayApplet(uInfo) &&
            data.getReportFormat().equals("HTML")) {

            // The block ends with its own "</HEAD>" because it replaces the template's first
            // "</HEAD>". The match is case-sensitive.
            String parm = "<!-- WSLET CODE=PTInclude -->"+PTUtility.Line_Separator;
            // Include esc library to do tagging
            parm += "<!-- PARAM NAME=user_framework/report_cm_dropdown_menu.js -->"+PTUtility.Line_Separator;
            parm += "<!-- PARAM NAME=SUB_USE_FORM_TOKEN VALUE=false -->"+PTUtility.Line_Separator;

            parm += "<!-- /WSLET -->"+PTUtility.Line_Separator;

            parm += "</HEAD>"+PTUtility.Line_Separator;

            String parm1= "<!-- WSLET CODE=PTInclude -->"+PTUtility.Line_Separator;
            parm1 += "<!-- PARAM NAME=user_framework/sc_cm_applet.inc -->"+PTUtility.Line_Separator;
            parm1 += "<!-- /WSLET -->"+PTUtility.Line_Separator;

            String tmplStr = PTUtility.loadFile(new File(PTUtility.getReportsDir() + templateName), "UTF-8");
            tmplStr = tmplStr.replaceFirst("</HEAD>", parm);

            // insert the applet include right after the opening body tag
            final String BODY_KEY = "<body";
            int Ibody = tmplStr.toLowerCase().indexOf(BODY_KEY);

            // The applet include goes right after the first '>' following "<body", which is
            // matched case-insensitively. With no body tag it is not added.
            if(Ibody != -1) {
               int ParamEndPos = tmplStr.indexOf(">", Ibody);

               if(ParamEndPos != -1) {
                  String firstHalf = tmplStr.substring(0, ParamEndPos+1);
                  String secondHalf = firstHalf+parm1;
                  tmplStr = secondHalf+tmplStr.substring(ParamEndPos+1);
               }
            }
            final TemplateParser templateParser = new TemplateParser();
            templateParser.evaluate(h, tmplStr, ds);
        } else {
            final TemplateParser templateParser = new TemplateParser();
            templateParser.evaluate(h, new File(PTUtility.getReportsDir() + templateName), ds);
         }

         if (ptError.isFatalError()) {
           ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
         }
       }
       catch (Exception e)
       {
         log.error("LoadReportTemplate Exception:", e);
         ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0069")); //i18n_message
         ptError.setGeneralError();
       }
    }

    /**
     * Executes and loads specified template stream output.
     * @param h              Hashtable - GLOBALS
     * @param templateName   String - template name GLOBALS
     * @param ds             OutputStreamWriter - Stream for ouput
     */
    private void loadTemplate(Hashtable h, String templateName, OutputStreamWriter ds) {

        // Forms templates come from the forms directory. Report templates in loadReportTemplate
        // come from the reports directory.
        if (templateName == null || templateName.length() == 0 ) {
           log.info("LoadTemplate: CRCHG0709E Template not found.");
           ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0070")); //i18n_message
           return;
        }
        else {
           if(log.isDebugEnabled()) log.info("LoadTemplate: "+PTUtility.getFormsDir() + templateName);
        }

        if(log.isDebugEnabled())
           {
              final Enumeration keys = h.keys();

              if (keys.hasMoreElements())
              {
                 while(keys.hasMoreElements())
                 {
                    String key = (String)keys.nextElement();
                    log.info("Global Report Data:" + key + ":" + h.get(key));
                 }
              }
        }

        try {
            // Replaces any PT_ERROR the caller put in the table.
            h.put("PT_ERROR",   ptError);

            final TemplateParser templateParser = new TemplateParser();
            templateParser.evaluate(h, new File(PTUtility.getFormsDir()+templateName),ds);

            if (ptError.isFatalError()) {
               log.info("Failed to Parse the Template");
            }
        }
        catch (Exception e)  {
            log.info("LoadTemplate Exception: " + e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0068")); //i18n_message
        }
    }

    /**
     * Manages '_lck' file so that the end of report processing can be detected.
     * Inputs: lockFile, lockBoolean
     */
    private void buildLockFile(String lockFile, boolean lockBoolean) throws Exception
    {
       try
       {
            DataOutputStream ds = new DataOutputStream(new FileOutputStream(lockFile));
            ds.writeBoolean(lockBoolean);
            ds.close();
       }
       catch (Exception e)
       {
            log.info("Exception: Create Lock File: "+ e.getMessage());
            log.info("Failed to Create Lock File: "+ lockFile);
            throw e;
       }
    }

    private ConfigEntry getReportEntry(String reportName) {
       // Home-page reports resolve from the home page's config, except ad-hoc rel reports, which
       // use the system report config.
       if (homePageName == null || isAdhocRelRpt) {
          return PTUtility.getSystemData().GetRelReportItem(reportName, token, reportConfigType, ptError);
       }
       else {
          final ConfigFile cf = getHomePageConfigFile();
          if (cf == null) return null;
          return cf.GetRelReportEntry(reportName);
       }
    }

    private ConfigFile getReportConfigFile(String reportName) {
       if (homePageName == null) {
          return PTUtility.getSystemData().GetReportCfg(reportName, token, reportConfigType, ptError);
       }
       else {
          if (isAdhocRelRpt) {
             // Ad-hoc rel reports on a home page combine the system report config with the home
             // page's entries.
             return mergeReportAndHomepageConfig(getHomePageConfigFile(), reportName, reportConfigType, token, ptError);
          }
          else {
             return getHomePageConfigFile();
          }
       }
    }

    /**
     * Starts from the system report config for reportName, drops its problem, task and object
     * entries, and copies those from cfg. cfg must be non-null.
     */
    public ConfigFile mergeReportAndHomepageConfig(ConfigFile cfg, String reportName, int type, String user, PTError ptError) {
       ConfigFile newCfg = new ConfigFile(type, 
              PTUtility.getSystemData().GetReportCfg(reportName, user, type, ptError).CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));

       newCfg.DeleteAllProblemEntries();
       newCfg.DeleteAllTaskEntries();
       newCfg.DeleteAllObjectEntries();
       Enumeration itr = cfg.GetProblemEntryKeys();
       String cStr = "";
       while (itr.hasMoreElements()) {
          cStr = (String)itr.nextElement();
          newCfg.setProblemEntry(cStr, cfg.GetProblemEntry(cStr));
       }
       itr = cfg.getTaskEntryKeys();
       while (itr.hasMoreElements()) {
          cStr = (String)itr.nextElement();
          newCfg.setTaskEntry(cStr, cfg.GetTaskEntry(cStr));
       }

       itr = cfg.getObjectEntryKeys();
       while (itr.hasMoreElements()) {
          cStr = (String)itr.nextElement();
          newCfg.setObjectEntry(cStr, cfg.GetObjectEntry(cStr));
       }
       return newCfg;
    }

   private ConfigEntry getQueryEntry(String queryName) {
      if( homePageName == null) {
         // config types 6 and 7 are the browsable query libraries
         if (queryConfigType == 6 ||
             queryConfigType == 7) {
            final boolean showAllMine =
                   (queryConfigType != 6);
            final ConfigFile cf =
                   LdapCacheService.getBrowsableQueries(uInfo, showAllMine, false, true).getConfigFile();
            if (cf == null) return null;
            return cf.GetQueryEntry(queryName); 
         } else {
            return PTUtility.getSystemData().GetQueryItem(queryName, token, queryConfigType, ptError);
         }
      }
      else {
         final ConfigFile cf = getHomePageConfigFile();
         if (cf == null) return null;
         return cf.GetQueryEntry(queryName);
      }
   }

   private ConfigFile getHomePageConfigFile() {
      boolean includeHidden = false;
      // Hidden home pages are included for config type 5, from the report type or, for ad-hoc rel
      // reports, from the query type.
      if ((isAdhocRelRpt && queryConfigType == 5) ||
                            reportConfigType == 5) {
         includeHidden = true;
      }
      final HomePages homePages = LdapCacheService.getHomePages(uInfo, includeHidden, true);
      HomePage hp = null;
      try
      {
         hp = homePages.getHomePage(homePageName);
      }
      catch (UnknownHomePageException e)
      {
         // An unknown home page yields null, which callers treat as a missing entry.
         return null;
      }
      return hp.getConfigFile();
   }

   /**
    * Look at the source query and see if it is looking for child attachments
    * @param cre the report config entry
    * @return true if the query string contains an is_attachment_of( expression
    */
   private boolean isAttachmentReportOrQuery(ConfigEntry cre) {
      // The constructor-supplied query string wins. Otherwise the report's query is looked up
      // without a config type, and an unresolvable entry throws.
      String queryText = this.reportQueryString;
      if (queryText == null) {
        ConfigEntry ce = PTUtility.getSystemData().GetQueryEntry(cre.GetQuery());
        queryText = ce.GetQryString();
      } 
      if (queryText != null && queryText.contains("is_attachment_of(")) {
        return true;
      }
      return false;
   }
}
