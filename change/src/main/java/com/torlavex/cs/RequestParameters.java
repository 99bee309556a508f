package com.torlavex.cs;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;

/**
 * A class to wrap a raw HttpServletRequest. It will parse, and then add
 * helpful methods
 */
public class RequestParameters {
  
  static final Logger log = Logger.getLogger(RequestParameters.class);
  
  public static final int CSAPI_MODE = 1;

  public static final int NOT_CSAPI_MODE = -1;

  private boolean isLogin = false;

  private int reqMode = NOT_CSAPI_MODE;

  private String reportRole = null;
  
  
  public RequestParameters() {
  };

  /**
   * This is the real constructor. Parses it's own doodads
   * 
   * @param request
   * @throws IOException
   * @throws FileUploadException
   */
  public RequestParameters(HttpServletRequest request, boolean isLogin, int reqMode) throws IOException,
      FileUploadException, InvalidTokenException {

    this.isLogin = isLogin;
    this.reqMode = reqMode;

    processParameters(request);
  }

  /**
   * Get a parameter by name.
   * 
   * @param name
   * @return the value as a String, or null if the param name is unknown.
   */
  public String getParameter(String name) {
    return (String) (ReqParams.get(name));
  }

  /**
   * Get a boolean parameter.
   * 
   * @param name
   * @return boolean value
   */
  public boolean getBooleanParameter(String name) {
    return Boolean.valueOf(getParameter(name));
  }

  /**
   * Get an integer parameter
   * 
   * @param name
   * @return integer value Parameter.
   * @throws NumberFormatException
   *           when value is invalid
   */
  public int getIntegerParameter(String name) {
    return Integer.parseInt(getParameter(name));
  }

  /**
   * Get a required parameter. This is identical to calling getParameter(String)
   * except that if the parameter is not set, a MissingRequiredFieldException is
   * thrown. We construct the Exception with the name of the parameter in order
   * to construct a friendly message.
   * 
   * @throws MissingRequiredFieldException
   *           Thrown if a required parameter is missing
   */
  public String getRequiredParameter(String name) throws MissingRequiredFieldException {

    String value = (String) ReqParams.get(name);
    if (value == null || value.length() == 0) {
      String msg = PTUtility.getSystemData().getResourceString("missingRequiredParamX", name);
      throw new MissingRequiredFieldException(msg, name);
    }

    return value;
  }

  // Returns a copy of the parsed parameter table
  public Hashtable asParamTable() {
    return new Hashtable(ReqParams);
  }

  /*
   * Adds a parameter, skipping null, "NO_ACTION" and "undefined" values.
   */
  public void addParameter(String name, String value) {

    if (value == null || value.equals("NO_ACTION") || value.equals("undefined")) {
      return; // don't add empty ones
    }

    if (name.equals("generic_data") || name.equals("old_generic_data")) {
      ReqParams.put(name, unencodePassword(value));
    } else if (name.equals("from_db_path")) {
    	// hack the database
    	ReqParams.put("from_db_path", unHackDatabase(value));
    } else if (name.equals("QUERY_DBS")) {
        // hack the database
        ReqParams.put("QUERY_DBS", unHackDatabase(value));
    } else {
      ReqParams.put(name, value);
    }
  }

  public static CV[] transformCVIDList(String asStr) {
    if (asStr == null || asStr.length() == 0) {
      return null;
    }
    String[] asParts = PTUtility.parseValuesMultiDelim(asStr, "|");
    CV[] cvids = new CV[asParts.length];
    for (int i = 0; i < asParts.length; i++) {
      cvids[i] = new CV(Integer.parseInt(asParts[i]));
    }
    return cvids;
  }

  public static String transformCVIDList(CV[] cvids) {
    if (cvids == null || cvids.length == 0) {
      return null;
    }

    StringBuilder report = new StringBuilder(cvids.length * 6);
    for (CV next : cvids) {
      if (report.length() > 0) {
        report.append("|");
      }
      report.append(next.getCvid());
    }
    return report.toString();
  }

  public Enumeration<String> getParameterNames() {
    return ReqParams.keys();
  }

