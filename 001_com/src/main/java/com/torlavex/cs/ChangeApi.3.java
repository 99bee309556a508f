package com.torlavex.cs;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Binary;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Each method builds an AccentEnvelope request for a cs_cmds function, runs it, and reads
 * getAccentCode, where 0 means success. Errors are reported through ptError.
 */
public class ChangeApi extends CcmApi {

	private static final Logger log = Logger.getLogger(ChangeApi.class);

	private PTError ptError;

	/**
	 * Returns the named attribute of the problem, "" if the reply has no such attribute, or null
	 * on failure with ptError set. The attribute is written with an empty value to ask the server
	 * to fill it in.
	 */
	public String ccmGetCRAttributeValue(String hSession, String sIdProblem, String sAttribName) {

		AccentEnvelope env = new AccentEnvelope();
		try {

			env.writeBProblemTagLine();
			env.setName("problem_number");
			env.setValue(sIdProblem);
			env.writeLine();
			env.setName(sAttribName);
			env.setValue("");
			env.writeLine();
			env.writeEProblemTagLine();
		} catch (Exception ex) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			// With project security on, the user's assigned projects and global privileges are
			// passed as well, and the dynamic-security variant is called.
			if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
				PrivilegeProvider pp =  ServiceLocator.privilegeProvider();
				List vGlobal = pp.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
				List projects = pp.getUsersAssignedProjects(userInfo.getUser());
				env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
						new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_Boolean(false),
						new Acc_String(env.getAccentInput()), new AccAssignedProjectArr(projects),
						new Acc_StringArray((String[]) vGlobal.toArray(new String[vGlobal.size()])) });
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_get_cr_info_dynamic_sec");
			} else {

				env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
						new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_Boolean(false),
						new Acc_String(env.getAccentInput()) });
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_get_cr_info");
			}

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}

		String value = "";

		// Code 0 means the reply holds problem data; 1 and any other code get different error
		// texts.
		switch (env.getAccentCode()) {

		case 0:
			try {
				String sLabel = null;
				while (env.parseProblems()) {
					while (env.getData()) {
						sLabel = env.getName();
						if (sLabel.equals(sAttribName)) {
							value = env.getValue();
							// This break leaves only the inner getData loop; parseProblems keeps
							// going, so if several problem blocks match, the last one wins.
							break;
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
				return null;
			}
			break;

		case 1:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
			return null;

		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
			return null;
		}

		return value;

	}

	/**
	 * The task counterpart of ccmGetCRAttributeValue, with the same return rules, but without the
	 * project security branch.
	 */
	public String ccmGetTaskAttributeValue(String hSession, String sIdTask, String sAttribName) {

		AccentEnvelope env = new AccentEnvelope();
		try {

			env.writeBTaskTagLine();
			env.setName("task_number");
			env.setValue(sIdTask);
			env.writeLine();
			env.setName(sAttribName);
			env.setValue("");
			env.writeLine();
			env.writeETaskTagLine();
		} catch (Exception ex) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_String(env.getAccentInput()) });
			env.setAccentModule("cs_cmds");
			env.setAccentFunction("CSapi_get_task_info");

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}

		String value = "";

		switch (env.getAccentCode()) {

		case 0:
			try {
				String sLabel = null;
				while (env.parseTasks()) {
					while (env.getData()) {
						sLabel = env.getName();
						if (sLabel.equals(sAttribName)) {
							value = env.getValue();
							// As in the CR lookup, the break leaves only the inner loop, so a
							// later matching task block overrides an earlier one.
							break;
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
				return null;
			}
			break;

		case 1:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
			return null;

		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0258"));
			return null;
		}

		return value;

	}

	/**
	 * The configuration picks the download path; the cache path can still fall back to the RPC
	 * copy.
	 */
	public CachedDownload getAttachment(UserInfo userInfo, String cvid) throws CcmApiException {
		if (PTUtility.getSystemData().getAttachmentDownloadUseCachePath()) {
			return getAttachmentViaCachePath(userInfo, cvid);
		}
		return getAttachmentViaRpcCopy(userInfo, cvid);
	}

	
	/**
	 * Asks the server for the path of a cached copy instead of transferring the content. It falls
	 * back to the RPC copy when the reply lacks a name or path, or when that path does not exist
	 * locally.
	 */
	private CachedDownload getAttachmentViaCachePath(UserInfo userInfo, String cvid) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();

		env.writeBObjectTagLine();
		env.setName("cvid");
		env.setValue(cvid);
		env.writeLine();
		env.setName("object_web_type");
		env.setValue("");
		env.writeLine();
		env.setName("attachment_name");
		env.setValue("");
		env.writeLine();
		env.setName("useCachePath");
		env.setValue("true");
		env.writeLine();
		env.setName("cachePath");
		env.setValue("");
		env.writeLine();
		env.writeEObjectTagLine();

		CmSession session;
		try {
			session = userInfo.reserveMySession();
		} catch (SessionException e1) {
			this.ptError.setGeneralError(e1.getMessage());
			throw new CcmApiException(e1);
		}

		env.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(env.getAccentInput()) });

		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_get_info_object");

		try {
			this.PTCommandExecute(session, env);
		} finally {
			// The session is freed before the reply is parsed, because the fallback to
			// getAttachmentViaRpcCopy reserves it again.
			userInfo.freeMySession();
		}

		switch (env.getAccentCode()) {
		case 0:
			String attachmentName = null;
			String objectType = null;
			String cachedFilePath = null;
			try {
				while (env.parseObjects()) {
					while (env.getData()) {
						if (env.getName().equals("attachment_name")) {
							attachmentName = env.getValue();
						}
						if (env.getName().equals("object_web_type")) {
							objectType = env.getValue();
						}
						if (env.getName().equals("cachePath")) {
							cachedFilePath = env.getValue();
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0262"));
				return null;
			}

			if (attachmentName == null || cachedFilePath == null) {
				log.error("Unable to determine file name or cache path for attachment download, resorting to standard download method.");
				return getAttachmentViaRpcCopy(userInfo, cvid);
			}
			// The reply may omit object_web_type, so LF is used as the default.
			if (objectType == null) {
				// Default object web type.
				objectType = "LF"; //$NON-NLS-1$
			}

			File cachedFile = new File(cachedFilePath);
			if (cachedFile.exists()) {
				return new CachedDownload(attachmentName, objectType, cachedFile, true);
			}
			// If reading from the cache folder fails, resort to the standard
			// method
			log.error("Attachment cannot be read from cache path at '"
					+ cachedFilePath + "', resorting to standard download method.");
			return getAttachmentViaRpcCopy(userInfo, cvid);

		case 1:
			// Code 1 returns null without setting ptError; any other nonzero code records the
			// server's return text.
			return null;
		default:
			ptError.setGeneralError(env.getAccentReturn());
			return null;
		}
	}


	/**
	 * Has the server write the attachment to a descriptor, then copies it into a randomly named
	 * file in the temp dir. The session stays reserved for the whole exchange.
	 */
	private CachedDownload getAttachmentViaRpcCopy(UserInfo userInfo, String cvid) throws CcmApiException {
		AccentEnvelope env  = new AccentEnvelope();
		// Random naming to avoid file name clashes
		String fileName = DbUtils.GetRandomFileName("ATTACHMENT_");

		env.writeBObjectTagLine();
		env.setName("cvid");
		env.setValue(cvid);
		env.writeLine();
		env.setName("attachment_name");
		env.setValue("");
		env.writeLine();
		env.setName("source");
		env.setValue(fileName);
		env.writeLine();
		env.setName("object_web_type");
		env.setValue("");
		env.writeLine();
		env.writeEObjectTagLine();

		CmSession session;
		try {
			session = userInfo.reserveMySession();
		} catch (SessionException e1) {
			this.ptError.setGeneralError(e1.getMessage());
			throw new CcmApiException(e1);
		}

		env.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(env.getAccentInput()) });

		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_get_info_object");

		try {

			this.PTCommandExecute(session, env);

			switch (env.getAccentCode()) {

			case 0:
				int fd = env.getAccentFile();

				File attachmentFile = new File(PTUtility.getTempDir(), fileName);

				String attachmentName = null;
				String objectType = null;
				// The copy runs while the session is still reserved; it is freed only in the
				// finally below, after the reply has been parsed.
				copyFileFromUi(session, userInfo, fd, attachmentFile, true);

				try {
					while (env.parseObjects()) {
						while (env.getData()) {
							if (env.getName().equals("attachment_name")) {
								attachmentName = env.getValue();
							}
							if (env.getName().equals("object_web_type")) {
								objectType = env.getValue();
							}
						}
					}
				} catch (IOException ex) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0262"));
					return null;
				}

				// If the reply omits the name, the generated temp file name is used instead.
				if (attachmentName == null) {
					attachmentName = fileName;
				}
				if (objectType == null) {
					// Default object web type.
					objectType = "LF"; //$NON-NLS-1$
				}

				return new CachedDownload(attachmentName, objectType, attachmentFile, false);

			case 1:
				return null;
			default:
				ptError.setGeneralError(env.getAccentReturn());
				return null;
			}
		} finally {
			userInfo.freeMySession();
		}
	}


	public boolean validateToken(String hSession, String token, String tokenValue) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();
		
		CcmApi api = new CcmApi();
		UserInfo userInfo = api.GetActiveUserInfo(hSession);

		RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0), 
				new Acc_String(token), new Acc_String(tokenValue) };

		env.setAccentArguments(vArgs);
		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_validate_token");

		try {
			PTCommandExecute(hSession, env);
		} catch (SessionException e1) {
			throw new CcmApiException(e1);
		}

		// Any code of zero or below counts as success; the verdict is carried in the binary flag
		// of the reply.
		if (env.getAccentCode() <= 0)
			return env.getAccentIsBinary();
		else {
			ptError.setGeneralError(env.getAccentReturn());
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0264"));
		}
	}

	public int openTempFileOnUi(CmSession hSession, UserInfo info, String tmpName, boolean isBinary) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();
		env.setAccentArguments(new RFC_Argument[] { new Acc_String(info.getUser()),
				new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_Boolean(isBinary), new Acc_String(tmpName)

		});
		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_open_temp_file");

		try {
			PTCommandExecute(hSession, env);
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0265"));
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0265"));
		}

		// The returned descriptor is the fd that copyFileToUi writes into.
		if (env.getAccentCode() <= 0)
			return env.getAccentFile();
		else {
			ptError.setGeneralError(env.getAccentReturn());
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0265"));
		}

	}

	/**
	 * Streams a local file to the descriptor fd, one CSapi_write_file_* call per chunk of up to
	 * 4096 units, reusing the same env and argument array. Slot 4 holds the chunk. A server error
	 * (code > 0) ends the copy early without an exception; other failures become
	 * ChangeRuntimeException.
	 */
	public void copyFileToUi(CmSession hSession, UserInfo info, int fd, File file, boolean isBinary) {

		if (isBinary) {
			InputStream inputStream = null;

			try {

				inputStream = new FileInputStream(file);
				AccentEnvelope env  = new AccentEnvelope();
				RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(info.getUser()),
						new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						new Acc_Integer(fd), new Acc_Binary(new byte[] {}), new Acc_String(file.getPath()) };

				env.setAccentArguments(vArgs);
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_write_file_bin");

				byte rawBuffer[] = new byte[4096];
				int count;
				while ((count = inputStream.read(rawBuffer)) >= 0) {

					// A short read is copied into an exact-size array so the stale tail of
					// rawBuffer from the previous chunk is not sent. For example, a 10000-byte
					// file goes out as 4096, 4096 and 1808 bytes, then an empty chunk.
					if (count != rawBuffer.length) {
						byte outBuffer[] = new byte[count];
						for (int i = 0; i < count; ++i)
							outBuffer[i] = rawBuffer[i];
						if (PTUtility.getDebug())
							log.info("Write Size: " + outBuffer.length);
						vArgs[4] = new Acc_Binary(outBuffer);
					} else {
						if (PTUtility.getDebug())
							log.info("Write Size: " + rawBuffer.length);
						vArgs[4] = new Acc_Binary(rawBuffer);
					}

					PTCommandExecute(hSession, env);
					// After a failed write, one more call is made and the method returns normally,
					// so callers cannot tell a partial copy from a full one.
					if (env.getAccentCode() > 0) {
						// On a write error the last argument is emptied before the final call
						vArgs[5] = new Acc_Binary(new byte[] {});
						PTCommandExecute(hSession, env);
						return;
					}
				}
				// An empty chunk after the last read marks the end of the file, so this call must
				// stay after the loop.
				vArgs[4] = new Acc_Binary(new byte[] {});
				PTCommandExecute(hSession, env);

			} catch (Exception ex) {
				throw new ChangeRuntimeException(ex);
			} finally {
				IoUtils.closeQuietly(inputStream);
			}
		} else {
			// ascii file
			BufferedReader reader = null;
			try {
				FileInputStream inputStream = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				AccentEnvelope env  = new AccentEnvelope();
				RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(info.getUser()),
						new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						new Acc_Integer(fd), new Acc_String(""), new Acc_String(file.getPath()) };

				env.setAccentArguments(vArgs);
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_write_file_ascii");

				char rawBuffer[] = new char[4096];
				int count;
				// Chunks here count characters decoded as UTF-8, not bytes, so a chunk can carry
				// more than 4096 bytes.
				while ((count = reader.read(rawBuffer, 0, rawBuffer.length)) >= 0) {

					if (count != rawBuffer.length) {
						String str = new String(rawBuffer, 0, count);
						if (PTUtility.getDebug())
							log.info("Write Size: " + str.length());
						vArgs[4] = new Acc_String(str);
					} else {
						String str = new String(rawBuffer);
						if (PTUtility.getDebug())
							log.info("Write Size: " + str.length());
						vArgs[4] = new Acc_String(str);
					}

					PTCommandExecute(hSession, env);
					if (env.getAccentCode() > 0) {
						// On a write error the last argument is emptied before the final call
						vArgs[5] = new Acc_String("");
						PTCommandExecute(hSession, env);
						return;
					}
				}
				vArgs[4] = new Acc_String("");
				PTCommandExecute(hSession, env);

			} catch (Exception ex) {
				throw new ChangeRuntimeException(ex);
			} finally {
				IoUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Returns a message on success or server failure, the exception text if the delete call
	 * throws, and null on trigger-related errors.
	 */
	public String ccmDeleteAttachment(String hSession, int iIdCR, int iIdAttach, String sLW) {

		AccentEnvelope env  = new AccentEnvelope();

		try {
			// If the pre-trigger or its lookup throws, the method returns null and the delete is
			// never attempted.
			if (PTUtility.getCRProcessSecurity().hasDeletePreRelationTriggers(sLW)) {
				FormData data = new FormData();
				data.addAttribute(new FormAttribute("problem_number", false));
				data.addAttribute(new FormAttribute("cvid", String.valueOf(iIdCR), false));
				// A failed lookup is only logged; the delete still goes ahead without the
				// pre-trigger.
				if (this.ccmObjectShow(hSession, data) == false) {
					log.error("Failed to look up the problem number using the problem's cvid.");
				} else {
					String problemNumber = data.getAttribute("problem_number").getValue();
					Trigger trigger = new Trigger();
					trigger.relationPreTrigger(hSession, 63, problemNumber, String.valueOf(iIdAttach), sLW, false);
				}
			}

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(iIdCR), new Acc_Integer(iIdAttach), new Acc_String(sLW),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0), });
			env.setAccentModule("cs_cmds");
			env.setAccentFunction("CSapi_delete_attachment");

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return e1.getMessage();
		} catch (SessionException e1) {
			ptError.setGeneralError(e1.getMessage());
			return e1.getMessage();
		}

		String messageText;
		switch (env.getAccentCode()) {
		case 0:
			ptError.ClearError();
			messageText = PTUtility.getSystemData().getResourceString("attachmentDeleteSucceeded");
			try{
				// Post triggers run only after a successful delete. A CcmApiException here returns
				// null even though the attachment is already gone, while any other exception is
				// only logged and the success text is returned.
				if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(sLW) || PTUtility.getSystemData().getGeneralCrTrigger().length() != 0) {
					Trigger trigger = new Trigger();
					String desClvid = String.valueOf(iIdAttach);
					FormData data = new FormData();
					data.addAttribute(new FormAttribute("problem_number", false));
					data.addAttribute(new FormAttribute("cvid", String.valueOf(iIdCR), false));
					if (this.ccmObjectShow(hSession, data) == false) {
						log.error("Failed to execute attachment relation delete trigger operation. Failed to look up the problem number using the problem's cvid.");
					} else {
						String problemNumber = data.getAttribute("problem_number").getValue();
						ServiceLocator.generalTriggerService().relationTrigger(hSession, 63, problemNumber, desClvid, sLW, false);
						trigger.RelationPostTrigger(hSession, 63, problemNumber, desClvid, sLW, false);
					}
				}
			}catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}catch(Exception e){
				log.info("Failed to execute trigger operation"); 
			}
			return messageText;
		// Code 1 falls through to default, so every nonzero code yields the same failure text.
		case 1:
		default:
			messageText = PTUtility.getSystemData().getResourceString("attachmentDeleteFailed") + ' '
					+ env.getAccentReturn();
			ptError.setGeneralError(messageText);
			return messageText;
		}
	}
}
