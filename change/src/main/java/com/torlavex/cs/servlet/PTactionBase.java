/*
 * Carries out change-request (CR), task and relation actions for a servlet, including submits,
 * e-mail submits, modifies, transitions, deletes, downloads and electronic signatures.
 * Public-facing wrappers such as SubmitAction, ModifyAction and TransitionAction call a do_
 * worker. The worker reads RequestParameters, picks a branch from ACTION_FLAG, builds FormData
 * through the process-security helpers and calls ChangeApi, RelationApi or a service from
 * ServiceLocator. Workers return message text, or null after writing the reason into the caller's
 * PTError. The wrappers then add a generic failure message or render the text into a status
 * template. Slow bulk modifies run on the instance's thread pool and are tracked in RequestTracker
 * under a long_request_id.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ObjectDownloadService;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.TransitionService;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.InvalidTransitionException;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.request.CanceledException;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.request.ValueException;
import com.torlavex.cs.request.ValueRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.PTRemote;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * The protected methods return rendered HTML or message text, or null with the failure recorded in
 * the PTError passed in. Template rendering goes through the loadTemplate overloads inherited from
 * ServletBase.
 */
public class PTactionBase extends ServletBase 
{

	private static final long serialVersionUID = 5616967438797469918L;

    /**
     * One logger shared by all instances; the nested background task in ModifyActionAsync also
     * logs through it.
     */
    private final static Logger log = Logger.getLogger(PTactionBase.class);
    
    /**
     * A cached pool creates threads on demand and reuses idle ones. In this class only
     * ModifyActionAsync submits work to it, one task per bulk modify request.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    
    
	/**
	 * Validates the request, has ESignatureMgr build a signature from XML_CONTENT, generic_data
	 * and token, then renders the template named by TEMPLATE_FLAG for the role. Returns the
	 * rendered page, or null with the reason in error.
	 */
	protected String GenerateElectronicSignature(RequestParameters m_xml,PTError error)
	{
		String templateFlag;
		String role;
		String token;
		String user;
		String database;
		String genericData;
		String xmlContent;
		ESignatureMgr ESignMgr;
		Hashtable m_Parameters;
		
		templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
		role = m_xml.getParameter("role");
		token = m_xml.getParameter("token");
		database = m_xml.getParameter("database");
		user = m_xml.getParameter("user");
		genericData = m_xml.getParameter("generic_data");
		xmlContent = m_xml.getParameter("XML_CONTENT");
        // Validate the incoming parms
		if (user == null || user.length() == 0)
		{
            // Invalid User name
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0142", "user"));
            return null;
		}
		if (genericData == null || genericData.length() == 0 )
		{
            // Invalid genericData
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0142", "generic_data"));
            return null;
		}
		if (xmlContent == null || xmlContent.length() == 0 )
		{
            // Invalid XML content
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0142", "XML_CONTENT"));
            return null;
		}
		// The manager is built on the caller's error, so failures it records without throwing show
		// up in the fatal check further down.
		ESignMgr = new ESignatureMgr(error);

		
		try
		{
			// load the ESignature data
			ESignMgr.LoadESignature(XmlMgrBase.GetXMLVersion() + xmlContent);
			// generate the ESignatureValue
			ESignMgr.generateESignature(genericData,token);
		}
		catch (Exception e)
		{
			// something went wrong
            error.setGeneralError(e.getMessage());
            return null;

		}
		// check for error condition
		if (error.isFatalError())
		{
			// Fatal Error
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0144"));
            return null;
		}
		// A missing TEMPLATE_FLAG falls back to the LineStatus template.
		if (templateFlag == null) {
			templateFlag = "LineStatus";
		}
        // Success - Clear Error
        error.ClearError();	
        // Load the template file specified
		m_Parameters = new Hashtable();
		// ERROR_STATE carries resource java0145 and ACTION_STATUS_VALUE is "true" on this success
		// path. Hashtable rejects null values, so role, token and database must be present in the
		// request.
		String errorMessage = PTUtility.getSystemData().getResourceString("java0145");
        m_Parameters.put("role", role);
        m_Parameters.put("token", token);
        m_Parameters.put("database", database);
        m_Parameters.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
        m_Parameters.put("user", user);
        // The manager object itself, not a string, is stored under E_SIGNATURE_VALUE.
        m_Parameters.put("E_SIGNATURE_VALUE", ESignMgr);
        m_Parameters.put("ERROR_STATE", errorMessage);
        m_Parameters.put("ACTION_STATUS_VALUE", "true");
        
        // The template file is chosen by both the flag and the role.
        String templateFile = PTUtility.getSystemData().getTemplateFile(templateFlag,role);
        
        return loadTemplate(m_Parameters,templateFile,error);
	}


