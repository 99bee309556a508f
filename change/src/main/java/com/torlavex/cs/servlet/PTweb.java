/*
 * Serves the change-request web interface: GET and POST both run the same per-request setup and
 * then PerformAction, which reads ACTION_FLAG and TEMPLATE_FLAG from the parsed request and picks
 * one form handler from the action type. Each handler checks the session values it needs and
 * builds a Hashtable of template data. It resolves a template file from TEMPLATE_FLAG and the
 * role, and renders it into the HTML that PerformAction sends back. A single PTError per request
 * is passed down every handler and records the first failure. When it is set, or no HTML comes
 * back, PerformAction renders the BlockStatus error template instead. Profiler sections keyed by
 * the session token bracket each stage; the buffered admin action writes its own response through
 * a temporary file.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.bulk.BulkModifyUtils;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.process.CrProcessMerger;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import com.torlavex.cs.process.trigger.TriggerStoppedTransitionException;
import com.torlavex.cs.report.KeywordLexer;
import com.torlavex.cs.request.LongRequestTrackerFactory;
import com.torlavex.cs.scripting.CrNotReadableException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * PTweb servlet
 */
public class PTweb extends ServletBase
{
  private static final long serialVersionUID = 6938136718855998895L;
  /**
   * One static logger shared by every request thread; all messages in this servlet go through it.
   */
  static final Logger log = Logger.getLogger(PTweb.class);
  //Process a GET request
    /**
    * PTweb servlet
    *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException for any servlet errors
     * @throws IOException for any i/o errors
     */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // The base-class setup must run before dispatch. A SocketException here means the browser
    // connection broke while the page was being written, so only an info line is logged and
    // nothing more is sent to the closed socket.
    try
    {
      initializeRequest(request);
      PerformAction(request, response);
    }
    catch (SocketException ex) {
      printBrokenSocketMessage(ex, request.getParameter("user"));
    }
    catch (Throwable ex)
    {
      // Any other Throwable, including Errors, logs memory use and the stack trace and then sends
      // a plain failure page built from the resource text and the exception message, which may be
      // null.
      PTUtility.printMemoryUsage("PTweb");
      log.error("PTweb: Throwable Exception: ", ex);
      super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("unexpectedErrorX", ex.getMessage())));
    }
  }
  
  /**
   * The user name comes straight from the request and may be absent, so there are two forms of the
   * message; a null exception message is shown as "No details." rather than "null".
   */
  private void printBrokenSocketMessage(IOException ex, String user) {
    String errorMsg = ex.getMessage() == null ? "No details." : ex.getMessage();
    if (user == null) {
      log.info("Unable to return the requested web page. The user likely closed his or her browser. (" + errorMsg + ")");
    }
    else {
      log.info("Unable to return the requested web page. The user '" + user + "' likely closed his or her browser. (" + errorMsg + ")");
    }
  }

  //Process a POST request
    /**
    * PTweb servlet
    *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException for any servlet errors
     * @throws IOException for any i/o errors
     */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Identical to doGet; both verbs must keep the same setup, dispatch and error handling, so a
    // change to one belongs in the other.
    try
    {
      initializeRequest(request);
      PerformAction(request, response);
    }
    catch (SocketException ex) {
      printBrokenSocketMessage(ex, request.getParameter("user"));
    }
    catch (Throwable ex)
    {
      PTUtility.printMemoryUsage("PTweb");
      log.error("PTweb: Throwable Exception: ", ex);
      super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("unexpectedErrorX", ex.getMessage())));
    }
  }

  //Perform correct action based on ACTION_FLAG
  /**
   * PerformAction
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws IOException for any i/o errors
   * @throws MissingRequiredFieldException if missing a required action-related field
   */
  public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException, MissingRequiredFieldException
  {
    String response_data;
    // Memory usage is logged at the start of every request under the servlet's tag.
    PTUtility.printMemoryUsage("PTweb");
    response_data = null;

    //  Parse HTTP request into parameters
    RequestParameters parms = null;
    try
    {
      // If the request cannot be parsed the method returns without writing a body; after this
      // point parms is never null.
      parms = getRequestParameters(request, response, false, false, false, -1);
    }
    catch (Exception ex)
    {
      // nothing more can be done for a request that cannot be parsed
      return;
    }

    //  create class for returning error results
    PTError error=new PTError();

    //  get/verify parameters from user
    String token         = parms.getParameter("token");
    // Role may be null here; most handlers check it again and fail with their own message.
    String role          = parms.getParameter("role");
    String ACTION_FLAG   = parms.getParameter("ACTION_FLAG");
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    // Both flags are required for every action; without them the error template is rendered at
    // once, before the token check and before any Profiler section is opened.
    if (ACTION_FLAG == null || TEMPLATE_FLAG == null)
    {
      super.sendResponse(response, loadWorkspaceErrorTemplate(parms, PTUtility.getSystemData().getResourceString("java0228"), role, error));
      return;
    }

	// The action number drives the switch below; an ACTION_FLAG that maps to none of the listed
	// ids falls to the default case and becomes an anonymous form.
	int Action=PTUtility.getActionType(ACTION_FLAG);
	// the remote form and the frameset form may be requested without a token
	if ((Action != PTUtility.id_Remote_Form) && (Action != PTUtility.id_Remote_Frameset_Form) && (token == null))
	{
      // Only the two remote actions may arrive without a token; every other action stops here with
      // a plain failure page instead of the error template.
      super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0353")));
      return;
	}

    //call the appropriate method based on the request type
    final String profileData = "PTweb: ACTION_FLAG=" + ACTION_FLAG + ", " + "TEMPLATE_FLAG" + "=" + TEMPLATE_FLAG;
    // Profiler data for this token is reset and an outer section opened; the finally block at the
    // end closes it and flushes it, so each nested logBegin below is paired with a logEnd in its
    // own finally to keep the sections balanced even when a handler throws.
    Profiler.clear(token);
    Profiler.logBegin(token, profileData);
    try {
      switch (Action)
      {
        // The default label comes first but Java still uses it only when no case matches;
        // AnonymousForm passes ACTION_FLAG itself as the template to load.
        default :
          response_data=AnonymousForm(parms,error);
          break;
        case PTUtility.id_Report_Form :
          response_data=ReportForm(parms,error);
          break;
        case PTUtility.id_Query_Form :
          response_data=QueryForm(parms,error);
          break;
        case PTUtility.id_Problem_Show_Form :
        case PTUtility.id_Problem_Attr_Show_Form :
          // For CR show actions the user, database, role and token are written to cookies before
          // rendering, so they are updated even if the page later fails.
          CookieMgr cookieMgr = new CookieMgr(request, response);
          cookieMgr.updateCookie(parms.getParameter("user"),parms.getParameter("database"),role ,token);
          Profiler.logBegin(token, "ProblemShowForm");
          try {
            response_data=ProblemShowForm(parms,error);
          } finally {
            Profiler.logEnd(token);
          }
          break;
        case PTUtility.id_Problem_Submit_Form :
          response_data=ProblemSubmitForm(parms,error);
          break;
        case PTUtility.id_Task_Show_Form :
        case PTUtility.id_Task_Attr_Show_Form :
          // Task show actions refresh the same cookies; object show actions do not.
          cookieMgr = new CookieMgr(request, response);
          cookieMgr.updateCookie(parms.getParameter("user"),parms.getParameter("database"),role ,token);
          response_data=TaskShowForm(parms,error);
          break;
        case PTUtility.id_Object_Show_Form :
        case PTUtility.id_Object_Attr_Show_Form :
          response_data=ObjectShowForm(parms,error);
          break;
        // Both frameset actions share one handler, which requires token and role only for the
        // non-remote frameset.
        case PTUtility.id_Remote_Frameset_Form :
          response_data=FramesetForm(parms,error);
          break;
        case PTUtility.id_Frameset_Form :
          response_data=FramesetForm(parms,error);
          break;
        case PTUtility.id_ButtonBar_Form :
          response_data=ButtonBarForm(parms,error);
          break;
        case PTUtility.id_Main_ButtonBar_Form :
          response_data= Main_ButtonBarForm(parms,error);
          break;
        case PTUtility.id_Status_Form :
          response_data=StatusForm(parms,error);
          break;
        case PTUtility.id_WorkSpace_Form :
          response_data=WorkSpaceForm(parms,error);
          break;
        case PTUtility.id_Task_Submit_Form :
          response_data=TaskSubmitForm(parms,error);
          break;
        case PTUtility.id_Admin_Form :
          response_data=AdminForm(parms,error);
          break;
        case PTUtility.id_Buffered_Admin_Form :
          // The buffered admin form writes its own response, so the method returns here and skips
          // the error-template switch below; the outer finally still closes and flushes the
          // Profiler section.
          BufferedAdminForm(response, parms, error);
          return;
        case PTUtility.id_Exit_Form :
          response_data=ExitForm(parms,error);
          break;
        case PTUtility.id_Remote_Form:
          response_data = RemoteForm(parms,error);
          break;
        case PTUtility.id_Placeholder_Form:
          response_data = handlePlaceholderForm(parms, error);
          break;
        case PTUtility.id_PromptingQueryForm:
          response_data = handlePromptingQueryForm(parms, error);
          break;
        case PTUtility.id_BulkModifyForm:
          response_data = handleBulkModifyForm(parms, error);
          break;
        case PTUtility.id_DependentListboxForm:
          response_data = handleDependentListboxForm(parms, error);
          break;
        case PTUtility.id_ACL_Form:
          response_data = loadAclForm(parms, error);
          break;
      }
      // if any errors, return error template back to browser
      switch(error.getErrorCode())
      {
        case PTError.NO_ERROR:
          // A handler that returned null or an empty string without setting an error still gets
          // the error template, so the browser never receives an empty page.
          if (response_data == null || response_data.length() == 0) {
            Profiler.logBegin(token, "loadWorkspaceErrorTemplate");
            try {
            response_data = loadWorkspaceErrorTemplate(parms, PTUtility.getSystemData().getResourceString("java0069"), role, error);
            } finally {
              Profiler.logEnd(token);
            }
          }
          Profiler.logBegin(token, "sendResponse: " + profileData);
          try {
            super.sendResponse(response, response_data);
          } finally {
            Profiler.logEnd(token);
          }
          break;
        default:
          // In debug mode the full accumulated message is shown; otherwise only the first message.
          // The error template clears the PTError before it renders, so the message reaches the
          // page only through this argument.
          response_data = loadWorkspaceErrorTemplate(parms, (PTUtility.getDebug() ? error.getMessage():error.getFirstMessage()), role, error);
          super.sendResponse(response, response_data);
          break;
      }
    } finally {
      Profiler.logEnd(token);
      Profiler.flush(token, profileData);
    }
    return;
  }// close performAction

  /**
   * handleBulkModifyForm
   *
   * @param parms RequestParameters
   * @param error PTError
   * @return String
   */
  private String handleBulkModifyForm(RequestParameters parms, PTError error) {

    // Every request parameter becomes template data, so the template can read any value the
    // browser sent.
    Hashtable formData = parms.asParamTable();

    // attributeNames must be present; the value is split on the literal pipe character (escaped
    // because split takes a regex), so "Status|Owner" yields the list [Status, Owner].
    String requiredAttributes = parms.getParameter("attributeNames");
    List requiredAttrList = Arrays.asList(requiredAttributes.split("\\|"));
    // The raw pipe-separated string under attributeNames is replaced with the list calculated from
    // the requested names.
    formData.put("attributeNames", new BulkModifyUtils().calculateRequiredAttributes(requiredAttrList));

    String role          = parms.getParameter("role");
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");

    PTUtility.collectSupplementalData(parms,formData);

    // The template file is looked up from TEMPLATE_FLAG for the caller's role.
    String template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);

    return loadTemplate(formData,template_name,error);
  }

  /**
   * Handle a dependent listbox request that has come from resource data.
   * @param parms RequestParameters
   * @param error PTError
   * @return String
   */
  private String handleDependentListboxForm(RequestParameters parms, PTError error) {

    Hashtable formData = parms.asParamTable();

    String attributeName = parms.getParameter("attributeName");

    // Without an attribute name there is nothing to resolve; the method records a general error
    // and returns null, which PerformAction turns into the error template.
    if (attributeName == null)
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("attributeNameNull"));
      return null;
    }

    // The listbox dependency graph gives the attributes this listbox depends on; the returned list
    // is modified next, so it must be a modifiable list.
    List requiredAttrList = PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attributeName);
    // The requested attribute is appended after its ancestors, so for a listbox C depending on B
    // depending on A the template receives the ancestors followed by C.
    requiredAttrList.add(attributeName);
    formData.put("attributeNames", requiredAttrList);

    String role          = parms.getParameter("role");
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");

    PTUtility.collectSupplementalData(parms,formData);

    String template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);

    return loadTemplate(formData,template_name,error);
  }

  /**
   * handlePromptingQueryForm - handle a prompting query request
   * @param parms RequestParameters
   * @param error PTError
   * @return String
   */
  private String handlePromptingQueryForm(RequestParameters parms, PTError error) {

    Hashtable formData = null;
    PromptingQueryDef def = null;

    String xml_content = null;
    try {
      // XML_CONTENT is required; a missing value and unparseable XML both become a general error
      // and a null result rather than an exception.
      xml_content = parms.getRequiredParameter("XML_CONTENT");
      def = PromptingQueryDef.fromXml(xml_content);
    }
    catch (MissingRequiredFieldException ex) {
      error.setGeneralError(ex.getMessage());
      return null;
    }
    catch (XmlException ex) {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("invalidXmlDataX", ex.getMessage()));
      return null;
    }

    String role          = parms.getParameter("role");
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");

    formData = parms.asParamTable();

    // The parsed definition object, not the XML text, is what the template reads under
    // PROMPTING_QUERY_DEF.
    formData.put("PROMPTING_QUERY_DEF", def);

    PTUtility.collectSupplementalData(parms,formData);

    String template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);

    return loadTemplate(formData,template_name,error);
  }

  //Return the HTML text for a show form.  For the WEXM show actions the template name
  // is read from the requested attribute of the CR, task or object.
  //called internally
  /**
   * loadTemplate
   *
   * @param formData Hashtable
   * @param template String
   * @param role String
   * @param Action int
   * @param error PTError
   * @return String
   */
  private String loadTemplate(Hashtable formData,String template,String role,int Action,PTError error)
  {
    // Holds the resolved template file name; the switch below fills it differently for plain show
    // actions and for attribute-driven show actions.
    String template_name="";
    String response_data=null;
    // The session token is read back from the template data because the Profiler sections are
    // keyed by it.
    String token = (String) formData.get("token");

    formData.put(template, template_name);

    // Plain show actions use the template key as given; the attribute show actions first load the
    // CR, task or object and take the template key from one of its attribute values, then resolve
    // that key to a file.
    switch (Action)
    {
      case PTUtility.id_Problem_Show_Form :
        Profiler.logBegin(token, "getTemplateFile");
        try {
          template_name=PTUtility.getSystemData().getTemplateFile(template,role);
        }
        catch (RuntimeException ex) {
          Profiler.logEnd(token);
        }
      break;
      case PTUtility.id_Problem_Attr_Show_Form :
        Profiler.logBegin(token, "do_Show");
        try {
          // do_Show returns the value of the named attribute, and that value replaces template as
          // the key used to find the template file.
          template=do_Show(formData, Action, template, error);
          if (error.isFatalError())
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0297"));
            return null;
          }
        }
        catch (CrNotReadableException ex) {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
          return null;
        }
        catch (TaskNotReadableException ex) {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0328"));
          return null;
        }
        catch (ObjectNotReadableException ex) {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0334"));
          return null;
        }
        catch (IdException ex) {
          error.setGeneralError(ex.getMessage());
          return null;
        }
        catch (Exception ex) {
          log.info("loadTemplate Exception: " + ex.getMessage());
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
          return null;
        }
        finally {
          Profiler.logEnd(token);
        }
        // An empty attribute value means the record names no template, so there is nothing to
        // load.
        if (template.length() == 0) {
          log.info("Failed to retrieve attribute value");
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0227"));
          return null;
        }
        Profiler.logBegin(token, "getTemplateFile");
        try {
          template_name=PTUtility.getSystemData().getTemplateFile(template,role);
          // Only the CR attribute path falls back to the DefaultCRShow template when the
          // attribute's value has no template entry for this role.
          if (template_name == null || template_name.length() == 0) {
            template_name=PTUtility.getSystemData().getTemplateFile("DefaultCRShow",role);
          }
        }
        finally {
          Profiler.logEnd(token);
        }
      break;
      case PTUtility.id_Task_Show_Form :
        template_name=PTUtility.getSystemData().getTemplateFile(template,role);
      break;
      case PTUtility.id_Task_Attr_Show_Form :
        try {
          // Task attribute show has no Profiler sections and maps every exception, including read
          // permission failures, to the generic template error.
          template=do_Show(formData, Action, template, error);
          if (error.isFatalError()) {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
            return null;
          }
        }
        catch (Exception ex) {
          log.info("loadTemplate Exception: " + ex.getMessage());
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
          return null;
        }
        if (template.length() == 0) {
          log.info("Failed to retrieve attribute value");
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0227"));
          return null;
        }
        template_name=PTUtility.getSystemData().getTemplateFile(template,role);
      break;
      case PTUtility.id_Object_Show_Form :
        template_name=PTUtility.getSystemData().getTemplateFile(template, role);
      break;
      case PTUtility.id_Object_Attr_Show_Form:
        try
        {
          // Object attribute show follows the same steps as the task path with its own fatal-error
          // message.
          template=do_Show(formData, Action, template, error);
          if (error.isFatalError())
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0300"));
            return null;
          }
        }
        catch (Exception ex)
        {
          log.info("loadTemplate Exception: " + ex.getMessage());
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
          return null;
        }
        if (template.length() == 0)
        {
          log.info("CRCHG0787E" + " Failed to retrieve attribute value.");
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0227"));
          return null;
        }
        template_name=PTUtility.getSystemData().getTemplateFile(template, role);
      break;
      // Any other action is not a show action and cannot be rendered through this method.
      default:
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0230"));
        return null;
    }// End of Switch

    // A null and an empty file name are rejected with the same message before any file is opened.
    if (template_name==null)
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0226"));
      return null;
    }

    if (template_name.length()==0)
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0226"));
      return null;
    }

    // With debug logging on, the full template path and every template data entry are written at
    // info level.
    if (log.isDebugEnabled())
    {
      log.info("PTweb: loadTemplate: " + PTUtility.getFormsDir() + template_name);
      Enumeration enumeral=formData.keys();
      if (enumeral.hasMoreElements())
      {
        while(enumeral.hasMoreElements())
        {
          String s=(String)enumeral.nextElement();
          log.info("Global Template Data:" + s + ":" + formData.get(s));
        } // while loop
      } // if found keys
    } // if debug

    try
    {
      ContextData cd = new ContextData();
      // External context data is taken out of the ordinary template data and placed into the
      // ContextData object instead, so the template sees it only through CONTEXT_DATA.
      FormData eCtx = (FormData)formData.remove("EXTERNAL_CONTEXT_DATA");

      if (eCtx!=null)
      {
        cd.put(eCtx, 3);
      }
      // The template receives the shared PTError so it can report failures, and TEMPLATE_NAME is
      // overwritten with the key used, which for attribute shows is the attribute value.
      formData.put("PT_ERROR",error);
      formData.put("CONTEXT_DATA",cd);
      formData.put("TEMPLATE_NAME",template);
      TemplateParser tpl_parser=new TemplateParser();

      Profiler.logBegin(token, "templateParser.evaluate");
      try {
        // The path is the forms directory with the resolved file name appended directly, so the
        // directory value must end with a separator.
        response_data=tpl_parser.evaluate(formData,new File(PTUtility.getFormsDir()+template_name));
      } finally {
        Profiler.logEnd(token);
      }
      // Rendering can succeed and still leave a fatal error recorded by the template; then its
      // output is dropped, a message is appended and null is returned.
      if (error.isFatalError())
      {
        // if error found in the template, send error template to browser
        error.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
        return null;

      }
    } // close try
    catch (WsletException ex)
    {
      // a wslet exception is a caught template parse error
      log.info("loadTemplate WsletException: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
      return null;
    }
    catch (Exception ex)
    {
      // catch any errors here.
      log.info("loadTemplate Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
      return null;
    } // end of catch
    return response_data;
  } // close loadTemplate


  //load the the html form specified BlockStatus template.  called after an error has occurred
  // called internally
  /**
   * loadWorkspaceErrorTemplate
   *
   * @param parms RequestParameters
   * @param error_msg String
   * @param role String
   * @param error PTError
   * @return String
   */
  private String loadWorkspaceErrorTemplate(RequestParameters parms,String error_msg,String role, PTError error)
  {
    String user = parms.getParameter("user");
    String token = parms.getParameter("token");
    // The request parameters are copied into a new table before the error fields are added.
    Hashtable formData = new Hashtable(parms.asParamTable());
    // ERROR_STATE carries the message to show and ACTION_STATUS_VALUE marks the action as failed.
    formData.put("ERROR_STATE", error_msg);
    formData.put("ACTION_STATUS_VALUE", "false");
    // Hashtable refuses null values, so user and token are put only when present.
    if (null != user) formData.put("user", user);
    if (null != token) formData.put("token", token);
    formData.put("role", role);

    PTUtility.collectSupplementalData(parms,formData);

    // The error is cleared before rendering so that the earlier failure does not make the error
    // template's own rendering count as failed; the message now travels only in ERROR_STATE.
    error.ClearError();
    // The error page is always the BlockStatus template for the caller's role, whatever action
    // failed.
    String template_name = PTUtility.getSystemData().getTemplateFile("BlockStatus", role);
    Profiler.logBegin(token, "loadTemplate");
    try {
      return loadTemplate(formData,template_name,error);
    } finally {
      Profiler.logEnd(token);
    }
  }

  //Return the HTML text for the anonymous form based on ACTION_FLAG
  //called internally
    /**
     * AnonymousForm
     *
     * @param parms RequestParameters
     * @param error PTError
     * @return String
     */
  private String AnonymousForm(RequestParameters parms,PTError error)
  {
    String ACTION_FLAG    = parms.getParameter("ACTION_FLAG");
    String TEMPLATE_FLAG  = parms.getParameter("TEMPLATE_FLAG");
    // Unlike the other handlers this one starts from an empty table and adds no session values.
    Hashtable formData = new Hashtable();

    String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
    if (lifecycleFlag != null)
      formData.put("LIFECYCLE_FLAG",lifecycleFlag);

    formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

    PTUtility.collectSupplementalData(parms,formData);

    // ACTION_FLAG itself is passed as the template to load, not a file name resolved from
    // TEMPLATE_FLAG.
    return loadTemplate(formData,ACTION_FLAG,error);
  }

  //Return the HTML text for the Main_Buttonbar form based on TEMPLATE_FLAG
  private String Main_ButtonBarForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI = null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String contextDatabase = parms.getParameter("database");
    // The time the configuration data was loaded is handed to every template that receives a
    // timestamp.
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";

    // Role and token are both required; the non-short-circuit operator evaluates both tests, which
    // gives the same result as || here.
    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
    //retrieve the logon name for the token
    try
    {
      // The token is resolved to the active user's login name; if the lookup fails the page stops
      // with a general error.
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("Main_ButtonBarForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    //build template data
    Hashtable formData = new Hashtable();
    formData.put("role", role);
    formData.put("token", token);

    formData.put("database", contextDatabase);
    formData.put("timestamp", timestamp);
    formData.put("user", currentUser);
    formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

    String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
    if (lifecycleFlag != null)
      formData.put("LIFECYCLE_FLAG",lifecycleFlag);

    PTUtility.collectSupplementalData(parms,formData);

    // the Admin role gets its normal button bar even when no CR process is installed;
    // other roles get the CR process error button bar in that case
    try
    {
      // Only a non-Admin role triggers the installation check; Admin always falls through to its
      // normal TEMPLATE_FLAG template.
      if ((!role.equals("Admin")) && (!PackageInstaller.isCRProcessInstalled()))
      {
        template_name = PTUtility.getSystemData().getTemplateFile("CRProcessErrorButtonBar", role);
        response_data=loadTemplate(formData, template_name, error);
        return response_data;
      }
    }
    catch (Exception ex)
    {
      log.info("Main_ButtonBarForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0357"));
      return null;
    } // end of catch
    template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, role);
    response_data=loadTemplate(formData, template_name, error);
    return response_data;
  }

  //Return the HTML text for the Buttonbar form based on TEMPLATE_FLAG
  private String ButtonBarForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String contextDatabase = parms.getParameter("database");
    // CS_REPORT_XML is optional; when present it names a report file relative to the reports
    // directory.
    String reportTemplateName = parms.getParameter("CS_REPORT_XML");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
    //retrieve the logon name for the token
    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("ButtonBarForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    //build template data
    Hashtable formData = new Hashtable();
    try
    {
      formData.put("role", role);
      formData.put("token", token);

      formData.put("timestamp", timestamp);
      formData.put("user", currentUser);
      formData.put("database", contextDatabase);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      if (reportTemplateName != null)
      {
        // The name is checked before any file is created or tested; a name resolving outside the
        // reports directory throws an IOException, which the catch below turns into a general
        // error.
        checkReportFileName(reportTemplateName);
        // Three outcomes: if neither the file nor a stored package exists, the new_report_file.xml
        // starter file is copied to the requested name; if either exists, a fresh name is
        // generated unless overwriting is allowed.
        if (!(new File(PTUtility.getCSReportsDir()+reportTemplateName).exists()))
        {
          if (DbUtils.doesPackageExist(reportTemplateName) == false)
          {
            // use the report installer to look for new_report_file and copy it over
            if (PackageInstaller.copy(PTUtility.getCSReportsDir()+"new_report_file.xml", PTUtility.getCSReportsDir()+reportTemplateName) == false)
            {
              error.setGeneralError(PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir()+"new_report_file.xml"));
              return null;
            }
          }
          else
          {
            String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
            // Overwriting is refused only when CS_REPORT_ALLOWOVERWRITE is present and not "true"
            // (any case); with the parameter absent the existing name is kept. For example "false"
            // yields a new name from GetNextReportName, while omitting it keeps "myreport.xml".
            if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
            {
              // if the package exists and the caller doesn't want us to overwrite the current report
              // then make up a new file name so there isn't a conflict
              reportTemplateName = DbUtils.GetNextReportName();
            }
          }
        }
        else
        {
          // if the file exists and the caller doesn't want us to overwrite the current file
          // then make up a new file name so there isn't a conflict
          String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
          if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
          {
            reportTemplateName = DbUtils.GetNextReportName();
          }
        }

        // The template receives the final name, which may differ from the one the browser sent.
        formData.put("CS_REPORT_XML", reportTemplateName);
      }

      PTUtility.collectSupplementalData(parms,formData);

    }
    catch (Exception ex)
    {
      log.info("ButtonBarForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0359"));
      return null;
    } // end of catch

    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }


  //Return the HTML text for the Status form based on TEMPLATE_FLAG
  private String StatusForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String contextDatabase = parms.getParameter("database");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";
    Hashtable formData=new Hashtable();

    // without role and token the template gets no session data
    if ((role != null) && (token != null))
    {
      //retrieve the logon name for the token
      try
      {
        objCCMAPI=new CcmApi();
        UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
        currentUser = user_struct.getUser();
      }
      catch (CcmApiException ex)
      {
        log.info("StatusForm Exception: " + ex.getMessage());
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
        return null;
      }

      //build template data
      try
      {
        formData.put("role", role);
        formData.put("token", token);

        formData.put("timestamp", timestamp);
        formData.put("user", currentUser);
        formData.put("database", contextDatabase);
        formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

        String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
        if (lifecycleFlag != null)
          formData.put("LIFECYCLE_FLAG",lifecycleFlag);

        PTUtility.collectSupplementalData(parms,formData);

      }
      catch (Exception ex)
      {
        log.info("StatusForm Exception: Invalid Format. " + ex.getMessage());
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0360"));
        return null;
      } // end of catch
    }

    // The template is resolved even when role is null, so the file lookup must cope with a missing
    // role.
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }


  //Return the HTML text for the WorkSpace form based on TEMPLATE_FLAG
  private String WorkSpaceForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String contextDatabase = parms.getParameter("database");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";
    Hashtable formData=new Hashtable();

    // without role and token the template gets no session data
    if ((role != null) && (token != null))
    {
      //retrieve the logon name for the token
      try
      {
        objCCMAPI=new CcmApi();
        UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
        currentUser = user_struct.getUser();
      }
      catch (CcmApiException ex)
      {
        log.info("WorkSpaceForm Exception: " + ex.getMessage());
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
        return null;
      }

      //build template data
      try
      {
        formData.put("role", role);
        formData.put("token", token);

        formData.put("timestamp", timestamp);
        formData.put("user", currentUser);
        formData.put("database", contextDatabase);
        formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

        String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
        if (lifecycleFlag != null)
          formData.put("LIFECYCLE_FLAG",lifecycleFlag);

        // CVID_LIST is copied only when present because Hashtable refuses null values.
        String rels = parms.getParameter("CVID_LIST");
        if (rels != null)
        {
          formData.put("CVID_LIST", rels);
        }

        PTUtility.collectSupplementalData(parms,formData);

        // Any request parameter whose name is a configured attribute is copied into the template
        // data, so a URL can preset attribute values in the workspace; other parameter names are
        // ignored by this loop.
        Enumeration enumeral=parms.getParameterNames();
        String current_param_name;

        // look for any possible navigation attributes on the url and add them to formData
        if (enumeral.hasMoreElements())
        {
          while(enumeral.hasMoreElements())
          {
            current_param_name=(String)enumeral.nextElement();
            if (PTUtility.getSystemData().getAttributeEntry(current_param_name) != null)
            {
              formData.put(current_param_name, parms.getParameter(current_param_name));
            }
          } // while loop
        } // if found keys

      }
      catch (Exception ex)
      {
        log.info("WorkSpaceForm Exception: Invalid Format. " + ex.getMessage());
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0361"));
        return null;
      } // end of catch
    }

    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }


  //Return the HTML text for the Admin form based on TEMPLATE_FLAG
  private String AdminForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String contextDatabase = parms.getParameter("database");
    String token = parms.getParameter("token");
    // CR_PROCESS_XML names a new CR process file; CR_MERGE_XML1 and CR_MERGE_XML2 name two files
    // to merge into it.
    String newCRProcessXMLFileName = parms.getParameter("CR_PROCESS_XML");
    String deltaXMLFileName1 = parms.getParameter("CR_MERGE_XML1");
    String deltaXMLFileName2 = parms.getParameter("CR_MERGE_XML2");
    String reportTemplateName = parms.getParameter("CS_REPORT_XML");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String listboxAttribute = parms.getParameter("listbox_attribute");
    String username = parms.getParameter("username");

    String currentUser = "";

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
	//retrieve the logon name for the token
    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("AdminForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }
    //build template data
    Hashtable formData = new Hashtable();
    try
    {
	  formData.put("role", role);
	  formData.put("token", token);

	  formData.put("timestamp", timestamp);
	  formData.put("user", currentUser);
	  formData.put("database", contextDatabase);
	  formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

	  // if we got a username, save it off
	  if (username != null)
	    formData.put("username", username);

	  // if we got a listbox_attribute, save it off
	  if (listboxAttribute != null)
	    formData.put("listbox_attribute", listboxAttribute);

	  // if we got a new CR process XML, don't merge into it if that file already exists
	  if (newCRProcessXMLFileName != null)
	  {
	    formData.put("CR_PROCESS_XML", newCRProcessXMLFileName);

	    // A merge happens only when both merge names are given; a process file name alone is just
	    // passed to the template.
	    if (deltaXMLFileName1 != null && deltaXMLFileName2 != null)
	    {
	      // first check if the process file name is the same as the originals
	      if ((new File(PTUtility.getCRProcessDir()+newCRProcessXMLFileName)).exists() == true)
	      {
		// the CR Process XML is already installed on disk
              error.setGeneralError(PTUtility.getSystemData().getResourceString("java0362", PTUtility.getCRProcessDir()+newCRProcessXMLFileName));
              // The merge never overwrites: a file that already exists under the new name in the
              // CR process directory stops the request.
              return null;
	      }

	      try
	      {
		// now, we can merge the files
		CrProcessMerger merger = new CrProcessMerger();
		// The merger reports problems through the shared PTError as well as by throwing; a thrown
		// exception is logged with its stack trace and turned into a general error.
		merger.Merge(deltaXMLFileName1, deltaXMLFileName2, newCRProcessXMLFileName, error);
	      }
	      catch (Exception ex)
	      {
                log.error("Failed to merge new CR process XML file", ex);
		error.setGeneralError(PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir()+newCRProcessXMLFileName));
		return null;
	      }
	    }
	  }

	  String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
	  if (lifecycleFlag != null)
	    formData.put("LIFECYCLE_FLAG",lifecycleFlag);

	  if (reportTemplateName != null)
	  {
	    // The same report-file steps as the button bar form: path check, starter copy for a new
	    // name, or a generated name when overwriting is refused.
	    checkReportFileName(reportTemplateName);
	    if (!(new File(PTUtility.getCSReportsDir()+reportTemplateName).exists()))
	    {
	      if (DbUtils.doesPackageExist(reportTemplateName) == false)
	      {
		// use the report installer to look for new_report_file and copy it over
		if (PackageInstaller.copy(PTUtility.getCSReportsDir()+"new_report_file.xml", PTUtility.getCSReportsDir()+reportTemplateName) == false)
		{
		  error.setGeneralError(PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir()+"new_report_file.xml"));
		  return null;
		}
	      }
	      else
	      {
		String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
		if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
		{
		  // if the package exists and the caller doesn't want us to overwrite the current report
		  // then make up a new file name so there isn't a conflict
		  reportTemplateName = DbUtils.GetNextReportName();
		}
	      }
	    }
	    else
	    {
	      // if the file exists and the caller doesn't want us to overwrite the current file
	      // then make up a new file name so there isn't a conflict
	      String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
	      if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
	      {
		reportTemplateName = DbUtils.GetNextReportName();
	      }
	    }

	    formData.put("CS_REPORT_XML", reportTemplateName);
	  }

	  PTUtility.collectSupplementalData(parms,formData);

    }
    catch (Exception ex)
    {
      log.info("AdminForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0364"));
	  return null;
    } // end of catch
    // Runs after the template data is built and outside the try, so exceptions from it, such as a
    // non-numeric report config type, are not caught here.
    addLongRequestToParamTable(token, parms, formData, error);
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }

  private void addLongRequestToParamTable(String token, RequestParameters parms, Hashtable paramTable, PTError error) {
    // SUPP_CHOSEN_REPORT names the report being run; progress display is considered only when it
    // is present.
    String operationName = parms.getParameter("SUPP_CHOSEN_REPORT");
    // Only the exact string "true" marks a paged report; any other value or absence counts as not
    // paged.
    boolean isPagedReport = "true".equals(parms.getParameter("isPagedReport"));
    // getShowProgressBar can record a report error in the shared PTError as a side effect when the
    // report is not found.
    if (operationName != null && getShowProgressBar(isPagedReport, operationName, parms, error)) {
      paramTable.put("REPORT_PROGRESS_INFO", "true");
    }
    String beginLongRequest = parms.getParameter("beginLongRequest");
    // When the browser asks to begin a long request, one is registered with the tracker for paged
    // or unpaged reports and its id is given to the template.
    if ("true".equals(beginLongRequest)) {
      UserInfo userInfo;
      try {
        userInfo = new CcmApi().GetActiveUserInfo(token);
        // Without a report name the request is registered under the generic name "Operation".
        String requestName = null == operationName ? "Operation" : operationName;
        paramTable.put("long_request_id", LongRequestTrackerFactory.getRequestTracker(isPagedReport).
            beginRequest(userInfo, requestName).getId());
      } catch (CcmApiException e) {
        // continue without a long request id
      }
    } 
  }

  private boolean getShowProgressBar(boolean isPagedReport, String operationName, RequestParameters parms, PTError error) {
    String token = parms.getParameter("token");
    String config_type = parms.getParameter("REPORT_CONFIG_TYPE");
    // REPORT_CONFIG_TYPE defaults to 0 when absent; a non-numeric value throws
    // NumberFormatException out of this method.
    int configType = config_type == null ? 0 : Integer.parseInt(config_type);
    ConfigEntry reportEntry = PTUtility.getSystemData().GetRelReportItem(operationName, token, configType, error);
    if (reportEntry == null)
    {
      error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
      return false;
    }
    
    // The report's first relation definition is looked up as a CR item, then a task item, then an
    // object item, stopping at the first match.
    ConfigEntry config_entry=PTUtility.getSystemData().GetProblemItem(reportEntry.GetRelationDef(0),token,configType,error);
    if (config_entry==null)
    {
      config_entry=PTUtility.getSystemData().GetTaskItem(reportEntry.GetRelationDef(0),token,configType,error);
      if (config_entry==null) {
        config_entry=PTUtility.getSystemData().GetObjectItem(reportEntry.GetRelationDef(0),token,configType,error);
      }
    }

    // The bar is shown only when all four hold: not paged, report progress info configured as
    // "true", a matching entry found, and its main template not a .jsp. For example an unpaged
    // report whose entry uses "list.html" shows the bar; one using "list.jsp" does not.
    return ((!isPagedReport) && ("true".equals(PTUtility.getSystemData().getReportProgressInfo())) && (config_entry != null) && (!config_entry.GetMainTemplate().endsWith(".jsp")));
  }

  private static void checkReportFileName(String reportFileName) throws IOException
  {
    // Canonical files resolve ".." segments and links, so the comparison is made on real
    // locations.
    File reportsDir = new File(PTUtility.getCSReportsDir()).getCanonicalFile();
    File reportFile = new File(PTUtility.getCSReportsDir() + reportFileName).getCanonicalFile();
    // Walks every ancestor of the report file and accepts the name if any ancestor is the reports
    // directory. "sub/../r.xml" resolves to reports/r.xml and passes; "../r.xml" resolves above it
    // and throws. An empty name resolves to the reports directory itself, whose ancestors do not
    // include it, so it throws too.
    for (File dir = reportFile.getParentFile(); dir != null; dir = dir.getParentFile())
    {
      if (dir.equals(reportsDir))
      {
        return;
      }
    }
    throw new IOException("Report file name is outside the reports directory: " + reportFileName);
  }

  /**
  * Writes the admin template to a temporary file and streams that file to the client.
  * @param parms RequestParameters
  * @param response HttpServletResponse
  * @param error PTError
  */
  private void BufferedAdminForm(HttpServletResponse response, RequestParameters parms,PTError error)
  {
    // Kept outside the inner try so the finally can close the stream when rendering fails part
    // way.
    OutputStreamWriter file_stream=null;

    CcmApi objCCMAPI=null;

    String temp_filepathname;

    // initialize variables
    String newCRProcessXMLFileName = "";
    String deltaXMLFileName1 = "";
    String deltaXMLFileName2 = "";
    String currentUser = "";
    Hashtable formData = new Hashtable();
    ContextData context_data = new ContextData();

    try
    {

      String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
      String role = parms.getParameter("role");
      String contextDatabase = parms.getParameter("database");
      String token = parms.getParameter("token");

      // Get the new CR Process XML
      newCRProcessXMLFileName = parms.getParameter("CR_PROCESS_XML");
      // Get the first delta XML
      deltaXMLFileName1 = parms.getParameter("CR_MERGE_XML1");
      // Get the second delta XML
      deltaXMLFileName2 = parms.getParameter("CR_MERGE_XML2");
      // Get the report XML
      String reportTemplateName = parms.getParameter("CS_REPORT_XML");

      // the user search base is passed on to the template when given
      String userSearchBase = parms.getParameter("USER_SEARCHBASE");
      String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();

      // make sure the user is logged in.

      if ((role == null) | (token == null))
      {
        // This action bypasses PerformAction's error handling, so every failure here sends a
        // failure page directly and returns.
        sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0355")));
        return;
      }

      try
      {
        objCCMAPI=new CcmApi();
        UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
        currentUser = user_struct.getUser();
      }
      catch (CcmApiException ex)
      {
        log.info("BufferedAdminForm Exception: User: " + ex.getMessage());
        sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0356")));
        return;
      }

      // build the hash table that the template will use
      try
      {
        formData.put("role", role);
        formData.put("token", token);

        formData.put("timestamp", timestamp);
        formData.put("user", currentUser);
        formData.put("database", contextDatabase);
        formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

        if (userSearchBase != null)
          formData.put("USER_SEARCHBASE", userSearchBase);

	// pass the new CR process XML name on to the template
	if (newCRProcessXMLFileName != null)
	{
	  formData.put("CR_PROCESS_XML", newCRProcessXMLFileName);

	  // Same merge rules as the admin form: both merge names required, and an existing target file
	  // stops the request.
	  if (deltaXMLFileName1 != null && deltaXMLFileName2 != null)
	  {
	    // first check if the process file name is the same as the originals
	    if ((new File(PTUtility.getCRProcessDir()+newCRProcessXMLFileName)).exists() == true)
	    {
	      // the CR Process XML is already installed on disk
	      sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0362", PTUtility.getCRProcessDir()+newCRProcessXMLFileName)));
	      return;
	    }

	    try
	    {
	      // now, we can merge the files
	      CrProcessMerger merger = new CrProcessMerger();
	      merger.Merge(deltaXMLFileName1, deltaXMLFileName2, newCRProcessXMLFileName, error);
	    }
	    catch (Exception ex)
	    {
	      log.error("Failed to merge new CR process XML file", ex);
	      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir()+newCRProcessXMLFileName));
	      sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir()+newCRProcessXMLFileName)));
	      return;
	    }
	  }
	}

        String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
        if (lifecycleFlag != null) formData.put("LIFECYCLE_FLAG",lifecycleFlag);

        // if we got a new report XML, then don't import it if the new name matches the old name
        if (reportTemplateName != null)
        {
          // Same report-file steps as the admin form; the path check's IOException is caught by
          // the catch just below.
          checkReportFileName(reportTemplateName);
          if (!(new File(PTUtility.getCSReportsDir()+reportTemplateName).exists()))
          {
            if (DbUtils.doesPackageExist(reportTemplateName) == false)
            {
              // use the report installer to look for new_report_file and copy it over
              if (PackageInstaller.copy(PTUtility.getCSReportsDir()+"new_report_file.xml", PTUtility.getCSReportsDir()+reportTemplateName) == false)
              {
		error.setGeneralError(PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir()+"new_report_file.xml"));
		sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir()+"new_report_file.xml")));
		return;
              }
            }
            else
            {
              String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
              if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
              {
                // if the package exists and the caller doesn't want us to overwrite the current report
                // then make up a new file name so there isn't a conflict
                reportTemplateName = DbUtils.GetNextReportName();
              }
            }
          }
          else
          {
            // if the file exists and the caller doesn't want us to overwrite the current file
            // then make up a new file name so there isn't a conflict
            String allowOverwrite = parms.getParameter("CS_REPORT_ALLOWOVERWRITE");
            if (allowOverwrite != null && allowOverwrite.equalsIgnoreCase("true") == false)
            {
              reportTemplateName = DbUtils.GetNextReportName();
            }
          }

          // assigned report name to formData variable
          formData.put("CS_REPORT_XML", reportTemplateName);
        }

        // transfers request parameters into formData variable
        PTUtility.collectSupplementalData(parms, formData);
      }// end of try
      catch (Exception ex)
      {
        log.info("BufferedAdminForm Exception: Invalid Format: " + ex.getMessage());
        sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0364")));
        return;
      }// end of catch

      try
      {
        // The temporary file gets a random name with an "admin_" prefix in the temp directory.
        temp_filepathname = PTUtility.getTempDir() + DbUtils.GetRandomFileName("admin_");
        // The template output is written as UTF-8 into the temporary file.
        file_stream = new OutputStreamWriter(new FileOutputStream(temp_filepathname), "UTF-8");
        formData.put("PT_ERROR", error);
        formData.put("CONTEXT_DATA", context_data);

        // the template writes its output to this stream
        formData.put("BUFFER_FILE", file_stream);

        TemplateParser tpl_parser = new TemplateParser();
        // The template file is resolved from TEMPLATE_FLAG and role inline, with no check for a
        // null or empty name.
        tpl_parser.evaluate(formData, new File(PTUtility.getFormsDir() + PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, role)), file_stream);

        // close the stream
        file_stream.close();
        // Nulling the writer after the close stops the finally block from closing it a second
        // time.
        file_stream = null;

        // log any errors found while evaluating the template
        if (error.isFatalError())
        {
          log.info(error.getMessage());
        }

        // stream the buffered file back to client
        streamFileToClient(response, temp_filepathname);
      } // end of try
      catch (Exception ex)
      {
        log.info("BufferedAdminForm Exception: File write error: " + ex.getMessage());
        sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0364")));
      } // end of catch
      finally
      {
        // Closes the writer only when an exception skipped the normal close; an IOException from
        // this close reaches the outer catch.
        if (file_stream != null)
        {
          file_stream.close();
        }
      }

    } // end of try
    catch (IOException ex) {
      // IOExceptions not handled by the inner blocks, including those from sending responses, are
      // only logged.
      log.info("BufferedAdminForm Exception: " + ex.getMessage());
    }
  }

  //Return the HTML text for the Exit form, as set in the TEMPLATE_FLAG
  private String ExitForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String contextDatabase = parms.getParameter("database");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    Hashtable formData = new Hashtable();

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
    else
    {
      try
      {
        formData.put("role", role);
        formData.put("token", token);

        formData.put("timestamp", timestamp);
        formData.put("database", contextDatabase);
        formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

        String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
        if (lifecycleFlag != null)
          formData.put("LIFECYCLE_FLAG",lifecycleFlag);

        PTUtility.collectSupplementalData(parms,formData);

      }
      catch (Exception ex)
      {
        log.info("ExitForm Exception: Invalid Format. " + ex.getMessage());
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0365"));
        return null;
      } // end of catch
    }// end of else
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    // The exit template is rendered before logout so it still sees a live token.
    response_data=loadTemplate(formData,template_name,error);
    if (token != null) {
      try {
        // Logout runs after rendering; if it fails, the rendered exit page is discarded and the
        // error template is returned instead.
        LoginUtils.logout(token);
      } catch (CcmApiException e) {
        log.info("ExitForm Exception: " + e.getMessage());
        return loadWorkspaceErrorTemplate(parms,PTUtility.getSystemData().getResourceString("java0231"), role, error);
      }
    }
     
    return response_data;
  }

  //Return the HTML text for the Frameset form, as set in TEMPLATE_FLAG
  private String FramesetForm(RequestParameters parms,PTError error)
  {
    String response_data=null;
    int Action;
    String role, token;

    // The action is read again from the request because the same handler serves the remote and the
    // normal frameset.
    Action=PTUtility.getActionType(parms.getParameter("ACTION_FLAG"));

    role = parms.getParameter("role");
    token = parms.getParameter("token");

    switch (Action)
    {
      case PTUtility.id_Frameset_Form :
        // Only the normal frameset needs both token and role; the remote frameset renders without
        // them.
        if (token == null)
        {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
          return null;
        }
        else if (role == null)
        {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
          return null;
        }
        break;
      default :
          break;
    }

    try
    {
      // Template choice and data are left to parseTemplate, which reads them from the request; a
      // null result or a fatal error both count as a parse failure.
      response_data=PTUtility.parseTemplate(parms,error);
      if (response_data==null || error.isFatalError())
      {
        log.info("FramesetForm Exception: Parse Error");
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0366"));
        return null;
      }
    } // close try
    catch (Exception ex)
    {
      // catch any errors here.
      log.info("FramesetForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0366"));
      return null;
    } // end of catch

    return response_data;
  }

  //Return the HTML text for the Report Form, as set in TEMPLATE_FLAG
  private String ReportForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    // FORMAT and SHARED are optional and copied only when present.
    String TwoDRelationFlag = parms.getParameter("FORMAT");
    String SharedFlag = parms.getParameter("SHARED");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
	//retrieve the logon name for the token

    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
	  log.info("ReportForm Exception: " + ex.getMessage());
	  error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
	  return null;
    }

    //build template data
    Hashtable formData = new Hashtable();
    try
    {
      formData.put("role", role);
      formData.put("token", token);

	  formData.put("timestamp", timestamp);
      formData.put("user", currentUser);
	  formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

	  if (TwoDRelationFlag != null)
	  {
	    formData.put("FORMAT",TwoDRelationFlag);
	  }

	  // pass the shared flag on to the template
	  if (SharedFlag != null)
	  {
	     formData.put("SHARED", SharedFlag);
	  }

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

	  PTUtility.collectSupplementalData(parms,formData);

    }
    catch (Exception ex)
    {
      log.info("ReportForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0367"));
      return null;
    } // end of catch
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }

  //Return the HTML text for the Query Form, as set in TEMPLATE_FLAG
  private String QueryForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String contextDatabase = parms.getParameter("database");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String currentUser = "";
    // RELEASE and dependent_attr are optional query context values, copied only when present.
    String context = parms.getParameter("RELEASE");
    String dependency_attr = parms.getParameter("dependent_attr");

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
	//retrieve the logon name for the token

    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("QueryForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    //build template data
    Hashtable formData=new Hashtable();
    // without a try block, an exception will be thrown to the main exception handler
    try
    {
      formData.put("role", role);
      formData.put("token", token);

      formData.put("timestamp", timestamp);
      formData.put("user", currentUser);
      formData.put("database", contextDatabase);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);
      if (context != null)
      {
        formData.put("RELEASE", context);
      }
      if (dependency_attr != null)
      {
        formData.put("dependent_attr", dependency_attr);
      }

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      PTUtility.collectSupplementalData(parms,formData);
    }
    catch (Exception ex)
    {
      log.info("QueryForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0368"));
      return null;
    } // end of catch
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }

  /**
   * Splits a transition flag into its from-state and to-state on the character "2".
   */
  private static final Pattern TWO = Pattern.compile("2");

  private static void firePreTransitionTriggers(final UserInfo userInfo, final String crId,
      final String transition) throws TriggerException {
    // Users whose role is ADMIN_ROLE never fire pre-transition triggers.
    if ("ADMIN_ROLE".equals(userInfo.getRole())) {
      return;
    }
    // only a flag of the form <from>2<to> names a transition that can fire a trigger
    final String[] states = TWO.split(transition);
    if (states.length != 2) {
      return;
    }
    
    try {
      final FormData input = new FormData();
      // The trigger receives an empty FormData as input.
      ServiceLocator.triggerService().firePreTransition(
          userInfo,
          crId,
          states[0],
          states[1],
          input, true);
    } catch (final TriggerStoppedTransitionException e) {
      if (log.isDebugEnabled()) {
        log.debug("Transition " + transition + " not allowed by pre-trigger: " + e.getMessage());
      }
      throw e;
    } catch (final TriggerFileException e) {
      log.warn("Pre-transition trigger failed for CR " + crId + ". " + e.getFileName()
          + ": " + e.getMessage());
      log.debug("Pre-transition trigger failed", e);
      throw e;
    } catch (final Exception e) {
      log.warn("Pre-transition trigger failed for CR " + crId + ". " + e.getMessage());
      log.debug("Pre-transition trigger failed", e);
      throw new TriggerException(e);
    }
  }

  //Return the HTML text for the Problem form based on action_flag.
  private String ProblemShowForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    int Action;
    CcmApi objCCMAPI=null;

    // The action decides below whether the template comes from TEMPLATE_FLAG or from a CR
    // attribute.
    Action=PTUtility.getActionType(parms.getParameter("ACTION_FLAG"));

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String RELATION_NAME = parms.getParameter("RELATION_NAME");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    String contextDatabase = parms.getParameter("database");
    String currentUser = "";

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }

	//retrieve the logon name for the token

    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("ProblemShowForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    String problem_number = parms.getParameter("problem_number");
    String cvid_list = parms.getParameter("CVID_LIST");

    Hashtable formData=new Hashtable();

    // Empty strings are treated as absent for both identifiers.
    if (problem_number != null)
    {
      if (problem_number.length() == 0)
      {
        problem_number = null;
      }
    }
    if (cvid_list != null)
    {
      if (cvid_list.length() == 0)
      {
        cvid_list = null;
      }
    }
    // Exactly one of a single CR number and a CVID list must be given; both or neither is an
    // error.
    if ( (problem_number != null) && (cvid_list != null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0369"));
      return null;
    }
    if ( (problem_number == null) && (cvid_list == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0370"));
	  return null;
    }
    // Only a single CR number is checked for existence; CVID lists are passed on unchecked.
    if ( (problem_number != null) && (cvid_list == null))
    {
      boolean object_exists = false;
      Profiler.logBegin(token, "DoesObjectExist");
      try
      {
        object_exists=DoesObjectExist(token,Action,problem_number,error);
        if (!object_exists)
        {
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0236"));
          return null;
        }
      }
      finally {
        Profiler.logEnd(token);
      }
      // DoesObjectExist may have recorded a fatal error even when it returned true; that error
      // also stops the page.
      if (error.isFatalError())
      {
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0321"));
        return null;
      }
    } // if we are trying to load based on a problem id, make sure it exists


    //build template data
    // without a try block, an exception will be thrown to the main exception handler
    try
    {
      // fire the pre-transition triggers up front when requested
      String early_pre_trigger_str = parms.getParameter("early_pre_transition_triggers");
      // When requested, pre-transition triggers fire before the form is built, using TEMPLATE_FLAG
      // as the transition name.
      if (early_pre_trigger_str != null && early_pre_trigger_str.equalsIgnoreCase("true"))
      {
        UserInfo userInfo = ApiUtils.activateUser(token);
        String crId = null;
        try {
          if (problem_number != null) {
            crId = problem_number;
            firePreTransitionTriggers(userInfo, problem_number, TEMPLATE_FLAG);
          } else if (cvid_list != null) {
              // For a CVID list, the problem_number attribute of each listed item is fetched and
              // triggers fire once per CR id; the first failure stops the loop.
              for (final String id : new ChangeApi(error).ccmGetCVAttributeValues(token, cvid_list, "problem_number", null)) {
                crId = id;
                firePreTransitionTriggers(userInfo, id, TEMPLATE_FLAG);
              }
          }
        } catch (final Exception e) {
          // The failing CR id is added to the request parameters because the error template copies
          // them, so the error page can show which CR blocked the transition.
          parms.addParameter("SUPP_CRID", crId);
          error.setGeneralError(e.getMessage());
          return null;
        }
      }

      formData.put("role", role);
      formData.put("token", token);
      formData.put("timestamp", timestamp);
      formData.put("user", currentUser);
      formData.put("database", contextDatabase);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      if (problem_number != null)
      {
        formData.put("problem_number", problem_number);
      }

      if (cvid_list != null)
      {
        // With a CVID list the template still gets problem_number, as an empty string, alongside
        // the list.
        formData.put("problem_number", "");
        formData.put("CVID_LIST", cvid_list);
      }

      if (RELATION_NAME != null)
      {
        formData.put("RELATION_NAME", RELATION_NAME);
      }

      if (parms.getParameter("IS_MODIFIABLE") != null)
      {
        // IS_MODIFIABLE reaches the template renamed as SUB_IS_MODIFIABLE.
        formData.put("SUB_IS_MODIFIABLE", parms.getParameter("IS_MODIFIABLE"));
      }

      PTUtility.collectSupplementalData(parms,formData);

      // grab the external context data if available, ready for use in the template
      String eCtx = parms.getParameter("EXTERNAL_CONTEXT_DATA");
      if (eCtx != null && eCtx.length()>0)
      {
        try
        {
          // Parsed external context data is stored as a FormData; the attribute-show path of
          // loadTemplate later moves it into the context data. A NullPointerException while
          // parsing only drops it.
          FormData eCtxFormData = ContextData.parseExternalContextData(eCtx,false);
          formData.put("EXTERNAL_CONTEXT_DATA", eCtxFormData);
        }
        catch (NullPointerException ex)
        {
          log.info("Ignoring external context data");
        }
      }

    }
    catch (Exception ex)
    {
      log.info("ProblemShowForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0371"));
      return null;
    } // end of catch

    Profiler.logBegin(token, "loadTemplate");
    try {
      // Plain CR show resolves TEMPLATE_FLAG to a file; attribute show passes TEMPLATE_FLAG as the
      // attribute whose value names the template.
      switch (Action)
      {
        case PTUtility.id_Problem_Show_Form :
          template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
          response_data=loadTemplate(formData,template_name,error);
          break;
        case PTUtility.id_Problem_Attr_Show_Form :
          response_data=loadTemplate(formData,TEMPLATE_FLAG,role,Action,error);
          break;
        default :
          response_data=loadWorkspaceErrorTemplate(parms,PTUtility.getSystemData().getResourceString("java0232"), role, error);
          break;
      }
    } finally {
      Profiler.logEnd(token);
    }
    return response_data;
  }

  /**
   * Maps the ACL id to the name of the attribute list the template uses: "Tasks" and "Objects"
   * have their own lists, and any other value, including null, uses SOURCE_ATTRIBUTES.
   */
  private static String getAclAttributeDataName(final String aclId) {
    if ("Tasks".equals(aclId)) {
      return "TASK_SOURCE_ATTRIBUTES";
    } else if ("Objects".equals(aclId)) {
      return "OBJECT_SOURCE_ATTRIBUTES";
    } else {
      return "SOURCE_ATTRIBUTES";
    }
  }
  
  private String loadAclForm(RequestParameters parms, PTError error) {
    Hashtable formData = new Hashtable();

    final String aclId = parms.getParameter("ACL_ID");
    final String role = parms.getParameter("role");
    final String token = parms.getParameter("token");
    final String user = parms.getParameter("user");

    // Each value is copied only when present because Hashtable refuses null values.
    if (aclId != null) formData.put("ACL_ID", aclId);
    if (role != null) formData.put("role", role);
    if (token != null) formData.put("token", token);
    if (user != null) formData.put("user", user);
    formData.put("ATTRIBUTE_DATA", getAclAttributeDataName(aclId));

    PTUtility.collectSupplementalData(parms, formData);

    final String templateFlag = parms.getParameter("TEMPLATE_FLAG");
    final String templateFile = PTUtility.getSystemData().getTemplateFile(templateFlag, role);

    return loadTemplate(formData, templateFile, error);
  }

  private String handlePlaceholderForm(RequestParameters parms, PTError error)
      throws MissingRequiredFieldException
  {
    String response_data = null;

    Hashtable formData = new Hashtable();

    // Role, token, database and QUERY_STRING are required; a missing one throws
    // MissingRequiredFieldException, which PerformAction declares and passes up to doGet's general
    // catch.
    String role = parms.getRequiredParameter("role");
    String token = parms.getRequiredParameter("token");
    String database = parms.getRequiredParameter("database");
    String queryString = parms.getRequiredParameter("QUERY_STRING");
    String attrData = parms.getParameter("ATTRIBUTE_DATA");

    formData.put("database", database);
    formData.put("role", role);
    formData.put("token", token);
    if (attrData != null) formData.put("ATTRIBUTE_DATA", attrData);

    String promptingQueryXml = parms.getParameter("PROMPTING_QUERY_XML");
    if (promptingQueryXml != null) {
      try {
        // Invalid prompting query XML is rethrown as a RuntimeException, so it also reaches
        // doGet's general catch instead of the error template.
        PromptingQueryDef queryDef = PromptingQueryDef.fromXml(promptingQueryXml);
        formData.put("PROMPTING_QUERY_DEF", queryDef);
      } catch (XmlException e) {
        throw new RuntimeException(e);
      }
    }

    formData.put("QUERY_STRING", queryString);

    // The query string is scanned for integer keyword placeholders; with none found, a fixed
    // template explaining that placeholders are missing is rendered, without supplemental request
    // data.
    KeywordLexer lexer = KeywordLexer.forIntKeywords(queryString);
    if (lexer.getKeywordNames().isEmpty()) {
      String templateFile = PTUtility.getSystemData().getTemplateFile(
          "QueryPromptMissingPlaceholders", role);
      response_data = loadTemplate(formData, templateFile, error);
    } else {

      PTUtility.collectSupplementalData(parms, formData);

      String templateFlag = parms.getParameter("TEMPLATE_FLAG");
      String templateFile = PTUtility.getSystemData().getTemplateFile(templateFlag, role);
      response_data=loadTemplate(formData, templateFile, error);
    }

    return response_data;
  }
  
  private String RemoteForm(RequestParameters parms, PTError error)
  {
    // No token or role check: remote forms are allowed without a session, so every value is
    // optional.
    String response_data = "";
    Hashtable formData = new Hashtable();

    String templateFlag = parms.getParameter("TEMPLATE_FLAG");
    final String user = parms.getParameter("user");
    final String database = parms.getParameter("database");
    final String context = parms.getParameter("context");
    final String role = parms.getParameter("role");

    if (database != null) formData.put("database", database);
    if (user != null) formData.put("user", user);
    if (context != null) formData.put("context", context);
    if (role != null) formData.put("role", role);

    String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
    if (lifecycleFlag != null)
      formData.put("LIFECYCLE_FLAG",lifecycleFlag);

    formData.put("TEMPLATE_NAME", templateFlag);

    PTUtility.collectSupplementalData(parms,formData);
    
    String template_name = PTUtility.getSystemData().getTemplateFile(templateFlag, role);
    response_data=loadTemplate(formData, template_name, error);
    return response_data;    
  }

  //Return the HTML text for the Problem Submit form based on action_flag.
  private String ProblemSubmitForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    int Action;
    CcmApi objCCMAPI=null;

    Action=PTUtility.getActionType(parms.getParameter("ACTION_FLAG"));

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String RELATION_NAME = parms.getParameter("RELATION_NAME");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String currentUser = "";
    String contextDatabase = parms.getParameter("database");

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }

	//retrieve the logon name for the token

    try
    {
      objCCMAPI=new CcmApi();
      UserInfo user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("ProblemSubmitForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    String problem_number = parms.getParameter("problem_number");
    Hashtable formData=new Hashtable();

    // check to see if prefill was set - if so, need to pass it through
    String prefill = parms.getParameter(RequestParameters.PREFILL);
    if (prefill != null)
    {
        formData.put(RequestParameters.PREFILL,prefill);
    }

    // Existence is checked only when problem_number is present. An empty string is not treated as
    // absent here: DoesObjectExist records an error for it and returns false, so the page fails
    // with the not-found message.
    if (problem_number != null)
    {
      // if we got a CR, then make sure it exists before trying to use it
      boolean is_problem = DoesObjectExist(token,Action,problem_number,error);
      if (!is_problem)
      {
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0236"));
        return null;
      }
    }

    // A fatal error recorded during the existence check stops the page even when the CR was found.
    if (error.isFatalError())
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0321"));
      return null;
    }

    //build template data
    // without a try block, an exception will be thrown to the main exception handler
    try
    {
      formData.put("role", role);
      formData.put("token", token);

      formData.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
      formData.put("user", currentUser);
      formData.put("database", contextDatabase);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      if (problem_number != null)
      {
        formData.put("problem_number", problem_number);
      }

      if (RELATION_NAME != null)
      {
        formData.put("RELATION_NAME", RELATION_NAME);
      }

      PTUtility.collectSupplementalData(parms,formData);

      String eCtx = parms.getParameter("EXTERNAL_CONTEXT_DATA");
      if (eCtx != null && eCtx.length()>0)
      {
        try
        {
          FormData eCtxFormData = ContextData.parseExternalContextData(eCtx,false);
          formData.put("EXTERNAL_CONTEXT_DATA", eCtxFormData);
        }
        catch (NullPointerException ex)
        {
          log.info("Ignoring external context data");
        }
      }

    }
    catch (Exception ex)
    {
      log.info("ProblemSubmitForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0372"));
      return null;
    } // end of catch

    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }


  //Return the HTML text for the Task Submit form based on action_flag.
  private String TaskSubmitForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    CcmApi objCCMAPI=null;

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String currentUser = "";
    String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();

    if ((role == null) | (token == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0355"));
      return null;
    }
	//retrieve the logon name for the token

    UserInfo user_struct = null;

    try
    {
      objCCMAPI=new CcmApi();
      user_struct = objCCMAPI.GetActiveUserInfo(token);
      currentUser = user_struct.getUser();
    }
    catch (CcmApiException ex)
    {
      log.info("TaskSubmitForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    //build template data
    Hashtable formData = new Hashtable();
    try
    {
	  formData.put("role", role);
	  formData.put("token", token);

      formData.put("timestamp", timestamp);
      formData.put("user", currentUser);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);
      // The location database for a new task comes from the user's session, not from the request.
      formData.put("from_db_path",user_struct.getContextDatabase());

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      PTUtility.collectSupplementalData(parms,formData);

    }
    catch (Exception ex)
    {
      log.info("TaskSubmitForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0373"));
      return null;
    } // end of catch
    template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG,role);
    response_data=loadTemplate(formData,template_name,error);
    return response_data;
  }


  //Return the HTML text for the Task form based on action_flag.
  private String TaskShowForm(RequestParameters parms,PTError error)
  {
    String template_name="";
    String response_data=null;
    int Action;
    CcmApi objCCMAPI=null;

    String role = parms.getParameter("role");
    String token = parms.getParameter("token");

    String from_db_path = parms.getParameter("from_db_path");

    // Role, token and from_db_path are all required for task show.
    if ((role == null) | (token == null) | (from_db_path == null))
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("roleOrTokenOrLocationDbMissing"));
      return null;
    }
	  //retrieve the user info for the token

    UserInfo user_struct = null;

    try
    {
      objCCMAPI=new CcmApi();
      user_struct = objCCMAPI.GetActiveUserInfo(token);
    }
    catch (CcmApiException ex)
    {
      log.info("TaskShowForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }

    // The task number is read from task_number, then from task, and defaults to "-1"; it is not
    // checked for existence here.
    String task_number = parms.getParameter("task_number");

    if (task_number==null)
    {
      task_number = parms.getParameter("task");
      if (task_number==null)
      {
        task_number = "-1";
      }
    }

    Action = PTUtility.getActionType(parms.getParameter("ACTION_FLAG"));

    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");

    //build template data
    Hashtable formData = new Hashtable();

    try
    {
      formData.put("role", role);
      formData.put("token", token);

      formData.put("timestamp",PTUtility.getSystemData().GetConfigurationDataLoadTime());
      formData.put("user", user_struct.getUser());
      formData.put("task_number", task_number);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);
      formData.put("from_db_path",from_db_path);
      // The whole user record is passed to the template, not just the login name.
      formData.put("USERINFO",user_struct);

      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG",lifecycleFlag);

      if (parms.getParameter("IS_MODIFIABLE") != null)
      {
        formData.put("SUB_IS_MODIFIABLE", parms.getParameter("IS_MODIFIABLE"));
      }

      // added to support QueryString info that has been passed in
      PTUtility.collectSupplementalData(parms,formData);

    }
    catch (Exception ex)
    {
      log.info("TaskShowForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0374"));
      return null;
    } // end of catch

    switch (Action)
    {
      case PTUtility.id_Task_Show_Form :
		template_name=PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, role);
		response_data=loadTemplate(formData,template_name,error);
		break;
      case PTUtility.id_Task_Attr_Show_Form :
        response_data=loadTemplate(formData, TEMPLATE_FLAG, role, Action, error);
        break;
      default :
        response_data=loadWorkspaceErrorTemplate(parms,PTUtility.getSystemData().getResourceString("java0232"), role, error);
        break;
    }
    return response_data;
  }

  //Return the HTML text for the Object form based on action_flag.
  private String ObjectShowForm(RequestParameters parms, PTError error)
  {
    String template_name = "";
    String response_data = null;
    int Action;
    CcmApi objCCMAPI = null;
    
    String role = parms.getParameter("role");
    String token = parms.getParameter("token");
    String from_db_path = parms.getParameter("from_db_path");
    
    if ((role == null) | (token == null) | (from_db_path == null))
    {
      error
          .setGeneralError(PTUtility.getSystemData().getResourceString(
              "roleOrTokenOrLocationDbMissing"));
      return null;
    }
    
    // retrieve the user info for the token
    
    UserInfo user_struct = null;
    
    try
    {
      objCCMAPI = new CcmApi();
      user_struct = objCCMAPI.GetActiveUserInfo(token);
    }
    catch (CcmApiException ex)
    {
      log.info("ObjectShowForm Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
      return null;
    }
    
    // A missing cvid becomes "-1", which is non-empty and so goes on to the existence check.
    String cvid = parms.getParameter("cvid");
    
    if (cvid == null)
    {
      cvid = "-1";
    }
    
    String RELATION_NAME = parms.getParameter("RELATION_NAME");
    Action = PTUtility.getActionType(parms.getParameter("ACTION_FLAG"));
    
    boolean is_valid_object;
    
    // Without RELATION_NAME existence is checked by action type; with it, by that relation
    // attribute.
    if (RELATION_NAME == null)
    {
      is_valid_object = DoesObjectExist(token, Action, cvid, error);
    }
    else
    {
      is_valid_object = objectExists(token, cvid, RELATION_NAME, error);
    }
    
    if (!is_valid_object)
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0236"));
      return null;
    }
    
    // A fatal error recorded during the check stops the page even when the object was found.
    if (error.isFatalError())
    {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0333"));
      return null;
    }
    
    String TEMPLATE_FLAG = parms.getParameter("TEMPLATE_FLAG");
    
    // build template data
    Hashtable formData = new Hashtable();
    
    try
    {
      formData.put("role", role);
      formData.put("token", token);
      
      formData
          .put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
      formData.put("user", user_struct.getUser());
      formData.put("cvid", cvid);
      formData.put("TEMPLATE_NAME", TEMPLATE_FLAG);
      formData.put("from_db_path", from_db_path);
      formData.put("USERINFO", user_struct);
      
      if (RELATION_NAME != null)
      {
        formData.put("RELATION_NAME", RELATION_NAME);
      }
      
      String lifecycleFlag = parms.getParameter("LIFECYCLE_FLAG");
      if (lifecycleFlag != null)
        formData.put("LIFECYCLE_FLAG", lifecycleFlag);
      
      // added to support QueryString info that has been passed in
      PTUtility.collectSupplementalData(parms, formData);
      
    }
    catch (Exception ex)
    {
      log.info("ObjectShowForm Exception: Invalid Format. " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0375"));
      return null;
    } // end of catch
    
    switch (Action)
    {
      case PTUtility.id_Object_Show_Form :
        template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, role);
        response_data = loadTemplate(formData, template_name, error);
        break;
      
      case PTUtility.id_Object_Attr_Show_Form :
        response_data = loadTemplate(formData, TEMPLATE_FLAG, role,
            Action, error);
        break;

      default :
        response_data = loadWorkspaceErrorTemplate(parms, PTUtility.getSystemData().getResourceString("java0232"), role, error);
        break;
    }
    return response_data;
  }

  /**
   * Get the attribute value of a caliber object the user may read.  Only caliber objects (CRs, task, and objects)
   * are supported by this method.
   *
   * @param formData Hashtable identifying the caliber object
   * @param actionType action type selecting a CR, task or object
   * @param attributeName name of attribute to return
   * @param error PTError
   *
   * @return value of the attribute, or null if the object could not be shown
   *
   * @throws CrNotReadableException if the CR cannot be loaded in read-only mode
   * @throws TaskNotReadableException if the task cannot be loaded in read-only mode
   * @throws ObjectNotReadableException if the object cannot be loaded in read-only mode
   * @throws CcmApiException if any other problem occurrs between the client and the server
   */
  private String do_Show(Hashtable formData, int actionType, String attributeName, PTError error) throws CcmApiException,
                                         CrNotReadableException, TaskNotReadableException, ObjectNotReadableException
  {
    // The ChangeApi shares this request's PTError, so its failures show up in the caller's error
    // checks.
    ChangeApi api = new ChangeApi(error);
    String component;
    FormData resultFormData;
    String token = (String)formData.get("token");
    CcmApi ccmApi = new CcmApi();
    // The user record is fetched for every branch but is used only by the task and object
    // branches.
    UserInfo userInfo = ccmApi.GetActiveUserInfo(token);

    switch(actionType)
    {
      case(PTUtility.id_Problem_Attr_Show_Form) :
        // Builds a query for the CR named in the template data that also requests the template
        // attribute; the CR is then loaded into resultFormData.
        resultFormData = PTUtility.getCRProcessSecurity().AttributeTemplateShow(formData, attributeName);
        Profiler.logBegin(token, "ccmProblemShow");
        try {
          if (api.ccmProblemShow(token, resultFormData, false) == false)
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
            return null;
          }
        } finally {
          Profiler.logEnd(token);
        }
        Profiler.logBegin(token, "GroupSecurity");
        try {
          // The loaded CR is checked against group security before its attribute value is used.
          GroupSecurity security = new GroupSecurity(token, 0);
          if (security.isObjectReadable(resultFormData) == false) {
            // should never get here, but throw exception just in case
            throw new CrNotReadableException("User not allowed to view cr.");
          }

          // make sure that the hidden filter attribute does not get put into the html
          formData.remove(attributeName);
          resultFormData.removeAllForcedInAttributes();
        } finally {
          Profiler.logEnd(token);
        }

        // The attribute's value is returned as the template key.
        component = resultFormData.getAttribute(attributeName).getValue();
        break;

      case(PTUtility.id_Task_Attr_Show_Form) :
        resultFormData = PTUtility.getTaskProcessSecurity().AttributeTemplateShow(formData, attributeName);
        // Tasks and objects are read from the database named by from_db_path in the template data.
        DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess((String) formData.get("from_db_path"),error);
        try
        {
          // A TaskNotWritableException only says the task cannot be written; reading continues
          // because the task is only shown.
          if (da.showTask(userInfo, resultFormData, true, false, false) == false)
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
            return null;
          }
        }
        catch (TaskNotWritableException ex)
        {
          // ignored: the task is only shown
        }

        // make sure that the hidden filter attribute does not get put into the html
        formData.remove(attributeName);
        resultFormData.removeAllForcedInAttributes();

        component = resultFormData.getAttribute(attributeName).getValue();
        break;

      case(PTUtility.id_Object_Attr_Show_Form):

        resultFormData = PTUtility.getObjectProcessSecurity().AttributeTemplateShow(formData, attributeName);
        DatabaseAccess daObject = DatabaseAccessFactory.getDatabaseAccess((String) formData.get("from_db_path"),error);
        // The object is loaded into resultFormData before its attribute is read.
        daObject.showObject(userInfo,resultFormData,true);

        // make sure that the hidden filter attribute does not get put into the html
        formData.remove(attributeName);
        resultFormData.removeAllForcedInAttributes();

        component = resultFormData.getAttribute(attributeName).getValue();
        break;

      default:
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
        return null;
    }

    return component;
  }

  private static boolean objectExists(String token, String cvid,
      String relationAttribute, PTError error) {

    // A null or empty id records the object error and returns false without calling the server.
    if (cvid == null || cvid.length() == 0) {
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0332"));
      return false;
    }

    // Existence is checked through the named relation attribute.
    return new ChangeApi(error).ccmObjectExists(token, cvid, relationAttribute);
  }

  //this method is used to verify object information.
  private boolean DoesObjectExist(String token, int Action, String object_id, PTError error)
  {
    boolean result=false;
    try
    {
      ChangeApi api = new ChangeApi(error);
      // Actions are grouped by kind: CR show, attribute show and submit check CRs; task actions
      // check tasks; object actions check objects. Every other action records an error and returns
      // false.
      switch(Action)
      {
        case(PTUtility.id_Problem_Show_Form) :
        case(PTUtility.id_Problem_Attr_Show_Form) :
        case(PTUtility.id_Problem_Submit_Form) :
          // An empty id is rejected before the server call, with a message per kind.
          if (object_id == null || object_id.length() == 0)
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0320"));
            result = false;
          }
          else
          {
            result = api.ccmProblemExists(token, object_id);
          }
          break;

        case(PTUtility.id_Task_Show_Form):
        case(PTUtility.id_Task_Attr_Show_Form):
          if (object_id == null || object_id.length() == 0)
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0326"));
            result = false;
          }
          else
          {
            result = api.ccmTaskExists(token, object_id);
          }
          break;

        case(PTUtility.id_Object_Show_Form):
        case(PTUtility.id_Object_Attr_Show_Form):
          if (object_id == null || object_id.length() == 0)
          {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0332"));
            result = false;
          }
          else
          {
            result = api.ccmObjectExists(token, object_id);
          }
          break;

        default:
          error.setGeneralError(PTUtility.getSystemData().getResourceString("java0377"));
          result = false;
          break;
      }

    }
    catch (Exception ex)
    {
      // Any exception from the lookup is logged and turned into a general error and a false
      // result, so callers see "not found".
      log.info("DoesObjectExist Exception: " + ex.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0333"));
      result = false;
    }
    return result;
  }
}
