/*
 * Serves an XML request/response API to an outside client. Each GET or POST names an action in the
 * ACTION_FLAG parameter, and a static table maps that name to a number that performAction switches
 * on to choose a handler. Most handlers first validate a session token through activateUser or
 * checkToken, then read request parameters, call services obtained from ServiceLocator, and render
 * a fragment through XmlResults or XmlMgrBase. The resulting fragment or error element is wrapped
 * in CRAPI_DATA behind an XML declaration and sent from a finally block. The only instance state
 * is a CridCache shared by every request this servlet handles.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.ServerTooOldException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.SyntaxException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.scripting.AclModifyException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.task.TaskService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The inherited ServletBase supplies initializeRequest and sendResponse, and both request entry
 * points rely on them.
 */
public class CSInterfaceApiServlet extends ServletBase
{

    private static final long serialVersionUID = 1L;

    static final Logger log = Logger.getLogger(CSInterfaceApiServlet.class);

    /**
     * Maps each action name to the ordinal assigned in the static block below. Those ordinals must
     * match the case labels in performAction, so inserting or reordering a put here would send
     * actions to the wrong handler. The map is written only during class initialisation and is
     * only read afterwards.
     */
    private static Map<String, Integer> actionMap = Generic.hashMap();

    /**
     * Separator between query parameters in the generated URLs, written as the XML entity rather
     * than a bare '&'. An XML parser reading the response turns it back into '&'.
     */
    private static final String AMPERSAND = "&amp;";

    /**
     * Matches any run from '<' up to the next '>', such as "<b>" or "<font color=red>".
     * stripHtmlTags applies it after BR_REGEX, so line breaks have already become spaces before
     * the remaining tags are deleted.
     */
    private static final Pattern TAG_REGEX = Pattern.compile("<[^>]*>");

    /**
     * Matching is case-insensitive, so "<br>" and "<Br>" match too. Only the bare form matches:
     * "<br/>" or a br tag with attributes is left to TAG_REGEX, which deletes it without inserting
     * a space.
     */
    private static final Pattern BR_REGEX = Pattern.compile("<BR>", Pattern.CASE_INSENSITIVE);

    static
    {
        // The counter starts at 0 and each put post-increments it. That gives get_token=0,
        // get_show_url=1 and so on up to get_bulk_attributes=19, which are exactly the case labels
        // used in performAction.
        int actionTypeValue = 0;

        actionMap.put("get_token", actionTypeValue++);
        actionMap.put("get_show_url", actionTypeValue++);
        actionMap.put("get_home_url", actionTypeValue++);
        actionMap.put("authenticate_token", actionTypeValue++);
        actionMap.put("get_roles", actionTypeValue++);
        actionMap.put("login_user", actionTypeValue++);
        actionMap.put("getCcmProperties", actionTypeValue++);
        actionMap.put("get_assigned_to_me_query", actionTypeValue++);
        actionMap.put("can_associate_task", actionTypeValue++);
        actionMap.put("can_disassociate_task", actionTypeValue++);
        actionMap.put("associate_task", actionTypeValue++);
        actionMap.put("disassociate_task", actionTypeValue++);
        actionMap.put("query", actionTypeValue++);
        actionMap.put("get_simple_attribute_defs", actionTypeValue++);
        actionMap.put("get_tasks_for_cr", actionTypeValue++);
        actionMap.put("get_attributes", actionTypeValue++);
        actionMap.put("get_crs_for_task", actionTypeValue++);
        actionMap.put("sleep", actionTypeValue++);
        actionMap.put("is_central", actionTypeValue++);
        actionMap.put("get_bulk_attributes", actionTypeValue++);
    }

    /**
     * Get Servlet information
     */
    @Override
    public String getServletInfo()
    {
        return "Rational Change Interface API Servlet";
    }

