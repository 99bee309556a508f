package com.torlavex.cs;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cs.accent.AccStrStrTable;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Wraps commands of the cs_cmds module. Each method fills an AccentEnvelope with positional
 * arguments, runs it and maps the returned code. Failures are reported through ptError and a false
 * or null result rather than by exceptions, except in pingCmSession.
 */
public class ChangeApi extends CcmApi {

	private static final Logger log = Logger
            .getLogger(ChangeApi.class);
	private PTError ptError;

	/**
	 * retreive system information from the CM server
	 * @param session - session to run the command on
	 * @param formData - structure to hold data; filled from the envelope
	 *     with GetData(envelope, formData, -1).
	 * @param infotype - the type of information to retreive from CM
	 * @return - true if successful.  False if not
	 */
	public boolean ccmGetSystemInfo(CmSession session, FormData formData,
			int infotype) {
		boolean status = true;
		AccentEnvelope envelope = PTUtility.getObjectProcessSecurity()
				.convertFormDataToAccentEnvelope(formData);
		try {
			// Arguments are positional. The input string is read from the envelope after the form
			// data was converted into it, so the conversion must stay first.
			envelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(envelope.getAccentInput()),
					new Acc_Integer(infotype) });
			envelope.setAccentModule("cs_cmds");
			envelope.setAccentFunction("CSapi_get_system_info");

			PTCommandExecute(session, envelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}

		// Code 0 means the command ran, and only then is the result copied into formData. Code 1
		// leaves ptError untouched; other codes put the server reply into ptError.
		switch (envelope.getAccentCode()) {
		case 0:
			try {
				status = PTUtility.getObjectProcessSecurity().GetData(envelope,
						formData, -1);
				if (!status) {
					ptError.setGeneralError(PTUtility.getSystemData()
							.getResourceString("java0278"));
				}
			} catch (Exception e) // Catch all exceptions here!
			{
				status = false;
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0305"));
			}
			break;
		case 1: // Execution failed. Return will contain information about
			// error
			status = false;
			break;
		default:
			ptError.setGeneralError(envelope.getAccentReturn());
			status = false;
			break;
		}

