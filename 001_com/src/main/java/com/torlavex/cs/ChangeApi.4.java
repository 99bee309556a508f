package com.torlavex.cs;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

public class ChangeApi extends CcmApi {
	private static final Logger log = Logger.getLogger(ChangeApi.class);
	private PTError ptError;
    /**
     * Runs any pre-relation triggers for the attachment, then creates it,
     * either through the database cache path or through the UI file copy.
     */	
	public String setAttachment(String token, Hashtable<String, String> attributes, boolean write_to_file) throws CcmApiException 
	{ 
		//Attachments are like problem relationships for the purpose of trigger processing
		try {
			String relationName = (String) attributes.get("relation_name");
			String crId = (String) attributes.get("problem_number");
			CrProcessSecurity crprocess = PTUtility.getCRProcessSecurity();
			// Any failure here, trigger veto or otherwise, returns null before any attachment
			// object is created.
			if (crprocess.hasCreatePreRelationTriggers(relationName))
			{
				Trigger t = new Trigger();
				t.relationPreTrigger(token, 63, crId, "", relationName, true);
			}
		} catch (CcmApiException cae) {
			ptError.setGeneralError(cae.getMessage());
			return null;	
		} catch (Exception e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}
		
		// A system setting picks the path. The cache path copies the file into the database cache.
		// The other path streams it through a temp file on the UI side.
		if (PTUtility.getSystemData().getAttachmentUploadUseCachePath())
		{
			return createAttachmentViaCachePath(token, attributes);
		}
		else
		{
			return ccmCreateAttachment(token,attributes,write_to_file);
		}
		
	}
	/*
	 * Create attachment using drag and drop algorithm. In this algorithm
	 * the attachment file is copied directly into the db pool on the server
	 */
	private String createAttachmentViaCachePath (String token, Hashtable<String, String> attributes) throws CcmApiException {
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String relationName = (String) attributes.get("relation_name");
		String crId = (String) attributes.get("problem_number");				
		if (!this.isAttachmentAllowed(crId,relationName,userInfo)){
			return null;
		}

		CmSession cmSession = null;
		try {
			cmSession = userInfo.reserveMySession();
		} catch (SessionException sec) {
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);	
		}		

