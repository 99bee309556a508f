/*
 * Exposes the change-request system as a web service: each method takes wire types (ArrayOfString,
 * ArrayOfAttribute, ArrayOfAdminNote and others), converts them through SoapTypes into FormData or
 * plain lists, and hands the work to services obtained from ServiceLocator, ChangeApi or helper
 * classes. Most operations first pass the caller's token or user string to WsUtils.activateUser
 * and work with the returned UserInfo; relate, setAttributes, query, login, ssoLogin, getLoginInfo
 * and logout do not. Results go back through SoapTypes conversions or as empty response objects.
 * Failures are turned into typed faults by the newXxxFault helpers, each attaching an empty
 * fault-message bean. Apart from the logger, the only shared state is the queryLookup field used
 * by the query and report methods.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.ChangeSecurityException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.MissingAttachmentException;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.api.SyntaxException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.NoTdsSsoTokenException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.lifecycle.UnknownPartException;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AutoDeleteFileInputStream;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.InputStreamDataSource;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.webservices.types.AddAdminNotesResponse;
import com.torlavex.cs.webservices.types.AdminNote;
import com.torlavex.cs.webservices.types.ArrayOfAdminNote;
import com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition;
import com.torlavex.cs.webservices.types.ArrayOfChangeRequest;
import com.torlavex.cs.webservices.types.ArrayOfDatabaseInfo;
import com.torlavex.cs.webservices.types.ArrayOfListboxEntry;
import com.torlavex.cs.webservices.types.ArrayOfQueryDefinition;
import com.torlavex.cs.webservices.types.ArrayOfReportDefinition;
import com.torlavex.cs.webservices.types.ArrayOfStateDefinition;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.ArrayOfSubmitStates;
import com.torlavex.cs.webservices.types.ArrayOfTask;
import com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry;
import com.torlavex.cs.webservices.types.AssociateTaskResponse;
import com.torlavex.cs.webservices.types.DeleteAttachmentResponse;
import com.torlavex.cs.webservices.types.DeleteQueryResponse;
import com.torlavex.cs.webservices.types.DisassociateTaskResponse;
import com.torlavex.cs.webservices.types.LoginInfo;
import com.torlavex.cs.webservices.types.LogoutResponse;
import com.torlavex.cs.webservices.types.QueryDefinition;
import com.torlavex.cs.webservices.types.QueryType;
import com.torlavex.cs.webservices.types.RelateResponse;
import com.torlavex.cs.webservices.types.ReportDefinition;
import com.torlavex.cs.webservices.types.SetAttributesResponse;
import com.torlavex.cs.webservices.types.SetTaskAttributesResponse;
import com.torlavex.cs.webservices.types.SyncDatabaseResponse;
import com.torlavex.cs.webservices.types.TransitionResponse;
import com.torlavex.cs.webservices.types.UnrelateResponse;
import com.torlavex.cs.webservices.types.UploadAttachmentResponse;
import com.torlavex.tds.common.TDSSSOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ChangeService implements ChangeServiceSkeletonInterface {

	/**
	 * Used by logRuntimeException, by the DRA rejection in transition, by the missing temp file
	 * case in downloadAttachment and by logout.
	 */
	private static final Logger log = Logger.getLogger(ChangeService.class);

	/**
	 * The roles offered at login are the keys of the system roles map; the map values are not used
	 * here.
	 */
	private Collection<String> getLoginRoles() {
		return PTUtility.getSystemData().GetSystemRoles().keySet();
	}

	/**
	 * A central server lists every known database and any other server type only its local ones;
	 * the HashSet drops entries that are equal as DatabaseEntry objects.
	 */
	private Set<DatabaseEntry> getDatabaseInfo() {
		Set<DatabaseEntry> cpdata = new HashSet<DatabaseEntry>();
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			cpdata.addAll(ServiceLocator.databaseInfoProvider().getAllDatabases());
		} else {
			cpdata.addAll(ServiceLocator.databaseInfoProvider().getAllLocalDatabases());
		}
		return cpdata;
	}

	@Override
	public LoginInfo getLoginInfo() {
		// Needs no token, so a client can call it before login to pick a database and role.
		ArrayOfDatabaseInfo databases = SoapTypes.convertDatabaseInfo(getDatabaseInfo());
		ArrayOfString roles = SoapTypes.convertStrings(getLoginRoles());
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setDatabases(databases);
		loginInfo.setLoginRoles(roles);
		return loginInfo;
	}

	@Override
	public String login(String remoteUser, String remotePassword, String loginRole, String database) throws LoginFault {
		final String token;

		// Remote servers refuse direct logins before any credentials are checked.
		if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw newLoginFault(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
		}

		// Any exception from the login attempt, checked or not, becomes a LoginFault that carries
		// only its message.
		try {
			token = LoginUtils.performLogin(remoteUser, remotePassword, database, loginRole);
		} catch (Exception ex) {
			throw newLoginFault(ex);
		}

		// A null token means the login did not throw but produced no session; the fault then
		// reports an invalid database and role combination.
		if (token == null) {
			throw newLoginFault(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
		}
		return token;
	}
	
	/**
	 * Only the message of the cause is copied; the cause itself is not attached to the fault.
	 */
	private static LoginFault newLoginFault(Exception cause) throws LoginFault {
		LoginFault fault = new LoginFault(cause.getMessage());
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.LoginFault());
		return fault;
	}

	/**
	 * Same as the Exception overload but for a message taken from a resource string.
	 */
	private static LoginFault newLoginFault(String message) throws LoginFault {
		LoginFault fault = new LoginFault(message);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.LoginFault());
		return fault;
	}

	@Override
	public ArrayOfSubmitStates getAllSubmitDetails(String token) {
		// The submit states come from process.getValidSubmitStates for this user; any failure in
		// that call or in the conversion becomes a ChangeRuntimeException that keeps only the
		// localized message.
		UserInfo user = WsUtils.activateUser(token);
		CrProcess process = getCurrentProcess();
		try {
			return SoapTypes.convertSubmitDetails(process.getValidSubmitStates(user));
		} catch (Exception e) {
			throw new ChangeRuntimeException(e.getLocalizedMessage());
		}
	}

	/**
	 * Wraps ProcessException in ChangeRuntimeException so callers can reach the process without
	 * handling the checked path themselves.
	 */
	private CrProcess getCurrentProcess() {
		try {
			return ServiceLocator.processService().getProcess();
		} catch (ProcessException pe) {
			// Provide context for what went wrong.
			throw new ChangeRuntimeException(pe);
		}
	}

	@Override
	public TransitionResponse transition(String user,
                                         String cr,
                                         String transition,
                                         ArrayOfAttribute attributes) throws ModifyFault {
		final UserInfo guser = WsUtils.activateUser(user);
		try {
			CrProcess process = ServiceLocator.processService().getProcess();
			// Attributes are converted against the current process, so names and values are
			// interpreted with the process's attribute definitions.
			FormData data = SoapTypes.convertCrAttributesToFormData(toSafeList(attributes), process);
            String currentcrstate = null;
			// The DRA rule check runs only when the DRA service is enabled and the user is not a
			// CR process admin; process admins go straight to the transition.
			if(ServiceLocator.getDraService().isDraEnabled() && !guser.isCrProcessAdmin()){
                // Reads the CR's current crstatus through a ChangeApi show call that fills fd in
                // place, using the raw user string rather than guser.
                ChangeApi capi = new ChangeApi(new PTError());
                FormData fd = new FormData();
                fd.addAttribute(new FormAttribute("crstatus"));
                fd.addAttribute(new FormAttribute("problem_number", cr, false));
                capi.ccmProblemShow(user, fd, false);
                currentcrstate = fd.getAttribute("crstatus").getValue();
                // The rule check evaluates data, so the CR number is added when the caller did not
                // send problem_number.
                if(!data.hasAttribute("problem_number")){
                    data.addAttribute(new FormAttribute("problem_number", cr, false));
                }
                // Without a current state the transition name cannot be formed, so the request is
                // refused as a ModifyException.
                if(currentcrstate == null){
                    throw new ModifyException("DRA rules are not applied for this transition.");
                }
                // The rule key joins current state, the literal "2" and the target; for example
                // current state "entered" with transition "assigned" gives "entered2assigned".
                String transitionname = currentcrstate + "2" + transition;
                List<String> fattrs;
                try{
                    fattrs = ServiceLocator.getDraService().areDraRulesAppliedOnTransition(data, user, transitionname);
                }catch(CcmApiException e){
                    throw new ModifyException(e.getMessage());
                }
                // A non-empty list holds the attributes that failed the rules; they are logged and
                // the DRA service formats the message sent back in the ModifyFault.
                if(fattrs.size() > 0){
                    log.error("Transition: DRA rules are not applied for transition " + transitionname + " for the attributes - " + fattrs.toString());
                    throw new ModifyException(ServiceLocator.getDraService().failedAttributeMessage(fattrs));
                }
            }          
			// Runs only after the optional DRA check has passed; it receives the same converted
			// data, including any added problem_number.
			ServiceLocator.transitionService().transition(guser, cr, transition, data, process);
		} catch (ModifyException e) {
			throw newModifyFault(e);
		} catch (ChangeRuntimeException e) {
			throw newModifyFault(e);
		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
		return new TransitionResponse();
	}

	/**
	 * Logs with stack trace only when the exception is not a ChangeRuntimeException, then throws e
	 * itself. The RuntimeException return type exists so callers can write "throw
	 * logRuntimeException(e)" and the compiler treats that branch as ending there.
	 */
	private RuntimeException logRuntimeException(RuntimeException e) {
		if( !(e instanceof ChangeRuntimeException) ) {
			log.error("Web Service: " + e.getMessage(), e);
		}
		throw e;
	}

	@Override
	public ArrayOfAttribute getAttributes(String user,
	                                      String cr,
	                                      ArrayOfString attributesOfString) {
		UserInfo guser = WsUtils.activateUser(user);
		CrProcess process = getCurrentProcess();

		boolean updateUrl = false;
		try {
			// The list from toSafeList is fixed-size or empty and read-only, so it is copied into
			// an ArrayList before remove is called; without the copy remove would throw
			// UnsupportedOperationException.
			List<String> displayNames = toSafeList(attributesOfString);
			List<String> dbNames = new ArrayList<String>(displayNames);

			// The OSLC URL is not a stored attribute; it is taken out of the fetch list and added
			// afterwards. For example ["crstatus", OSLC_URL] fetches only ["crstatus"] and sets
			// updateUrl.
			if (dbNames.contains(WsUtils.OSLC_URL)) {
				updateUrl = true;
				dbNames.remove(WsUtils.OSLC_URL);
			}

			// Call common api to get the cr.
			FormData fd = ServiceLocator.commonApi().getAttributes(guser, cr, dbNames, process);
			// Convert from intermediate structure to web service structure
			ArrayOfAttribute attrs = SoapTypes.convertCrFormDataToAttributes(fd, dbNames, process);

			if (updateUrl) {
				// Appended after conversion so the URL attribute is not run through the FormData
				// converter.
				String url = RestUrls.forCr(guser, cr).toString();
				attrs.addAttribute(SoapTypes.convertToSoapAttribute(new Attribute(WsUtils.OSLC_URL, url)));
			}
			
			return attrs;

		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
	}

    @Override
	public UnrelateResponse unrelate(String user,
                                     String cr1,
                                     String cr2,
                                     String relation) throws ModifyFault {
		UserInfo guser = WsUtils.activateUser(user);
		try {
			// ModifyException becomes a ModifyFault; a ChangeRuntimeException goes through
			// logRuntimeException, which does not log that type, so it is rethrown unchanged.
			ServiceLocator.commonApi().unrelate(guser, cr1, cr2, relation);
		} catch (ModifyException e) {
			throw newModifyFault(e);
		} catch (ChangeRuntimeException e) {
			throw logRuntimeException(e);
		}
		return new UnrelateResponse();
	}

	@Override
	public RelateResponse relate(String user,
                                 String cr1,
                                 String cr2,
                                 String relationName) throws ModifyFault {

		try {
			// Passes the raw user string straight to changeTriggerApi; activateUser is not called
			// here.
			ServiceLocator.changeTriggerApi().relate(user, cr1, cr2, relationName);
		} catch (ModifyException e) {
			throw newModifyFault(e);
		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
		return new RelateResponse();
	}

	@Override
	public ArrayOfTask getAssociatedTasks(String user,
	                                      String cr,
	                                      ArrayOfString attributeNames) {
		UserInfo guser = WsUtils.activateUser(user);
		// The converter below receives the caller's list, while the fetch list gets three extra
		// names the converter needs: cvtype, task_number and cvid.
		List<String> list = toSafeList(attributeNames);
		List<String> arrayList = Generic.arrayList(list);
        // needed by converter
		arrayList.add("cvtype");
        arrayList.add("task_number");
        arrayList.add("cvid");
		PTError error = new PTError();
		boolean urlWasRequested = false;
		// The OSLC URL is not fetched from the API; WsUtils.getTaskOslcUrl fills it into the
		// returned FormData afterwards.
		if (arrayList.contains(WsUtils.OSLC_URL)) {
			urlWasRequested = true;
			// The URL is not fetched from the API; it is filled in afterwards.
			arrayList.remove(WsUtils.OSLC_URL);
		}
		FormData attributes = ServiceLocator.commonApi().getAssociatedTasks(guser, cr, arrayList, error);
		if (urlWasRequested) {
			WsUtils.getTaskOslcUrl(guser, attributes);
		}
		// Convert from intermediate structure to web service structure
		return SoapTypes.convertFormDataToTasks(attributes, list);
	}

	@Override
	public SetAttributesResponse setAttributes(String user,
	                                           String cr,
	                                           ArrayOfAttribute a) throws PartialModifyFault, ModifyFault {
		try {
			// Uses the raw user string; the attributes are converted against the current process
			// before being handed to changeTriggerApi.
			ServiceLocator.changeTriggerApi().setAttributes(user, cr,
					SoapTypes.convertSoapToApiAttributes(toSafeList(a), getCurrentProcess()));
		} catch (PartialModifyException e) {
			throw convertToPartialModifyFault(e);
		} catch (ModifyException e) {
			throw newModifyFault(e);
		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
		return new SetAttributesResponse();
	}

	/**
	 * Copies the failed attribute names into an ArrayOfString on the fault bean; the fault text is
	 * the resource "partialModifyOfCrX" filled with the CR id.
	 */
	private static PartialModifyFault convertToPartialModifyFault(PartialModifyException e) {
		ArrayOfString failed = new ArrayOfString();
		failed.setString(e.getFailedAttributes().toArray(new String[e.getFailedAttributes().size()]));
		com.torlavex.cs.webservices.types.PartialModifyFault fault = new com.torlavex.cs.webservices.types.PartialModifyFault();
		fault.setFailedAttributes(failed);
		PartialModifyFault partialFault = new PartialModifyFault(PTUtility.getStringProvider().getResourceString("partialModifyOfCrX", e.getCrid()));
		partialFault.setFaultMessage(fault);
		return partialFault;
	}

	@Override
	public ArrayOfListboxEntry getListboxEntries(String user, String listboxName) throws NoMatchFault {
		UserInfo guser = WsUtils.activateUser(user);
		List entries;
		try {
			// ListboxValues signals a listbox it cannot serve with IllegalArgumentException, which
			// is reported as a NoMatchFault.
			entries = new ListboxValues().getListboxEntries(guser, listboxName);
		} catch (IllegalArgumentException e) {
			throw newNoMatchFault(e);
		}
		return SoapTypes.convertListboxEntries(entries);
	}

	@Override
	public ArrayOfString getSubmitStatesForLifecycle(String user, String lifecycleName) throws NoMatchFault {
		WsUtils.activateUser(user);
		try {
			CrProcess process = getCurrentProcess();
			// An unknown lifecycle name raises UnknownPartException and becomes a NoMatchFault; a
			// ChangeRuntimeException from getCurrentProcess is not caught and passes through.
			return SoapTypes.convertStrings(process.getLifecycle(lifecycleName).getSubmitStates());
		} catch (UnknownPartException e) {
			throw newNoMatchFault(e);
		}
	}

	@Override
	public String createAssociatedTask(String user,
	                                   String cr,
	                                   ArrayOfAttribute attributes) throws CreateFault {
		UserInfo guser = WsUtils.activateUser(user);

		try {
			List<com.torlavex.cs.webservices.types.Attribute> safeList = toSafeList(attributes);
			// Conversion happens inside the try, so any failure, whether in conversion or in
			// addNewTask, becomes a CreateFault.
			FormData forms = SoapTypes.convertTaskAttributesToFormData(safeList);
            return ServiceLocator.taskService().addNewTask(guser, cr, forms);
		} catch (Exception e) {
			throw newCreateFault(e);
		}
	}

	@Override
	public ArrayOfChangeRequest getRelatedFrom(String user,
	                                           String cr,
	                                           String relation,
	                                           ArrayOfString attrs) {
		UserInfo guser = WsUtils.activateUser(user);
		CrProcess process = getCurrentProcess();

		// The same attribute list drives both the fetch and the conversion, so the returned CRs
		// carry exactly the requested names.
		List<String> arrayList = toSafeList(attrs);
		FormData customAttrsList = ServiceLocator.commonApi().getRelatedFrom(guser, cr, relation, arrayList, process);
		// Convert from intermediate structure to web service structure
		return SoapTypes.convertFormDataToChangeRequests(customAttrsList, arrayList, process);
	}

	/**
	 * A wrapper whose inner array is null yields the read-only empty list; otherwise Arrays.asList
	 * gives a fixed-size view over the received array.
	 */
	private static List<String> toSafeList(ArrayOfString arrayOfString) {
		String[] string = arrayOfString.getString();
		return string == null ? Collections.EMPTY_LIST : Arrays.asList(string);
	}

	@Override
	public ArrayOfStateDefinition getStateDefsForLifecycle(String user,
	                                                       String lifecycleName) throws NoMatchFault {
		WsUtils.activateUser(user);
		final Lifecycle lifecycle;
		try {
			// An unknown lifecycle name becomes a NoMatchFault before any state definitions are
			// read.
			lifecycle = getCurrentProcess().getLifecycle(lifecycleName);
		} catch (UnknownPartException e) {
			throw newNoMatchFault(e);
		}
		return SoapTypes.convertStateDefs(lifecycle.getStateDefs());
	}

	/**
	 * Unlike the LoginFault helpers, this one keeps the original exception as the cause.
	 */
	private static NoMatchFault newNoMatchFault(Exception e) {
		NoMatchFault fault = new NoMatchFault(e.getMessage(), e);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.NoMatchFault());
		return fault;
	}

	@Override
	public String submit(String user,
	                     String lcname,
	                     ArrayOfAttribute a) throws CreateFault {
		UserInfo usr  = WsUtils.activateUser(user);
		// Conversion runs outside the try, so only a CreateException from submit becomes a
		// CreateFault; other failures propagate unchanged.
		final FormData fd = SoapTypes.convertCrAttributesToFormData(toSafeList(a), getCurrentProcess());
		try {
			return ServiceLocator.commonApi().submit(usr, lcname, fd);
		} catch (CreateException e) {
			throw newCreateFault(e);
		}
	}

	/**
	 * Removes every "<BR>" from the message and leaves a null message null; for example "Bad
	 * value<BR>Try again" becomes "Bad valueTry again".
	 */
	private static CreateFault newCreateFault(Exception cause) {
		CreateFault fault = new CreateFault(cause.getMessage() == null ? null : cause.getMessage().replaceAll("<BR>", ""), cause);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.CreateFault());
		return fault;
	}

	/**
	 * Typed counterpart of the ArrayOfString version: a null inner array gives an empty list,
	 * otherwise a fixed-size view.
	 */
	private List<com.torlavex.cs.webservices.types.Attribute> toSafeList(ArrayOfAttribute aoa) {
		final com.torlavex.cs.webservices.types.Attribute[] attribute = aoa.getAttribute();
		return attribute == null ? Collections.<com.torlavex.cs.webservices.types.Attribute>emptyList() : Arrays.asList(attribute);
	}

	@Override
	public String ssoLogin(String username, String token, String database) throws SsoTokenFault, LoginFault {
		final String loginToken;
		try {
			// TDSSSOException becomes a dedicated SsoTokenFault; NamingException is reported with
			// the "tdsDownMessage" text; NoTdsSsoTokenException and LoginException keep their own
			// messages in a LoginFault.
			loginToken = LoginUtils.performSsoLogin(username, token, database);
		} catch (TDSSSOException e) {
			SsoTokenFault fault = new SsoTokenFault(PTUtility.getSystemData().getResourceString("invalidSsoToken"), e);
			fault.setFaultMessage(new com.torlavex.cs.webservices.types.SsoTokenFault());
			throw fault;
		} catch (NamingException e) {
			throw newLoginFault(PTUtility.getSystemData().getResourceString("tdsDownMessage"));
		} catch (NoTdsSsoTokenException e) {
			throw newLoginFault(e);
		} catch (LoginException e) {
			throw newLoginFault(e);
		}
		// As in login, a null token without an exception is reported as an invalid database and
		// role.
		if (loginToken == null)
			throw newLoginFault(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
		return loginToken;
	}

	@Override
	public SetTaskAttributesResponse setTaskAttributes(String user,
	                                                   String taskId,
	                                                   ArrayOfAttribute attrs) throws ModifyFault {
		UserInfo guser = WsUtils.activateUser(user);

		// Conversion is outside the try, so only a ModifyException from setTaskAttributes becomes
		// a ModifyFault.
		FormData convertTaskAttributesToFormData = SoapTypes.convertTaskAttributesToFormData(toSafeList(attrs));
		
		try {
			ServiceLocator.commonApi().setTaskAttributes(guser, taskId, convertTaskAttributesToFormData);
		} catch (ModifyException e) {
			throw newModifyFault(e);
		}
		return new SetTaskAttributesResponse();
	}

	/**
	 * One lookup instance per service object, shared by the query and report methods.
	 */
	private final QueryLookup queryLookup = new QueryLookup();

	@Override
	public ArrayOfQueryDefinition getQueryDefs(String user) {
		UserInfo guser = WsUtils.activateUser(user);
		// Definitions are listed in the order system, personal, shared.
		List<QueryDefinition> list = Generic.arrayList();
		list.addAll(queryLookup.getSimpleQueryDefs(guser, QueryType.system));
		list.addAll(queryLookup.getSimpleQueryDefs(guser, QueryType.personal));
		list.addAll(queryLookup.getSimpleQueryDefs(guser, QueryType.shared));
		final QueryDefinition[] queryDef = list.toArray(new QueryDefinition[list.size()]);
		ArrayOfQueryDefinition queries = new ArrayOfQueryDefinition();
		queries.setQueryDefinition(queryDef);
		return queries;
	}

	@Override
	public ArrayOfReportDefinition getReportDefs(String user) {
		UserInfo guser = WsUtils.activateUser(user);
		// Report definitions come in a different order from the query definitions: personal,
		// shared, system.
		List<ReportDefinition> list = Generic.arrayList();
		list.addAll(queryLookup.getSimpleReportDefs(guser, QueryType.personal));
		list.addAll(queryLookup.getSimpleReportDefs(guser, QueryType.shared));
		list.addAll(queryLookup.getSimpleReportDefs(guser, QueryType.system));
		final ReportDefinition[] reportDef = list.toArray(new ReportDefinition[list.size()]);
		ArrayOfReportDefinition reports = new ArrayOfReportDefinition();
		reports.setReportDefinition(reportDef);
		return reports;
	}

	@Override
	public ArrayOfChangeRequest runQuery(String user,
	                                     QueryType qtype,
	                                     String queryName,
	                                     ArrayOfString attributes) throws SyntaxFault {
		UserInfo guser = WsUtils.activateUser(user);
		final String queryString;
		try {
			// Failures to find the stored query are logged if needed and rethrown; the query text
			// is then run through query with the same raw user string and attribute list.
			queryString = queryLookup.getQueryEntry(guser, qtype, queryName).getQueryString();
		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
		return query(user, queryString, attributes);
	}

	@Override
	public ArrayOfChangeRequest query(String user,
	                                  String queryString,
	                                  ArrayOfString attributes) throws SyntaxFault {
		// query does not call activateUser; the raw user string goes to changeTriggerApi, and the
		// requested names are passed both as an array for the fetch and as a list for the
		// conversion.
		String[] acc = toArray(toSafeList(attributes));
		try {
			return SoapTypes.convertCrsToSoapCrs(ServiceLocator.changeTriggerApi().query(user, queryString, acc), toSafeList(attributes));
		} catch (SyntaxException se) {
			SyntaxFault sf = new SyntaxFault(se.getLocalizedMessage(), se);
			sf.setFaultMessage(new com.torlavex.cs.webservices.types.SyntaxFault());
			throw sf;
		} catch (RuntimeException e) {
			throw logRuntimeException(e);
		}
	}

	private static String[] toArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}
    @Override
    public DataHandler downloadAttachment(String user, String cvid) {
        UserInfo usr = WsUtils.activateUser(user);
        AttachmentService s = ServiceLocator.attachmentService();
        final CachedDownload cacheAttachment;
        try {
            // Integer.parseInt throws NumberFormatException for a non-numeric cvid, which is not
            // caught here; a MissingAttachmentException becomes a ChangeRuntimeException.
            cacheAttachment = s.cacheAttachment(usr, Integer.parseInt(cvid), "attachment");
        } catch (MissingAttachmentException e) {
            throw new ChangeRuntimeException(e);
        }
        try {
            // A system setting chooses the stream: a plain FileInputStream over the cached file,
            // or an AutoDeleteFileInputStream over the same temp file.
            boolean useCachePath = PTUtility.getSystemData().getAttachmentDownloadUseCachePath();
            final InputStream attachmentStream;
            if (useCachePath) {
                attachmentStream = new FileInputStream(cacheAttachment.getTempFile());
            } else {
                attachmentStream = new AutoDeleteFileInputStream(cacheAttachment.getTempFile());
            }
            // The stream is not closed here; it is handed to the DataHandler together with the
            // attachment's display name.
            return new DataHandler(new InputStreamDataSource(attachmentStream, cacheAttachment.getDisplayName()));
        } catch (FileNotFoundException e1) {
            // The cached temp file vanished between caching and opening; the absolute path is
            // logged and the client gets the "missingAttachmentTemporaryFile" message.
            log.error(String.format("Missing tmpdir file for attachment with CVID %s. Missing file is '%s'.", cvid, cacheAttachment.getTempFile()
                    .getAbsolutePath()), e1);
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("missingAttachmentTemporaryFile"), e1);
        }
    }

	@Override
	public String getAttachmentLink(String user, String cvid) {
		ChangeApi capi = new ChangeApi(new PTError());
		UserInfo usr = WsUtils.activateUser(user);
		AttachmentService service = ServiceLocator.attachmentService();
		// Existence is checked before readability, and both checks run before any link is built;
		// the link itself uses the raw user string as well as the UserInfo.
		service.doesAttachmentExist(usr, Integer.parseInt(cvid), "", capi);
		service.throwIfAttachmentNotReadable(usr, Integer.parseInt(cvid), capi);
		return LinkGenerator.buildAttachmentLink(user, cvid, usr);
	}

	@Override
	public DeleteAttachmentResponse deleteAttachment(String user,
	                                                 String cvid) throws ModifyFault {
		final UserInfo usr = WsUtils.activateUser(user);
		try {
            final AttachmentService s = ServiceLocator.attachmentService();
			// Integer.valueOf rejects a non-numeric cvid with NumberFormatException, which is not
			// caught; only ChangeRuntimeException is turned into a ModifyFault.
			s.deleteAttachment(usr, Integer.valueOf(cvid), "attachment");
		} catch (ChangeRuntimeException e) {
			throw newModifyFault(e);
		}
		return new DeleteAttachmentResponse();
	}

	@Override
	public DisassociateTaskResponse disassociateTask(String user,
	                                                 String cr,
	                                                 String taskId) throws ModifyFault {
		UserInfo guser = WsUtils.activateUser(user);
		// The empty response is created up front and returned only when removeTask completes; any
		// Exception becomes a ModifyFault.
		DisassociateTaskResponse empty = new DisassociateTaskResponse();

		try {
            ServiceLocator.taskService().removeTask(guser, cr, taskId);
		} catch (Exception e) {
			throw newModifyFault(e);
		}
		return empty;
	}

	private static void throwIfChangeRequestNotFound(UserInfo guser, String cr) {
		PTError error = new PTError();
		ChangeApi changeApi = new ChangeApi(error);
		// Existence is checked with the user's token; a missing CR raises a ChangeRuntimeException
		// with the "changeRequestXNotFound" text for that CR.
		boolean ccmProblemExists = changeApi.ccmProblemExists(guser.getToken(), cr);
		if (!ccmProblemExists) {
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", cr));
		}
	}

	@Override
	public ArrayOfAttachmentDetail listAttachments(String user, String cr) {
		UserInfo userInfo = WsUtils.activateUser(user);

		// The existence check runs first so an unknown CR gets the not-found message rather than
		// an empty list.
		throwIfChangeRequestNotFound(userInfo, cr);

		AttachmentService s = ServiceLocator.attachmentService();
		try {
			return SoapTypes.convertAttachments(s.listAttachments(userInfo, cr));
		} catch (ChangeSecurityException e) {
			// A ChangeSecurityException from listing is rethrown unchecked as a
			// ChangeRuntimeException.
			throw new ChangeRuntimeException(e);
		}
	}

	/**
	 * Four colon-separated parts: two of word characters, then letters, digits and hyphens in
	 * group 1, then letters, digits and '#' in group 2.
	 */
	final static Pattern regExp = Pattern.compile("\\w+:\\w+:([-\\p{Alnum}]+):([#\\p{Alnum}]+)");

	private static String getCridFromUrn(String url) {
		Matcher regexp = regExp.matcher(url);
		// matches() requires the whole string to fit; for "abc:def:db-1:42" group 1 is "db-1" and
		// group 2 "42", while "abc:def:42" has only three parts and fails with "invalidCrFormat".
		if (!regexp.matches())
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("invalidCrFormat"));
		return regexp.group(2);
	}

	@Override
	public String getShowUrl(String url, String user) throws UrlFault {
		UserInfo uInfo = WsUtils.activateUser(user);
		// A malformed URL raises a ChangeRuntimeException from getCridFromUrn, not a UrlFault.
		String urnDecode = getCridFromUrn(url);

		throwIfChangeRequestNotFound(uInfo, urnDecode);

		// The CR id taken from the URL, the user's role and token are put into the show-form URL.
		return LinkGenerator.buildCrShowFormUrlWithToken(urnDecode, uInfo.getRole(), uInfo.getToken(), true);
	}

	/**
	 * Used by getSubmitUrl when no submit states are given.
	 */
	private static UrlFault newUrlFault(String message) {
		UrlFault fault = new UrlFault(message);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.UrlFault());
		return fault;
	}

	private static void throwIfNeitherFoundNorAclReadable(UserInfo guser, String cr) {
		PTError ptError = new PTError();
		// Both a missing CR and one the user may not read give the same not-found message, so
		// callers cannot tell the two cases apart.
		GroupSecurity security = new GroupSecurity(guser, 0);
		if (!security.isCRReadable(cr, ptError))
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", cr));
	}

	@Override
	public ArrayOfString getNextStates(String user, String cr) {
		UserInfo guser = WsUtils.activateUser(user);

		// The readability check runs before the next states are looked up.
		throwIfNeitherFoundNorAclReadable(guser, cr);

		return SoapTypes.convertStrings(ServiceLocator.transitionService().getNextPossibleStates(guser, cr, false));
	}

	@Override
	public SyncDatabaseResponse syncDatabase(String user, String database) {
		WsUtils.activateUser(user);

		SyncService syncService = ServiceLocator.syncService();
		// Without a sync service the call returns at once; otherwise it blocks until the named
		// database is current.
		if(syncService != null)
			syncService.waitUntilCurrent(database);			

		return new SyncDatabaseResponse();
	}

	@Override
	public ArrayOfString getRequiredAttributesForTransition(String user,
	                                                        String fromState,
	                                                        String toState) throws NoMatchFault {

		UserInfo guser = WsUtils.activateUser(user);
		CrProcess process = getCurrentProcess();
		final Transition transition;
		try {
			// The transition is found by its from and to state names; an unknown pair becomes a
			// NoMatchFault.
			transition = process.getTransition(fromState, toState);
		} catch (UnknownPartException e) {
			throw newNoMatchFault(e);
		}
		// The transition form is chosen by the user's role, so required attributes can differ by
		// role for the same transition.
		return SoapTypes.convertAttributeNamesToStrings(transition.pickTransitionForm(guser.getRole())
				.getRequiredAttributes());
	}

	@Override
	public LogoutResponse logout(String c) {
		try {
			// A CcmApiException is logged with its message only and rethrown as a
			// ChangeRuntimeException.
			LoginUtils.logout(c);
		} catch (CcmApiException e) {
			log.error(e.getMessage());
			throw new ChangeRuntimeException(e.getMessage());
		}
		return new LogoutResponse();
	}

	@Override
	public AssociateTaskResponse associateTask(String user,
	                                           String cr,
	                                           String taskId) throws ModifyFault {
		UserInfo guser = WsUtils.activateUser(user);
		// As in disassociateTask, any Exception from addTask becomes a ModifyFault.
		AssociateTaskResponse empty = new AssociateTaskResponse();

		try {
            ServiceLocator.taskService().addTask(guser, cr, taskId);
		} catch (Exception e) {
			throw newModifyFault(e);
		}
		return empty;
	}

	@Override
	public ArrayOfString getLifecycles(String user) {
		WsUtils.activateUser(user);
		// Lifecycle names come from the current process, with no per-user filtering here.
		return SoapTypes.convertNamesToStrings(getCurrentProcess().getLifecycles());
	}

	@Override
	public ArrayOfChangeRequest getRelatedTo(String user,
	                                         String cr,
	                                         String relation,
	                                         ArrayOfString attrs) {
		UserInfo guser = WsUtils.activateUser(user);
		CrProcess process = getCurrentProcess();

		// The requested names drive both the fetch and the conversion, as in getRelatedFrom.
		List<String> fattrs = toSafeList(attrs);
		FormData customAttrsList = ServiceLocator.commonApi().getRelatedTo(guser, cr, relation, fattrs, process);
		// Convert from intermediate structure to web service structure
		return SoapTypes.convertFormDataToChangeRequests(customAttrsList, fattrs, process);
	}

	@Override
	public UploadAttachmentResponse uploadAttachment(String user,
	                                                 String cr,
	                                                 DataHandler buffer,
	                                                 String type,
	                                                 String comment) throws CreateFault {
		UserInfo guser = WsUtils.activateUser(user);

		// The existence check comes first, so nothing is written to the temp directory for an
		// unknown CR.
		throwIfChangeRequestNotFound(guser, cr);
		final File temp = WsUtils.writeAttachmentToTmpdir(buffer.getDataSource());

		try {
			// Only ChangeRuntimeException is turned into a CreateFault; the finally block deletes
			// the temp file both after success and after any failure.
			ServiceLocator.attachmentService().attachFile(guser, temp, type, cr, comment);
			return new UploadAttachmentResponse();
		} catch (ChangeRuntimeException e) {
			throw newCreateFault(e);
		} finally {
			IoUtils.deleteFile(temp);
		}
	}

    @Override
    public boolean isDcmEnabled(String user) {
        WsUtils.activateUser(user);

        // Null, empty, or the literal "#DCM_NOT_ENABLED#" all count as disabled; any other value,
        // for example "DB1", makes the method return true.
        String dbid = DbUtils.GetDCM_dbid(user);
        if(dbid == null || dbid.length() == 0 || dbid.equals("#DCM_NOT_ENABLED#")) {
           return false;
        }

        return true;
    }

    @Override
    public String getSubmitUrl(String crStates, String user) throws UrlFault {
        UserInfo uInfo = WsUtils.activateUser(user);
        // A null or empty state list is refused with a UrlFault before any URL is built.
        if (null == crStates || crStates.equals("")){
            throw newUrlFault(PTUtility.getSystemData().getResourceString("noSubmitStates"));
        }
        return LinkGenerator.buildCrSubmitFormUrlWithToken(uInfo.getToken(), uInfo.getRole(), crStates, true);
    }
    
    @Override
    public String getDcmDelimiter(String user) throws DcmNotEnabledFault {
        WsUtils.activateUser(user);

        String dbid = DbUtils.GetDCM_dbid(user);
        // The database id and the delimiter are each tested against null, empty and the
        // "#DCM_NOT_ENABLED#" marker; either failing gives the same "dcmNotEnabled" fault.
        if(dbid == null || dbid.length() == 0 || dbid.equals("#DCM_NOT_ENABLED#")) {
            throw newDcmNotEnabledFault(PTUtility.getStringProvider().getResourceString("dcmNotEnabled"));
        }

        String delim = DbUtils.GetDCMDelimiter(user);
        if(delim == null || delim.length() == 0 || delim.equals("#DCM_NOT_ENABLED#")) {
            throw newDcmNotEnabledFault(PTUtility.getStringProvider().getResourceString("dcmNotEnabled"));
        }

        return delim;
    }

    /**
     * Holds only the message and an empty fault bean.
     */
    private static DcmNotEnabledFault newDcmNotEnabledFault(String message) {
        DcmNotEnabledFault fault = new DcmNotEnabledFault(message);
        fault.setFaultMessage(new com.torlavex.cs.webservices.types.DcmNotEnabledFault());
        return fault;
    }

    @Override
    public ArrayOfStateDefinition getAllStateDefs(String user) {
        WsUtils.activateUser(user);
        // All state definitions from the current process, not tied to one lifecycle.
        return SoapTypes.convertStateDefs(getCurrentProcess().getAllStateDefs());
    }

    /**
     * Process admins always pass. Other users get a ModifyFault when no CR number is given or
     * project security is off; with project security on they must be project admin for that CR,
     * otherwise a ProcessException is thrown directly rather than a ModifyFault.
     */
    private static void throwIfNotProcessAdmin(UserInfo guser, String crnumber) throws ModifyFault {
		if (!guser.isCrProcessAdmin()) {
			if(crnumber == null || !PTUtility.getSystemData().isProjectSecurityEnabled()) {
				throw newModifyFault(PTUtility.getStringProvider().getResourceString("addAdminNoteWhenNotAdmin"));
			} else if(!CrProcessSecurity.isProjectAdmin(guser.getToken(), guser.getUser(), crnumber)) {
				throw new ProcessException(PTUtility.getStringProvider().getResourceString("adminTransitionNotAllowed"));	
			}
		}
    }

    /**
     * The summary is a leading control character, "Note added by ", the note's user display name,
     * " on ", and the note time formatted with the configured Java date pattern.
     */
    private static String buildNoteSummary(AdminNote a) {
        final String javaFormat = ServiceLocator.dateFormatProvider().getAccentJavaFormat();
        final String displayDate = new CsDateFormat(javaFormat).format(a.getTimestamp().getTime());
        return "\u001dNote added by " + a.getUserDisplayName() + " on " + displayDate;
    }

	/**
	 * Uses the same GroupSecurity check as the read path, but for write access, and reports a
	 * refusal with the "aclPreventedWriteCrX" text.
	 */
	private static void throwIfNotAclWritable(UserInfo guser, String cr) throws ModifyFault {
		PTError ptError = new PTError();
		GroupSecurity security = new GroupSecurity(guser, 0);
		if (!security.isCRWritable(cr, ptError))
			throw newModifyFault(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", cr));
	}

    @Override
    public AddAdminNotesResponse addAdminNotes(String user, String crnumber, ArrayOfAdminNote notes) throws ModifyFault {
        UserInfo guser = WsUtils.activateUser(user);
        // Checks run in this order: the CR must exist, the user must pass the admin rule, then the
        // CR must be ACL-writable; the first failure stops the call.
        throwIfChangeRequestNotFound(guser, crnumber);
        throwIfNotProcessAdmin(guser, crnumber);
        throwIfNotAclWritable(guser, crnumber);

        PTError ptError = new PTError();
        ChangeApi capi = new ChangeApi(ptError);

        // Summaries and texts are built in two lists in the same loop, so index i of each belongs
        // to the same note; an empty or null inner array yields two zero-length arrays.
        List<AdminNote> safeList = toSafeList(notes);
        ArrayList<String> summaryList = new ArrayList<String>(safeList.size());
        ArrayList<String> textList = new ArrayList<String>(safeList.size());

        for (AdminNote a : safeList) {
            summaryList.add(buildNoteSummary(a));
            textList.add(a.getText());
        }

        final Acc_StringArray summaries = new Acc_StringArray(summaryList.toArray(new String[summaryList.size()]));
        final Acc_StringArray texts = new Acc_StringArray(textList.toArray(new String[textList.size()]));
        try {
            capi.addAdminNotes(guser, crnumber, summaries, texts);
            return new AddAdminNotesResponse();
        } catch (IOException e) {
            // An IOException from ChangeApi becomes a ModifyFault; other exceptions pass through.
            throw newModifyFault(e);
        }
    }

    /**
     * Keeps the cause, unlike the String overload, which has only a message.
     */
    private static ModifyFault newModifyFault(Exception cause) {
		ModifyFault fault = new ModifyFault(cause.getMessage(), cause);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.ModifyFault());
		return fault;
	}

	private static ModifyFault newModifyFault(String message) {
		ModifyFault fault = new ModifyFault(message);
		fault.setFaultMessage(new com.torlavex.cs.webservices.types.ModifyFault());
		return fault;
	}

	/**
	 * Same null-to-empty rule as the other toSafeList overloads.
	 */
	private List<AdminNote> toSafeList(ArrayOfAdminNote notes) {
		AdminNote[] group = notes.getAdminNote();
		return group == null ? Collections.<AdminNote>emptyList() : Arrays.asList(group);
	}

	@Override
	public ArrayOfString getAllSubmitStates(String user) {
		WsUtils.activateUser(user);
		// Every submit state in the process, without the per-user filtering done in
		// getAllSubmitDetails.
		return SoapTypes.convertStrings(getCurrentProcess().getAllSubmitStates());
	}

	@Override
	public ArrayOfTransitionLogEntry getTransitionLog(String user,
	                                                  String cr) {
		UserInfo guser = WsUtils.activateUser(user);

        try {
            // Only the transition_log attribute is fetched; if the CR has none, an empty entry
            // array is returned instead of an error.
            FormAttribute transitionLog = ServiceLocator.commonApi()
                    .getAttributes(guser, cr, Collections.singletonList("transition_log"), getCurrentProcess())
                    .getAttribute("transition_log");
            if (transitionLog == null) {
                return new ArrayOfTransitionLogEntry();
            }
            SoapLogBuilder builder = new SoapLogBuilder();
            // parseLog feeds the raw log text into the builder, and finishAndGet returns the
            // collected entries.
            DbUtils.parseLog(transitionLog.getValue(), builder);
            return builder.finishAndGet();
        } catch(RuntimeException e) {
            throw logRuntimeException(e);
        }
	}

    @Override
    public String getDcmId(String user) throws DcmNotEnabledFault {
        WsUtils.activateUser(user);

        String dbid = DbUtils.GetDCM_dbid(user);
        // Same disabled test as isDcmEnabled, but a disabled database raises DcmNotEnabledFault
        // instead of returning a value.
        if (dbid == null || dbid.length() == 0 || dbid.equals("#DCM_NOT_ENABLED#")) {
            throw newDcmNotEnabledFault(PTUtility.getStringProvider().getResourceString("dcmNotEnabled"));
        }

        return dbid;
    }

    @Override
    public String getListboxDefaultValue(String user) {
        WsUtils.activateUser(user);
        // A system-wide setting; the user is activated but does not affect the value.
        return PTUtility.getSystemData().GetListboxDefault();
    }

    @Override
    public ArrayOfAttributeDefinition getAttributeDefs(String user) {
        WsUtils.activateUser(user);
        // Definitions come from the current process for all attributes.
        return SoapTypes.convertAttributeDefs(getCurrentProcess().getAttributeDefs());
    }

	@Override
	public String getTokenlessShowFormUrl(String user, String cr) {
		UserInfo guser = WsUtils.activateUser(user);

		// Found-and-readable is checked before the URL is built, as in getNextStates.
		throwIfNeitherFoundNorAclReadable(guser, cr);

		// The URL carries role and database but no token; the user name is URL-escaped and
		// appended as a "user" parameter.
		return LinkGenerator.buildCrShowFormUrl(cr, guser.getRole(), guser.getDatabase(), true) + "&user="
				+ PTUtility.urlEscape(guser.getUser());
	}

  @Override
	public ArrayOfString getRequiredAttributesForSubmit(String user,
	                                                    String submitState) throws NoMatchFault {
		UserInfo guser = WsUtils.activateUser(user);
		CrProcess process = getCurrentProcess();

		final Transition transitionForSubmit;
		try {
			// An unknown submit state becomes a NoMatchFault; the required attributes again come
			// from the form picked for the user's role.
			transitionForSubmit = process.getTransitionForSubmit(submitState);
		} catch (UnknownPartException e) {
			throw newNoMatchFault(e);
		}
		return SoapTypes.convertAttributeNamesToStrings(transitionForSubmit.pickTransitionForm(guser.getRole())
				.getRequiredAttributes());
	}

	@Override
	public ArrayOfListboxEntry getValueListboxEntries(String user,
	                                                  String valuelistboxName) throws NoMatchFault {
		UserInfo guser = WsUtils.activateUser(user);
		List valueListboxEntries;
		try {
			// As in getListboxEntries, an IllegalArgumentException becomes a NoMatchFault.
			valueListboxEntries = new ListboxValues().getValueListboxEntries(guser, valuelistboxName);
		} catch (IllegalArgumentException e) {
			throw newNoMatchFault(e);
		}
		return SoapTypes.convertListboxEntries(valueListboxEntries);
	}

	@Override
	public String getReportUrl(String userName,
	                           QueryType queryType,
	                           String reportName,
	                           String reportDescription) {
		final UserInfo loginUser = WsUtils.activateUser(userName);
		// A null description falls back to the "err00045" resource string as the display name.
		String displayName = reportDescription != null ? reportDescription : PTUtility.getStringProvider().getResourceString("err00045");
		ReportEntry report = queryLookup.getReportEntry(loginUser, queryType, reportName);
		// The report's scope comes from locateReport for the query type, and the report's stored
		// name goes into the URL.
		QueryLookup.QueryLocation location = queryLookup.locateReport(queryType);
        return LinkGenerator.buildImmediateCrReportUrl(loginUser, location.scope, report.getName(), displayName, true);
	}

	@Override
	public DeleteQueryResponse deleteQuery(String userName,
	                                       QueryType queryType,
	                                       String queryDisplayName) throws ModifyFault {
		final UserInfo loginUser = WsUtils.activateUser(userName);
		// locateQuery maps the query type to the folder scope and data listbox where queries of
		// that type are kept.
		final QueryLookup.QueryLocation locateQuery = QueryLookup.locateQuery(queryType);
		try {
            FolderMgr folderMgr = FolderMgr.getInstance(loginUser);
			folderMgr.deleteFolderMember(locateQuery.scope, locateQuery.dataListbox, queryDisplayName);
			return new DeleteQueryResponse();
		} catch (FolderOperationException e) {
			throw newModifyFault(e);
		}
	}

	@Override
	public String getQueryBuilderUrl(String userName) {
		final UserInfo loginUser = WsUtils.activateUser(userName);
		// The URL is built entirely from the activated user.
		return LinkGenerator.buildQueryBuilderUrl(loginUser, true);
	}

	@Override
	public String getTransitionUrl(String userName,
	                               String url,
	                               String transition,
	                               String pageTitle) {

		final UserInfo user = WsUtils.activateUser(userName);

		// The CR id is parsed from the URL before the existence check, so a malformed URL fails
		// with "invalidCrFormat".
		String cr = getCridFromUrn(url);

		throwIfChangeRequestNotFound(user, cr);

        // The process is read directly here, so a ProcessException is not wrapped the way
        // getCurrentProcess does it.
        final CrProcess process = ServiceLocator.processService().getProcess();
        final String currentCrState;
        {
            // The block limits fd to reading the current crstatus, which is needed to resolve the
            // named transition.
            final FormData fd = ServiceLocator.commonApi().getAttributes(user, cr, Arrays.asList(new String[]{"crstatus"}), process);
            FormAttribute crstatus = fd.getAttribute("crstatus");
            currentCrState = crstatus.getValue();
        }

        final String transitionDisplayName;
        // With a transition name, the transition from the current state to that target supplies
        // the display name.
        if(transition != null) {
            transitionDisplayName = ServiceLocator.processService().getProcess().getTransition(currentCrState, transition).getName();
        } else {
			// A null transition asks for an admin transition: non-admins are refused when project
			// security is off, or when it is on and they are not project admin for this CR.
			if(!user.isCrProcessAdmin()) {
				if(!PTUtility.getSystemData().isProjectSecurityEnabled()) {
					throw new ProcessException(PTUtility.getStringProvider().getResourceString("adminTransitionNotAllowed"));	
				} else if(!CrProcessSecurity.isProjectAdmin(user.getToken(), user.getUser(), cr)) {
					throw new ProcessException(PTUtility.getStringProvider().getResourceString("adminTransitionNotAllowed"));	
				}
			}
            transitionDisplayName = "AdminTransition";
        }
        
        // The URL is built from the user, the CR and the resolved transition name, which is
        // "AdminTransition" on the admin path.
        return LinkGenerator.buildCrTransitionUrl(user, cr, transitionDisplayName, true);
	}
	
}