  /**
   * unencode Password
   * 
   * @param pPwd -
   *          encoded password string
   * @return Unencoded Password string, or pPwd itself if it is not encoded
   */
  public static String unencodePassword(String pPwd) {
    try {

      // encoded string format
      // ----------------------------------
      // - factor:num1,num2,num3....numX
      // Where the first char is the factor:
      // then num1,num2,num3...numX are the encoded chars' ascii number. To
      // unencode,
      // we just do a, char = nums / factor
      StringBuilder epwd = new StringBuilder("");
      int f = pPwd.indexOf(":");
      int factor = Integer.parseInt(pPwd.substring(0, f));

      f++; // +1 to skip the ':'
      int k = 0;
      while ((k = pPwd.indexOf(",", f)) > 0) {
        epwd.append((char) (Integer.parseInt(pPwd.substring(f, k)) / factor));
        f = k + 1; // skip comma
      }
      epwd.append((char) (Integer.parseInt(pPwd.substring(f)) / factor));

      return epwd.toString();

    } catch (Exception e) {
      // we only can catch the errors, such as,
      // 1. NullPointerException
      // 2. IndexOutOfBounds
      // 3. NumberFormatException
      // So we just assume the pPwd is not encoded, just return it
      if (PTUtility.getDebug()) {
        log.info("Warning: The password is not encoded as expected.");
      }
      return pPwd;
    }
  }

  /**
   * Performs parsing, and populates our hashtable
   * 
   * @param request
   * @throws IOException
   * @throws FileUploadException
   */
  private void processParameters(HttpServletRequest request) throws IOException, FileUploadException,
      InvalidTokenException {

    if (PTUtility.getDebug()) {
      logDebugInfo(request);
    }

    // Put all the form values into our Hashtable for reference. We use
    // this Hashtable instead of accessing the Request object.
    String contentType = request.getContentType();
    if ((contentType != null) && (contentType.indexOf("multipart/form-data") >= 0)) {
      parseAttachments(request);
    } else {
      parseParameters(request);
    }

    // at this point, if its a csapi mode, no validation
    // needed.
    if (reqMode == CSAPI_MODE) {
      return;
    }

    // no validation needed in the case of user validation.
    String actionFlag = getParameter("ACTION_FLAG");
    if (actionFlag != null && actionFlag.equals("user_validation")) {
      return;
    }

    // We either read out the token or we found it in a cookie. Either
    // way we can validate it. If there is a database passed in as a form
    // learn of it here and re-root us.
    try {
      validateAToken(request);
    } catch (LoginException le) {
      if (getParameter("database") != null) {
        throw new ReloginNeededException(le, this.reportRole);
      } else {
        throw new InvalidTokenException(le);
      }
    } catch (CcmApiException ccmx) {
      // token must be invalid
      if (getParameter("database") != null) {
        throw new ReloginNeededException(ccmx, this.reportRole);
      } else {
        throw new InvalidTokenException(ccmx);
      }
    }
  }

  /**
   * Checks whether the request needs a token, i.e. it is not one of the
   * tokenless actions.
   * 
   * @return false for tokenless actions, true otherwise.
   */

  private boolean checkIfNeedToken() {
    boolean isRequireTokenCheck = true;
    String actionFlag = getParameter("ACTION_FLAG");
    if (actionFlag != null && !actionFlag.equals("NO_ACTION")) {
      // for the following cases skip token for validation
      if (actionFlag.equals("tokenless_form")
              || actionFlag.equals("tokenless_frameset_form") || actionFlag
              .equals("tokenless_submit_problem")) {
        isRequireTokenCheck = false;
      } else {
        isRequireTokenCheck = true;
      }
    }
    return isRequireTokenCheck;
  }

  /**
   * Get's the database servername and context database name from connectionstring.
   * 
   * @param database connection string
   * @return databasename and ontextdatabase name
   */
  private static String[] getDatbaseAndContextDatabase(String databasename) {
    String[] databaseServerNameAndContext = null;
    boolean isCentralServer = ServiceLocator.getServerTypeService().isCentralServer();
    if (isCentralServer) {
      databaseServerNameAndContext = new String[]{
          PTUtility.getSystemData().getCentralCrDatabase(),
          databasename};
    } else {
      databaseServerNameAndContext = new String[]{databasename, null};
    }
    return databaseServerNameAndContext;
  }
  