    /**
     * Get XML version
     */
    private static String getXmlVersion()
    {
        // Prefixed to every response body in the finally block of performAction.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }

    /**
     * Handles servlet GET request
     */
    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            initializeRequest(request);
            performAction(request, response);
        }
        catch (Throwable t)
        {
            // Any Throwable that escapes is logged along with memory usage and is not rethrown, so
            // the container never sees it. performAction already sends its response in a finally
            // block, but if initializeRequest throws, no response body is written here.
            PTUtility.printMemoryUsage("CSInterfaceApiServlet");
            log.error("CSInterfaceApiServlet: Throwable Exception: ", t);
        }
    }

    /**
     * Handles servlet POST request
     */
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            initializeRequest(request);
            // Same pipeline as doGet, so every action can be invoked by either HTTP method.
            performAction(request, response);
        }
        catch (Throwable t)
        {
            PTUtility.printMemoryUsage("CSInterfaceApiServlet");
            log.error("CSInterfaceApiServlet: Throwable Exception: ", t);
        }
    }

    /**
     * performAction
     */
    private void performAction(HttpServletRequest request,
                               HttpServletResponse response) throws IOException
    {
        // Ensures an HTTP session exists for this request, creating one if needed, before any
        // handler runs.
        request.getSession();
        String responseString = null;
        String errorString = null;
        String actionFlag = null;
        try
        {
            // If ACTION_FLAG is absent, getActionType throws a NullPointerException. The generic
            // catch below turns that into a "generic" error element instead of a response.
            actionFlag = request.getParameter("ACTION_FLAG"); // get this from the browser
            int actionType = getActionType(actionFlag);
            // The case numbers mirror the ordinals in actionMap; the trailing comments give the
            // action name each number stands for.
            switch (actionType)
            {
            case 0: // get_token
                responseString = makeTokenElement(request);
                break;

            case 1: // get_show_url
                responseString = makeShowUrlElement(request);
                break;

            case 2: // get_home_url
                responseString = makeHomeUrlElement(request);
                break;

            case 3: // authenticate_token
                responseString = authenticateTokenForApplet(request);
                break;

            case 4: // get_roles
                responseString = getRoles();
                break;

            case 5: // login_user
                responseString = loginUser(request);
                break;

            case 6: // getCcmProperties
                responseString = getCcmProperties(request);
                break;

            case 7: // get_assigned_to_me_query
                responseString = getAssignedToMeQuery(request);
                break;

            case 8: // can_associate_task
                responseString = canAssociateOrDisassociateTaskRequest(request, true);
                break;

            case 9: // can_disassociate_task
                responseString = canAssociateOrDisassociateTaskRequest(request, false);
                break;

            case 10: // associate_task
                responseString = associateOrDisassociateTaskRequest(request, true);
                break;

            case 11: // disassociate_task
                responseString = associateOrDisassociateTaskRequest(request, false);
                break;

            case 12: // query
                responseString = queryRequest(request);
                break;

            case 13: // get_simple_attribute_defs
                responseString = getSimpleAttributeDefsRequest(request);
                break;

            case 14: // get_tasks_for_cr
                responseString = getTasksForCrRequest(request);
                break;

            case 15: // get_attributes
                responseString = getAttributesRequest(request);
                break;

            case 16: // get_crs_for_task
                responseString = getCrsForTaskRequest(request);
                break;

            case 17: // sleep
                responseString = sleepRequest(request);
                break;

            case 18: // is_central
                responseString = isCentral();
                break;

            case 19: // get_bulk_attributes
                responseString = getBulkAttributesRequest(request);
                break;

            // Not reached in practice, because getActionType rejects names outside the map. If it
            // were reached, responseString would stay null.
            default:
                break;
            }
        }
        catch (InvalidTokenException ex)
        {
            // Caught before the general handler so the client gets the distinct type
            // "invalid_token" and can react to it. The exception's own message is discarded, so
            // the messages set in checkToken never reach the client.
            errorString = makeErrorElement("invalid_token", "The given token was invalid. Rational Change may have restarted.");
        }
        catch (Exception ex)
        {
            // If this is a Runtime exception, then it's unusual and should be stack traced.
            // Non-runtime exceptions are typically from validation.
            if (ex instanceof RuntimeException && !(ex instanceof ChangeRuntimeException))
                log.error(ex.getMessage(), ex);
            else
                log.debug("Error serving request from Synergy integration.", ex);

            // Extra processing of error messages for a more user-friendly experience on the dialogs.
            final String errorMessage = stripHtmlTags(ex.getMessage());

            // All other failures end up here with type "generic". That includes missing-parameter
            // NullPointerExceptions, unknown actions, and number-parsing errors. A null message
            // becomes empty text through stripHtmlTags.
            errorString = makeErrorElement("generic", errorMessage);
        }
        finally
        {
            // An error element takes precedence over the normal response. Some handlers, such as
            // makeTokenElement and loginUser, return ERROR elements as ordinary results; those
            // arrive here through responseString with errorString still null.
            String data = errorString == null ? responseString : errorString;
            // Whatever was chosen, whether a TOKEN element, a bare "true", or an ERROR element, is
            // nested inside one CRAPI_DATA element behind the XML declaration.
            data = getXmlVersion() + XmlMgrBase.makeSimpleElement("CRAPI_DATA", data, false, false);
            super.sendResponse(response, data);
        }
    }

    private String isCentral()
    {
        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        // A central server answers "true" and a stand-alone server answers "false". Any other
        // server type falls through to the exception, which performAction reports as a generic
        // error carrying this message.
        if (serverTypeService.isCentralServer())
        {
            return Boolean.toString(true);
        }
        else if (serverTypeService.isStandAloneServer())
        {
            return Boolean.toString(false);
        }

        throw new ChangeRuntimeException("Direct connections to a remote Rational Change server are not allowed. "
                + "Connect to the central server.");
    }

    private String getCrsForTaskRequest(HttpServletRequest request) throws SyntaxException
    {
        // Validates the token and yields the user whose token is used for the query.
        UserInfo ui = activateUser(request);

        // Note: this will be a task number, not a cvid.
        final String taskId = getRequiredParam(request, "t");

        final String[] attrs;
        {
            // When the client names no attributes, only problem_number is reported for each change
            // request.
            if (request.getParameterValues("a") != null)
            {
                attrs = request.getParameterValues("a");
            }
            else
            {
                attrs = new String[] { "problem_number" };
            }
        }

        // cvid is added to the attributes fetched but not to those written out. For example,
        // a=["severity"] queries ["severity","cvid"] but the XML is built from ["severity"] alone.
        List<ChangeRequest> changeRequests = getCrsForTask(ui, taskId, merge(Arrays.asList(attrs), "cvid"));
        return XmlResults.changeRequestsToXml(changeRequests, attrs);
    }

    private List<ChangeRequest> getCrsForTask(UserInfo ui, String taskId, List<String> attrs)
        throws SyntaxException
    {
        String[] attrsArray = attrs.toArray(new String[attrs.size()]);

        // Example: taskId "42" yields the query has_associated_task(task('42')).
        String query = "has_associated_task(task('" + taskId + "'))";

        final ChangeRequest[] requests = ServiceLocator.changeTriggerApi().query(ui.getToken(),
                                                                                 query,
                                                                                 attrsArray);
        return Arrays.asList(requests);
    }

    /**
     * Remove all html tags from the given string making it more suitable for error messages
     *
     * @param stringWhichMayHaveHtml
     * @return stripped string
     */
    static String stripHtmlTags(String stringWhichMayHaveHtml)
    {
        // Returning "" instead of null guarantees makeErrorElement always receives text. Example:
        // "Cannot modify<BR><b>CR 12</b>" first becomes "Cannot modify <b>CR 12</b>" and then
        // "Cannot modify CR 12".
        if (stringWhichMayHaveHtml == null)
            return "";

        // Convert line breaks to spaces.
        stringWhichMayHaveHtml = BR_REGEX.matcher(stringWhichMayHaveHtml).replaceAll(" ");
        stringWhichMayHaveHtml = TAG_REGEX.matcher(stringWhichMayHaveHtml).replaceAll("");
        return stringWhichMayHaveHtml;
    }

    /**
     * One cache per servlet instance, shared across all requests. lookupCrid uses it to turn a
     * cvid into a CRID for a given user.
     */
    private final CridCache cridCache = new CridCache();

    private final String lookupCrid(UserInfo ui, HttpServletRequest request)
    {
        // Hopefully someone is passing the CRID. If not, then look it up via cridCache.
        final String crid = request.getParameter("cr");
        // An explicit "cr" parameter wins. Only when it is absent is "cvid" required; if it is
        // missing the request fails with a NullPointerException, and if it is non-numeric it fails
        // with a NumberFormatException. Both reach the client as generic errors.
        if (crid != null)
            return crid;
        else
        {
            int cvid = Integer.parseInt(getRequiredParam(request, "cvid"));

            return cridCache.getCrid(ui, cvid);
        }
    }

    private String getAttributesRequest(HttpServletRequest request)
    {
        UserInfo ui = activateUser(request);

        String crid = lookupCrid(ui, request);
        String[] attrNames = request.getParameterValues("a");
        // Absent "a" parameters are passed on as an empty name array rather than null.
        if (attrNames == null)
            attrNames = new String[] {};

        // The XML lists the values of the returned map, so their order follows that map's
        // iteration order.
        return XmlResults.attributesToXml(ServiceLocator.changeTriggerApi()
                .getAttributes(ui.getToken(), crid, attrNames).values());
    }

    private String getTasksForCrRequest(HttpServletRequest request)
    {
        UserInfo ui = activateUser(request);
        String crid = getRequiredParam(request, "cr");

        FormData data = getTasksForCr(ui, crid);
        return XmlResults.taskIdsToXml(data);
    }

    private FormData getTasksForCr(UserInfo ui, String crid)
    {
        PTError ptError = new PTError();
        // Only the task number and the database path of each associated task are requested. The
        // path is what stripNonContextTasks needs in order to filter the rows.
        FormData data = ServiceLocator.taskService().getAssociatedTasks(ui,
                                                                        crid,
                                                                        Arrays.asList("task_number", "from_db_path"),
                                                                        ptError);

        // Removes rows from other databases before the result is rendered.
        stripNonContextTasks(ui, data);

        return data;
    }

    private void stripNonContextTasks(UserInfo ui, FormData data)
    {
        // Collections.list copies the keys into a new list first, so removing rows inside the loop
        // cannot disturb the iteration.
        for (String rowName : Collections.list(data.enumKeys()))
        {
            final FormAttribute attr = data.getItem(rowName).getAttribute("from_db_path");

            // Rows without a from_db_path attribute are kept, and so are rows whose path equals
            // the user's context database. Example: with context "/db/a", a row from "/db/b" is
            // removed.
            if (attr == null ||
                 attr.getValue().equals(ui.getContextDatabase()))
                continue;

            data.removeItem(rowName);
        }
    }

    private String getSimpleAttributeDefsRequest(HttpServletRequest request)
    {
        // Called only to validate the token; the definitions do not depend on the user.
        activateUser(request);

        try
        {
            CrProcess process = ServiceLocator.processService().getProcess();
            return XmlResults.attributeDefsToXml(process.getSimpleAttributeDefs());
        }
        catch (ProcessException e)
        {
            // A failure to load the process yields an empty definition list rather than an error
            // response.
            return XmlResults.attributeDefsToXml(Collections.emptyList());
        }
    }

    /**
     * Appends each extra name that is not already present and keeps the original order. Example:
     * ["severity"] plus "cvid" gives ["severity","cvid"], while ["cvid","severity"] stays
     * unchanged. Duplicates already in the first argument are kept.
     */
    private static String[] merge(String[] as, String... bs)
    {
        final List<String> merged = new ArrayList<String>(as.length + bs.length);
        merged.addAll(Arrays.asList(as));

        for (String b : bs)
        {
            if (!merged.contains(b))
                merged.add(b);
        }

        return merged.toArray(new String[merged.size()]);
    }


    /**
     * List form of the array merge above, with the same order and de-duplication rules.
     */
    private static List<String> merge(List<String> as, String... bs)
    {
        final List<String> merged = new ArrayList<String>(as.size() + bs.length);
        merged.addAll(as);

        for (String b : bs)
        {
            if (!merged.contains(b))
                merged.add(b);
        }

        return merged;
    }

    private String queryRequest(HttpServletRequest request) throws SyntaxException
    {
        UserInfo ui = activateUser(request);

        String query = getRequiredParam(request, "q");
        // On a central server, any modifiable_in clause is removed before the query runs.
        query = stripModifiableInClause(query);

        String[] attrs = request.getParameterValues("a");
        if (attrs == null)
            attrs = new String[] {};

        // cvid is always fetched, but the output lists only the attributes the client asked for.
        String[] queryAttrs = merge(attrs, "cvid");

        final ChangeRequest[] requests = ServiceLocator.changeTriggerApi().query(ui.getToken(), query, queryAttrs);
        return XmlResults.changeRequestsToXml(requests, attrs);
    }

    private String getBulkAttributesRequest(HttpServletRequest request)
    {
        UserInfo ui = activateUser(request);
        // The same process object is used both for the bulk fetch and for converting the rows into
        // ChangeRequest objects.
        final CrProcess process = ServiceLocator.processService().getProcess();

        // Unparseable cvid values are skipped, so the result may hold fewer CRs than the ids sent.
        final List<CV> cvs = parseCvs(request.getParameterValues("cvid"));
        String[] attrsArray = request.getParameterValues("a");
        if (attrsArray == null)
            attrsArray = new String[] {};

        List<String> attrs = merge(Arrays.asList(attrsArray), "cvid");

        FormData data = ServiceLocator.commonApi().getBulkCrAttributes(ui,
                                                                       cvs,
                                                                       attrs,
                                                                       process);

        ChangeRequest[] requests = TypeConverter.convertFormDataToChangeRequests(process, data, attrs);

        return XmlResults.changeRequestsToXml(requests, attrsArray);
    }

    private List<CV> parseCvs(String[] cvids)
    {
        if (cvids == null)
            return Collections.emptyList();
        else
        {
            // Example: ["12","x","-7"] yields CVs 12 and 7. "x" is logged and skipped, and so is
            // any value outside the int range.
            List<CV> cvs = Generic.arrayList(cvids.length);
            for (String s : cvids)
            {
                try
                {
                    // Negative ids are accepted and used as their absolute value.
                    cvs.add(new CV(Math.abs(Integer.parseInt(s))));
                }
                catch (NumberFormatException e)
                {
                    log.warn("Bad cvid", e);
                }
            }
            return cvs;
        }
    }

    /**
     * With Pattern.COMMENTS, literal spaces in the pattern are ignored and only \s matches
     * whitespace. The effective pattern is "and", then at least one whitespace, then
     * "modifiable_in", optional whitespace, "=", optional whitespace, and a quoted value whose
     * closing quote (\1) must match its opening one. Matching is case-sensitive. Example:
     * "crstatus='assigned' and modifiable_in='db1'" becomes "crstatus='assigned'  ".
     */
    final static Pattern modifiableInRegex = Pattern.compile("and \\s+ modifiable_in\\s* = \\s*(['\"])[^'\"]*\\1",
                                                             Pattern.COMMENTS);

    static String stripModifiableInClause(String query)
    {
        // Servers that are not central return the query unchanged.
        if (!ServiceLocator.getServerTypeService().isCentralServer())
        return query;

        return modifiableInRegex.matcher(query).replaceAll(" ");
    }

    /**
     * A value that the caller knows must be present but isn't necessarily a part of the contract.
     * @param request the servlet request
     * @param name the name of a parameter
     * @return the parameter value--never null
     */
    private static String getRequiredParam(HttpServletRequest request, String name)
    {
        String s = request.getParameter(name);
        // The thrown message names the missing parameter. performAction reports it to the client
        // as a generic error.
        if (s == null) throw new NullPointerException("missing parameter: " + name);
        return s;
    }


    private boolean canAssociateOrDisassociateTask(UserInfo ui, String cr, boolean associate)
    {
        try
        {
            CrProcess process = ServiceLocator.processService().getProcess();

            // The status is read through the ACL write check, so a user without write access on
            // the CR hits AclModifyException and gets false.
            String currentCrState = new ChangeApi(new PTError())
                .getCrAttributesCheckAclWrite(ui,
                                              cr,
                                              Arrays.asList("crstatus"),
                                              process)
                .getAttribute("crstatus").getValue();

            // The CR's current state definition decides whether associating or disassociating is
            // allowed.
            StateDefinition state = process.getStateDef(currentCrState);
            if (associate)
                return state.canAssociateTasks();
            else
                return state.canDisassociateTasks();
        }
        catch (ProcessException ignore)
        {
            // A false result therefore means the state forbids the change, the process could not
            // be loaded, or the user cannot write the CR.
            return false;
        }
        catch (AclModifyException e)
        {
            return false;
        }
    }


    /**
     * Makes the server sleep for secs seconds.  This exists to test slow server connections.
     * @param request
     * @return a message telling how many seconds were slept
     */
    public String sleepRequest (HttpServletRequest request)
    {
        String token = getRequiredParam(request, "token");
        // secs must parse as an int; otherwise a NumberFormatException becomes a generic error
        // response.
        String secs = getRequiredParam(request, "secs");
        UserInfo userInfo = checkToken(token);
        // Arguments go to CSapi_sleep in this order: user name, project security mode string,
        // seconds.
        RFC_Argument[] args = new RFC_Argument[3];
        args[0] = new Acc_String(userInfo.getUser());
        args[1] = new Acc_String(ChangeApi.getProjectSecurityModeString());
        args[2] = new Acc_Integer(Integer.parseInt(secs));
        AccentBridge.callVoid(userInfo, "cs_cmds", "CSapi_sleep", args);
        return "slept for " + secs +  " secs";
    }


    
    private void associateOrDisassociateTasks(UserInfo ui, String crId, List<String> taskNums, boolean associate)
        throws ModifyException
    {
        // Failures are collected per task and the loop continues, so some tasks can change even
        // when others fail.
        List<String> exceptionMessages = new ArrayList<String>();
        TaskService service = ServiceLocator.taskService();
        // The try/catch statement is the whole loop body, so one task's ModifyException or
        // TaskNotReadableException does not stop the rest.
        for(String taskNum : taskNums)
            try
            {
                if(associate)
                    service.addTask(ui, crId, taskNum);
                else
                    service.removeTask(ui, crId, taskNum);
            }
            catch (ModifyException e)
            {
                exceptionMessages.add(e.getMessage());
            }
            catch (TaskNotReadableException e)
            {
                exceptionMessages.add(e.getMessage());
            }

        // Example: for tasks 1, 2 and 3 where only 2 fails, tasks 1 and 3 are changed and a single
        // ModifyException carries task 2's message. Several messages are joined with the line
        // separator.
        if (!exceptionMessages.isEmpty())
            throw new ModifyException(PTUtility.join(exceptionMessages, PTUtility.Line_Separator));
    }


    private String canAssociateOrDisassociateTaskRequest(HttpServletRequest request, boolean associate)
    {
        UserInfo ui = activateUser(request);
        String cr = getRequiredParam(request, "cr");

        // Answers with the bare text "true" or "false".
        return Boolean.toString(canAssociateOrDisassociateTask(ui, cr, associate));
    }

    private String associateOrDisassociateTaskRequest(HttpServletRequest request, boolean associate)
        throws ModifyException
    {
        UserInfo ui = activateUser(request);
        String cr = getRequiredParam(request, "cr");

        String[] tasks = request.getParameterValues("t");
        // With no "t" values nothing is changed, and the action still succeeds with an empty body.
        if(tasks != null)
            associateOrDisassociateTasks(ui, cr, Arrays.asList(tasks), associate);

        return "";
    }

    private UserInfo activateUser(HttpServletRequest request)
    {
        // Every handler that calls this requires the token parameter and a valid active session
        // behind it.
        String token = getRequiredParam(request, "token");
        return checkToken(token);
    }

    private UserInfo checkToken(String token) throws InvalidTokenException
    {
        UserInfo userInfo;
        try
        {
        	// A CcmApiException from the lookup is turned into InvalidTokenException with the
        	// tokenObsolete resource message.
        	userInfo = new ChangeApi(new PTError()).GetActiveUserInfo(token);
        	// With project security enabled, a valid token is still rejected unless its user is a
        	// change user for the token's database.
        	if (PTUtility.getSystemData().isProjectSecurityEnabled())
        	{
        		if (!ProjectsUtils.isAChangeUser(userInfo.getUser(), userInfo.getDatabase()))
        		{
                    throw new InvalidTokenException(PTUtility.getSystemData().getResourceString("noLoginAccess"), token);
        		}
        	}
        }
        catch (CcmApiException apiEx)
        {
            throw new InvalidTokenException(PTUtility.getSystemData().getResourceString("tokenObsolete"), token);
        }
        return userInfo;
    }

    /**
     * getAssignedToMe Query
     */
    private String getAssignedToMeQuery(HttpServletRequest request) throws InvalidTokenException
    {
        String value = request.getParameter("token");
        if (value == null)
            throw new NullPointerException("Missing parameter: token");
        checkToken(value);
        // The query text is read from the first child node of the process security document.
        return XmlMgrBase.makeSimpleElement("ASSIGNED_TO_ME_QUERY", CrProcessMgr.getAssignedQuery(PTUtility.getCRProcessSecurity().getDocument().getFirstChild()), true, true);
    }

    //----------------------------------------------------

    /**
     * makeErrorElement
     */
    private String makeErrorElement(String errorType,
                                    String errorMessage)
    {
        // Example: type "generic" and message "a<b" produce <ERROR TYPE="generic">a&lt;b</ERROR>.
        // Only the message is escaped; the callers pass fixed literal types. A null message
        // appends the text "null", because StringBuilder does so for a null String.
        StringBuilder sb = new StringBuilder();
        sb.append("<")
                .append("ERROR").append(" TYPE=\"").append(errorType).append("\">");
        sb.append(escapeXmlText(errorMessage)).append("</").append("ERROR").append(">");
        return sb.toString();
    }

    /**
     * Escapes characters that are special in XML element content.
     */
    private static String escapeXmlText(String text)
    {
        if (text == null)
            return null;
        // '&' is replaced first so the entities produced by the later replacements are not escaped
        // again. For example, "<" becomes "&lt;" rather than "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * makeTokenElement
     *
     * @param request
     */
    private String makeTokenElement(HttpServletRequest request) throws LoginException
    {
        // All five parameters are checked before any login attempt, and each missing one raises a
        // NullPointerException naming it.
        String userName = request.getParameter("user");
        if (userName == null)
            throw new NullPointerException("Missing parameter: user");
        String role = request.getParameter("role");
        if (role == null)
            throw new NullPointerException("Missing parameter: role");
        String database = request.getParameter("database");
        if (database == null)
            throw new NullPointerException("Missing parameter: database");
        String routerToken = request.getParameter("router_token");
        if (routerToken == null)
            throw new NullPointerException("Missing parameter: router_token");
        String id = request.getParameter("id");
        if (id == null)
            throw new NullPointerException("Missing parameter: id");
        try
        {
            String token = LoginUtils.loginSynergyIntegration(userName, role, database, routerToken, id);
            return XmlMgrBase.makeSimpleElement("TOKEN", token, false, false);
        }
        catch (LoginException ex)
        {
            Throwable cause = ex.getCause();
            // A licensing failure is returned as an ordinary license_error element. Any other
            // login failure is rethrown wrapped and reaches the client as a generic error.
            if (cause instanceof LicensingException)
                return makeErrorElement("license_error", cause.getMessage());
            throw new LoginException(ex);
        }
    }

    /**
     * makeHomeUrlElement
     *
     * @param request
     */
    private String makeHomeUrlElement(HttpServletRequest request) throws InvalidTokenException
    {
        String token = request.getParameter("token");
        if (token == null)
            throw new NullPointerException("Missing parameter: token");
        checkToken(token);
        StringBuilder sb = new StringBuilder();
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());
        sb.append(":");
        sb.append(request.getServerPort());
        sb.append(PTUtility.getContextRoot());
        sb.append("/framesetLoader.do?frameName=panelAndDialog");
        // The temporary token is obtained from LoginUtils for the validated session token and is
        // what the URL carries.
        sb.append(AMPERSAND).append("temp_token").append("=").append(LoginUtils.getTemporaryToken(token));
        return XmlMgrBase.makeSimpleElement("HOME_URL", sb.toString(), false, false);
    }

    /**
     * getCcmProperties
     *
     * @param request
     */
    private String getCcmProperties(HttpServletRequest request) throws InvalidTokenException, CcmApiException
    {

        String token = request.getParameter("token");

        if (token == null)
            throw new NullPointerException("Missing parameter: token");
        checkToken(token);
        // The database parameter is optional; without it, the local properties are returned.
        String database = request.getParameter("database");

        Map<String, String> propertyMap = getCcmProperties(database);
        String ccmHome = propertyMap.get("CCM_HOME");
        String release = propertyMap.get("RELEASE");
        String routerPort = propertyMap.get("ROUTER_PORT");
        return XmlMgrBase.makeSimpleElement("ROUTER_PORT", routerPort, false, false)
            + XmlMgrBase.makeSimpleElement("CCM_HOME", ccmHome, false, false)
            + XmlMgrBase.makeSimpleElement("RELEASE", release, false, false);
    }

    private Map<String, String> getCcmProperties(String database)
    {
        // Starts from this server's own release, home and router port.
        Map<String, String> map = new HashMap<String, String>();

        map.put("RELEASE", PTUtility.getSystemData().getCMRelease());
        map.put("CCM_HOME", PTUtility.getCcmHome());
        map.put("ROUTER_PORT", PTUtility.getCcmRouterPort());

        if (database == null)
            return map;

        // Only a central server serving a database that is not local asks the remote server that
        // owns it.
        if (ServiceLocator.getServerTypeService().isCentralServer() &&
            !ServiceLocator.databaseInfoProvider().isDatabaseLocal(database))
        {
            String serverUrl = ServiceLocator.databaseInfoProvider().getRemoteServerUrlFromDatabaseName(database);

            int releaseLevel = ServiceLocator.remoteServers().getRemoteServer(serverUrl).getReleaseLevel();
            // Example: release level 60 or 175 proceeds, while 40 or 160 raises
            // ServerTooOldException.
            if (releaseLevel < 50 || (releaseLevel >= 150 && releaseLevel < 175))
                throw new ServerTooOldException(PTUtility.getStringProvider().getResourceString("remoteServerLessThan50-01OR51-03"));

            // The remote server's map replaces the local values entirely.
            map = ServiceLocator.remoteServerFactory().connectTo(serverUrl).getCcmProperties();
        }
        return map;
    }

    /**
     * makeShowUrlElement
     *
     * @param request
     */
    private String makeShowUrlElement(HttpServletRequest request) throws InvalidTokenException
    {
        String token = request.getParameter("token");
        if (token == null)
            throw new NullPointerException("Missing parameter: token");
        String roleName = request.getParameter("role");
        if (roleName == null)
            throw new NullPointerException("Missing parameter: role");
        String problemNumber = request.getParameter("problem_number");
        if (problemNumber == null)
            throw new NullPointerException("Missing parameter: problem_number");
        // Validation happens after all three parameters are confirmed present. The token's user
        // info supplies the database and role used in the URL.
        UserInfo userInfo = checkToken(token);

        StringBuilder sb = new StringBuilder();
        sb.append(request.getScheme());
        sb.append("://");
        sb.append(request.getServerName());
        sb.append(":");
        sb.append(request.getServerPort());
        sb.append(PTUtility.getContextRoot());
        sb.append(PTUtility.getRelativePTweb()).append("?");
        sb.append("ACTION_FLAG").append("=").append("frameset_form");
        sb.append(AMPERSAND).append("TEMPLATE_FLAG").append("=").append(PTUtility.urlEscape("ChangeSynergyShowDetails"));
        sb.append(AMPERSAND).append("temp_token").append("=").append(LoginUtils.getTemporaryToken(token));
        sb.append(AMPERSAND).append("problem_number").append("=").append(PTUtility.urlEscape(problemNumber));
        // The database path is passed through StringUtils.convertChar and then URL-escaped.
        sb.append(AMPERSAND).append("database").append("=").append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getDatabase(), "\\\\", "|")));
        sb.append(AMPERSAND).append("role").append("=").append(PTUtility.urlEscape(userInfo.getRole()));
        return XmlMgrBase.makeSimpleElement("SHOW_URL", sb.toString(), false, false);
    }

    /**
     * authenticateTokenForApplet
     *
     * @param request
     */
    private String authenticateTokenForApplet(HttpServletRequest request) throws InvalidTokenException
    {
        String token = request.getParameter("token");
        if (token == null)
            throw new NullPointerException("Missing parameter: token");
        String user = request.getParameter("user");
        if (user == null)
            throw new NullPointerException("Missing parameter: user");
        String database = request.getParameter("database");
        if (database == null)
            throw new NullPointerException("Missing parameter: database");
        // The token must resolve to user info whose user and database both equal the supplied
        // values exactly; otherwise InvalidTokenException leads to an invalid_token response.
        UserInfo userInfo = LoginUtils.getUserInfo(token);
        if ((userInfo != null) && userInfo.getUser().equals(user) && userInfo.getDatabase().equals(database))
        {
            try
            {
                userInfo.performLicenseCheck();
            }
            catch(LicensingException e)
            {
                // A failed license check returns a license_error element instead of the success
                // element.
                return makeErrorElement("license_error", e.getMessage());
            }

            return XmlMgrBase.makeSimpleElement("AUTHENTICATE_TOKEN", "true", false, false);
        }
        else
            throw new InvalidTokenException("Invalid Token.", token);
    }

    /**
     * get roles
     */
    private String getRoles()
    {
        // Role names are sorted and joined with '|'. Example: {user, admin, dev} gives
        // "admin|dev|user", and no roles gives empty content.
        ArrayList<String> rolesNames = new ArrayList<String>(PTUtility.getSystemData().GetSystemRoles().keySet());
        Collections.sort(rolesNames);
        StringBuilder rolesParameters = new StringBuilder();
        for (int i = 0; i < rolesNames.size(); i++)
        {
            String rn = rolesNames.get(i);
            if (i != 0)
                rolesParameters.append("|");
            rolesParameters.append(rn);
        }
        return XmlMgrBase.makeSimpleElement("ROLES", rolesParameters.toString(), false, false);
    }

    /**
     * login user
     *
     * @param request
     */
    private String loginUser(HttpServletRequest request)
    {
        String resultXml;

        String userName = request.getParameter("user");
        if (userName == null)
            throw new NullPointerException("Missing parameter: user");
        String genericData = request.getParameter("generic_data");
        if (genericData == null)
            throw new NullPointerException("Missing parameter: generic_data");
        String database = request.getParameter("database");
        if (database == null)
            throw new NullPointerException("Missing parameter: database");
        String role = request.getParameter("role");
        if (role == null)
            throw new NullPointerException("Missing parameter: role");
        // The password travels in generic_data and is decoded by
        // RequestParameters.unencodePassword.
        String passedPassword = RequestParameters.unencodePassword(genericData);
        String password = passedPassword;

        String token = "";
        try
        {
            token = LoginUtils.login(userName, password, role, database);
            // A null token means the login did not yield a session and is reported as login_error
            // with the invalidDbAndRole message.
            if (token == null)
                resultXml = makeErrorElement("login_error", PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
            else
                resultXml = XmlMgrBase.makeSimpleElement("LOGIN_USER", token, false, false);
        }
        catch (Exception e)
        {
            // Every login failure is answered here as license_error or login_error, so only the
            // missing-parameter checks above produce generic errors for login_user.
            if(e.getCause() instanceof LicensingException)
                resultXml = makeErrorElement("license_error", e.getMessage());
            else
                resultXml = makeErrorElement("login_error", e.getMessage());
        }

        return resultXml;
    }

    /**
     * Maps the ACTION_FLAG value to its action number.
     *
     * @param actionFlag the requested action name
     * @return the action number
     */
    private int getActionType(String actionFlag)
    {
        if (actionFlag == null)
            throw new NullPointerException("Missing paramter: ACTION_FLAG");
        // Example: "get_roles" maps to 4. An unknown name fails with IllegalArgumentException
        // quoting it, which reaches the client as a generic error.
        final Integer actionValue = actionMap.get(actionFlag);
        if( actionValue == null)
            throw new IllegalArgumentException("Invalid servlet action: ACTION_FLAG='" + actionFlag + "'");
        return actionValue;
    }
}