		return status;
	}

	/**
	 * Process an email submission on the server
	 * 
	 * @param email - database name the submission is processed on
	 * @return - the processed server reply, or an error message
	 */
	public String ccmProcessEmail(String email) {
		AccentEnvelope envelope = new AccentEnvelope();
		String out = null;
		try {
			// The email argument names the database. It selects the active user and is also the
			// target of the command.
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(email);

			envelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0) });
			envelope.setAccentModule("cs_cmds");
			envelope.setAccentFunction("CSapi_process_email_submission");
			PTCommandExecute(email, envelope);

		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}
		// Null comes back only when the call could not be made. Once it runs, a message string is
		// always returned, even on failure.
		switch (envelope.getAccentCode()) {
		case 0:
			// Replies of three characters or fewer count as empty, so "ok" falls back to the
			// java0309 message. A four-character reply is passed through createValidHtmlString and
			// returned.
			if (envelope.getAccentReturn().length() > 3) {
				out = PTUtility.createValidHtmlString(envelope.getAccentReturn());
			} else {
				out = PTUtility.getSystemData().getResourceString("java0309");
			}
			break;
		case 1:
			// error
			out = PTUtility.getSystemData().getResourceString("java0310");
			ptError.setGeneralError();

			if (envelope.getAccentReturn().length() > 3) {
				out = out + " "
						+ PTUtility.createValidHtmlString(envelope.getAccentReturn());
			}
			break;
		default:
			out = PTUtility.getSystemData().getResourceString("java0311");
			ptError.setGeneralError(envelope.getAccentReturn());

			// The raw server reply is added to the message only in debug mode; ptError receives it
			// in either case.
			if (PTUtility.getDebug()) {
				out = out + " "
						+ PTUtility.createValidHtmlString(envelope.getAccentReturn());
			}
			break;
		}
		return out;
	}

	/**
	 * Returns true if given user has specified role in current config
	 * 
	 * @param cfg - database to check the role on
	 * @param role - role to check for on current database,
	 *            ONLY ONE role acceptable
	 * @return true if the user has the role
	 */
	public boolean ccmUserHasRole(UserInfo uI, String cfg, String role) {
		// check first to make sure the db is live
		if (isDatabaseDown(cfg)) {
			// A database that is down gives false without setting ptError.
			return false;
		}

		try {
			// Activation comes first; if it fails, the privileges are never looked up.
			activateUser(uI.getUser(), cfg, null, uI.getRole());
		} catch (CcmApiException cae) {
			log.info("Failed to start '" + uI.getUser()
					+ "' as an active user on database '"
					+ cfg + "': " + cae.getMessage());
			ptError.setGeneralError(cae.getMessage());
			return false;
		}
		//return true if role matches
		return ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges(uI.getUser(), cfg)
				.contains(role);
	}

	/**
	 * Checks across multiple configs to see if user has specified role.
	 * 
	 * @param role - role user would need to have
	 */
	public boolean ccmUserHasRoleAcrossDbs(String usr, String role) {
		UserInfo uI = null;
		try {
			uI = GetUserInfo(usr);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		}

		// The role is required in every live database. Null names and down databases are skipped,
		// and the first database that fails activation or lacks the role returns false. With no
		// live database at all, the result is true.
		for (String dbRegName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
			if (dbRegName != null) {
				// check first to make sure the db is live
				if (isDatabaseDown(dbRegName)) {
					continue;
				}

				try {
					activateUser(uI.getUser(), dbRegName, null, uI.getRole());
				} catch (CcmApiException cae) {
					ptError.setGeneralError(cae.getMessage());
					return false;
				}

				if (!ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges(uI.getUser(), dbRegName)
						.contains(role)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
     * Returns the roles that specified user has for current config.
     * @param uI - ChgIF User Information.  Include connect info.
     * @param usr - user name to return roles.
     * @return - roles string, or null on failure.
     */
    public String ccmGetAUsersRoles(UserInfo uI, String usr) {
        String strOut = null;
        AccentEnvelope request = new AccentEnvelope();
        try {
            /**
             * Input: user:STRING
             * security_mode:STRING
             * debug_flag:INTEGER
             * Output:String
             */
            request.setAccentArguments(
                new RFC_Argument[] {
                    new Acc_String(usr),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
                }
            );
            request.setAccentModule("cs_cmds");
            request.setAccentFunction("CSapi_get_a_users_roles");

            // Execute the function
            PTCommandExecute(uI, request);
        }
        catch (Exception e) {
            log.warn("Failed to retreive CM roles for user '" + usr + "'");
            log.warn(e.getMessage());
            ptError.setGeneralError(e.getMessage());
            return null;
        }

        // Parse envelope's return
        switch (request.getAccentCode()) {
            case 0:                 // Function executed successfully
                strOut = request.getAccentReturn();
                break;
            default:
                if(PTUtility.getDebug()){
                log.info("Failed to retreive cm roles for user: " + usr);
                }
        }
        return strOut;
    }

	/**
	 * Issue the CSapi_init_session command.
	 * 
	 * @param sesh - IN - database to initialize.
	 * @return true if successful
	 */
	public boolean ccmInitializeSession(CmSession sesh) {
		AccentEnvelope request = new AccentEnvelope();
		String activeProcessId = "";
		String activeprocessname = "";
		try {
			// Without an active process, the id and name stay empty strings and the session is
			// still initialized.
			CrProcess crProc = ServiceLocator.processService().getProcess();
			activeProcessId = crProc.getProcessId();
			activeprocessname = crProc.getProcessName();
		} catch (ProcessException ee) {
			// do nothing
		}
		try {
			// new URL checks the base URL; a malformed one lands in the generic catch and fails
			// the call.
			List<Acc_TableEntry<Acc_String, Acc_String>> entries = newAccTableEntries(
				"CCM_DATETIME_FMT", PTUtility.getSystemData().GetAccentFormat(),
				"CHANGE_URL", new URL(PTUtility.getBaseUrl()).toExternalForm(),
				"PROCESS_ID", activeProcessId,
				"PROCESS_NAME", activeprocessname);
			
			// send through the ptcli file contents, if the file exists
			String ptcliFileContents = readPtcli();
			// PTCLI_CFG is sent only when the file exists and could be read.
			if( ptcliFileContents != null ) {
				entries.add(newAccTableEntry("PTCLI_CFG", ptcliFileContents));
			}

			AccStrStrTable requestTable = new AccStrStrTable();
			requestTable.setContents(entries);
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					requestTable });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_init_session");
			PTCommandExecute(sesh, request);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 0:
			log.info("Initialized session");
			return true;
		default:
			log.info("Failed to initialize session");
			return false;
		}
	}

	/**
	 * get the contents of the ptcli.cfg file in the wsconfig directory
	 * UTF-8 encoded, no conversion; just read it in as a string.
	 * @return file contents as string, or null if missing or unreadable
	 */
	private String readPtcli() {
		File wsconfig = new File(PTUtility.getWsconfigDir());
		File ptcliFile = new File(wsconfig, "ptcli.cfg");
		// A missing file returns null without logging; only a file that exists but cannot be read
		// is logged.
		if(!ptcliFile.exists()) {
			return null;
		}
		
		StringBuilder contents = new StringBuilder(1024);
		try {
			// Each line is trimmed before the comment test, so an indented "# x" is dropped as
			// well, while blank lines stay as bare newlines. Every kept line ends in "\n": the
			// lines "  a=1", "# x", "b=2" yield "a=1\nb=2\n".
			List<String> lines = FileUtils.readLines(ptcliFile, "UTF-8");
			for(String line : lines) {
				line = line.trim();
				// leave out the comments
				if(line.startsWith("#")) {
					continue;
				}
				contents.append(line).append("\n");
			}
			return contents.toString();
		} catch (IOException e) {
			log.error("Could not read 'ptcli.cfg' file. This must be located in your Change run area to properly start new sessions.");
			return null;
		}
		
	}

	private static Acc_TableEntry<Acc_String, Acc_String> newAccTableEntry(String k, String v) {
		return new Acc_TableEntry<Acc_String, Acc_String>(new Acc_String(k), new Acc_String(v));
	}
	
	/**
	 * Arguments alternate key, value. The assert only runs with assertions enabled; otherwise an
	 * odd count fails with ArrayIndexOutOfBoundsException on the last key. For example,
	 * ("A","1","B","2") gives the entries A=1 and B=2, and no arguments give an empty list.
	 */
	private static List<Acc_TableEntry<Acc_String, Acc_String>> newAccTableEntries(String... keyValues) {
		assert keyValues.length % 2 == 0;
		List<Acc_TableEntry<Acc_String, Acc_String>> entries = Generic.arrayList();
		for(int i=0; i<keyValues.length; i+=2) {
			entries.add(newAccTableEntry(keyValues[i], keyValues[i+1]));
		}
		return entries;
	}
	
	/**
	 * Issue the CSapi_initialize_data_with_env command.
	 * 
	 * @param sesh - IN - database to initialize.
	 * @param s_flag - flag passed to the command
	 * @return true if successful
	 */
	public boolean ccmReinitializeSessions(CmSession sesh, int s_flag) {
		AccentEnvelope request = new AccentEnvelope();
		try {
			// With no readable ptcli.cfg, the table goes out empty.
			List<Acc_TableEntry<Acc_String, Acc_String>> entries = newAccTableEntries();
			String ptcliFileContents = readPtcli();
			if( ptcliFileContents != null ) {
				entries.add(newAccTableEntry("PTCLI_CFG", ptcliFileContents));
			}
			
			AccStrStrTable entryTable = new AccStrStrTable();
			entryTable.setContents(entries);
			
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					new Acc_Integer(s_flag),
					entryTable
					});
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_initialize_data_with_env");
			PTCommandExecute(sesh, request);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 0: return true;
		default: return false;
		}
	}

	/**
	 * Issue the CSapi_ping_session command.
	 * 
	 * @return the return value of the ping command
	 * @throws CcmApiException
	 *             if the ping fails for any reason
	 */
	public String pingCmSession(CmSession sesh, String nm)
			throws CcmApiException {
		AccentEnvelope request = new AccentEnvelope();
		try {
			request.setAccentArguments(new RFC_Argument[] { new Acc_String(nm),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_ping_session");
			PTCommandExecute(sesh, request);
			// The return is passed back without checking the accent code. Any failure becomes a
			// CcmApiException with the fixed text "Session is inactive", and the original message
			// is dropped.
			return request.getAccentReturn();
		} catch (CcmApiException ce) {
			throw new CcmApiException("Session is inactive");
		} catch (Exception e) {
			throw new CcmApiException("Session is inactive");
		}
	}

	/**
	 * Returns true if given volume contains a problem with given problemId.
	 * 
	 * @param chgCtsDbName_IN -
	 *            database name to check for problem
	 * @return true if the problem exists
	 */
	public boolean ccmProblemExists(String chgCtsDbName_IN, String problemId_IN) {
		AccentEnvelope request = new AccentEnvelope();

		// A null or empty id is rejected before any server call.
		if (problemId_IN == null || problemId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0320"));
			return false;
		}

		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(uI.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("cr('" + problemId_IN + "')"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		// Code 3 means found; code 0 is not a success here and falls to default. Only codes 1 and
		// 4 record the code in ptError, so callers can tell a missing problem from an inaccessible
		// one.
		switch (request.getAccentCode()) {
		case 1:
			// problem does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0321"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// problem exists
			return true;
		case 4:
			// problem not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0322"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0323"));
			return false;
		}

	}

	/**
	 * Delete the specified problem report from the CM database.
	 * 
	 * @param chgCtsDbName_IN - database to delete the problem from
	 * @return true if successful delete, else false
	 */
	public boolean ccmProblemDelete(String chgCtsDbName_IN, String problemId_IN) {
		String ccmCvidId = "";

		if (problemId_IN == null || problemId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0324"));
			return false;
		}
		// get the CCM ID for this problem
		ccmCvidId = ccmGetCRAttributeValue(chgCtsDbName_IN, problemId_IN,
				"cvid");

		AccentEnvelope request = new AccentEnvelope();
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);

			// Process admins go ahead; anyone else needs project security enabled and project
			// admin rights on this problem. Refusals return false without setting ptError.
			if (uI.isCrProcessAdmin()) {
				// do nothing
			} else if (!PTUtility.getSystemData().isProjectSecurityEnabled()) {
				return false;
			} else if (CrProcessSecurity.isProjectAdmin(
					chgCtsDbName_IN, uI.getUser(), problemId_IN)) {
				// do nothing, continue with delete
			} else {
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(uI.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(problemId_IN), new Acc_Boolean(false) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_cr_delete");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 0:
			// Both the sync event and the delete event happen only after the server reports code
			// 0, and the sync event is saved first.
			saveSyncEvent(problemId_IN);

			// fire event so OR can pick it up.
			try {
				ServiceLocator.orEvents().fireDeleteEvent(Integer.parseInt(ccmCvidId));
			} catch (NumberFormatException nfe) {
				// do nothing, cvid is not numeric
			}

			return true;
		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0325"));
			return false;
		}
	}

	/**
	 * Returns true if given volume contains a task with given taskId.
	 * 
	 * @param chgCtsDbName_IN -
	 *            database name to check for task
	 * @return true if the task exists
	 */
	public boolean ccmTaskExists(String chgCtsDbName_IN, String ccmTaskId_IN) {
		AccentEnvelope request = new AccentEnvelope();
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0326"));
			return false;
		}
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			// The existence check sent below carries no read-security value. A user restricted by
			// read security is therefore refused up front, with the same message as the code 4
			// case.
			if (PTUtility.getCRProcessSecurity()
					.getProcessReadSecurityAttribute().length() > 0
					&& uI.getReadSecurityValue().length() > 0) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0328"));
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("task('" + ccmTaskId_IN + "')"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_nosec_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		// Same code mapping as ccmProblemExists: 3 is found, 1 missing, 4 not accessible.
		case 1:
			// task does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0327"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// task exists
			return true;
		case 4:
			// task not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0328"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0329"));
			return false;
		}
	}

	/**
	 * Delete the TASK (in CCM) for the given task id
	 * 
	 * @param chgCtsDbName_IN - database to delete the task from
	 * @return true if successful delete, else false
	 */
	public boolean ccmTaskDelete(String chgCtsDbName_IN, String ccmTaskId_IN) {
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0330"));
			return false;
		}
		AccentEnvelope request = new AccentEnvelope();
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			GroupSecurity ts = new GroupSecurity(uI, 1);
			// Writability is checked before the delete. Its error details go to a separate
			// PTError, so a refusal leaves ptError unchanged.
			if (!ts.isTaskWritable(ccmTaskId_IN, new PTError())) {
				return false;
			}
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(ccmTaskId_IN), new Acc_Boolean(false) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_task_delete");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 0:
			return true;
		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0331"));
			return false;
		}
	}

	/**
	 * Checks whether an object with the given cvid exists in CCM
	 * 
	 * @param chgCtsDbName_IN - database to check for the object
	 * @param ccmTaskId_IN - Id of object to check.
	 * @return true if the object exists, else false
	 */
	public boolean ccmObjectExists(String chgCtsDbName_IN, String ccmTaskId_IN) {
		// An empty relation is passed through to the read-security relation lookup.
		return ccmObjectExists(chgCtsDbName_IN, ccmTaskId_IN, "");
	}

	/**
	 * Checks whether an object with the given cvid exists in CCM
	 * 
	 * @param chgCtsDbName_IN - database to check for the object
	 * @param ccmTaskId_IN - Id of object to check.
	 * @param relation_IN the relation to apply to this check
	 * @return true if the object exists, else false
	 */
	public boolean ccmObjectExists(String chgCtsDbName_IN,
			String ccmTaskId_IN, String relation_IN) {
		AccentEnvelope request = new AccentEnvelope();
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0332"));
			return false;
		}
		if (PTUtility.getDebug()) {
			log.info("ccmObjectExists: Relation: "
					+ relation_IN + " Object: " + ccmTaskId_IN);
		}

		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			// Refused only when the process has a read-security attribute, the user has a
			// read-security value, and that value maps to a non-empty value for relation_IN.
			if (PTUtility.getCRProcessSecurity()
					.getProcessReadSecurityAttribute().length() > 0
					&& uI.getReadSecurityValue().length() > 0
					&& PTUtility
							.getCRProcessSecurity()
							.getProcReadSecRelationValue(
									uI.getReadSecurityValue(),
									relation_IN).length() > 0) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0334"));
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("cvid='" + ccmTaskId_IN + "'"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_nosec_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		// Same code mapping as ccmProblemExists: 3 is found, 1 missing, 4 not accessible.
		case 1:
			// object does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0333"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// object exists
			return true;
		case 4:
			// object not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0334"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0335"));
			return false;
		}
	}

}