  /**
   * Make sure we have at least 1 valid token to get us into the CM Server. Note
   * that if a token is given as a parameter we throw an exception if it is
   * invalid and cannot be replaced by a cookie token. If the request names a
   * different database than the token's, the user is re-rooted to that
   * database.
   * 
   * Note that our first cookie saves the last-used database. The token in this
   * cookie is NOT valid in the case where we have a database change. So we need
   * to look at multiple cookies and find a token that is valid for the last
   * good database.
   * 
   * @param request
   */
  private void validateAToken(HttpServletRequest request) throws CcmApiException, LoginException {
    // if we already did the login validation earlier return
    if (isLogin == true) {
      return;
    }

    // check if need to validate the token
    if (!checkIfNeedToken()) {
      return;
    }
    // First, see if a non-cookie token is passed in as a parameter. If
    // so, it must be valid.
    String token = getParameter("token");

    // Since tokens might be passed via our TempTokenCache, see if they
    // passed one in as a temptoken
    if (token == null) {
      String tempToken = getParameter("temp_token");
      if (tempToken != null) {
        token = LoginUtils.getTokenValue(tempToken);
        if (token != null) {
          ReqParams.put("token", token);
        }
      }
    }

    if (token != null) {
      // validation failure on this token is retried with the token
      // in cookies.
      try {
        LoginUtils.validateToken(token);
      } catch (LoginException le) {
        try {
          ensureValidTokenFromCookie(request);
        } catch (CcmApiException ce) {
          throw le; // throw the old le for compatibility.
        }
      }

      // This token is OK, but let's check if they also sent in a
      // different database name. If so, we need to re-root to
      // that database.
      String database = request.getParameter("database");
      UserInfo userInfo = LoginUtils.getUserInfo(getParameter("token"));
      userInfo.performLicenseCheck();

      // turn '|' separators back into backslashes
      if (database != null) {
        database = unHackDatabase(database);
      }

      // database name is sent over the form and it must be different then
      // the database from the token (where we are currently attempting to go
      // to anyway)
      if (database != null && !database.equals("NO_ACTION") && !database.equals(userInfo.getDatabase())) {

        // "Re-Root" to requested database and obtain a new token.

        // so basically, someone sent over a valid token, but a
        // different database. We need to respect the token, yet
        // re-Root to the user's new requested db.
        CcmApi api = new CcmApi();
        String[] databasenameAndContextName = getDatbaseAndContextDatabase(database);
        String newToken = api.activateUser(userInfo.getUser(), 
               databasenameAndContextName[0],
               databasenameAndContextName[1],
               userInfo.getRole());

        // replace the old database in the cookie with the
        // new database and put valid stuff for the
        // old token, database, and username
        addParameter("database", database);
        addParameter("token", newToken);
        addParameter("user", userInfo.getUser());
        addParameter("role", userInfo.getRole());
      } else {
        addParameter("database", userInfo.getDatabase());
        addParameter("user", userInfo.getUser());
        addParameter("role", userInfo.getRole());
      }
      return;
    }

    ensureValidTokenFromCookie(request);
  }

  /**
   * unhack the databases name if required.
   * 
   * @param database to unhack
   * @return the unhacked databases name
   */
  private String unHackDatabase(String database) {
    if (database.indexOf("|") != -1) {
      database = database.replaceAll("\\|", "\\\\");
    }
    return database;
  }