	// Submits a CR for e-mail delivery; only the remote CR submit action (86) is handled.
	protected String do_RemoteSubmit(RequestParameters m_xml,PTError error)
	{
		FormData FormDataBlock;
		String m_Database;
		int action;
		String status = "";
		String attachmentLocation;
		PTRemote AttachRemoteCR;
		
        // ACTION_FLAG is mapped to an action id. Any id other than the remote CR submit ends in
        // the default branch with java0149.
        action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));

		switch(action)
		{
		case PTUtility.id_RemoteSubmitProblem:
			m_Database = m_xml.getParameter("database");
			// database is required because it is the root of the attachment folder built below.
			if (m_Database == null || m_Database.length() == 0)
			{
	            error.appendMessage(PTUtility.getSystemData(
	                    ).getResourceString("java0147", m_Database));
	            error.setGeneralError();
	            return null;
			}
			// Example: database "/srv/db" with a separator of "/" gives "/srv/db/pt/". This folder
			// is handed to ccmSubmitProblem along with the form.
			attachmentLocation = m_Database + PTUtility.File_Separator + "pt" + PTUtility.File_Separator;
			status = "";
			AttachRemoteCR = new PTRemote(error); 
			// if there is an error, then we will be returned a null value.
			FormDataBlock = PTUtility.getCRProcessSecurity().getEmailSubmitSecurity(m_xml,error);
			// The e-mail submit security records failures in error. A fatal state stops here
			// before PTRemote submits anything.
			if (error.isFatalError())
			{
				// Fatal Error
	            error.appendMessage(PTUtility.getSystemData(
	                    ).getResourceString("java0146"));
	            error.setGeneralError();
	            return null;
			}
			
			// A non-null status from PTRemote is the success text and is returned unchanged. Null
			// means the submit failed and gets java0148.
			status = AttachRemoteCR.ccmSubmitProblem(FormDataBlock,attachmentLocation);
			if (status != null)
			{
				return status;
			}
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0148"));
			error.setGeneralError();
			return null;
		
		default:
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0149"));
            error.setGeneralError();
            return null;
		}
		
	}

	/**
	 * Dispatches the submit variants by ACTION_FLAG. The active user is looked up from the token
	 * first, and a ChangeApi is built on the caller's error. A failure in either step returns null
	 * before the switch. Each case returns a confirmation text, or null, usually after adding a
	 * reason to error.
	 */
	protected String do_Submit(RequestParameters m_xml,PTError error)
	{
		int action ;
		ChangeApi CA;
		FormData FormDataBlock;
		CcmApi myApi;
		String role;
		String token;
		UserInfo activeUser = null;
		
		action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));

		role = m_xml.getParameter("role");
		token = m_xml.getParameter("token");
		
		try {
			// Some cases below replace activeUser with ApiUtils.activateUser(token). The plain
			// task cases keep the user found here.
			myApi = new CcmApi();
			activeUser = myApi.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			error.appendMessage(e.getMessage());
			error.setGeneralError();
			return null;
		}
		
		String status = "";
		CA = new ChangeApi(error); 
		if (error.isFatalError())
		{
			// Fatal Error
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0150"));
            error.setGeneralError();
            return null;
		}
		
		switch (action)
		{
		case PTUtility.id_SubmitProblem: // CR submit
			// A CR submit needs crstatus as its target state. Without it the branch stops with
			// java0547.
			if (null== m_xml.getParameter("crstatus"))
			{
				String msg = "do_Submit Error: Need a 'to state' to submit a CR";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0547"));
				error.setGeneralError();
				return null;
			}
			try {
				// getWebSubmitSecurity builds the submit form. A missing required field or a
				// disallowed transition is reported by name through its own resource message.
				FormDataBlock = PTUtility.getCRProcessSecurity().getWebSubmitSecurity(m_xml);
			} catch (MissingRequiredFieldException mrfe){
				log.info(mrfe.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldSubmit",mrfe.getMissingField()));
				error.setGeneralError();
				return null;
			} catch (InvalidTransitionException ite){
				log.info(ite.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
				error.setGeneralError();
				return null;
			}
			// ccmSubmitProblem returns the new CR id, or null on failure. Even when it succeeds,
			// any message ChangeApi left in error is returned instead of the confirmation.
			if ((status = CA.ccmSubmitProblem(token,FormDataBlock))!=null)
			{
				String errorMessage = error.getMessage();
				if (!"".equals(errorMessage)){
					return errorMessage;
				}
				// The confirmation names the CR type. It uses the value of the process's CR type
				// attribute when the form has it, otherwise the resource abbreviation. Example:
				// type "Defect" and id "42" become the two arguments of java0159.
				String typeAttrName = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
				String crTypeString;
				if (FormDataBlock.getAttribute(typeAttrName) != null){
					crTypeString = FormDataBlock.getAttribute(typeAttrName).getValue();
				} else {
					crTypeString = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");
				}
				return PTUtility.getSystemData().getResourceString("java0159",crTypeString,status);
			}
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0148"));
			error.setGeneralError();
			return null;
        case PTUtility.id_SubmitTaskAssoc: // new task associated with an existing CR
			// Creating a task against a CR needs both problem_number and RELATION_NAME. Each
			// missing one stops with its own message and log line.
			if (null== m_xml.getParameter("problem_number"))
			{
				String msg = "do_Submit Error: Need a CR_ID to associate task";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0151"));
				error.setGeneralError();
				return null;
			}
			if (null== m_xml.getParameter("RELATION_NAME"))
			{
				String msg = "do_Submit Error: Need a RELATION_NAME to associate task";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0152"));
				error.setGeneralError();
				return null;
			}
			FormDataBlock = PTUtility.getTaskProcessSecurity().getSubmitSecurity(m_xml);

			try {
				String taskId;
				// activeUser is replaced by the user activated from the token. addNewTask then
				// creates the task against problem_number and returns its id for the message.
				activeUser = ApiUtils.activateUser(token);
				taskId = ServiceLocator.taskService().addNewTask(activeUser,
						m_xml.getParameter("problem_number"),
						FormDataBlock);
				
				return PTUtility.getStringProvider().getResourceString("newTaskX",taskId);
								
			} catch (CreateException e) {
				log.debug("Task create and associate failed",e);
				error.setGeneralError("Failed to create new task.");
				return null;				
			}
        case PTUtility.id_SubmitTask: // task submit
			// Plain task submit with no CR. The CreateException detail is dropped in favour of
			// java0154.
			FormDataBlock = PTUtility.getTaskProcessSecurity().getSubmitSecurity(m_xml);
			
			try {
				ClusterTask newTask = ServiceLocator.taskService().newTask(activeUser, FormDataBlock);
				// The message uses the role's alias for the task_number attribute, followed by the
				// new task's id.
				String[] msgParams = {
						PTUtility.getSystemData().getAttributeEntry("task_number").getAlias(role),
						newTask.taskId()
					};
				return PTUtility.getSystemData().getResourceString("submitMessageXidY",msgParams);
								
			} catch (CreateException e) {
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0154"));
				error.setGeneralError();
				return null;				
			}

		case PTUtility.id_SubmitProblemAssoc: // CR copy associated with an existing CR

			// A CR copy tied to an existing CR needs problem_number, RELATION_NAME and crstatus,
			// checked in that order. The first one missing decides the message.
			if (null== m_xml.getParameter("problem_number"))
			{
				String msg = "do_Submit Error: Need a CR_ID to associate CR";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0155"));
				error.setGeneralError();
				return null;
			}
			if (null== m_xml.getParameter("RELATION_NAME"))
			{
				String msg = "do_Submit Error: Need a RELATION_NAME to associate CR";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0156"));
				error.setGeneralError();
				return null;
			}
			if (null== m_xml.getParameter("crstatus"))
			{
				String msg = "do_Submit Error: Need a 'to state' to submit a CR";
				log.info(msg);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0547"));
				error.setGeneralError();
				return null;
			}
			try {
				FormDataBlock = PTUtility.getCRProcessSecurity().getWebCopySecurity(m_xml);
			} catch (MissingRequiredFieldException mrfe){
				log.info(mrfe.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldSubmit",mrfe.getMissingField()));
				error.setGeneralError();
				return null;
			} catch (InvalidTransitionException ite){
				log.info(ite.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
				error.setGeneralError();
				return null;
			}

			// The last argument is 1 here, while the attachment variant below passes 0. A non-null
			// result is returned directly as the message.
			if ((status = CA.ccmSubmitProblemAssocProblem(token,
					FormDataBlock,
					m_xml.getParameter("problem_number"),
					m_xml.getParameter("RELATION_NAME"),1))!=null)
			{
				return status;
			}

			error.appendMessage(PTUtility.getSystemData().getResourceString("java0156"));
			error.setGeneralError();
			return null;
				
        case PTUtility.id_SubmitRegisteredTask: // task submit, optionally associated with a CR

			// Builds the same form as a task submit, but adds _TASK_INITIAL_STATE with the value
			// TASK_REGISTERED_STATE before creation.
			FormDataBlock = PTUtility.getTaskProcessSecurity().getSubmitSecurity(m_xml);

			FormAttribute attrib = new FormAttribute("_TASK_INITIAL_STATE");
			attrib.setValue("TASK_REGISTERED_STATE");
			FormDataBlock.addAttribute(attrib);
			
			// Without problem_number the task is created on its own. With problem_number,
			// RELATION_NAME is also required and the task is created against that CR with a
			// freshly activated user.
			if (m_xml.getParameter("problem_number") == null) {
			
				try {
					ClusterTask newTask = ServiceLocator.taskService().newTask(activeUser, FormDataBlock);
					String[] msgParams = {
							PTUtility.getSystemData().getAttributeEntry("task_number").getAlias(role),
							newTask.taskId()
						};
					return PTUtility.getSystemData().getResourceString("submitMessageXidY",msgParams);
									
				} catch (CreateException e) {
					error.setGeneralError(e.getMessage());
					return null;				
				}
				
			} else {
			
				if (null== m_xml.getParameter("RELATION_NAME"))
				{
					String msg = "do_Submit Error: Need a RELATION_NAME to associate task";
					log.info(msg);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0152"));
					error.setGeneralError();
					return null;
				}
				
				try {
					String taskId;
					activeUser = ApiUtils.activateUser(token);
					taskId = ServiceLocator.taskService().addNewTask(activeUser,
							m_xml.getParameter("problem_number"),
							FormDataBlock);
					
					return PTUtility.getStringProvider().getResourceString("submittedNewTaskX",taskId);
									
				} catch (CreateException e) {
					log.debug("Task create and associate failed",e);
					error.setGeneralError("Failed to create new task.");
					return null;				
				}
				
			}

        case PTUtility.id_SubmitProblemAttach: // CR submit with attachments
        {
        	// A missing ATTACHMENT_RELATION returns null after only a log line. SubmitAction then
        	// adds its generic java0192 failure.
        	if (null== m_xml.getParameter("ATTACHMENT_RELATION"))
                {
        		String msg = "do_Submit Error: Need a ATTACHMENT_RELATION to associate CR";
				log.info(msg);
				return null;
        }
	        try {
	        	FormDataBlock = PTUtility.getCRProcessSecurity().getWebSubmitSecurity(m_xml);
	        } catch (MissingRequiredFieldException mrfe){
	        	log.info(mrfe.getMessage());
	        	error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldSubmit",mrfe.getMissingField()));
	        	error.setGeneralError();
	        	return null;
	        } catch (InvalidTransitionException ite){
	        	log.info(ite.getMessage());
	        	error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
	        	error.setGeneralError();
	        	return null;
	        }
	        
	        status = "";
	        
	        // A null id ends the branch without an error message. On success, status holds the new
	        // CR id, used both in the message and as the attachment target.
	        if ((status = CA.ccmSubmitProblem(token,FormDataBlock)) == null)
	        {
	        	return null;
	        }
	        
	        String resultMessage;
	        // The result text is fixed before attachments are added. As in the plain CR submit,
	        // any text ChangeApi left in error takes precedence over the java0159 confirmation.
	        String errorMessage2 = error.getMessage();
	        if (!"".equals(errorMessage2)){
	        	resultMessage = errorMessage2;
			} else {
	        	String typeAttrName = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
				String crTypeString;
				if (FormDataBlock.getAttribute(typeAttrName) != null){
					crTypeString = FormDataBlock.getAttribute(typeAttrName).getValue();
				} else {
					crTypeString = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");
				}
				resultMessage = PTUtility.getSystemData().getResourceString("java0159",crTypeString,status);
			}
	        
	        // Attachments are added only after the CR exists. If one fails, null is returned with
	        // that failure, although the CR itself is already submitted.
	        try {
				addAttachments(activeUser,m_xml,status);
			} catch (ChangeRuntimeException e) {
				error.setGeneralError(e.getMessage());
				return null;
			}
			
			return resultMessage;
        }
        case PTUtility.id_SubmitProblemAssocAttach: // CR copy with attachments, associated with an existing CR
        {
        	// Like the plain copy case, but ATTACHMENT_RELATION is also required and crstatus is
        	// not checked. Any missing value only logs and returns null.
        	if (null== m_xml.getParameter("problem_number"))
        	{
        		String msg = "do_Submit Error: Need a CR_ID to associate CR";
        		log.info(msg);
				return null;
        	}
        	if (null== m_xml.getParameter("RELATION_NAME"))
        	{
        		String msg = "do_Submit Error: Need a RELATION_NAME to associate CR";
				log.info(msg);
				return null;
        	}
        	if (null== m_xml.getParameter("ATTACHMENT_RELATION"))
			{
				String msg = "do_Submit Error: Need a ATTACHMENT_RELATION to associate CR";
				log.info(msg);
				return null;
			}
        	try {
        		FormDataBlock = PTUtility.getCRProcessSecurity().getWebCopySecurity(m_xml);
        	} catch (MissingRequiredFieldException mrfe){
        		log.info(mrfe.getMessage());
        		error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldSubmit",mrfe.getMissingField()));
        		error.setGeneralError();
        		return null;
        	} catch (InvalidTransitionException ite){
        		log.info(ite.getMessage());
        		error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
        		error.setGeneralError();
        		return null;
        	}
			
			status="";
			
			// Passes 0 as the last argument, unlike the 1 used by the copy case without
			// attachments.
			if ((status = CA.ccmSubmitProblemAssocProblem(token,
					FormDataBlock,
					m_xml.getParameter("problem_number"),
					m_xml.getParameter("RELATION_NAME"),0)) == null)
			{
				return null;
			}
			
			String resultMessage;
			String errorMessage2 = error.getMessage();
	        if (!"".equals(errorMessage2)){
	        	resultMessage = errorMessage2;
			} else {
				String typeAttrName = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
				String crTypeString;
				if (FormDataBlock.getAttribute(typeAttrName) != null){
					crTypeString = FormDataBlock.getAttribute(typeAttrName).getValue();
				} else {
					crTypeString = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");
				}
				resultMessage = PTUtility.getSystemData().getResourceString("java0159",crTypeString,status);
			}
			
			// Attachments go onto the new CR id held in status, not onto problem_number.
			try {
				addAttachments(activeUser,m_xml,status);
			} catch (ChangeRuntimeException e) {
				error.setGeneralError(e.getMessage());
				return null;
			}
			
			return resultMessage;
        }

		default:
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0149"));
			error.setGeneralError();
			return null;
		}
	}


    /**
     * Runs a CR modify and, when no CVID_LIST is given, adds the uploaded attachments to
     * problem_number. In that single-CR case the return is the fixed attachment text (java0165
     * then java0166) and the modify summary is dropped. With CVID_LIST the formatted summary is
     * returned and nothing is attached.
     */
    private String doProblemAttachModify(RequestParameters m_xml, PTError error ) throws CcmApiException
    {
        String token;

        token = m_xml.getParameter("token");

        ChangeApi CA = new ChangeApi( error );
        FormData FormDataBlock = PTUtility.getCRProcessSecurity().getCRModifySecurity(m_xml,error);
        // getCRModifySecurity signals failure either by returning null or by a fatal error. Both
        // end with java0158.
        if (FormDataBlock == null || error.isFatalError())
        {
            // Fatal Error
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0158"));
            error.setGeneralError();
            return null;
        }

        String modifyResult;
        try {
            // ccmModifyProblem returns a BulkModifySummary, which is turned into text here. An
            // IOException becomes a null result with its message in error.
            modifyResult = BulkModifySummary.format(CA.ccmModifyProblem(token,FormDataBlock));
        } catch (IOException e)
        {
            error.appendMessage(e.getMessage());
            error.setGeneralError();
            return null;
        }

        if (m_xml.getParameter("CVID_LIST") == null)
        {
            String attachedFiles = PTUtility.getSystemData().getResourceString("java0165");
            String XID;

            XID = m_xml.getParameter("problem_number");

            // Process any attachments...
            try {
            	// The user is looked up again from the token for the attachment owner. Attachment
            	// failures reach the caller through error, not as an exception.
            	UserInfo activeUser = new CcmApi().GetActiveUserInfo(token);
            	addAttachments(activeUser, m_xml,XID);
            } catch (ChangeRuntimeException e) {
            	error.setGeneralError(e.getMessage());
				return null;
            }
            return attachedFiles + " " + PTUtility.getSystemData().getResourceString("java0166");
        }

        return modifyResult;

    }

	/**
	 * Builds the modify form, runs ccmModifyProblem and returns its summary. Failures are written
	 * to error and also thrown as CcmApiException. ModifyActionAsync depends on the throw, because
	 * its private PTError is never read afterwards.
	 */
	private BulkModifySummary doCrModify(RequestParameters m_xml, PTError error) throws CcmApiException
	{
		BulkModifySummary summary;
		
		String token;

		token = m_xml.getParameter("token");

		ChangeApi CA = new ChangeApi( error );
		FormData FormDataBlock = PTUtility.getCRProcessSecurity().getCRModifySecurity(m_xml,error);
		if (FormDataBlock == null || error.isFatalError())
		{
			// Fatal Error
			error.appendMessage(PTUtility.getSystemData(
			).getResourceString("java0158"));
			error.setGeneralError();
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0158"));
		}

		try {
			summary = CA.ccmModifyProblem(token,FormDataBlock);
			return summary;
		} catch (IOException e)
		{
			error.appendMessage(e.getMessage());
			error.setGeneralError();
			throw new CcmApiException(e);
		}
		
	}

	/**
	 * Modifies one task in the database at from_db_path for the user behind token. When group
	 * security is active for that user, the task must first pass showTask. The status from
	 * modifyTask is returned escaped through createValidHtmlString.
	 */
	private String doTaskModify(RequestParameters m_xml, PTError error )
    {
        String taskNumber;		
        String status = null;
        String token;

        UserInfo activeUser;
    	String database;
    	
        database = m_xml.getParameter("from_db_path");
        token = m_xml.getParameter("token");

        // Both from_db_path and token are required before any lookup is made.
        if (database == null || token == null)
    	{
    		error.appendMessage(PTUtility.getSystemData().getResourceString("roleOrTokenOrLocationDbMissing"));
    		error.setGeneralError();
    		return null;
    	}    	
    	
    	try {
			activeUser = new CcmApi().GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			error.setGeneralError(e.getMessage());
			return null;
		}
		
        // The database access and the modify form are both built on error. The single fatal check
        // after them covers a failure in either one.
        DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(database, error);
        FormData FormDataBlock = PTUtility.getTaskProcessSecurity().getModifySecurity(m_xml,error);
        if (error.isFatalError())
        {
            // Fatal Error
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0150"));
            error.setGeneralError();
            return null;
        }

        // group security check before modifying the task
        if (new GroupSecurity(activeUser,1).isSecurityActiveForUser())
        {
        	taskNumber = m_xml.getParameter("task_number");
    		FormData frmData= null;
    	
    		// The form passed to showTask is built from task_number alone. A false result, or
    		// either permission exception, stops the call before modifyTask runs.
    		frmData = PTUtility.getTaskProcessSecurity().getModifyGroupSecurity(taskNumber);
    		
    		try
    		{
    			if (!da.showTask(activeUser,frmData,false,true,true))
    			{
    				error.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
    				return null;
    			}
    		}
    		catch (TaskNotReadableException e)
    		{
    			error.setGeneralError(e.getMessage());
				return null;
    		}
    		catch (TaskNotWritableException e)
    		{
    			error.setGeneralError(e.getMessage());
				return null;
    		}
        }

        
        // successfully validated
        status = da.modifyTask(activeUser,FormDataBlock);
        
        // error back from update
        if (status == null)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0163"));
        	error.setGeneralError();
        	return null;
        }
        
        // A null status from modifyTask has already returned with java0163, so only real status
        // text reaches the HTML escaping.
        return PTUtility.createValidHtmlString(status);
    }


    /**
     * Creates a RELATION_NAME relation from FROM_OBJECT to TO_OBJECT, with the object kinds chosen
     * by ACTION_FLAG. RelationApi calls return a message on success and null on failure, which
     * becomes java0170. The CR-to-task case uses the task service instead.
     */
    protected String do_CreateRelation(RequestParameters m_xml, PTError error )
    {
        int action;
        String token;
        String errorMessage = "";
        RelationApi RA = new RelationApi(error);
        String RelationName, FromObject, ToObject,RelationshipDirection;

        action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));

        token = m_xml.getParameter("token");

        RelationName = m_xml.getParameter("RELATION_NAME");
        // Values are trimmed before the emptiness checks. Example: "  rel  " becomes "rel", and a
        // value of only spaces becomes empty and fails below.
        if (RelationName != null) RelationName = RelationName.trim();
        FromObject = m_xml.getParameter("FROM_OBJECT");
        if (FromObject != null) FromObject = FromObject.trim();
        ToObject = m_xml.getParameter("TO_OBJECT");
        if (ToObject != null) ToObject = ToObject.trim();
        RelationshipDirection = m_xml.getParameter("RELATIONSHIP_DIRECTION");
        if (RelationshipDirection != null)
        {
        	RelationshipDirection = RelationshipDirection.trim();
        }

        // Ensure that we have all the required information here...
        if (RelationName == null || RelationName.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0167"));
        	error.setGeneralError();
        	return null;
        }

        if (FromObject == null || FromObject.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0168"));
        	error.setGeneralError();
        	return null;
        }

        if (ToObject == null || ToObject.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0169"));
        	error.setGeneralError();
        	return null;
        }
        
        switch (action)
        {
            //CREATE
        	case PTUtility.id_PROBLEM_PROBLEM: // CR -> CR
        		// Only the CR-to-CR call receives RELATIONSHIP_DIRECTION, which may still be null
        		// at this point.
        		if ((errorMessage = RA.ccmCreateProblemProblemRelation(token,RelationName,FromObject,ToObject,false,true,RelationshipDirection)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_PROBLEM_OBJECT: // CR -> object
        		if ((errorMessage = RA.ccmCreateProblemObjectRelation(token,RelationName,FromObject,ToObject,false,true)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_TASK_PROBLEM: // task -> CR
        		if ((errorMessage = RA.ccmCreateTaskProblemRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;

            case PTUtility.id_TASK_TASK: // task -> task
        		if ((errorMessage = RA.ccmCreateTaskTaskRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_TASK_OBJECT: // task -> object
        		if ((errorMessage = RA.ccmCreateTaskObjectRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_OBJECT_PROBLEM: // object -> CR
        		if ((errorMessage = RA.ccmCreateObjectProblemRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_OBJECT_TASK: // object -> task
        		if ((errorMessage = RA.ccmCreateObjectTaskRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_OBJECT_OBJECT: // object -> object
        		if ((errorMessage = RA.ccmCreateObjectObjectRelation(token,RelationName,FromObject,ToObject,false)) != null)
                {
                    return errorMessage;
                }
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                error.setGeneralError();
                return null;
            case PTUtility.id_PROBLEM_TASK: // CR -> task
            	
            	// FROM_OBJECT is the CR and TO_OBJECT the task, as the message arguments (task
            	// first, then CR) show. Both the ModifyException and the TaskNotReadableException
            	// pass their message to the general error.
            	UserInfo activeUser = ApiUtils.activateUser(token);
            	
    			try {
    				ServiceLocator.taskService().addTask(activeUser,
    						FromObject,ToObject);
    				
    				return PTUtility.getStringProvider().getResourceString("addedTaskXtoCrY",ToObject,FromObject);
    								
    			} catch (ModifyException e) {
					error.setGeneralError(e.getMessage());
					return null;		
				} catch (TaskNotReadableException e) {
					error.setGeneralError(e.getMessage());
					return null;
				}
                
            // Any action id not listed, including valid ids of other operations, ends here with
            // java0171.
            default:
                log.info("CreateRelation: Invalid Action");
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0171"));
                error.setGeneralError();
                return null;
        }
    }

    /**
     * Removes a relation using the same trimming and required-value checks as do_CreateRelation. A
     * null RelationApi result gives java0172 and an unknown action gives java0173. Here, exception
     * messages are appended to error before setGeneralError rather than passed to it.
     */
    protected String do_DeleteRelation(RequestParameters m_xml, PTError error )
    {
        int action;
        String token;
        String errorMessage = "";
        RelationApi RA = new RelationApi(error);
        String RelationName, FromObject, ToObject,RelationshipDirection;

        action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));

        token = m_xml.getParameter("token");

        RelationName = m_xml.getParameter("RELATION_NAME");
        if (RelationName != null) RelationName = RelationName.trim();
        FromObject = m_xml.getParameter("FROM_OBJECT");
        if (FromObject != null) FromObject = FromObject.trim();
        ToObject = m_xml.getParameter("TO_OBJECT");
        if (ToObject != null) ToObject = ToObject.trim();
        RelationshipDirection = m_xml.getParameter("RELATIONSHIP_DIRECTION");
        if (RelationshipDirection != null)
        {
            RelationshipDirection = RelationshipDirection.trim();
        }

        // Ensure that we have all the required information here...
        if (RelationName == null || RelationName.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0167"));
        	error.setGeneralError();
        	return null;
        }

        if (FromObject == null || FromObject.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0168"));
        	error.setGeneralError();
        	return null;
        }

        if (ToObject == null || ToObject.length() == 0)
        {
        	error.appendMessage(PTUtility.getSystemData().getResourceString("java0169"));
        	error.setGeneralError();
        	return null;
        }
        
        switch (action)
        {
        //DELETE
        case PTUtility.id_PROBLEM_PROBLEM: // CR -> CR
            if ((errorMessage = RA.ccmDeleteProblemProblemRelation(token,RelationName,FromObject,ToObject,RelationshipDirection)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
        case PTUtility.id_PROBLEM_OBJECT: // CR -> object
             if ((errorMessage = RA.ccmDeleteProblemObjectRelation(token,RelationName,FromObject,ToObject)) != null)
             {
                 return errorMessage;
             }
             // raise an error since we were unable to delete.
             error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
             error.setGeneralError();
             return null;
        case PTUtility.id_PROBLEM_TASK: // CR -> task
        		
            	// removeTask takes the same argument order as addTask: the CR in FROM_OBJECT, the
            	// task in TO_OBJECT.
            	UserInfo activeUser = ApiUtils.activateUser(token);

    			try {
    				ServiceLocator.taskService().removeTask(activeUser,
    						FromObject,ToObject);
    				
    				return PTUtility.getStringProvider().getResourceString("removedTaskXfromCrY",ToObject,FromObject);
    								
    			} catch (ModifyException e) {
					error.appendMessage(e.getMessage());
					error.setGeneralError();
					return null;		
				} catch (TaskNotReadableException e) {
					error.appendMessage(e.getMessage());
					error.setGeneralError();
					return null;
				}

       case PTUtility.id_TASK_PROBLEM: // task -> CR
           if ((errorMessage = RA.ccmDeleteTaskProblemRelation(token,RelationName,FromObject,ToObject)) != null)
           {
               return errorMessage;
           }
           // raise an error since we were unable to delete.
           error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
           error.setGeneralError();
           return null;
       case PTUtility.id_TASK_TASK: // task -> task
            if ((errorMessage = RA.ccmDeleteTaskTaskRelation(token,RelationName,FromObject,ToObject)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
       case PTUtility.id_TASK_OBJECT: // task -> object
            if ((errorMessage = RA.ccmDeleteTaskObjectRelation(token,RelationName,FromObject,ToObject)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
       case PTUtility.id_OBJECT_PROBLEM: // object -> CR
            if ((errorMessage = RA.ccmDeleteObjectProblemRelation(token,RelationName,FromObject,ToObject)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
       case PTUtility.id_OBJECT_TASK: // object -> task
            if ((errorMessage = RA.ccmDeleteObjectTaskRelation(token,RelationName,FromObject,ToObject)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
       case PTUtility.id_OBJECT_OBJECT: // object -> object
            if ((errorMessage = RA.ccmDeleteObjectObjectRelation(token,RelationName,FromObject,ToObject)) != null)
            {
                return errorMessage;
            }
            // raise an error since we were unable to delete.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
            error.setGeneralError();
            return null;
       default:
           log.info("DeleteRelation: Invalid Action");
           error.appendMessage(PTUtility.getSystemData().getResourceString("java0173"));
           error.setGeneralError();
           return null;

        }
    }

	/**
	 * Transitions CRs or a task according to ACTION_FLAG for the user behind token. The CR cases
	 * build the transition form from role and the request, then call TransitionService. The task
	 * case uses DatabaseAccess at from_db_path. An unknown action returns null without a message,
	 * which TransitionAction turns into java0191.
	 */
	protected String do_Transition(RequestParameters m_xml,PTError error) throws CcmApiException
	{
		String database;
		String role;
		String token;
		UserInfo fromUser;
		ChangeApi CA;
		FormData FormDataBlock;
		String toState, fromState;
		String status = null;
		int action;
		
    	database = m_xml.getParameter("from_db_path");
        role = m_xml.getParameter("role");
        token = m_xml.getParameter("token");
    	
        action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));

        CA = new ChangeApi(error);

        // fromUser is looked up once, before the switch. The attachment case fetches the user
        // again for its own transition call.
        fromUser = CA.GetUserInfo(token);
        
        TransitionService transService = ServiceLocator.transitionService();
		
        switch (action)
        {
        case PTUtility.id_TransitionProblem: // CR transition, single or bulk
            try {
				// Besides the two named exceptions, any other exception while building the form
				// yields java0174.
				FormDataBlock = PTUtility.getCRProcessSecurity().getTransitionSecurity(role,m_xml);
			} catch (MissingRequiredFieldException mrfe){
				log.info(mrfe.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldTransition",mrfe.getMissingField()));
				error.setGeneralError();
				return null;
			} catch (InvalidTransitionException ite){
				log.info(ite.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
				error.setGeneralError();
				return null;
			} catch (Exception e){
				log.info(e.getMessage());
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0174"));
				error.setGeneralError();
	            return null;
			}
        	// TO_STATE takes precedence. crstatus is used only when TO_STATE is absent.
        	toState = m_xml.getParameter("TO_STATE");
        	if (toState == null)
        	{
        		toState = m_xml.getParameter("crstatus");
        	}

        	CrProcess process = ServiceLocator.processService().getProcess();
        	
			try {
				String admin = m_xml.getParameter("isAdminTransition");
				String bulkList = m_xml.getParameter("CVID_LIST");
				// Any isAdminTransition value other than the exact string "false" counts as admin.
				// So "true" or "" gives true, while null or "false" gives false.
				boolean isAdmin = (admin != null) && !admin.equals("false");
				String lifecycle = m_xml.getParameter("currentLifecycle");
				// A CVID_LIST makes this a bulkTransition over that list. Otherwise only the CR in
				// problem_number is transitioned.
				if (bulkList != null)
				{
					status =transService.bulkTransition(fromUser, bulkList, toState, FormDataBlock, process, isAdmin, lifecycle);					
				}
				else
				{
					status = transService.transition(fromUser,
							m_xml.getParameter("problem_number"),
							toState, FormDataBlock, process, isAdmin, lifecycle);
				}
			} catch (ModifyException e) {
				
				error.setGeneralError(e.getMessage());
				return null;
			}

			// The service's status text is made HTML-valid before it is returned.
			status = PTUtility.createValidHtmlString(status);
			
			return status;
		case PTUtility.id_TransitionTask: // task transition
        	database = m_xml.getParameter("from_db_path");

            // The task transition form reports failures through error, which is checked right
            // after.
            FormDataBlock = PTUtility.getTaskProcessSecurity().getTransitionSecurity(m_xml,error);
            if (error.isFatalError())
            {
                // Fatal Error
                error.appendMessage(PTUtility.getSystemData(
                        ).getResourceString("java0150"));
                error.setGeneralError();
                return null;
            }

            DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(database,error);
            // transitionTask returns null on failure, which is mapped to java0175.
            status = da.transitionTask(fromUser,FormDataBlock);
            if (status == null)
            {
            	error.appendMessage(PTUtility.getSystemData().getResourceString("java0175"));
            	error.setGeneralError();
            	return null;
            }

            return PTUtility.createValidHtmlString(status);
               
        case PTUtility.id_TransitionProblemAttach: // CR transition with attachments

        	try {
        		FormDataBlock = PTUtility.getCRProcessSecurity().getTransitionSecurity(role,m_xml);
        	} catch (MissingRequiredFieldException mrfe){
        		log.info(mrfe.getMessage());
        		error.appendMessage(PTUtility.getSystemData().getResourceString("missingRequiredFieldTransition",mrfe.getMissingField()));
        		error.setGeneralError();
        		return null;
        	} catch (InvalidTransitionException ite){
        		log.info(ite.getMessage());
        		error.appendMessage(PTUtility.getSystemData().getResourceString("invalidSubmitTransition",ite.getInvalidTransitionName()));
        		error.setGeneralError();
        		return null;
        	} catch (Exception e){
        		log.info(e.getMessage());
        		error.appendMessage(PTUtility.getSystemData().getResourceString("java0174"));
        		error.setGeneralError();
	            return null;
        	}
            	
        	// A null form or a fatal error after building the form stops the call with java0158.
        	if (FormDataBlock == null || error.isFatalError())
			{
				// Fatal Error
				log.info("do_Submit Error: ParseAttachment");
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0158"));
				error.setGeneralError();
				return null;
			}
        	fromState = m_xml.getParameter("FROM_STATE");

        	toState = m_xml.getParameter("TO_STATE");
        	if (fromState == null)
        	{
        		fromState = m_xml.getParameter("crstatus");
        	}
        	if (toState == null)
        	{
        		toState = m_xml.getParameter("crstatus");
        	}

        	CrProcess p = ServiceLocator.processService().getProcess();
        	
        	try {
				// Unlike the CR case above, this call passes no admin flag and no lifecycle.
				status = transService.transition(CA.GetUserInfo(token),
						m_xml.getParameter("problem_number"), toState,
						FormDataBlock, p);
				
				// For a single CR, attachments are added after the transition succeeds, and the
				// transition status is replaced by the fixed java0177 and java0166 text. With
				// CVID_LIST, the status is returned and nothing is attached.
				if (m_xml.getParameter("CVID_LIST") == null) {
					String attachedFiles1 = PTUtility.getSystemData().getResourceString("java0177");
					
					// Process any attachments...
					String attached;
					try {
						UserInfo activeUser = new CcmApi().GetActiveUserInfo(token);
						addAttachments(activeUser, m_xml,m_xml.getParameter("problem_number"));
					} catch (ChangeRuntimeException e1) {
						error.setGeneralError(e1.getMessage());
						return null;
					}
					attached = attachedFiles1 + " " + PTUtility.getSystemData().getResourceString("java0166");
					status = attached;
				}
				
				return status;
				
			} catch (ModifyException e) {
				error.setGeneralError(e.getMessage());
				return null;
			}

            
            
        default:
        	break;
        }

		return null;
	}

	/**
	 * Renders a failure page without role or user. ERROR_STATE is the given text and
	 * ACTION_STATUS_VALUE is "false". error is cleared before loading, so earlier messages do not
	 * remain in it.
	 */
	protected String LoadRemoteErrorTemplate(String sErrorState,String templateFlag,PTError error)
	{
		Hashtable m_Parameters;
		String message = "";

        // Processing failed for whatever reason, therefore, populate the
        // member hashtable with the information necessary to display an error
        m_Parameters = new Hashtable();

		m_Parameters.put("ERROR_STATE", sErrorState);
		m_Parameters.put("ACTION_STATUS_VALUE","false");

		error.ClearError();

		String templateFileName;
		// A null flag falls back to BlockStatus. Either template is looked up with no role.
		if (templateFlag == null){
			templateFileName = PTUtility.getSystemData().getTemplateFile("BlockStatus",null);
	        message = loadTemplate(m_Parameters, templateFileName, error);
		} else {
			templateFileName = PTUtility.getSystemData().getTemplateFile(templateFlag,null);
	         message = loadTemplate(m_Parameters, templateFileName, error);
		}

		return message;

	}


	// Populates the passed "ERROR_STATE" data for displaying in the template files.
	protected String LoadRemoteSuccessTemplate(String sErrorState,String templateFlag,PTError error)
	{
		Hashtable m_Parameters;
		String message = "";

        m_Parameters = new Hashtable();

		// Unlike the error variant, error is not cleared and no ACTION_STATUS_VALUE is set.
		// Hashtable rejects a null sErrorState.
		m_Parameters.put("ERROR_STATE", sErrorState);

		String templateFileName;
		// A null flag falls back to BlockStatus, looked up without a role.
		if (templateFlag == null){
			templateFileName = PTUtility.getSystemData().getTemplateFile("BlockStatus",null);
	        message = loadTemplate(m_Parameters, templateFileName, error);
		} else {
			templateFileName = PTUtility.getSystemData().getTemplateFile(templateFlag,null);
	         message = loadTemplate(m_Parameters, templateFileName, error);
		}

		return message;

	}

	// Populates the passed "Role" and "ERROR_STATE" data for displaying in the template files.
	protected String LoadStatusErrorTemplate(String sErrorState,String templateFlag,
		String role, String Token, String Database,PTError error,String actionSuccess)
	{
		Hashtable m_Parameters;
		String message = "";
		String CurrentTime = "";
		UserInfo user;
		CcmApi myApi;
		// The user is resolved from Token. If that fails, the plain text of resource java0226 is
		// returned instead of a page.
		try{
			myApi = new CcmApi();
        	user = myApi.GetActiveUserInfo(Token);
		}catch(CcmApiException e){
			log.info("LoadStatusErrorTemplate Exception: " + e.getMessage());
    		return PTUtility.getSystemData().getResourceString("java0226") ;
		}
		// Processing failed for whatever reason, therefore, populate the
        // member hashtable with the information necessary to display an error
        m_Parameters = new Hashtable();

        // timestamp is the configuration load time, not the current time.
        CurrentTime = PTUtility.getSystemData().GetConfigurationDataLoadTime();

		// Hashtable rejects null values, so sErrorState, role, Token, Database and actionSuccess
		// must all be non-null.
		m_Parameters.put("ERROR_STATE", sErrorState);
		m_Parameters.put("role",role);
		m_Parameters.put("token", Token);
		m_Parameters.put("database",Database);
		m_Parameters.put("timestamp",CurrentTime);
		m_Parameters.put("user", user.getUser());
		m_Parameters.put("ACTION_STATUS_VALUE", actionSuccess);

        // error is cleared before loading, so a fatal state passed in does not carry into the
        // template load.
        error.ClearError();

		String templateFileName;
		// The default template is LineStatus, looked up for the given role.
		if (templateFlag == null){
			templateFileName = PTUtility.getSystemData().getTemplateFile("LineStatus",role);
	        message = loadTemplate(m_Parameters, templateFileName, error);
		} else {
			templateFileName = PTUtility.getSystemData().getTemplateFile(templateFlag,role);
	        message = loadTemplate(m_Parameters, templateFileName, error);
		}

		return message;
	}


	protected String loadStatusSuccessTemplate(String sErrorState, String templateFlag, String Token, PTError error){
		// Short form used after deletes and transitions, with no callback, no replication path and
		// no synopsis.
		return loadStatusSuccessTemplate(sErrorState, templateFlag, Token, error, null, null,null);
	}

	/** 
	 * Loads the status template for the given user.
	 * @param sErrorState
	 * @param templateFlag
	 * @param user
	 * @param error
	 * @param Callback
	 * @param from_db_path
	 * @param problem_synopsis
	 * @return
	 */	
	protected static String loadStatusSuccessTemplate(String sErrorState, String templateFlag,
											   UserInfo user, PTError error, String Callback, String from_db_path,String problem_synopsis)
    {
			
		Hashtable m_Parameters;
		m_Parameters = new Hashtable();

		// role, token, user and database all come from the UserInfo. Only ERROR_STATE comes from
		// the caller.
		m_Parameters.put("ERROR_STATE", sErrorState);
		m_Parameters.put("role",user.getRole());
		m_Parameters.put("token",user.getToken());
		m_Parameters.put("timestamp",PTUtility.getSystemData().GetConfigurationDataLoadTime());
		m_Parameters.put("user", user.getUser());
		m_Parameters.put("database",user.getDatabase());
		// problem_synopsis is added only when given, and only SubmitAction supplies one.
		if (problem_synopsis != null)
		{
			m_Parameters.put("problem_synopsis",problem_synopsis);
		}

		// Example: a Callback of null or "NO_ACTION" adds no CCM_CALLBACK, while any other value
		// such as "refresh" is passed through.
		if (null != Callback && !"NO_ACTION".equals(Callback)){
			m_Parameters.put("CCM_CALLBACK",Callback);
		}
		
		if (from_db_path != null && !from_db_path.equals("NO_ACTION"))
		{
			// we are replicated, pass this on
			m_Parameters.put("from_db_path",from_db_path);
		}

		// A null flag defaults to LineStatus, looked up for the user's role.
		if(templateFlag == null)
			templateFlag = "LineStatus";

		return loadTemplate(m_Parameters, PTUtility.getSystemData().getTemplateFile(templateFlag,user.getRole()), error);
    }

	/** 
	 * Looks up the active user for the token and loads the status template.
	 * A Callback or from_db_path of "NO_ACTION" is treated as not supplied.
	 *  
     * @param sErrorState
     * @param templateFlag
     * @param Token
     * @param error
     * @param Callback
     * @param from_db_path
	 * @param problem_synopsis
     * @return
     */
    protected static String loadStatusSuccessTemplate(String sErrorState, String templateFlag, 
    		String Token, PTError error, String Callback, String from_db_path, String problem_synopsis){
	
    	// Load the user
    	UserInfo user;
    	CcmApi myApi;
    	// A failed user lookup returns resource java0226 as plain text instead of a rendered page.
    	try{
    		myApi = new CcmApi();
        	user = myApi.GetActiveUserInfo(Token);
    	}catch(CcmApiException e){
			log.info("LoadStatusSuccessTemplate Exception: " + e.getMessage());
    		return PTUtility.getSystemData().getResourceString("java0226") ;
		}
    	return loadStatusSuccessTemplate(sErrorState, templateFlag, user, error, Callback, from_db_path, problem_synopsis);
	}

	/**
	 * Caches the attachment stored under cvid and the relation RELATION_NAME for the token's user,
	 * and returns the cached download. The relation defaults to "attachment".
	 */
	protected CachedDownload viewAttachment(RequestParameters m_xml ,PTError error) throws CcmApiException
    {
		String szCVID = null;
		String szToken = m_xml.getParameter("token");
		String AttribName = m_xml.getParameter("RELATION_NAME") ;
		szCVID = m_xml.getParameter("cvid");
		if ( AttribName==null)
          {  	AttribName = "attachment";
          }

		// A missing or empty cvid returns null with java0183, before any user lookup.
		if (szCVID == null || szCVID.length() == 0) {
			log.info("Invalid attachment");
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0183"));
			error.setGeneralError();
			return null;
		}
		
		CcmApi myApi = new CcmApi();
		UserInfo user = myApi.GetActiveUserInfo(szToken);
		
    	// cvid must be a decimal int. Integer.parseInt throws NumberFormatException for "12a" or
    	// for a value beyond the int range.
    	return ServiceLocator.attachmentService().cacheAttachment(user, Integer.parseInt(szCVID), AttribName);
    }


    /**
     * Caches the object named by cvid from the database at from_db_path. Failures are thrown, not
     * written to a PTError. An empty cvid or a missing read permission becomes
     * ChangeRuntimeException, and a failed user lookup a CcmApiException.
     */
    protected CachedDownload viewObject(RequestParameters m_xml)
    throws CcmApiException
    {
    	String szCVID= m_xml.getParameter("cvid");
    	if ( szCVID ==null || szCVID.length()==0 )
    	{
    		throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("java0183"));
    	}
    
		String szToken = m_xml.getParameter("token");		
		CcmApi myApi = new CcmApi();
		UserInfo user = myApi.GetActiveUserInfo(szToken);
		
		
		String database = m_xml.getParameter("from_db_path");		
		
		try {
			return ObjectDownloadService.cacheObject(user, szCVID, database);
		} catch (ObjectNotReadableException e) {
			// report missing read permission as a runtime error
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("noPermissionObjectSource"));
		}
    }
    
    
    /**
     * Deletes the CR in problem_number and renders the success template. status_message starts as
     * the failure text java0186 and switches to java0187 only after ccmProblemDelete returns true.
     */
    protected String DeleteCR(RequestParameters m_xml ,PTError error)
    {
		String templateFlag;
		String token;
		String XID;
		String status_message = PTUtility.getSystemData().getResourceString("java0186");
		ChangeApi CA;
		Boolean returnStatus;

		templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
		token = m_xml.getParameter("token");
		XID = m_xml.getParameter("problem_number");

		try
		{
			CA = new ChangeApi(error);
			returnStatus = CA.ccmProblemDelete(token,XID);
		}
		catch (Exception e)
		{
			// Any exception, including one from constructing ChangeApi, becomes a general error
			// carrying the failure text.
			error.setGeneralError(status_message);
			return null;
		}
		
		// A false result appends the failure text without calling setGeneralError.
		if (returnStatus == false)
        {
			error.appendMessage(status_message);
			return null;
        }
		else
		{
			status_message = PTUtility.getSystemData().getResourceString("java0187");
			// A fatal error that ChangeApi recorded still fails the call after a true result, with
			// the success text appended to it.
			if (error.isFatalError())
			{
				error.appendMessage(status_message);
				return null;
			}
		}
		
		// Load the template file specified
		return loadStatusSuccessTemplate(status_message,templateFlag,token,error);
		
    }
    
    /**
     * Same flow as DeleteCR, applied to task_number. It uses ccmTaskDelete with java0188 as the
     * failure text and java0189 as the success text.
     */
    protected String DeleteTask(RequestParameters m_xml ,PTError error) 
    {
		String templateFlag;
		String token;
		String TaskNumber;
		String status_message = PTUtility.getSystemData().getResourceString("java0188");
		ChangeApi CA;
		Boolean returnStatus;

		templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
		token = m_xml.getParameter("token");
		TaskNumber = m_xml.getParameter("task_number");
		
		try
		{
			CA = new ChangeApi(error);
			returnStatus = CA.ccmTaskDelete(token,TaskNumber);
		}
		catch (Exception e)
		{
			error.setGeneralError(status_message);
			return null;
		}
		
		if (returnStatus == false)
        {
			error.appendMessage(status_message);
			return null;
        }
		else
		{
			status_message = PTUtility.getSystemData().getResourceString("java0189");
			if (error.isFatalError())
			{
				error.appendMessage(status_message);
				return null;
			}
		}
		
		// Load the template file specified
		return loadStatusSuccessTemplate(status_message,templateFlag,token,error);

		
    }

	/**
	 * Checks a bulk modify started by ModifyActionAsync, found by long_request_id. Returns an
	 * error page when no such request is active, a wait page while it runs, or the HTML summary
	 * once an outcome exists.
	 */
	protected String handleBulkModifyCompletionCheck(RequestParameters m_xml,
			PTError error) throws CcmApiException {

		String token = m_xml.getParameter("token");

		String lrid = m_xml.getParameter("long_request_id");
		UserInfo user;

		CcmApi myApi = new CcmApi();
		user = myApi.GetActiveUserInfo(token);

		ValueRequest request = RequestTracker.instance().getActiveValueRequest(lrid);

		if (null == request) {
			// A fresh PTError is passed here, so the caller's error is left untouched on this
			// path.
			return 
				LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("operationNotRunning"),"BlockStatus",user.getRole(),token,user.getDatabase(),new PTError(), "false");
		} else {

			// While no value is set, the request stays active. The wait template receives every
			// request parameter, long_request_id included.
			if (!request.hasValue()) {
				
				String template = PTUtility.getSystemData().getTemplateFile("BulkModifyWait",user.getRole());
				return loadTemplate(m_xml.asParamTable(), template);
			}

			try {
				// getValue returns the summary set by the background task, or throws
				// ValueException or CanceledException. Each exception renders a BlockStatus error
				// page with its message.
				BulkModifySummary modifyResult = (BulkModifySummary)request.getValue();
								
				return BulkModifySummary.formatAsHtml(modifyResult,user);
			} catch (ValueException ex) {
				return LoadStatusErrorTemplate(ex.getMessage(), "BlockStatus", user.getRole(),
						token, user.getDatabase(), error, "false");
			} catch (CanceledException ex) {
				return LoadStatusErrorTemplate(ex.getMessage(), "BlockStatus", user.getRole(),
						token, user.getDatabase(), error, "false");
			} finally {
				// The request is ended only after its outcome has been read, on success and on
				// both exceptions. The waiting path above returns before this point and leaves the
				// request active.
				RequestTracker.instance().endRequest(request);
			}

		}

	}
    
	/**
	 * Starts a CR modify on the executor, tracked as a ValueRequest, then waits up to two seconds
	 * before answering through handleBulkModifyCompletionCheck. A modify that finishes in time is
	 * shown at once. A slower one gets the wait page and is picked up by later checks using the
	 * same long_request_id.
	 */
	protected String ModifyActionAsync(final RequestParameters m_xml,
			PTError error) throws CcmApiException {

		String token = m_xml.getParameter("token");
		
		// The user lookup uses its own PTError, so messages from it never reach the caller's
		// error.
		ChangeApi CA = new ChangeApi(new PTError());
		final UserInfo user = CA.GetActiveUserInfo(token);
				

		final ValueRequest request = RequestTracker.instance().beginValueRequest(
			user, PTUtility.getSystemData().getResourceString("bulkModifyName"));
		
		// run the modify in the background; the caller polls with the long request id
		Future<?> descriptor = executor.submit(new Runnable() {

			public void run() {
				
				// The background task keeps its own PTError. Its outcome reaches later checks only
				// through setValue or recordException on the request.
				PTError error = new PTError();

				try {
					BulkModifySummary summary = doCrModify(m_xml, error);
					
					request.setValue(summary);
					
				} catch (CcmApiException e) {
					request.recordException(e);
				} catch (RuntimeException e) {
					// Runtime failures are logged and wrapped, so a later check sees them as a
					// recorded exception as well.
					log.error(e.getMessage(), e);
					request.recordException(new CcmApiException(e));
				}
								
			}
			
		});
		
		// The id is added to m_xml after the task is submitted, and must be present before the
		// completion check below reads it. The background task reads this same m_xml.
		m_xml.addParameter("long_request_id", request.getId());
		
		try {
			// The wait is capped at two seconds. A timeout, an interruption or an execution
			// failure is ignored, and the check below reports whatever state the request is in.
			descriptor.get(2,TimeUnit.SECONDS);
		} catch (InterruptedException e) {			
		} catch (TimeoutException e) {			
		} catch (ExecutionException e) {
		}
		
		return handleBulkModifyCompletionCheck(m_xml, error);

	}

    
    /**
     * Runs a modify synchronously, selected by ACTION_FLAG, and renders the result in the success
     * template together with CCM_CALLBACK and from_db_path. Any exception, including the one
     * thrown for an unknown flag, is logged and ends with java0190.
     */
    protected String ModifyAction(RequestParameters m_xml, PTError error)
    {
	    String templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
	    String token = m_xml.getParameter("token");
	    
	    String result;

	    try
	    {
			int action = PTUtility.getActionType(m_xml.getParameter("ACTION_FLAG"));
	        switch (action)
	        {
				// CR modify
				case PTUtility.id_ModifyProblem:
				// The async action id is also handled synchronously here, through the same
				// doCrModify call.
				case PTUtility.id_ModifyProblemAsync:
					
					BulkModifySummary summary = doCrModify(m_xml, error);
					
					Map failedSet = summary.getFailed();
					
					result = BulkModifySummary.format(summary);
					// On partial failure the summary text is kept but a general error is set. If
					// that leaves the error fatal, the summary is appended to it below and null is
					// returned.
					if (!failedSet.isEmpty()) {
						error.setGeneralError();
					}
					
	                break;
	            case PTUtility.id_ModifyTask: // task modify
	                result = doTaskModify(m_xml,error);
	                break;
	            case PTUtility.id_ModifyProblemAttach: // CR modify with attachments
	                result = doProblemAttachModify(m_xml,error);
	                break;
	            default:
	            	throw new RuntimeException("unknown action flag: " + action);
	        }
	        
	        // A null result adds java0190. A fatal error with a result puts the result text ahead
	        // of java0190.
	        if (null == result)
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0190"));
				error.setGeneralError();
	            return null;
			}
	        else if (error.isFatalError())
			{
				error.appendMessage(result);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0190"));
				return null;
			}
	        
	    }
	    catch (Exception e)
	    {
	        log.error(e.getMessage(),e);
	    	log.debug("Modify failed", e);
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0190"));
			error.setGeneralError();
	        return null;
	    }
	
	    // Load the template file specified
	    return loadStatusSuccessTemplate(result,templateFlag,token,error, 
	    		m_xml.getParameter("CCM_CALLBACK"), m_xml.getParameter("from_db_path"),null);
    
    }      

    /**
     * Wraps do_Transition. A null result or a fatal error gives java0191, and any exception is
     * logged and does the same. Otherwise the message is shown in the success template for the
     * token's user.
     */
    protected String TransitionAction(RequestParameters m_xml,PTError error)
    {
    	String message = null;
    	
        String templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
        String token = m_xml.getParameter("token");
        
        try {
        	if ((message = do_Transition(m_xml,error)) == null)
			{
				
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0191"));
				error.setGeneralError();
				return null;
			}
			if (error.isFatalError())
			{
				error.appendMessage(message);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0191"));
				return null;
			}
		
		} catch (Exception e) {
			 log.error(e);
			 error.appendMessage(PTUtility.getSystemData().getResourceString("java0191"));
			 error.setGeneralError();
	         return null;
		} 

        // Load the template file specified
        return loadStatusSuccessTemplate(message,templateFlag,token,error);
    	
    }
	/**
	 * Checks the mail settings, runs do_RemoteSubmit and shows the result through
	 * LoadRemoteSuccessTemplate, which needs no user lookup. Missing mail settings end with
	 * java0238; other failures end with java0148.
	 */
	protected String RemoteSubmit(RequestParameters m_xml,PTError error)
	{
        String templateFlag;
        boolean useMailFile = false;
        String message = null;

        templateFlag = m_xml.getParameter("TEMPLATE_FLAG");

        try
        {
            // The SendMail setting decides which settings IsEmailConfigured requires.
            useMailFile = PTUtility.getSystemData().SendMail();
            // Make sure some submission configuration is set
            if (IsEmailConfigured(useMailFile) == false)
            {
                error.appendMessage(PTUtility.getSystemData(
                        ).getResourceString("java0238"));
                error.setGeneralError();
                return null;
            }
           // Now try to submit the information
            if ((message = do_RemoteSubmit(m_xml,error)) == null)
            {
                error.appendMessage(PTUtility.getSystemData(
                        ).getResourceString("java0148"));
                error.setGeneralError();
                return null;
            }
            else if (error.isFatalError())
            {
                error.appendMessage(message);
                error.appendMessage(PTUtility.getSystemData(
                        ).getResourceString("java0148"));
                return null;
            }

        }
        catch (Exception e)
        {
           	log.error(e);
            error.appendMessage(PTUtility.getSystemData(
                    ).getResourceString("java0148"));
            error.setGeneralError();
            return null;
        }

        // Load the template file specified
        return LoadRemoteSuccessTemplate(message,templateFlag,error);

	}

	
	/**
	 * Wraps do_Submit, adding java0192 to a null result or a fatal error. On success the template
	 * receives CCM_CALLBACK and problem_synopsis but no replication path. An exception adds its
	 * own message instead of java0192.
	 */
	protected String SubmitAction(RequestParameters m_xml,PTError error)
	{

        String templateFlag = m_xml.getParameter("TEMPLATE_FLAG");
        String token = m_xml.getParameter("token");
        String message = null;
        
        try {
			if ((message = do_Submit(m_xml,error)) == null)
			{
				
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0192"));
				error.setGeneralError();
				return null;
			}
			if (error.isFatalError())
			{
				error.appendMessage(message);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0192"));
				return null;
			}
		} catch (Exception e)
		{
			error.appendMessage(e.getMessage());
			error.setGeneralError();
			return null;
		
		}
		
        // Load the template file specified
        return loadStatusSuccessTemplate(message,templateFlag,token,error, 
        		m_xml.getParameter("CCM_CALLBACK"), null,m_xml.getParameter("problem_synopsis"));
		
	}

	/**
	 * Checks whether objectName exists in Database, choosing the kind of object from action. The
	 * CR report and the CR-association submit actions check CRs, the task report checks tasks and
	 * the object report checks objects. Any other action returns false without an error. An empty
	 * name or an exception adds an error and returns false.
	 */
	protected boolean DoesObjectExist(String Database,int action, String InObjectName,PTError error)
	{
		ChangeApi CA;
		String objectName = "";

		objectName = InObjectName;

		if (objectName == null || objectName.length() == 0)
		{
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0193"));
			error.setGeneralError();
			return false;
		}

		try
		{
			CA = new ChangeApi(error);
			switch (action)
			{
			    case PTUtility.id_ProblemReport:
			    case PTUtility.id_SubmitTaskAssoc:
			    case PTUtility.id_SubmitProblemAssoc:
			    case PTUtility.id_Auto_AssignProblemAssoc:
			    case PTUtility.id_SubmitProblemAssocAttach:
			    case PTUtility.id_Auto_AssignProblemAssocAttach:
			    	return CA.ccmProblemExists(Database,objectName);
                case PTUtility.id_TaskReport:
					return CA.ccmTaskExists(Database,objectName);
			    case PTUtility.id_ObjectReport:
			    	return CA.ccmObjectExists(Database,objectName);
			    default:
			    	return false;
			}
			
		}
		catch (Exception e)
		{
			log.error(e);
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0194"));
			error.setGeneralError();
			return false;
		}

	}

	// Adds every uploaded attachment named in the request parameters
	// ("_ATTACHMENT_NAME<n>" with its temp file, comment, readers and editors)
	// to the given object.
	private void addAttachments(UserInfo user, RequestParameters m_xml, String strObjectToId){
		String AttribName;
		AttachmentService attachmentService = ServiceLocator.attachmentService();
		
		// ATTACHMENT_RELATION chooses the relation for every attachment in this call. Without it,
		// "attachment" is used.
		AttribName = m_xml.getParameter("ATTACHMENT_RELATION");
        if (AttribName==null){
        	AttribName = "attachment";
        }

        Enumeration parameters = m_xml.getParameterNames();
		while (parameters.hasMoreElements()){
			String parmNameWeAreChecking = (String)parameters.nextElement();
			// Only the name parameters are processed. "_ATTACHMENT_NAME3" qualifies, while
			// "_ATTACHMENT_NAME3_TEMP_FILE" and any name containing object_web_type are skipped.
			if (parmNameWeAreChecking.startsWith("_ATTACHMENT_NAME")&& parmNameWeAreChecking.indexOf("_TEMP_FILE") == -1 && parmNameWeAreChecking.indexOf("object_web_type") == -1){
				// The suffix after the prefix is the index linking a name to its temp file,
				// comment, readers and editors. For "_ATTACHMENT_NAME3" the index is "3", so
				// "_ATTACHMENT_COMMENT3" is read.
				String attachmentIndex = parmNameWeAreChecking.substring("_ATTACHMENT_NAME".length(), parmNameWeAreChecking.length());
				String originalFileName;
				String fileName;
				// With renaming enabled, the current time in milliseconds is inserted before the
				// last dot. At 1000 ms, "report.v2.pdf" becomes "report.v2_1000.pdf" and "README"
				// becomes "README_1000".
				if (PTUtility.getSystemData().isChangeAttachmentNameEnabled()) {
					originalFileName = m_xml.getParameter(parmNameWeAreChecking);
					if (originalFileName.contains(".")){
						int lastDot = originalFileName.lastIndexOf('.');
						fileName = new StringBuffer(originalFileName).insert(lastDot, "_"+System.currentTimeMillis()).toString();
					} else {
						fileName = originalFileName+"_"+System.currentTimeMillis();
					}
				} else {
					fileName = m_xml.getParameter(parmNameWeAreChecking);
				}
				String fileTempName = m_xml.getParameter(parmNameWeAreChecking+"_TEMP_FILE");
				String comment = m_xml.getParameter("_ATTACHMENT_COMMENT"+attachmentIndex);
				String readers = m_xml.getParameter("_ATTACHMENT_READERS"+attachmentIndex);
				String editors = m_xml.getParameter("_ATTACHMENT_EDITORS"+attachmentIndex);

				// The temp file path is built by joining the temp directory and the stored name as
				// plain strings.
				File file = new File(PTUtility.getTempDir() + fileTempName);
				String tempDirPath;
				String filePath;
				try {
					// Both paths are canonicalized, and the file must lie inside the temp
					// directory; a name such as "../x" resolves outside it and is refused with
					// java0183. The trailing separator stops a sibling folder whose name merely
					// starts with the temp folder's name from passing.
					tempDirPath = new File(String.valueOf(PTUtility.getTempDir())).getCanonicalPath() + File.separator;
					filePath = file.getCanonicalPath();
				} catch (IOException e) {
					throw new ChangeRuntimeException(e.getMessage());
				}
				if (!filePath.startsWith(tempDirPath)) {
					throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("java0183"));
				}
				// The temp file is deleted after each attempt, whether or not it succeeded, unless
				// debug logging is on, in which case it is kept.
				try {

					attachmentService.addAttachment(user,
							strObjectToId, 
							file, 
							fileName,
							AttribName, 
							comment, 
							readers, 
							editors);
				} finally {
					if (!log.isDebugEnabled())
						IoUtils.deleteFile(file);
				}
			}
		}
	}
	
	/**
	 * Method to see if mail has been configured
     * @return True if mail has been configured
     * @param bUseMailFile whether mail is sent directly rather than through a mail file
     **/
	private boolean IsEmailConfigured(boolean bUseMailFile)
	{
		try
		{
			// Without bUseMailFile, only the mail file setting must be non-empty. With it,
			// protocol, server and address must all be non-empty. Any exception while reading them
			// counts as not configured.
			if (bUseMailFile != true)
			{
				if (PTUtility.getSystemData().GetMailFile() == null ||
					PTUtility.getSystemData().GetMailFile().length() == 0)
				return false;
			}
			else
			{
				if (PTUtility.getSystemData().GetMailProtocol() == null ||
					PTUtility.getSystemData().GetMailProtocol().length() == 0)
					return false;

				if (PTUtility.getSystemData().GetMailServer() == null ||
					PTUtility.getSystemData().GetMailServer().length() == 0)
					return false;

				if (PTUtility.getSystemData().GetMailAddr() == null ||
					PTUtility.getSystemData().GetMailAddr().length() == 0)
					return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	
}