		String tempFileUniqueName = DbUtils.GetRandomFileName("_ATTACHMENT_NAME");			
		String fileName = null;
		File srcFile = null;
		boolean attachmentFileFound = false;
		try {
			fileName = (String) attributes.get("source");
			srcFile = resolveTempFile(fileName);
			if (srcFile == null) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
			// create an empty temp file that stands in as the attachment source
			PackageInstaller.WriteFile(PTUtility.getTempDir() + tempFileUniqueName, "");	
			// Set only after the placeholder exists, so the finally block deletes a temp file only
			// when one was written.
			attachmentFileFound = true;
			
			// This mutates the caller's table: "source" now names the placeholder, not the
			// uploaded file.
			attributes.put("source", tempFileUniqueName);			
			//make sure the attachment file size is set.
			if (!attributes.containsKey("attachment_size")) {
				attributes.put("attachment_size", Long.toString(srcFile.length()));
			}
						
			String response = createEmptyAttachment(userInfo,cmSession,attributes);
			
			if (response == null){
				return null;
			}
						
			String cvid,destPath;
			// The response may end with ";", which would break the JSON parse below.
			if (response.lastIndexOf(";") == (response.length() - 1)) {
			    // Truncate any trailing ";"
				response = response.substring(0,response.length() - 1);
			}
			
			try {
				JSONObject jsonObj = (JSONObject) JSONObject.parse(response);
			
				cvid = (String)jsonObj.get("cvid");
			
			    destPath = (String)jsonObj.get("cache_path");
			
			} catch (IOException ioe) {
				log.error("Empty attachment create method valid to return valid response.",ioe);
				return null;
			}
				
			File destFile = new File (destPath);
			try {
				IoUtils.copyFile(srcFile, destFile);
			} catch (IOException e) {
				log.error("Failed to copy attachment file.",e);
				ptError.setGeneralError ("Failed to copy attachment file to database cache");
				return null;			
			}			
						
			// The object already exists once initialize succeeds. If finalize fails, the CV is
			// deleted so that no attachment is left with a half-copied file.
			if (finalizeAttachmentCreate(userInfo,cmSession,cvid))
			{
				return cvid;
			} else {
				ccmCVDelete(userInfo.getToken(),cvid);
				return null;	
			}
			
		} finally {

			// Runs on every exit after the session is reserved, including the early null returns.
			userInfo.freeMySession();
			if (attachmentFileFound) {
				File tempFile = new File(PTUtility.getTempDir()+tempFileUniqueName);
				IoUtils.deleteFile(tempFile);			
			}			
			
		}
		
	}
	
	/**
	 * Maps a client-supplied name to a file under the temp directory. Returns null when the
	 * canonical path leaves that directory or cannot be resolved; callers treat null as "source
	 * not found".
	 */
	private static File resolveTempFile(String fileName) {
		File file = new File(PTUtility.getTempDir() + fileName);
		try {
			File baseDir = new File(PTUtility.getTempDir()).getCanonicalFile();
			// Path.startsWith compares whole name elements after canonicalising, so "../x" or a
			// sibling such as "/tmpfoo" under base "/tmp" falls outside and yields null.
			if (file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				return file;
			}
			log.warn("Attachment source is outside the temp directory: " + fileName);
		} catch (IOException e) {
			log.warn("Cannot resolve attachment source: " + fileName, e);
		}
		return null;
	}

	/**
	 * Returns the raw ACcent return text, which the caller parses as JSON with "cvid" and
	 * "cache_path". Returns null on any failure or on a nonzero code.
	 */
	private String createEmptyAttachment(UserInfo userInfo, CmSession cmSession, Hashtable<String, String> attributes) {
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false){
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
			return null;
		}
		try {
			accentEnvelope.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(accentEnvelope.getAccentInput())
			});
			accentEnvelope.setAccentModule("cs_cmds");
			accentEnvelope.setAccentFunction("CSapi_initialize_attachment");
			PTCommandExecute(cmSession, accentEnvelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}
		if (accentEnvelope.getAccentCode() == 0) {
			return accentEnvelope.getAccentReturn();
		} else {
			log.error("Error from ACcent: "+accentEnvelope.getAccentReturn());
			return null;
		}
	}
	
	/**
	 * True only when CSapi_finalize_attachment reports code 0. The cvid must be numeric, or
	 * parseInt throws and this returns false.
	 */
	private boolean finalizeAttachmentCreate(UserInfo userInfo, CmSession cmSession, String cvid) {
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try {
			accentEnvelope.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new CV(Integer.parseInt(cvid)),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
			});
			accentEnvelope.setAccentModule("cs_cmds");
			accentEnvelope.setAccentFunction("CSapi_finalize_attachment");
			PTCommandExecute(cmSession, accentEnvelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return false;
		}
		if (accentEnvelope.getAccentCode() == 0){
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Admins skip all checks. Other users must be able to show the CR, and its state's meta-state
	 * must not be "Closed", compared case-insensitively.
	 */
	private boolean isAttachmentAllowed(String crId, String relationName, UserInfo userInfo){
		if (userInfo.getRole().equals("Admin")){
			return true;
		}								
		// Check that we have access to the CR
		FormData formData = new FormData();			
		formData.addAttribute(new FormAttribute("cvid",false));
		formData.addAttribute(new FormAttribute("problem_number",crId,false));
		formData.addAttribute(new FormAttribute("crstatus",false));
		ChangeApi api4ds = new ChangeApi(this.ptError);
		// The show runs through a separate instance that shares this ptError, so its failure
		// message ends up in the same error object.
		boolean success = api4ds.ccmProblemShow(userInfo.getToken(), formData, false);
		
		if (!success)
		{
			log.debug("Failed to show problem for write security check. " + ptError.getMessage());
			return false;
		}
		
		//Check if CR is Open
		String state = formData.getAttribute("crstatus").getValue();					
		String metaState = PTUtility.getCRProcessSecurity().getStateMetaState(state);
		if (metaState.equalsIgnoreCase("Closed")){
			return false;					
		}		
		return true;
	}
	
	private String ccmCreateAttachment (String token, Hashtable attributes, boolean write_to_file) throws CcmApiException
	{
		String fileName = null;
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String cvid = null;
		
		fileName = (String) attributes.get("source");
		String relationName = (String) attributes.get("relation_name");
		if (!this.isAttachmentAllowed((String) attributes.get("problem_number"), relationName,userInfo)){
			return null;
		}
		if (fileName == null)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0266"));
			return null;		
		}		
		CmSession cmSession = null;
		try
		{
			cmSession = userInfo.reserveMySession();
		}
		catch (SessionException sec)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);			
		}
		try {
			int fileHandle;
	
			try {
				File sourceFile = resolveTempFile(fileName);
				if (sourceFile == null) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
					return null;
				}
				// Step 1: copy the source file to a temp file on the UI
				fileHandle = this.openTempFileOnUi(cmSession, userInfo, fileName, true);
				this.copyFileToUi(cmSession, userInfo, fileHandle, sourceFile, true);
			} catch (Exception e) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
	
			AccentEnvelope accentEnvelope = new AccentEnvelope();
			if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false)
			{
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
				return null;
			}
			
			try {
				// The order of arguments must match CSapi_create_attachment. The trailing flag is
				// true only for the "attachment" relation.
				accentEnvelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					(RFC_Argument) (Object) new Acc_Boolean(write_to_file),
					new Acc_String(accentEnvelope.getAccentInput()),
					(RFC_Argument) (Object) new Acc_Boolean(relationName.equals("attachment"))
				});
			    accentEnvelope.setAccentModule("cs_cmds");
			    accentEnvelope.setAccentFunction("CSapi_create_attachment");
			    PTCommandExecute(cmSession, accentEnvelope);
			} catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			} catch (Exception e) {
				log.warn(e.getMessage());
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
				return null;
			}
			
			// get the cvid
			if (accentEnvelope.getAccentCode() != 1) {
				try
				{
					cvid = PTUtility.getObjectProcessSecurity().GetCvid(accentEnvelope);
					if (cvid == null)
					{
						ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0158"));
						return null;
					}
					
				}
				catch (Exception e)
				{
					log.info("Cannot read input file: " + e.getMessage());
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
					return null;
				}
				
			}
			if (PTUtility.getDebug()) log.info("ccmCreateAttachment: " + accentEnvelope.getAccentReturn());
			// Only code 0 counts as success. Code 1 sets a generic error, and any other code
			// reports the ACcent return text.
			switch(accentEnvelope.getAccentCode()) {
				case 0: return cvid;
				case 1: ptError.setGeneralError();
				return null;
				default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
				return null;
			}
		} finally {
			userInfo.freeMySession();
		}
	}

	/**
	 * Same flow as ccmCreateAttachment, but calls CSapi_update_attachment without the relation
	 * flag and without the open/closed CR check.
	 */
	public String ccmUpdateAttachment (String token, Hashtable attributes, boolean write_to_file) throws CcmApiException
	{
		String fileName;
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String cvid = null;
		
		fileName = (String) attributes.get("source");
		if (fileName == null)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0266"));
			return null;		
		}		
		CmSession cmSession = null;
		int fileHandle;
		try
		{
			cmSession = userInfo.reserveMySession();
		}
		catch (SessionException sec)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);			
		}
		try {
			try {
				File sourceFile = resolveTempFile(fileName);
				if (sourceFile == null) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
					return null;
				}
				// Step 1: copy the source file to a temp file on the UI
				fileHandle = this.openTempFileOnUi(cmSession, userInfo, fileName, true);
				this.copyFileToUi(cmSession, userInfo, fileHandle, sourceFile, true);
			} catch (Exception e) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
		
			AccentEnvelope accentEnvelope = new AccentEnvelope();
			if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false){
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
				return null;
			}
			
			try {
				// The order of arguments must match CSapi_update_attachment.
				accentEnvelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					(RFC_Argument) (Object) new Acc_Boolean(write_to_file),
					new Acc_String(accentEnvelope.getAccentInput())
				});
			    accentEnvelope.setAccentModule("cs_cmds");
			    accentEnvelope.setAccentFunction("CSapi_update_attachment");
			    PTCommandExecute(cmSession, accentEnvelope);
			} catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			} catch (Exception e) {
				log.warn(e.getMessage());
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
				return null;
			}
			
			// get the cvid
			if (accentEnvelope.getAccentCode() != 1) {
				try{
					cvid = PTUtility.getObjectProcessSecurity().GetCvid(accentEnvelope);
					if (cvid == null){
						ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0158"));
						return null;
					}
				}catch (Exception e){
					log.info("Cannot read input file: " + e.getMessage());
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0269"));
					return null;
				}
			}
			if (PTUtility.getDebug()) log.info("ccmUpdateAttachment: " + accentEnvelope.getAccentReturn());
			switch(accentEnvelope.getAccentCode()) {
				case 0: return cvid;
				case 1: ptError.setGeneralError();
				return null;
				default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
				return null;
			}
			
		} finally {
			userInfo.freeMySession();
		}
	}
	
	/**
	 * Runs after the CR exists. Every exception is caught here, so a failure to link or create
	 * objects never undoes or fails the submit.
	 */
	private void doExternalObjectCreate (String token, String problemNumber, FormData formData)
	{
		try
		{
			String createMiscObject = null;
			String miscObjectRelation = null;
			String memberCrs = null;
			String memberRelation = null;
			if (formData.getAttribute("_CREATE_MISC_OBJECT") != null)
				createMiscObject = formData.getAttribute("_CREATE_MISC_OBJECT").getValue();
			if (formData.getAttribute("_MISC_OBJECT_RELATION") != null)
				miscObjectRelation = formData.getAttribute("_MISC_OBJECT_RELATION").getValue();
			if (formData.getAttribute("_MEMBER_CRS") != null)
				memberCrs = formData.getAttribute("_MEMBER_CRS").getValue();
			if (formData.getAttribute("_MEMBER_CR_RELATION") != null)
				memberRelation = formData.getAttribute("_MEMBER_CR_RELATION").getValue();
			if (memberCrs != null && memberRelation != null)
			{
				// The member CR list is split on the system delimiter. CRs that do not exist are
				// skipped silently.
				Vector vec = PTUtility.parseValues(memberCrs, PTUtility.getSystemData().GetDelimiter());
				RelationApi relationApi = new RelationApi(this.ptError);
				String ret = null;
				// "NONE" suppresses relation creation even when member CRs are given.
				if (memberRelation.equals("NONE")){
					if (PTUtility.getDebug()) log.info("CRCHG0739W Relationship creation omitted.");
				}else{
					for (int i = 0; i < vec.size(); ++i)
					{
						if (this.ccmProblemExists(token, (String)vec.elementAt(i)))
						{
							ret = relationApi.ccmCreateProblemProblemRelation(token, memberRelation, problemNumber, (String)vec.elementAt(i), true, false);
							if (PTUtility.getDebug() && ret != null && ret.length() > 0)
								log.info( ret);
						}
					}
				}
			}
			if (createMiscObject != null) // Create a miscellaneous object if requested					 
	    	{
				try
				{
					Vector vec = PTUtility.parseValues(createMiscObject, PTUtility.getSystemData().GetDelimiter());
					RelationApi relationApi = new RelationApi(ptError);
					String ret = null;
					for (int i = 0; i < vec.size(); ++i)							
					{
						ret = relationApi.ccmCreateMiscObject(token, (String)vec.elementAt(i));
						// Checks the shared ptError after each create. A fatal error skips the
						// cvid parsing and the relation for that entry only.
						if (this.ptError.isFatalError())
						{
							log.info("Failed to create misc object");
							continue;
						}
						if (ret != null && ret.length() > 0)
						{
							if (PTUtility.getDebug()) log.info("Create misc object: " + ret);
							int startIdx = ret.indexOf("<csapi_cvid>");
							if (startIdx < 0) continue;
							// 12 is the length of "<csapi_cvid>". For
							// "<csapi_cvid>42</csapi_cvid>", the substring runs from index 12 to
							// 14 and gives "42".
							startIdx += 12;
							int endIdx = ret.indexOf("</csapi_cvid>");
							if (endIdx <= 0) continue;
							String cvidOfCreatedObject = ret.substring(startIdx, endIdx);
							if (PTUtility.getDebug()) log.info("Create misc object cvid: " + cvidOfCreatedObject);
							if (cvidOfCreatedObject.length() > 0)
							{
								if (PTUtility.getDebug()) log.info("Created misc object: " + cvidOfCreatedObject + ".");
								if (miscObjectRelation != null)
								{
									ret = relationApi.ccmCreateProblemObjectRelation(token, miscObjectRelation, problemNumber, cvidOfCreatedObject, true, false);
									if (this.ptError.isFatalError())
									{
										log.info("Failed to create misc object relation");
										continue;
									}
									if (PTUtility.getDebug() && ret != null && ret.length() > 0)
										log.info(ret);
								}
							}
						}
					}
				}catch(Exception e){							
					log.error("Failed to create misc object",e);
				}
	    	}
		}
		catch(Exception e)
		{
			log.info("Failed to create objects");
			log.warn(e.getMessage());
		}
	}
	
	/* Submits a new change request and runs its submit triggers */
    public String ccmSubmitProblem (String token, FormData formData)
	{
		CrProcessSecurity crprocess = PTUtility.getCRProcessSecurity();
		AccentEnvelope accentEnvelope = new AccentEnvelope();
    	String cvid = null;
    	formData.trim();
		// The marker is present only while SetData builds the ACcent input. It is removed right
		// after, so the triggers and object creation below never see it.
		formData.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));
		if (CrProcessSecurity.SetData(accentEnvelope, formData, true, this.ptError) == false)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0270"));
			return null;
		}
		formData.removeAttribute("_SKIP_ACCENT_TRELATIONS");
		String state = formData.getAttribute("crstatus").getValue();
		try 
		{
			// "START_HERE" is the from-state for a brand-new CR.
			if (crprocess.hasPreTransitionTriggers("START_HERE", state))
			{
				Trigger t = new Trigger();
				t.SubmitPreTrigger(token, "START_HERE", state, formData);
			}
		} 
		catch (TriggerException cae)
		{
			ptError.setGeneralError(cae.getMessage());
			return null;	
		}
		catch (Exception e)
		{
			log.info("Failed to execute trigger operation");
		}
		try
	    {
			CcmApi api = new CcmApi();	
			UserInfo userInfo = api.GetActiveUserInfo(token);
			// With project security on, the call goes to CSapi_create_cr_dynamic_sec, which takes
			// two extra arguments: the user's assigned projects and their global privileges.
			if(PTUtility.getSystemData().isProjectSecurityEnabled()){
				PrivilegeProvider service = ServiceLocator.privilegeProvider();
				List<String> globalPrivileges = service.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
				List<String> assignedProjects = service.getUsersAssignedProjects(userInfo.getUser());
		
				accentEnvelope.setAccentArguments(new RFC_Argument[] 
					{
						new Acc_String(userInfo.getUser()),
					    new Acc_String(userInfo.getReadSecurityValue()),
					    new Acc_String(getProjectSecurityModeString()),
					    new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					    new Acc_String(accentEnvelope.getAccentInput()),
					    new AccAssignedProjectArr(assignedProjects),
					    new Acc_StringArray(globalPrivileges.toArray(new String[globalPrivileges.size()])),
					}	);
					
				accentEnvelope.setAccentModule("cs_cmds");
				accentEnvelope.setAccentFunction("CSapi_create_cr_dynamic_sec");
				
			
			} else {			
				
				accentEnvelope.setAccentArguments(new RFC_Argument[] 
						{
							new Acc_String(userInfo.getUser()),
						    new Acc_String(userInfo.getReadSecurityValue()),
						    new Acc_String(getProjectSecurityModeString()),
						    new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						    new Acc_String(accentEnvelope.getAccentInput()),
						}	);
						
					accentEnvelope.setAccentModule("cs_cmds");
					accentEnvelope.setAccentFunction("CSapi_create_cr");			
			}
			
		    PTCommandExecute(token, accentEnvelope);
	    }
	    catch (CcmApiException e)
	    {
	    	ptError.setGeneralError(e.getMessage());
	    	return null;
	    }
	    catch(Exception e)
	    {
    		log.warn(e.getMessage());
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
                return null;
	    }
	    	
	    // Code 1 fails. Codes 0 and 2 both succeed, and 2 also carries info text. Any other code
	    // fails with the return text.
	    switch (accentEnvelope.getAccentCode())
	    {
	    	case 1: ptError.setGeneralError(accentEnvelope.getAccentReturn());
	    		break;
	    	case 0: 
	    	case 2: 
	        {
	    		// info messages
	    		if(accentEnvelope.getAccentCode() == 2) log.info(accentEnvelope.getAccentReturn());
	            // success
	            
	            cvid = accentEnvelope.getAccentOutput();
				try
				{
					if (crprocess.hasPostTransitionTriggers("START_HERE", state, formData.toAttrList()))
					{
						Trigger t = new Trigger();
						t.SubmitPostTrigger(token, "START_HERE", state, cvid, formData);
					}
			    	ServiceLocator.generalTriggerService().transitionTrigger(token, "START_HERE", state, cvid, formData);
				}
				catch(TriggerFileException te)
				{
					// A post-trigger failure still returns the cvid, with a message instead of an
					// error. It also skips related-object creation.
					log.warn("Post-submit trigger failed for CR " + cvid + ". " + te.getFileName() + ": " + te.getMessage());
					this.ptError.setMessage(PTUtility.getStringProvider().getResourceString("submittedCrXPostTransitionFailed", cvid));
					return cvid;
				}
				catch(TriggerException e)
				{
					log.warn("Post-submit trigger failed for CR " + cvid + ". " + e.getMessage());
					this.ptError.setMessage(PTUtility.getStringProvider().getResourceString("submittedCrXPostTransitionFailed", cvid));
					return cvid;
				}
				finally
				{
					// Runs whether the post triggers succeed or throw, so a sync event is saved
					// for every created CR.
					this.saveSyncEvent(cvid);		            
				}
				          
	            // Create related objects if requested					 
		    	this.doExternalObjectCreate(token, cvid, formData);
	            break;
	     }
	    	
	     default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
	    		 break;
	    }
	    
	    // Null on any failure path. On success it is the cvid taken from the ACcent output.
	    return cvid;	
	}
}