  /**
   * Validate a token based on cookies.
   * 
   * @param request
   * @throws CcmApiException
   */
  private void ensureValidTokenFromCookie(HttpServletRequest request) throws CcmApiException {
    List<String> forms = extractTokensFromCookie(request);
    for (int i = 0; i < forms.size(); i++) {
      String tstToken = forms.get(i);
      UserInfo userInfo = LoginUtils.getUserInfo(tstToken);
      if (userInfo != null) {
        userInfo.performLicenseCheck();
        // an existing valid token has been found for the expected database
        CcmApi api = new CcmApi();

        // Request Database might be null in the case we validate with
        // a cookie and no database is in it.
        String requestDatabase = request.getParameter("database");
        if (requestDatabase != null) {
          requestDatabase = unHackDatabase(requestDatabase);
        }

        if (requestDatabase != null && !requestDatabase.equals("NO_ACTION") && !requestDatabase.equals(userInfo.getDatabase())) {
          // This user wanted a different database.
          // Let's Re-Root and obtain a new token for the same user
          // in this new database.
          String[] databasenameAndContextName = getDatbaseAndContextDatabase(requestDatabase);
          String newToken = api.activateUser(userInfo.getUser(), 
                databasenameAndContextName[0], 
                 databasenameAndContextName[1],
                 userInfo.getRole());
          // yes, we're good to go

          // replace the old database in the cookie with the
          // new database and put valid stuff for the
          // old token, database, and username
          addParameter("database", requestDatabase);
          addParameter("token", newToken);
          addParameter("user", userInfo.getUser());
          addParameter("role", userInfo.getRole()); // keep role valid

        } else {
          // the database part is valid, so the token's database was good
          // put valid stuff for the parm_token,database,and user
          addParameter("database", userInfo.getDatabase());
          addParameter("token", tstToken); // valid
          addParameter("user", userInfo.getUser());
          addParameter("role", userInfo.getRole()); // valid
        }
        return; // ready to go.
      }// valid token
    }// check each cookie token

    throw new CcmApiException("User's cookie does not contain a valid token. User must login.", false);
  }

  /**
   * Cookie utility method. Wraps, storing our role along with the multiple
   * tokens.
   * 
   * @param request
   */
  private List<String> extractTokensFromCookie(HttpServletRequest request) {

    String lastDatabase = getParameter("database");
    if (lastDatabase == null) {
      return Collections.EMPTY_LIST;
    }
    lastDatabase = unHackDatabase(lastDatabase);

    String role = getParameter("role"); // can be null
    reportRole = role;
    CookieMgr cookieMgr = new CookieMgr(request);
    return cookieMgr.getDatabaseTokens(lastDatabase, role);
  }

  /* utility function to put all kind of parsed request info into a hash */

