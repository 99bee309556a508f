/*
 * Serves template pages with JavaScript variable declarations, or short plain-text values, built
 * from request parameters, session data and backing services. doRun takes the PTError held in
 * global parameters and calls getControlType, which picks exactly one action from the local
 * parameter keys present. doRun then dispatches to a helper that reads global parameters, queries
 * the change, user, LDAP or database services, and renders "var name = value;" lines. The
 * ONLOAD_DATA and user-profile branches must set the contextData field before calling their
 * helpers, because those helpers store the FormData they build into it. Helpers report failures
 * through the shared PTError, and a fatal error there makes doRun return null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.scripting.CrNotReadableException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PTLoadData extends Wslet {
	
	/**
	 * Each constant renders one JavaScript boolean declaration for the current server role. doRun
	 * finds the constant with valueOf on the SERVER_TYPE local parameter, so that parameter must
	 * spell a constant name exactly, including case.
	 */
	public enum ServerType {
		REMOTE_SERVER,
		CENTRAL_SERVER,
		STAND_ALONE;
		
		public String isValidServerType(){
			ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
			String result = "";
			switch(this){
				case REMOTE_SERVER:
					result = "var isRemoteServer = " + serverTypeService.isRemoteServer() + ";";
					break;
				case CENTRAL_SERVER:
					result = "var isCentralServer = " + serverTypeService.isCentralServer() + ";";	
					break;
				case STAND_ALONE:
					// A stand-alone server is a main server that is not central. For example,
					// isMainServer true and isCentralServer false give "var isStandAloneServer =
					// true;".
					result = "var isStandAloneServer = " + (serverTypeService.isMainServer()&&!serverTypeService.isCentralServer()) + ";";
					break;
			}
			return result;
		}		
	}
	
	final static Logger log = Logger.getLogger(PTLoadData.class);

	/**
	 * Per-request store that the CR, task, object and user-info helpers fill with the FormData
	 * they render. doRun assigns it from the CONTEXT_DATA global parameter before calling them,
	 * and put on a null field would throw NullPointerException.
	 */
	private ContextData contextData = null;

	/**
	 * These attribute names are removed from the system-info query in do_System_Info and filled
	 * locally from the token or the user info.
	 */
	private static final String DATABASE = "database", DCM_DELIMITER = "dcm_delimiter", DCM_DBID = "dcm_dbid";

	public PTLoadData()
	{
	}


	/**
	 * Returns the page text for the selected action. Returns null when there is no PTError or it
	 * is already fatal, and also when any branch leaves it fatal at the common check at the end.
	 */
	@Override
	protected String doRun()
	{

		String page = "";
		String type = null;

		// check PT_Error
		PTError ptErrorObj = (PTError) getGlobalParam("PT_ERROR");
		// Without a PTError there is nowhere to record failures, so nothing is produced. An error
		// left fatal by an earlier step also suppresses output.
		if (ptErrorObj == null)
		{
			return null;
		}
		if (ptErrorObj.isFatalError())
		{
			return null;
		}

		// A single action runs per call, chosen by the priority order in getControlType.
		int ControlType = getControlType();
		switch (ControlType)
		{
		// CCM_ONLOAD_DATA
			case PTUtility.id_ONLOAD_DATA:
				// CCM_ONLOAD_DATA
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				if (contextData == null)
				{
					log.info("PTLoadData: ContextData is NULL");
					ptErrorObj.setGeneralError("Template Parsing Error");
					return null;
				}
				type = (String) getLocalParam("CCM_ONLOAD_DATA");
				// A missing or empty type records an error and breaks instead of returning, so the
				// common fatal check after the switch decides the result.
				if ((type == null) || (type.length() == 0))
				{
					log.info("PTLoadData: NULL Template Type");
					ptErrorObj.setGeneralError("Template Type is not Defined");
					break;
				}


				// Define and use ONLOAD_DATA functions based on template type
				switch (PTUtility.getActionType(type))
				{
					case 47: // CCM_PROBLEM_TASK1
					case 76: // old definition 
						try
						{
							page = do_Task_Show(getLocalParam("ALL_STRINGS") != null, ptErrorObj);
							// The helpers report most failures through ptErrorObj rather than by
							// throwing. The fatal flag is therefore checked after each call, the
							// message is replaced with a branch-specific one, and any partial page
							// is dropped.
							if (ptErrorObj.isFatalError())
							{
								ptErrorObj.setGeneralError("Failed to Load Task Data");
								page = null;
							}
						}
						catch (Exception e)
						{
							// Thrown exceptions are logged with their stack trace and turned into
							// a general error. page keeps its earlier value, which is the initial
							// empty string.
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							ptErrorObj.setGeneralError("Failed to Load Task Data");
						}
						break;
					case 45: // CCM_PROBLEM_CR1
					case 75: // old definition 
						try
						{
							page = do_CR_Show(getLocalParam("ALL_STRINGS") != null, ptErrorObj);
							if (ptErrorObj.isFatalError())
							{
								ptErrorObj.setGeneralError("Failed to Load CR Data");
								page = null;
							}
						}
						catch (Exception e)
						{
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							ptErrorObj.setGeneralError("Failed to Load CR Data");
						}
						break;
					case 48: // CCM_PROBLEM_OBJECT ( Attachment Object)
					case 77: // old definition 
						try
						{
							page = do_Object_Show(getLocalParam("ALL_STRINGS") != null, ptErrorObj); 
							if (ptErrorObj.isFatalError())
							{
								ptErrorObj.setGeneralError("Failed to Load Object Data");
								page = null;
							}
						}
						catch (Exception e)
						{
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							ptErrorObj.setGeneralError("Failed to Load Object Data");
						}
						break;

					case 46: // CR Submit
					case 86:
						try
						{
							page = do_CR_Submit(getLocalParam("ALL_STRINGS") != null, ptErrorObj);
							if (ptErrorObj.isFatalError())
							{
								ptErrorObj.setGeneralError("Failed to Load CR Data");
								page = null;
							}
						}
						catch (Exception e)
						{
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							ptErrorObj.setGeneralError("Failed to Load CR Data");
						}
						break;

					default:
						log.info("PTLoadData: Invalid Action");
						ptErrorObj.setGeneralError("Unknown Object Identifier");
				}
				break;

				// SECURITY DATA
			case PTUtility.id_SECURITY_DATA:
				try
				{
					page = GetSecurityInfo();
				}
				catch (Exception e)
				{
					log.error("PTLoadData Exception: SECURITY_DATA", e);
					ptErrorObj.setGeneralError("Failed to Load Security Data");
				}
				break;

				// CCM_REPORT_USER
			case PTUtility.id_CCM_WINDOW_LABEL:
				String database = (String) getGlobalParam("database");
				// The label uses the alias of the CCM database named by the database global
				// parameter, not the raw database name.
				String dbAlias = PTUtility.getSystemData().getCcmDatabase(database).getAlias();

				String reportName = (String) getGlobalParam("reportName");
				if (reportName != null)
				{
					// With a report name the title comes from the query data. Without one it is
					// built as "alias - role-user"; for example alias A, role R and user U give "A
					// - R-U".
					QueryData queryData = (QueryData) getGlobalParam("QUERY_DATA");
					// For query object type 19, the title comes from the displayname of the first
					// result item, if there is one, instead of the report name.
					if (queryData.getQueryObjectType() == 19 && queryData.size() > 0)
						page = queryData.getItem(0).getAttribute("displayname").getValue();
					else
						page = reportName;

				}
				else
				{
					// Match Core Report Title format
					Object role = getGlobalParam("role");
					Object user = getGlobalParam("user");
					page = dbAlias + " - " + role + "-" + user;
				}
				break;
			case PTUtility.id_LOAD_CVID_LIST: // CCM_CVID_LIST
			{
				String cvidList = (String) getGlobalParam("CVID_LIST");
				StringBuilder sBuf = new StringBuilder("var CVID_LIST = ");
				// When no CVID_LIST global exists, the literal text NO_ACTION is emitted as a
				// quoted JavaScript string, so page scripts always find the variable defined.
				sBuf.append(StringUtils.valueToJSString((cvidList == null ? "NO_ACTION" : cvidList)));
				sBuf.append(";");
				page = sBuf.toString();
				break;
			}
				// CCM_UPDATE_USER_PROFILE
			case PTUtility.id_USER_PROFILE:
				// CCM_USER_INFO
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				// The user profile may be loaded without CONTEXT_DATA only when the link target is
				// FROM_JSP. In that case a fresh ContextData receives the settings form data, so
				// do_User_Info can still call put on it.
				boolean fromJsp = "FROM_JSP".equals(getLocalParam("user_report_link_target"));

				if (contextData == null && !fromJsp)
				{
					log.info("PTLoadData: ContextData is NULL");
					ptErrorObj.setGeneralError("Template Parsing Error");
					return null;
				}
				else if (contextData == null)
				{
					contextData = new ContextData();
				}
				try
				{
					page = do_User_Info(ptErrorObj);
					if (ptErrorObj.isFatalError())
					{
						ptErrorObj.setGeneralError("Failed to Load User Data");
						page = null;
					}
				}
				catch (Exception e)
				{
					log.error("PTLoadData Exception: USER_PROFILE", e);
					ptErrorObj.setGeneralError("Failed to Load User Data");
				}
				break;
				// CCM_UPDATE_USER_PROFILE_READONLY
			case PTUtility.id_USER_PROFILE_READONLY:
				// CCM_USER_INFO_READONLY (readonly)
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				// Unlike the editable profile, the read-only profile has no FROM_JSP exemption and
				// always requires CONTEXT_DATA.
				if (contextData == null)
				{
					log.info("PTLoadData: ContextData is NULL");
					ptErrorObj.setGeneralError("Template Parsing Error");
					return null;
				}
				try
				{
					page = do_User_Info_ReadOnly(ptErrorObj);
					if (ptErrorObj.isFatalError())
					{
						ptErrorObj.setGeneralError("Failed to Load User Data");
						page = null;
					}
				}
				catch (Exception e)
				{
					log.error("PTLoadData Exception: USER_PROFILE_READONLY", e);
					ptErrorObj.setGeneralError("Failed to Load User Data");
				}
				break;

				// CCM_PT_SYSTEM
			case PTUtility.id_PT_SYSTEM: // region CCM_PT_SYSTEM
				try
				{
					page = do_System_Info(ptErrorObj);
				}
				catch (Exception e)
				{
					log.error("PTLoadData Exception: PT_SYSTEM", e);
					ptErrorObj.setGeneralError("Failed to Load System Data");
				}
				break;

				// endregion
				// CCM_TEMPLATE_INFO
			case PTUtility.id_TEMPLATE_INFO: // region CCM_TEMPLATE_INFO
			{
				try
				{
					// Template info is diagnostic only, so any failure yields an empty page and
					// records no error.
					page = do_Template_Info();
				}
				catch (Exception e)
				{
					page = "";
				}
				break;
			}
				// endregion
				// CCM_CALLBACK
			case PTUtility.id_CCM_CALLBACK: // region CCM_CALLBACK
			{
				String callback = (String) getGlobalParam("CCM_CALLBACK");
				StringBuilder sBuf = new StringBuilder("var ccmCallback = ");
				// The callback name is escaped as a JavaScript string, so quotes in the parameter
				// cannot end the literal.
				sBuf.append(StringUtils.valueToJSString(callback)).append(";");
				page = sBuf.toString();
				break;
			}
			// SERVER_TYPE
			
			case PTUtility.id_SERVER_TYPE:
				// valueOf is given the SERVER_TYPE parameter text, such as REMOTE_SERVER. The
				// chosen constant then asks the server type service for the current role.
				ServerType serverType= ServerType.valueOf((String) getLocalParam("SERVER_TYPE"));
				page = serverType.isValidServerType();
				break;
			// endregion
			case PTUtility.id_MESSAGE_OF_THE_DAY:
				try
				{
					// Reads motd.js from the include directory as UTF-8 and marks the message as
					// not updated when the file is empty. A read failure is only logged, and page
					// stays the empty string.
					String content = IoUtils.readFile(PTUtility.getIncludeDir() + "motd.js", "UTF-8");
					String isMotdUpdated = "true";
					String motdToggle = PTUtility.getSystemData().getMotdStatus();
					String motdType = PTUtility.getSystemData().getMotdType();
					
					if(content.length()==0)isMotdUpdated = "false";
					
					// The MESSAGE_OF_THE_DAY value selects the output form. JSP gives the bare
					// text true only when the file has content and the status toggle equals "true"
					// ignoring case; otherwise page stays empty. MOTD_TYPE returns the raw type.
					// Any other value emits three variables.
					if(((String) getLocalParam("MESSAGE_OF_THE_DAY")).equalsIgnoreCase("JSP"))
					{
						if(isMotdUpdated.equalsIgnoreCase("true") && motdToggle.equalsIgnoreCase("true"))
						{
							page = "true";
						}
					}
					
					else if(((String) getLocalParam("MESSAGE_OF_THE_DAY")).equalsIgnoreCase("MOTD_TYPE"))
					{
						page = motdType;
					}
					else
					{
						// motdToggle is written unquoted, so its text becomes a JavaScript literal
						// such as true or false. The type is quoted, and String.valueOf turns a
						// null type into the text "null".
						StringBuffer sBuf = new StringBuffer("var isMotdUpdated = ").append(isMotdUpdated).append(";\n var motdToggle = ").
							append(motdToggle).append(";\n var motdType = ").append(StringUtils.valueToJSString(String.valueOf(motdType))).append(";");
						page = sBuf.toString();
					}
				} catch (FileNotFoundException e)
				{
					log.error(e.getMessage());					
				} catch (IOException e)
				{
					log.error(e.getMessage());	
				}
				break;
			case PTUtility.id_USER_READ_SECURITY_VALUE:
				try {
					page = getReadSecurityValueAsJavascript();
				} catch (Exception e) {
					log.error("PTLoadData Exception: USER_READ_SECURITY_VALUE", e);
					ptErrorObj.setGeneralError("Failed to fetch Read security value");
				}
				break;
				
			case PTUtility.id_FORGOT_PASSWORD_LINK:
				{
					// Both values are written unquoted, giving a JavaScript boolean and number,
					// for example "var fplStatus = true;" followed by "var tdsMode = 1;".
					String status = Boolean.toString((PTUtility.getSystemData().getForgotPasswordLinkStatus()));
					String activationMode = Integer.toString(TDSService.getTDSMode());
					page = new StringBuffer("var fplStatus = ").append(status).append(";\n").append(
						"var tdsMode = ").append(activationMode).append(";\n").toString();
					break;
				}
			case PTUtility.id_REPORT_PROGRESS_INFO:
				// Only the exact text "true" enables progress info; any other value or no value
				// gives false.
				boolean showProgressInfo = "true".equals((String) getGlobalParam("REPORT_PROGRESS_INFO"));
				// This case and the negative pseudo-codes below return directly, so they skip the
				// common fatal check at the end of doRun.
				return new StringBuilder("var showProgressInfo = ").append(showProgressInfo).append(";").toString();
			// The negative codes are local action numbers produced by getControlType for keys that
			// have no PTUtility identifier.
			case -5: /*DRA_DATA*/
				return loadDRADataAsjavascript((String) getLocalParam("FOR_LIFECYCLE"));
			case -4: /* PROJECT_SECURITY_STATUS */
				return Boolean.toString(PTUtility.getSystemData().isProjectSecurityEnabled());
			case -3: // region PROBLEM_SYNOPSIS
				return StringUtils.valueToJSString((String) getGlobalParam("problem_synopsis"));
			case -2: // region BASE_URL
				return StringUtils.valueToJSString(PTUtility.getBaseUrl());
			case -1: //CENTRAL_URL 
				// A central server URL is emitted only on a remote server; on any other server
				// type the variable holds an empty string.
				return StringUtils.valueToJSString((ServiceLocator.getServerTypeService().isRemoteServer()?RemoteServerConfiguration.getInstance().getCentralServerUrl():""));
			default:
				log.info("PTLoadData: Invalid Type");
				ptErrorObj.setGeneralError("Invalid Load Data Identifier");
				break;

		} // end switch

		// Common exit: a fatal error from any branch that breaks out of the switch replaces the
		// page with null.
		if (ptErrorObj.isFatalError())
		{
			ptErrorObj.setGeneralError("PTLoadData Wslet Failure");
			return null;
		}

		return page;
	}

	/**
	 * Local parameter keys are tested in a fixed priority and the first one present wins. For
	 * example, a request carrying both CCM_ONLOAD_DATA and CCM_SECURITY_DATA gets only onload
	 * data, and REPORT_PROGRESS_INFO is tested before DRA_DATA.
	 */
	private int getControlType()
	{
		if ((String) getLocalParam("CCM_ONLOAD_DATA") != null)
			return PTUtility.id_ONLOAD_DATA;

		if ((String) getLocalParam("LOAD_CVID_LIST") != null)
			return PTUtility.id_LOAD_CVID_LIST; // CCM_CVID_LIST

		if ((String) getLocalParam("CCM_SECURITY_DATA") != null)
			return PTUtility.id_SECURITY_DATA; // CCM_SECURITY_DATA

		if ((String) getLocalParam("CCM_WINDOW_LABEL") != null)
			return PTUtility.id_CCM_WINDOW_LABEL; // CCM_REPORT_USER

		if ((String) getLocalParam("CCM_USER_PROFILE") != null)
			return PTUtility.id_USER_PROFILE; // CCM_UPDATE_USER_PROFILE

		if ((String) getLocalParam("CCM_USER_PROFILE_READONLY") != null)
			return PTUtility.id_USER_PROFILE_READONLY; // CCM_UPDATE_USER_PROFILE_READONLY

		if ((String) getLocalParam("CCM_USER_READ_SECURITY_VALUE") != null)
			return PTUtility.id_USER_READ_SECURITY_VALUE; // CCM_USER_READ_SECURITY_VALUE
		
		if ((String) getLocalParam("CCM_PT_SYSTEM") != null)
			return PTUtility.id_PT_SYSTEM; // CCM_PT_SYSTEM

		if ((String) getLocalParam("CCM_TEMPLATE_INFO") != null)
			return PTUtility.id_TEMPLATE_INFO; // CCM_TEMPLATE_INFO

		if ((String) getLocalParam("CCM_CALLBACK") != null)
			return PTUtility.id_CCM_CALLBACK; // CCM_CALLBACK

		if ((String) getLocalParam("SERVER_TYPE") != null)

			return PTUtility.id_SERVER_TYPE; // SERVER_TYPE

		if ((String) getLocalParam("MESSAGE_OF_THE_DAY") != null)
			return PTUtility.id_MESSAGE_OF_THE_DAY; // CCM_MESSAGE_OF_THE_DAY
		if ((String) getLocalParam("FORGOT_PASSWORD_LINK") != null)
			return PTUtility.id_FORGOT_PASSWORD_LINK; //CCM_FORGOT_PASSWORD_LINK
		if (getLocalParam("CENTRAL_URL") != null)
			return -1; // CENTRAL_URL
		if (getLocalParam("BASE_URL") != null)
			return -2; // BASE_URL

		if (getLocalParam("PROBLEM_SYNOPSIS") != null)
			return -3; // PROBLEM_SYNOPSIS
		if (getLocalParam("PROJECT_SECURITY_STATUS") != null)
			return -4; // PROJECT_SECURITY_STATUS
		if (getLocalParam("REPORT_PROGRESS_INFO") != null)
			return PTUtility.id_REPORT_PROGRESS_INFO;
		if (getLocalParam("DRA_DATA") != null)
			return -5;
		return -1;
	}


	// CCM_SECURITY_DATA
	private String GetSecurityInfo()
	{
		// When a token exists, its user info takes precedence over the global parameters for the
		// database, role and user values below.
		String token = (String) getGlobalParam("token");

		UserInfo UserInfo = null;
		StringBuilder sBuf = new StringBuilder("");


		// CCM_CONTEXT
		if ((String) getLocalParam("CCM_CONTEXT") != null)
		{
			sBuf.append("var ");
			sBuf.append("context");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("context")));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("context");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// TOKEN
		if (token != null)
		{
			UserInfo = LoginUtils.getUserInfo(token);
			String isSupressTokenValue = (String) getGlobalParam("isSupressTokenValue");
			// The token is written only when isSupressTokenValue is absent or exactly "false". Any
			// other value, such as "true", leaves the token variable out entirely rather than
			// declaring it empty.
			if (null == isSupressTokenValue || "false".equals(isSupressTokenValue))
			{
				sBuf.append("var ");
				sBuf.append("token");
				sBuf.append(" = ").append(StringUtils.valueToJSString(token));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("token");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// DATABASE
		String database = getDatabaseFromUserInfo(UserInfo, token);

		// The database block is written when CCM_DATABASE is requested or a database was resolved,
		// and from_db_path always goes with it. Otherwise only an empty database is declared, with
		// no context_database.
		if (getLocalParam("CCM_DATABASE") != null || (database != null && database.length() > 0))
		{
			// With user info, database takes the resolved value and context_database comes from
			// the user info. Without it, both come from global parameters.
			if (UserInfo != null)
			{
				sBuf.append("var ");
				sBuf.append("database");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString(database));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);

				sBuf.append("var ");
				sBuf.append("context_database");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString(UserInfo.getContextDatabase()));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}
			else
			{
				sBuf.append("var ");
				sBuf.append("database");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("database")));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);

				sBuf.append("var ");
				sBuf.append("context_database");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("context_database")));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}

			// from_db_path
			String from_db_path = (String) getGlobalParam("from_db_path");
			sBuf.append("var ");
			sBuf.append("from_db_path");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString(from_db_path));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("database");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// ROLE
		if (getLocalParam("CCM_ROLE") != null)
		{
			// The role is read from user info when available, else from the role global parameter.
			// Without CCM_ROLE it is declared empty.
			if (UserInfo != null)
			{
				sBuf.append("var ");
				sBuf.append("role");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString(UserInfo.getRole()));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}
			else
			{
				sBuf.append("var ");
				sBuf.append("role");
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("role")));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("role");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}


		// USER
		if (UserInfo != null && getLocalParam("CCM_USER") != null)
		{
			sBuf.append("var ");
			sBuf.append("user");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString(UserInfo.getUser()));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("user");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}

		if ((UserInfo != null) && getLocalParam("CCM_LOGIN_ID") != null)
		{
			String login_id = "";
			// If the logon name lookup fails, login_id stays empty but is still declared, because
			// the request asked for it.
			try
			{
				login_id = UserUtils.getLogonName(UserInfo.getUser());
			}
			catch (NamingException e)
			{				
				log.error(e.getMessage());
				// Exception happened while getting loginname no need to log stack trace
			}

			// LOGIN_ID
			sBuf.append("var ");
			sBuf.append("login_id");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString(login_id));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}

		// CCM_TIMESTAMP
		if (getLocalParam("CCM_TIMESTAMP") != null)
		{
			sBuf.append("var ");
			sBuf.append("timestamp");
			sBuf.append(" = ");

			// Without a timestamp global parameter, the load time of the configuration data is
			// used. String.valueOf keeps a null from becoming an exception and writes the text
			// "null" instead.
			String timestamp = (String) getGlobalParam("timestamp");
			if (null == timestamp)
			{
				timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
			}
			sBuf.append(StringUtils.valueToJSString(String.valueOf(timestamp)));
			sBuf.append(";");

			sBuf.append(PTUtility.Line_Separator);
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("timestamp");
			sBuf.append(" = '';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// CCM_VERSION
		if (getLocalParam("CCM_VERSION") != null)
		{
			// The version text from the local parameter is placed between single quotes as given.
			// Without the key, a fixed default version string is written.
			sBuf.append("var ");
			sBuf.append("template_version");
			sBuf.append(" = '");
			sBuf.append((String) getLocalParam("CCM_VERSION"));
			sBuf.append("';");
			sBuf.append(PTUtility.Line_Separator);
		}
		else
		{
			sBuf.append("var ");
			sBuf.append("template_version");
			sBuf.append(" = '5.3.1';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// DELIMITER
		if (getLocalParam("CCM_DELIMITER") != null)
		{
			sBuf.append("var delimiter");
			sBuf.append(" = '");
			// The delimiter comes from system data, while sub_delimiter is always a colon.
			sBuf.append(PTUtility.getSystemData().GetDelimiter());
			sBuf.append("';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// SUB_DELIMITER
		if (getLocalParam("CCM_SUB_DELIMITER") != null)
		{
			sBuf.append("var sub_delimiter");
			sBuf.append(" = '");
			sBuf.append(":");
			sBuf.append("';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// CRLF
		if (getLocalParam("CRLF") != null)
		{
			sBuf.append("var crlf");
			sBuf.append(" = '");
			// The choice follows the os.name of the server JVM, not the browser. The backslashes
			// are doubled so the JavaScript literal holds the escape sequence: a Windows server
			// gives '\r\n', any other gives '\n'.
			if (System.getProperty("os.name").indexOf("Windows") >= 0)
			{
				sBuf.append("\\r\\n"); // Windows uses "carriage return - line feed" (CR/LF)
			}
			else
			{
				sBuf.append("\\n"); // Unix uses "line feed" (LF)
			}
			sBuf.append("';");
			sBuf.append(PTUtility.Line_Separator);
		}

		// REPORT_LIFECYCLE
		if (getLocalParam("CCM_LIFECYCLE")!=null)
		{
			sBuf.append("var ");
			sBuf.append("Lifecycle");
			sBuf.append(" = ");
			// The Lifecycle variable holds the LIFECYCLE_FLAG global when set, otherwise the
			// quoted text NO_ACTION.
			if(getGlobalParam("LIFECYCLE_FLAG") != null)
			{
				sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("LIFECYCLE_FLAG")));
				sBuf.append(";");
			}
			else
			{
				sBuf.append("'");
				sBuf.append("NO_ACTION");
				sBuf.append("';");
			}
			sBuf.append(PTUtility.Line_Separator);
		}
		
		// Long request Identifier
		if (null != getLocalParam("long_request_id"))
		{
			sBuf.append("var ");
			sBuf.append("long_request_id");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString((String) getGlobalParam("long_request_id")));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		// context_root
		if (null != getLocalParam("CONTEXT_ROOT"))
		{
			sBuf.append("var ");
			sBuf.append("context_root");
			sBuf.append(" = ");
			sBuf.append(StringUtils.valueToJSString(PTUtility.getContextRoot()));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		
		if(null != getLocalParam("SESSION_SHARING")){
			sBuf.append("var ");
			sBuf.append("session_sharing");
			sBuf.append(" = ");
			// The session-sharing flag is turned into text before quoting, so scripts receive the
			// string 'true' or 'false', not a boolean.
			sBuf.append(StringUtils.valueToJSString(""+PTUtility.getSystemData().isSessionSharingEnabled()));
			sBuf.append(";");
			sBuf.append(PTUtility.Line_Separator);
		}
		return sBuf.toString();
	} // end GetSecurityInfo

    /**
     * Returns the database of the given UserInfo; when it is not set, the
     * database of the active user info for the token is read instead.
     */
    private String getDatabaseFromUserInfo(UserInfo userInfo, String token) {
            
            // An empty database string is treated like a missing one. A CcmApiException during the
            // fallback lookup is logged at debug level, and null is returned.
            String userDatabase = null;
            if (userInfo!=null){
                userDatabase = userInfo.getDatabase();
            }

            if (userDatabase == null || userDatabase.length() == 0)
            {
                    CcmApi ccm = new CcmApi();
                    UserInfo activeUserInfo;
                    try
                    {
                            activeUserInfo = ccm.GetActiveUserInfo(token);
                            if (activeUserInfo != null)
                            {
                                    userDatabase = activeUserInfo.getDatabase();
                            }
                    }
                    catch (CcmApiException e)
                    {
                            log.debug("Database does not exist in userInfo object");
                    }
            }
            
            return userDatabase;
    }

	/**
	 * Builds the CR form in one of three modes, chosen by the local parameter present:
	 * TRANSITION_SECURITY, SHOW_SECURITY, or otherwise only the attributes named by local
	 * parameters. It then records the CR as recently viewed, stores the form in contextData and
	 * renders it.
	 */
	private String do_CR_Show(boolean bAllStrings, PTError ptErrorObj) throws Exception
	{
		// subReadOnly is true only when SUB_IS_MODIFIABLE equals "false" ignoring case; an absent
		// value leaves sub-items modifiable.
		boolean subReadOnly = (String) getGlobalParam("SUB_IS_MODIFIABLE") == null ? false : ((String) getGlobalParam("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false");
		String problemNumber = (String) getGlobalParam("problem_number");
		String cvidList = (String) getGlobalParam("CVID_LIST");
		String templateName = (String) getGlobalParam("TEMPLATE_NAME");

		log.debug("do_CR_Show: Template_Flag: " + templateName);

		String token = (String) getGlobalParam("token");

		// Check TOKEN
		if (token == null)
		{
			ptErrorObj.setGeneralError("Invalid Token Identifier");
			return null;
		}

		String role = (String) getGlobalParam("role");

		// Check ROLE
		if (role == null)
		{
			ptErrorObj.setGeneralError("Invalid Role Identifier");
			return null;
		}

		ChangeApi ccmApi = new ChangeApi(ptErrorObj);

		FormData formData = null;

		if ((String) getLocalParam("TRANSITION_SECURITY") != null)
		{
			// CR Tab Fields (transition security)
			formData = PTUtility.getCRProcessSecurity().getTransitionSecurity(role, templateName, subReadOnly, problemNumber, cvidList);
			// A CVID list means several CRs are shown together, so the show call and the security
			// checks switch to their multi-CR forms.
			boolean isShowForMullticr = (cvidList != null);
			// The template name is split around its first '2'. For example, "A2B" gives "A" and
			// "B". A name without '2' makes indexOf return -1 and substring throw, which doRun
			// catches as a CR load failure.
			if(!ccmApi.ccmCRTransitionShow(token, formData
					, templateName.substring(0, templateName.indexOf("2")), templateName.substring(templateName.indexOf("2")+1), isShowForMullticr)) {
				ptErrorObj.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			// For a single CR, an unreadable object is an error reported with the java0322
			// resource text. A readable but unwritable object gets every field set read-only.
			GroupSecurity groupSecurity = new GroupSecurity(token, 0);
			if (cvidList == null)
			{
				if (!groupSecurity.isObjectReadable(formData))
				{
					ptErrorObj.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
					return null;
				}
				if (!groupSecurity.isObjectWritable(formData))
				{
					// Set all fields to Readonly
					Enumeration keys = formData.enumKeys();
					while (keys.hasMoreElements())
					{
						String key = (String)keys.nextElement();
						formData.getAttribute(key).setReadOnly();
					}
				}
			}
			else
			{
				try
				{
					// For several CRs, one combined check decides. CrNotReadableException means at
					// least one CR is unreadable and aborts, while a false result makes every
					// field read-only.
					if (!groupSecurity.areCrCvidsReadableAndWritable(cvidList, ccmApi))
					{
						// Set all fields to Readonly
						Enumeration keys = formData.enumKeys();
						while (keys.hasMoreElements())
						{
							String key = (String)keys.nextElement();
							formData.getAttribute(key).setReadOnly();
						}
					}
				}
				catch (CrNotReadableException e)
				{
					ptErrorObj.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
					return null;
				}
			}
			
			// Drop attributes that were only forced in
			formData.removeAllForcedInAttributes();
		} // end TRANSITION_SECURITY
		else if ((String) getLocalParam("SHOW_SECURITY") != null)
		{
			// CR Window Fields (show security)
			formData = PTUtility.getCRProcessSecurity().getStateSecurity(role, templateName, subReadOnly, problemNumber, cvidList);
			boolean isShowForMullticr = (cvidList != null);
			if(!ccmApi.ccmProblemShow(token, formData, isShowForMullticr)){
				ptErrorObj.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			GroupSecurity groupSecurity = new GroupSecurity(token, 0);
			if (!groupSecurity.isObjectReadable(formData))
			{
				ptErrorObj.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
				return null;
			}
			if (!groupSecurity.isObjectWritable(formData))
			{
				// Set all fields to Readonly
				Enumeration keys = formData.enumKeys();
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					formData.getAttribute(key).setReadOnly();
				}
			}
			
			// Drop attributes that were only forced in
			formData.removeAllForcedInAttributes();
		} // end SHOW_SECURITY
		else
		{
			formData = identifyAttributes();

			// In the plain mode, a CVID list is passed as the COMPVER_ARR attribute. Otherwise a
			// read-only problem_number keys the single CR to show.
			if(cvidList != null)
			{
				formData.addAttribute(new FormAttribute("COMPVER_ARR", cvidList, false));
			}
			else
			{
				FormAttribute problemNumberAttr = new FormAttribute("problem_number", false);
				problemNumberAttr.setValue(problemNumber);
				problemNumberAttr.setReadOnly();
				formData.addAttribute(problemNumberAttr);
			}

			boolean isShowForMullticr = (cvidList != null);
			if(!ccmApi.ccmProblemShow(token, formData, isShowForMullticr)){
				ptErrorObj.setGeneralError("Failed to Load Problem Details");
				return null;
			}
		}
		
		//for cvid/dbid specified crs
		//Update recently viewed
		FormAttribute crIdAttribute = formData.getAttribute("cvid");
		// Recording the recent view is skipped when the setting is off or the form has no cvid. A
		// non-numeric cvid makes parseInt throw, and doRun reports that as a CR load failure.
		if(crIdAttribute != null && updateLastViewed()) {
			String cvid= crIdAttribute.getValue();
			if(cvid!=null && cvid.length() != 0) {
				LdapCacheService.addLastViewedCRCvid(token, Integer.parseInt(crIdAttribute.getValue()));
			}
		}

		// CR, task and object views are stored with 0, submit and copy forms with 1, and user
		// settings with 2.
		contextData.put(formData, 0);

		return ParseJavaScript(formData, bAllStrings);
	} // end do_CR_Show


	/**
	 * Every local parameter key that names a configured attribute becomes an empty attribute to be
	 * filled by the show call. The read-only cvid and modify_time are always added, so the later
	 * cvid lookup and the page have them.
	 */
	private FormData identifyAttributes() {
		FormData formData = new FormData();
		Enumeration localParams = getLocalParams().keys();
		while (localParams.hasMoreElements()) {
			String controlName = (String) localParams.nextElement();
			addPermissibleAttribute(controlName, formData);
		}
		formData.addAncestors();
		FormAttribute crID = new FormAttribute("cvid", false);
		crID.setReadOnly();
		formData.addAttribute(crID);
		
		FormAttribute crTimestamp = new FormAttribute("modify_time", false);
		crTimestamp.setReadOnly();
		formData.addAttribute(crTimestamp);
		return formData;
	}
	
	/**
	 * Null names, names without an attribute entry, and attributes of web type CCM_RELATION are
	 * skipped.
	 */
	private static void addPermissibleAttribute(String controlName, FormData formData) {
		if (controlName == null)
			return;

		AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(controlName);

		if (attributeEntry != null && !attributeEntry.webTypeEquals("CCM_RELATION")) {
			FormAttribute attribute = new FormAttribute(controlName, false);
			formData.addAttribute(attribute);
		}
	}

	// do_CR_Submit
	private String do_CR_Submit(boolean bAllStrings, PTError ptErrorObj) throws Exception
	{

		String templateName = (String) getGlobalParam("TEMPLATE_NAME");

		log.debug("do_CR_Submit: Template_Flag: " + templateName);

		if (getLocalParam("EMAIL_SECURITY") != null)
		{
			// Email Tab Fields
			FormData formData = PTUtility.getCRProcessSecurity().getSubmitDialogSecurity(null, templateName.substring(0, templateName.indexOf("2")), templateName.substring(templateName.indexOf("2")+1));
			if (formData == null)
			{
				ptErrorObj.setGeneralError("Failed to Load Submit Details");
				return null;
			}

			contextData.put(formData, 1);

			return ParseJavaScript(formData, bAllStrings);
		} // end EMAIL_SECURITY


		// check Relation Name for [New CR-Problem-Project Activity Details] window
		// Note: Need the token for the ccmApi
		String relationName = (String) getGlobalParam("RELATION_NAME");
		String parentCrID = (String) getGlobalParam("problem_number");

		// Need ParentID and relationName to access Relation information
		if (relationName != null && parentCrID != null)
		{
			// The "problem_number" field holds the parent ID; find the CR ID of the parent CR first
			parentCrID = do_Relation_Show(parentCrID, relationName, ptErrorObj);
			// Now replace the Parent ID with the parent CR ID as the problem_number in the Page Context
			addGlobalParam("problem_number", parentCrID);
			if (ptErrorObj.isFatalError())
			{
				ptErrorObj.setGeneralError("Failed to Load CR Relation Data");
				return null;
			}
		} // end RELATION_NAME

		String token = (String) getGlobalParam("token");

		// Check TOKEN
		if (token == null)
		{
			ptErrorObj.setGeneralError("Invalid Token Identifier");
			return null;
		}

		String role = (String) getGlobalParam("role");

		// Check ROLE
		if (role == null)
		{
			ptErrorObj.setGeneralError("Invalid Role Identifier");
			return null;
		}

		if (getLocalParam("SUBMIT_SECURITY") != null)
		{
			// New CR Tab Fields
			FormData formData = PTUtility.getCRProcessSecurity().getSubmitDialogSecurity(role, templateName.substring(0, templateName.indexOf("2")), templateName.substring(templateName.indexOf("2")+1));
			if (formData == null)
			{
				ptErrorObj.setGeneralError("Failed to Load Submit Details");
				return null;
			}

			contextData.put(formData, 1);

			return ParseJavaScript(formData, bAllStrings);
		} // end SUBMIT_SECURITY

		String problemNumber = (String) getGlobalParam("problem_number");
		// Check ProblemId (CR ID)
		if (problemNumber == null)
		{
			ptErrorObj.setGeneralError("Invalid CR ID Identifier");
			return null;
		}

		ChangeApi ccmApi = new ChangeApi(ptErrorObj);

		FormData formData;
		if ((String) getLocalParam("COPY_SECURITY") != null)
		{
			// CCM_PROBLEM_CR_COPY2 (copy security)
			formData = PTUtility.getCRProcessSecurity().getCopySecurity(role, templateName, problemNumber, true);
			if(!ccmApi.ccmCRCopyShow(token, problemNumber, formData, templateName.substring(0, templateName.indexOf("2")), templateName.substring(templateName.indexOf("2") + 1))) {
				ptErrorObj.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			//Check if any of the attributes is readable.
			GroupSecurity groupSecurity = new GroupSecurity(token, 0);
			// An unreadable source CR aborts the copy with the generic load message rather than
			// the java0322 text used by the show paths.
			if(!groupSecurity.isObjectReadable(formData)) {
				ptErrorObj.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			
			// Drop attributes that were only forced in
			formData.removeAllForcedInAttributes();
			
			FormData writeFormData = PTUtility.getCRProcessSecurity().getCopySecurity(role, templateName, problemNumber, false);
			writeFormData.removeAllForcedInAttributes();

			contextData.put(formData, 1);
			contextData.put(writeFormData, 1);

			return ParseJavaScript(formData, bAllStrings);
		}

		// SECONDARY SECURITY
		formData = PTUtility.getCRProcessSecurity().getStateSecurity(role, templateName, false, problemNumber, null);
		if(!ccmApi.ccmProblemShow(token, formData, false)) {
			ptErrorObj.setGeneralError("Failed to Load Problem Details");
			return null;
		}
		formData.removeAllForcedInAttributes();

		contextData.put(formData, 0);

		return ParseJavaScript(formData, bAllStrings);
	} // end do_CR_Submit

	// do_Relation_Show
	private String do_Relation_Show(String p_CRID, String p_RelationName, PTError ptErrorObj)
	{
		String entryName, value, type;

		String CRID = p_CRID;

		String token = (String) getGlobalParam("token");

		// Check TOKEN
		if (token == null)
		{
			ptErrorObj.setGeneralError("Invalid Token Identifier");
			return null;
		}

		CcmApi ccmApi = new CcmApi();

		UserInfo UserInfo;
		try
		{
			UserInfo = ccmApi.GetActiveUserInfo(token);
		}
		catch (CcmApiException e1)
		{
			// An inactive token records an error and returns null. The caller still stores that
			// null as problem_number before checking the error.
			ptErrorObj.appendMessage("Invalid Token Identifier");
			ptErrorObj.setGeneralError();
			return null;
		}

		RelationApi relationApi = new RelationApi(ptErrorObj);

		FormData formData = new FormData();
		formData.addAttribute(new FormAttribute("problem_number", false));

		// A failed lookup is not an error for the caller: the original id is returned and the
		// submit continues with it.
		if(!relationApi.lookupProblemToProblemRelationship(UserInfo, formData, "has_" + p_RelationName, p_CRID, 0)) {
			log.info("PTLoadData Exception: ccmProblemProblemRelation: CR not found");
			return p_CRID;
		}

		if (ptErrorObj.isFatalError())
		{
			log.info("PTLoadData Exception: ccmProblemProblemRelation");
			ptErrorObj.setGeneralError("Failed to get Relationship Data");
			return p_CRID;
		}

		int relationDataSize = formData.size();
		// should only be one
		if (relationDataSize == 0)
		{
			log.info("Relation is Empty for CR: " + CRID + " Relation: " + p_RelationName);
			return CRID;
		}
		else
		{

			Enumeration keys = formData.enumKeys();
			FormItem formItem;
			if (relationDataSize == 1)
			{
				entryName = (String) keys.nextElement();
				formItem = formData.getItem(entryName);
				value = formItem.getAttribute(0).getValue();
				type = formItem.getAttribute(0).getType();
				return value;
			}
			// everything but the first is extra
			else if (relationDataSize > 1)
			{
				log.info("Relation has more than one CR entry for CR: " + CRID + " Relation: " + p_RelationName);
				// relationDataSize is reused as a counter, so only the first entry sets CRID and
				// later entries are only logged.
				relationDataSize = 0;
				while (keys.hasMoreElements())
				{
					entryName = (String) keys.nextElement();
					formItem = formData.getItem(entryName);
					value = formItem.getAttribute(0).getValue();
					type = formItem.getAttribute(0).getType();
					if (relationDataSize == 0)
						// Return the first
						CRID = value;
					else
						log.info("Extra Relation Found: Attribute = " + entryName + " Value = " + value + " Type = " + type + " for CR: " + p_CRID + " Relation: " + p_RelationName);

					relationDataSize++;
				}
				return CRID;
			}
		}

		return CRID;
	} // end do_Relation_Show


	// do_User_Info
	private String do_User_Info(PTError ptErrorObj) throws Exception
	{

		String token = (String) getGlobalParam("token");

		// Check TOKEN
		if (token == null)
		{
			ptErrorObj.setGeneralError("Invalid Token Identifier");
			return null;
		}

		FormData formData = new FormData();
		// UserPreferenceMgr renders the settings named by the local parameter keys and fills
		// formData, which is stored in context slot 2 for the later update.
		String userInfo = UserPreferenceMgr.getSettingsAsJavascriptVariables(token, getLocalParams().keySet(), formData, ptErrorObj);
		contextData.put(formData, 2);
		return userInfo;
	} // end do_User_Info

	private String do_User_Info_ReadOnly(PTError ptErrorObj) {
		String token = (String) getGlobalParam("token");

		// Check TOKEN
		if (token == null)
		{
			ptErrorObj.setGeneralError("Invalid Token Identifier");
			return null;
		}


		// Read-only settings are rendered without building form data, so nothing is stored in
		// contextData.
		return UserPreferenceMgr.listReadOnlySettingsAsJavascript(token, getLocalParams().keySet(),ptErrorObj);
	}
	
	private String getReadSecurityValueAsJavascript() throws NamingException{
		String userRAC = (String)getGlobalParam("username");
		// The read security value is looked up in the LDAP cache by the username global parameter.
		// String.valueOf turns a null result into the quoted text "null".
		String readSecValue = LdapCacheService.getReadSecurityValue(userRAC);
		return "var readSecurityValue = "+StringUtils.valueToJSString(String.valueOf(readSecValue))+";" ;
	}
	// do_System_Info
	// Get DCM database delimiter
	private String do_System_Info(PTError ptErrorObj)
	{
		String token = (String) getGlobalParam("token");

		if (token == null)
			return null;

		// Get userInfo from token
		CcmApi ccmApi = new CcmApi();
		UserInfo UserInfo;
		try
		{
			UserInfo = ccmApi.GetUserInfo(token);
		}
		catch (CcmApiException e1)
		{
			log.info("Failed to Load User Details:  " + e1.getMessage());
			ptErrorObj.setGeneralError("Failed to load user details");
			return null;
		}

		FormData itemData = PTUtility.getObjectProcessSecurity().ParseObjects(enumLocalParams());

		// Pull out special attributes

		FormAttribute menuCache_dcm_delimiterAttr = null;
		FormAttribute menuCache_dcm_dbidAttr = null;
		FormAttribute menuCache_databaseAttr = null;

		if (itemData.hasAttribute(DCM_DELIMITER))
		{
			menuCache_dcm_delimiterAttr = itemData.getAttribute(DCM_DELIMITER);
			menuCache_dcm_delimiterAttr.setValue(DbUtils.GetDCMDelimiter(token));
			itemData.removeAttribute(DCM_DELIMITER);
		}

		if (itemData.hasAttribute(DCM_DBID))
		{
			menuCache_dcm_dbidAttr = itemData.getAttribute(DCM_DBID);
			menuCache_dcm_dbidAttr.setValue(DbUtils.GetDCM_dbid(token));
			itemData.removeAttribute(DCM_DBID);
		}

		if (itemData.hasAttribute(DATABASE))
		{
			menuCache_databaseAttr = itemData.getAttribute(DATABASE);
			menuCache_databaseAttr.setValue(UserInfo.getDatabase());
			itemData.removeAttribute(DATABASE);
		}

		// Query the remaining attributes from the system
		if (itemData.size() != 0)
		{

			try
			{
				// The session is checked only when attributes remain to be queried. When every
				// requested attribute is a special one, no session check or system query happens.
				PTUtility.getSessionTable().SessionCheck(token);
			}
			catch (CcmApiException e)
			{
				log.info("Failed to Load System Details: Session Error: " + e.getMessage());
				ptErrorObj.setGeneralError("Failed to Load System Details");
				return null;
			}

			// Initialize API interface
			ChangeApi changeApi = new ChangeApi(ptErrorObj);

			// A failed system query is only logged, and the attributes are rendered with whatever
			// values they hold.
			if(!changeApi.ccmGetSystemInfo(token, itemData)) {
				log.info("Failed to Load System Details");
			}
		}

		itemData.addAttribute(new FormAttribute("dcm_context_dbid", getDbidOrEmpty(UserInfo.getContextDatabase()), false));

		if (menuCache_dcm_delimiterAttr != null)
			itemData.addAttribute(menuCache_dcm_delimiterAttr);

		if (menuCache_dcm_dbidAttr != null) {
			itemData.addAttribute(menuCache_dcm_dbidAttr);
			// On a central server, when from_db_path is set, a dcm_dbid entry is added holding the
			// dbid of the database that path names.
			if (ServiceLocator.getServerTypeService().isCentralServer() && itemData.hasItem(DCM_DBID)) {
				String fromDbPath = (String) getGlobalParam("from_db_path");
				if (fromDbPath != null)
					itemData.addAttribute(new FormAttribute(DCM_DBID, getDbidOrEmpty(fromDbPath), false));
			}
		}

		if (menuCache_databaseAttr != null)
			itemData.addAttribute(menuCache_databaseAttr);

		return ParseSystemInfo(itemData);
	} // end do_System_Info

	/**
	 * Returns the dbid of the named database. For an unknown name, for example X, it returns the
	 * text "unknown database: X".
	 */
	private static String getDbidOrEmpty(String dbName) {
		DatabaseEntry de = ServiceLocator.databaseInfoProvider().getDatabase(dbName);
		return de == null ? "unknown database: " + dbName : de.getDbid();
	}
	
	// do_Template_Info
	private String do_Template_Info() throws Exception
	{
		String entry_name;

		StringBuilder sBuf = new StringBuilder("");

		sBuf.append("<!-- Template Loading Information" + PTUtility.Line_Separator);

		// if debug then show all values
		if (log.isDebugEnabled())
		{
			// Show the parameters
			Enumeration globalParams = enumGlobalParams();
			while (globalParams.hasMoreElements())
			{
				entry_name = (String) globalParams.nextElement();
				if (entry_name.equals("PT_ERROR") || entry_name.equals("CONTEXT_DATA") || entry_name.equals("timestamp") || entry_name.equals("generic_data"))
					continue;
				// A global parameter that is not a String fails the cast, and the empty catch
				// skips that entry so the listing goes on.
				try
				{
					String value = null;
					// The query string and query database values are HTML-encoded because they are
					// written inside an HTML comment.
					if (entry_name.equals("QUERY_STRING") || entry_name.equals("QUERY_DBS"))
						value = StringUtils.encodeString((String) getGlobalParam(entry_name), "HTML");
					else
						value = (String) getGlobalParam(entry_name);
					sBuf.append(entry_name + " = " + value);
					sBuf.append(PTUtility.Line_Separator);
				}
				catch (Exception e)
				{}     // skip this one
			}
		}
		// show only specified values
		else
		{
			// Loaded_File
			String file = (String) getGlobalParam("Loaded_File");
			if (file != null)
			{
				sBuf.append("Loaded_File = " + file);
				sBuf.append(PTUtility.Line_Separator);
			}

			// Loaded_File_Path
			String path = (String) getGlobalParam("Loaded_File_Path");
			if (path != null)
			{
				sBuf.append("Loaded_File_Path = " + path);
				sBuf.append(PTUtility.Line_Separator);
			}
		}

		sBuf.append(" -->" + PTUtility.Line_Separator);

		return sBuf.toString();
	} // end do_Template_Info

	// do_Object_Show
	
	private String do_Object_Show(boolean bAllStrings, PTError ptErrorObj) throws Exception
	{
		// Needs the USERINFO global parameter. The object is read from the database named by
		// from_db_path and stored in context slot 0 with a from_db label added.
		UserInfo userInfo = (UserInfo) getGlobalParam("USERINFO");
		if (userInfo == null)
		{
			ptErrorObj.setGeneralError("Invalid token identifier.");
			return null;
		}

		String dbPath = (String) getGlobalParam("from_db_path");
		String relationName = (String) getGlobalParam("RELATION_NAME");

		DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess(dbPath, ptErrorObj);

		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(getLocalParams(), getGlobalParams(), ptErrorObj);


		// When a relation name is given, the __ATTACHMENT__ marker attribute is added before
		// showObject runs.
		if (relationName != null)
		{
			//Hide attachment upload/remove options for attachment relation. 
			formData.addAttribute(new FormAttribute("__ATTACHMENT__", false));
		}

		try
		{
			databaseAccess.showObject(userInfo, formData, true);
		}
		catch (IdException e)
		{
			ptErrorObj.setGeneralError(e.getMessage());
			return null;
		}
		catch (ObjectNotReadableException e)
		{
			ptErrorObj.setGeneralError(e.getMessage());
			return null;
		}

		String from_db = ServiceLocator.databaseInfoProvider().getDatabase(dbPath).getLabel();
		formData.addAttribute(new FormAttribute("from_db", from_db, false));

		formData.removeAllForcedInAttributes();

		contextData.put(formData, 0);

		return ParseJavaScript(formData, bAllStrings);
	} // end do_Object_Show

	// do_Task_Show
	private String do_Task_Show(boolean bAllStrings, PTError ptErrorObj) throws Exception
	{
		UserInfo userInfo = (UserInfo) getGlobalParam("USERINFO");
		if (userInfo == null)
		{
			// Without a USERINFO global parameter, the active user info for the token is used. A
			// CcmApiException from that lookup propagates to doRun, which reports a task load
			// failure.
			String token = (String) getGlobalParam("token");
			CcmApi ccmApi = new CcmApi();
			userInfo =  ccmApi.GetActiveUserInfo(token);
		}

		String dbPath = (String) getGlobalParam("from_db_path");

		DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess(dbPath, ptErrorObj);

		FormData formData = PTUtility.getTaskProcessSecurity().ParseTasks(getLocalParams(), getGlobalParams(), ptErrorObj);

		try
		{
			if(!databaseAccess.showTask(userInfo, formData, true, true, false)){
				ptErrorObj.setGeneralError("Failed to load task details.");
				return null;
			}
		}
		catch (IdException e)
		{
			ptErrorObj.setGeneralError(e.getMessage());
			return null;
		}
		catch (TaskNotReadableException e)
		{
			ptErrorObj.setGeneralError(e.getMessage());
			return null;
		}

		String from_db = ServiceLocator.databaseInfoProvider().getDatabase(dbPath).getLabel();
		formData.addAttribute(new FormAttribute("from_db", from_db, false));

		formData.removeAllForcedInAttributes();
		
		//for cvid/dbid specified tasks
		//Update recently viewed
		FormAttribute taskAttribute = formData.getAttribute("cvid");
		if(taskAttribute != null && updateLastViewed()) {
			// Recent tasks are recorded with the database path as well as the cvid, using the
			// token of the user info. A non-numeric cvid throws from parseInt, and doRun catches
			// it.
			LdapCacheService.addLastViewedTaskCvid(userInfo.getToken(), Integer.parseInt(taskAttribute.getValue()), dbPath);
		}


		contextData.put(formData, 0);

		return ParseJavaScript(formData, bAllStrings);
	} // end do_Task_Show

	// ParseSystemInfo
	private String ParseSystemInfo(FormData formElements)
	{
		String entryName, value;
		StringBuilder sBuf = new StringBuilder("");

		Enumeration keys = formElements.enumKeys();
		if (keys.hasMoreElements())
		{

			// parse and generate javascript
			while (keys.hasMoreElements())
			{
				entryName = (String) keys.nextElement();
				value = formElements.getAttribute(entryName).getValue();
				if (StringUtils.valueIsEmty(value))
					value = "";

				sBuf.append("var ");
				sBuf.append(entryName);
				sBuf.append(" = ");
				sBuf.append(StringUtils.valueToJSString(SlashCheck(value)));
				sBuf.append(";");
				sBuf.append(PTUtility.Line_Separator);
			}    // end while

		} // end hasMoreElements

		return sBuf.toString();
	} // end ParseSystemInfo


	// SlashCheck
	// Convert '\x' to '\\x' for system info - Needed for Development-mode in dsp.htm or javascript code to work
	private String SlashCheck(String p_SystemData)
	{

		// Verify that string is not empty
		if (p_SystemData.length() == 0)
		{
			return p_SystemData;
		}

		StringBuilder sBuf = new StringBuilder("");

		int s_length = p_SystemData.length();
		for (int i = 0; i < s_length; i++)
		{

			if (p_SystemData.charAt(i) == '\\')
			{
				sBuf.append("\\\\");
			}
			else
			{
				sBuf.append(p_SystemData.substring(i, i + 1));
			}

		}    // end for

		return sBuf.toString();
	}  // end SlashCheck


	// ParseJavaScript
	private String ParseJavaScript(FormData formElements, boolean bAllStrings)
	{
		try
		{

			if (!bAllStrings) // CCM_ONLOAD_DATA: name value pairs obtained from context
			{
				return "// PTLoadData: CCM_ONLOAD_DATA: Variables are no longer returned by this Wslet.";
			}

			String entryName, entryType, value;
			StringBuilder sBuf = new StringBuilder("");

			Enumeration keys = formElements.enumKeys();
			if (keys.hasMoreElements())
			{

				// parse and generate javascript
				while (keys.hasMoreElements())
				{
					entryName = (String) keys.nextElement();

					entryType = formElements.getAttribute(entryName).getType();
					// Attributes with a null type are hidden and left out entirely. The type is
					// read before it is forced to string, so the hidden check still applies.
					if (entryType == null)
					{
						// Hidden
						continue;
					}

					// Past the early return bAllStrings is always true, so every typed entry is
					// rendered with the control type of CCM_STRING.
					if (bAllStrings)
					{
						entryType = "CCM_STRING";    // treat as string only
					}

					value = formElements.getAttribute(entryName).getValue();

					switch (PTUtility.getControlType(entryType))
					{

						case PTUtility.id_TOGGLE:
						{    // control - check_box

							// Anything other than "true", ignoring case, including null, becomes
							// false, and the value is written as an unquoted boolean literal.
							if (value == null || !value.equalsIgnoreCase("true"))
							{
								value = "false";
							}
							sBuf.append("var ");
							sBuf.append(entryName);
							sBuf.append(" = ");
							sBuf.append(value);
							sBuf.append(";");
							sBuf.append(PTUtility.Line_Separator);
							break;
						}    // check_box

						case PTUtility.id_STRING: // control - text_field
						case PTUtility.id_LISTBOX: // control - password
						case PTUtility.id_TEXT: // control - hidden
						case PTUtility.id_VALUELISTBOX: // control - filetext
						case PTUtility.id_DATE: // control - ldap_lookup
						case PTUtility.id_READONLY: // control - readonly
						case PTUtility.id_USER: // control - int_field
						case PTUtility.id_NUMBER: // control - full_text
						case PTUtility.id_HIDDEN: // control - calendar
						case PTUtility.id_E_SIGNATURE: // control - status
						case PTUtility.id_SUBSCRIPTION: // control - date_only
						case PTUtility.id_CCMLOG: // control - static field
						case PTUtility.id_ANNOTATED_TEXT: // control - filefield
						case PTUtility.id_EXTENDED_TEXT: // control - html
						{    // control - various

							if (StringUtils.valueIsEmty(value))
							{
								value = "";
							}

							sBuf.append("var ");
							sBuf.append(entryName);
							sBuf.append(" = ");
							sBuf.append(StringUtils.valueToJSString(value));
							sBuf.append(";");
							sBuf.append(PTUtility.Line_Separator);
							break;
						}    // various

						// all string display values only
						default:
						{
							// log non-string data
							log.info("PTLoadData: Invalid Control Type: " + entryName + ":" + entryType);
							if (StringUtils.valueIsEmty(value)) value = "";
							sBuf.append("var ");
							sBuf.append(entryName);
							sBuf.append(" = ");
							sBuf.append(StringUtils.valueToJSString(value));
							sBuf.append(";");
							sBuf.append(PTUtility.Line_Separator);
						}
					}    // end switch

				}    // end while
			} // end hasMoreElements
			return sBuf.toString();
		}
		catch (Exception e)
		{
			log.error("PTLoadData: ParseJavaScript", e);
			return null;
		}

	} // end ParseJavaScript

	private static boolean updateLastViewed() {
		// Recently viewed updating defaults to enabled when the setting is absent.
		return ServiceLocator.appSettings().getBoolean("ldap.enable_recently_viewed_updating", true);
	}
	/**
	 * Always declares IS_DRA_ENABLED, then DRA_DATA parsed by dojo.fromJson from a single-quoted
	 * string. The data covers all lifecycles when forLifecycle is null and one lifecycle
	 * otherwise. When the feature is off, the result is "var DRA_DATA = dojo.fromJson('[]');".
	 */
	private String loadDRADataAsjavascript(String forLifecycle){
		boolean isDraEnabled = ServiceLocator.getDraService().isDraEnabled();
		StringBuffer result = new StringBuffer();
	
		result.append("var IS_DRA_ENABLED = ")
		.append(isDraEnabled).append(";").append(PTUtility.Line_Separator);
		
		result.append("var DRA_DATA = ").append("dojo.fromJson('");
		
		if(isDraEnabled){
			if(forLifecycle == null){
				result.append(ServiceLocator.getDraService().getDraDataAsString());
			}else{
				result.append(ServiceLocator.getDraService().getDraManager().getDraDataAsString(forLifecycle));
			}
		}else {
			result.append("[]");
		}
		result.append("');");
		
		return result.toString();
	}
} // end PTLoadData