  private void parseParameters(HttpServletRequest request) {

    Enumeration e = request.getParameterNames();
    List<String> searcBreaksVals = Arrays.asList(
    		"supp_template_flag",
    		"supp_title", 
    		"supp_mode", 
    		"displayname", 
    		"task_number", 
    		"problem_number");
              
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      String value = request.getParameter(name);

      if (formVariables.contains(name)) {
        if (name.equals("token") || name.equals("database") || name.equals("role")) {
        	// replacing semicolons with double forward slashes
          value = value.replaceAll(";", "//");
        }
        // anything other than "true" becomes "false"
        if (name.equals("SUPP_ADHOC_REL_REPORT") || name.equals("SUPP_READONLY_TITLE")
                || name.equals("SUPP_ENABLE_SAVE_BUTTON")) {
          if (!value.equals("true") || value.equals("false")) {
            value = "false";
          }
        }
        
        if (searcBreaksVals.contains(name) && value.contains("(")) {
          value = value.replaceAll("\\(", "&#40;");
        }
        
        if(name.equals("SUPP_HELP_ID")){
          try{
            Integer.parseInt(value.trim());
          }catch(NumberFormatException fe){
            // value of the help id is not integer
            value = "0";
          }
        }
        else if(!name.equalsIgnoreCase("long_request_id") && value.length()>0)
            value = StringUtils.encodeString(value,"HTML");
        
      }
      addParameter(name, value);
    }
  }

  // this method logs all the headers and request parameters sent from the
  // client
  private void logDebugInfo(HttpServletRequest request) {
    StringBuilder dbg = new StringBuilder(PTUtility.Line_Separator);
    dbg.append(PTUtility.Line_Separator + "Request Headers:");
    dbg.append(PTUtility.Line_Separator + "----------------");
    dbg.append(PTUtility.Line_Separator);
    
    for (String headerName: (List<String>)PTUtility.enumToSortedList(request.getHeaderNames())) {
      String headerAttr = request.getHeader(headerName);
      dbg.append(headerName + "=" + headerAttr + PTUtility.Line_Separator);
    }
    
    dbg.append(PTUtility.Line_Separator + "Form Parameters:");
    dbg.append(PTUtility.Line_Separator + "----------------");
    dbg.append(PTUtility.Line_Separator);
    
    for (String name: (List<String>)PTUtility.enumToSortedList(request.getParameterNames())) {
      String value = request.getParameter(name);
      if (name.equals("XML_CONTENT")) {
        value = PTUtility.restrictPrintedXMLData(request.getParameter(name));
      }
      dbg.append(name + "=" + value + PTUtility.Line_Separator);
    }
    
    log.info(dbg.toString());
  }

  @SuppressWarnings("unchecked")
  private void parseAttachments(HttpServletRequest request) throws FileUploadException, IOException {

    DiskFileUpload fu = new DiskFileUpload();
    // decode headers (e.g. file names) as UTF-8
    fu.setHeaderEncoding("UTF-8");

    for (FileItem fileItem: fu.parseRequest(request)) {
      if (fileItem.isFormField()) {
        addParameter(fileItem.getFieldName(), fileItem.getString("UTF-8"));
      } else {

        // process an "attachment" as binary

        String fieldName = fileItem.getFieldName();
        String fileName = fileItem.getName();
        int pos = fileName.lastIndexOf("/");
        if (pos != -1) {
          fileName = fileName.substring(pos + 1);
        }
        pos = fileName.lastIndexOf("\\");
        if (pos != -1) {
          fileName = fileName.substring(pos + 1);
        }
        if (fileName != null && fileName.length() > 0) {

          String rand = DbUtils.GetRandomFileName(fieldName);

          File tempFile = new File(PTUtility.getTempDir(), rand);
          try {
            fileItem.write(tempFile);
          } catch (Exception e1) {
            // not much we can do here
            log.info("ParseAttachment: " + e1.getMessage());
            log.info("Failed to Read Attachment File: " + fileName);
            throw new IOException(e1.getMessage());
          }

          ReqParams.put(fieldName + "object_web_type", "BINARY");
          ReqParams.put(fieldName, fileName);
          ReqParams.put(fieldName + "_TEMP_FILE", rand);
        }
      }
    }
  }

  /*
   * Form field names whose values are sanitized (HTML-encoded) in
   * parseParameters().
   */
  public static List<String> formVariables = Arrays.asList(new String[]{
    "ACTION_FLAG",
    "TEMPLATE_FLAG",
    "FROM_STATE",
    "TO_STATE",
    "QUERY_DBS",
    "INCREMENT_SIZE",
    "QUERY_CONFIG_TYPE",
    "REPORT_CONFIG_TYPE",
    "SUPP_DISPLAY_MODE",
    "SUPP_ENABLE_SAVE_BUTTON",
    "SUPP_HELP_ID",
    "SUPP_INCREMENT_SIZE",
    "SUPP_MODE",
    "SUPP_REPORT_TITLE",
    "SUPP_SCOPE_LABEL",
    "SUPP_STYLE",
    "SUPP_TITLE",
    "SUPP_READONLY_TITLE",
    "SUPP_TEMPLATE_FLAG",
    "SUPP_ACTION_FLAG",
    "SUPP_ADHOC_REL_REPORT",
    "SUPP_ADHOC_REL_REPORT_NAME",
    "SUPP_CHOSEN_QUERY",
    "SUPP_QUERY_CONFIG_TYPE",
    "SUPP_QUERY_DBS",
    "SUPP_REPORT_CONFIG_TYPE",
    "SUPP_REPORT_FORM_TYPE",
    "SUPP_ATTRIBUTES_0",
    "SUPP_ATTRIBUTES_1",
    "SUPP_ATTRIBUTES_2",
    "SUPP_SORT_ORDER_0",
    "SUPP_SORT_ORDER_1",
    "SUPP_SORT_ORDER_2",
    // hidden parameters for the role-, user-, and
    // server-specific initializations.
    "role",
    "formName",
    "frameName",
    "token",
    "database",
    "asAdmin",
    "isAdminDefined",
    "long_request_id",
    "sorting",
    "listbox_attribute",
    "CVID_LIST",
    "ACL_ID",
    "displayname",
    "task_number",
    "problem_number"
    });
  
  private Hashtable<String, Object> ReqParams = new Hashtable<String, Object>();

  public static String PREFILL = "prefill";

  public String toString() {
    return ReqParams.toString();
  }

}
