package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormData;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * RelationshipApi. 
 *<br><br> 
 *This class is used by Process Tracker to support
 * CSapi_nosec_relate_show and CSapi_relate_show commands
 *<br><br>
 * Relationship forms: 61-63 start at a problem, 64-66 at a task and 67-69 at an object;
 * within each group the target is a problem, a task and an object, in that order.
 */
public class RelationshipApi extends CcmApi
{
	static final Logger     log         = Logger.getLogger(RelationshipApi.class);
	 
	public static final String accentModuleName = "cs_cmds";
	public static final String NONE_RELATION = "NONE";
	
	private PTError ptError;
	private UserInfo userInfo;
	
	/**
	 * All failures are written into ptError and signalled by a false return. Callers must read
	 * ptError for the reason.
	 */
	public RelationshipApi(UserInfo userInfo, PTError ptError)
	{
		this.userInfo = userInfo;
		this.ptError = ptError;
	}
	
	/**
	 * Command lookupProblemToXRelationship
	 *	Looks up relationships for the given database, relationship name and criteria.
     *
	 * @param form
	 * @param targetDatabase
	 * @param relationshipForm identifies the source and target type of the relationship
	 * @param problemNumber
	 * @param direction 
	 *
	 * @return true if success, otherwise false
	 */
	boolean lookupProblemToXRelationship(FormData form, String targetDatabase
	                                       ,int relationshipForm, String problemNumber, int direction)
	{
		// Database token required to lookup problem relationships
		String databaseToken="";
		// Only form 62 (problem to task) uses the context database token. The problem and object
		// targets, and any other form, use the user token.
		switch (relationshipForm)
		{
			case PTUtility.id_PROBLEM_PROBLEM: 
			case PTUtility.id_PROBLEM_OBJECT:
				databaseToken = userInfo.getToken(); break;
			case PTUtility.id_PROBLEM_TASK:
				databaseToken = userInfo.getcontextDatabaseToken(); break;
			default:
			// other targets use the problem token
				databaseToken = userInfo.getToken();
		}
		// These attribute names must match the strings tested in lookupRelationshipFromDatabase,
		// or the criteria fall back to the attribute=value form.
		return this.lookupRelationship(databaseToken, form, targetDatabase, relationshipForm
		         , "problem_number", problemNumber, direction);
	}
	
	/**
	 * Command lookupTaskToTaskOrObjectRelationship
	 *	Looks up relationships for the given database, relationship name and criteria.
     * 
	 * @param form
	 * @param targetDatabase
	 * @param relationshipForm identifies the source and target type of the relationship
	 * @param taskNumber
	 * @param taskObject used to get the task database token
	 * @param direction 
	 *
	 * @return true if success, otherwise false
	 */
	boolean lookupTaskToTaskOrObjectRelationship(FormData form, String targetDatabase
	                         ,int relationshipForm, String taskNumber, String taskObject, int direction)
	{                     
		 // Database token required to lookup task to task and task to object relationships
		String databaseToken = ServiceLocator.taskTokens().getTaskToken(userInfo, taskObject);
		// The token is taken from taskObject, while the criteria are built from taskNumber.
		return this.lookupRelationship(databaseToken, form, targetDatabase, relationshipForm
		       , "task_number", taskNumber, direction);
	}
    
	/**
	 * Command lookupTaskToProblemRelationship
	 *	Looks up relationships for the given database, relationship name and criteria.
     * 
	 * @param form
	 * @param targetDatabase
	 * @param relationshipForm identifies the source and target type of the relationship
	 * @param taskNumber
	 * @param direction 
	 *
	 * @return true if success, otherwise false
	 */
	boolean lookupTaskToProblemRelationship(FormData form, String targetDatabase
	                                      ,int relationshipForm, String taskNumber, int direction)
	{
		// Database token required to lookup task to problem relationships
		String databaseToken = userInfo.getToken();  
		return this.lookupRelationship(databaseToken, form, targetDatabase, relationshipForm
		       , "task_number", taskNumber, direction);
	}
	
	/**
	 * Command lookupObjectToXRelationship
	 *	Looks up relationships for the given database, relationship name and criteria.
     * 
	 * @param form
	 * @param targetDatabase
	 * @param relationshipForm identifies the source and target type of the relationship
	 * @param objectName
	 * @param direction 
	 *
	 * @return true if success, otherwise false
	 */
	boolean lookupObjectToXRelationship(FormData form, String targetDatabase
	                                       ,int relationshipForm, String objectName, int direction)
	{                     
		// Database token required to lookup object relationships
		String databaseToken="";
		// Only form 68 (object to task) uses the context database token. All other forms use the
		// user token.
		switch (relationshipForm)
		{
			case PTUtility.id_OBJECT_PROBLEM:
			case PTUtility.id_OBJECT_OBJECT:
				databaseToken = userInfo.getToken(); break;
			case PTUtility.id_OBJECT_TASK:
				databaseToken = userInfo.getcontextDatabaseToken(); break;
			default:
			// other targets use the problem token
				databaseToken = userInfo.getToken();
		}

		return this.lookupRelationship(databaseToken, form, targetDatabase, relationshipForm
		       , "cvid", objectName, direction);
	}
	
	/**
	 *	Looks up relationships for the given database, relationship name and criteria.
     *                                               
	 * @param databaseToken
	 * @param form used for error reporting
	 * @param targetDatabase
	 * @param relationshipForm identifies the source and target type of the relationship
	 * @param relationshipSearchAttribute - attribute used in criteria
	 * @param relationshipSearchAttributeValue
	 * @param direction 
	 *
	 * @return true if success, otherwise false
	 */
	public boolean lookupRelationship(String databaseToken, FormData form
			, String targetDatabase, int relationshipForm
			, String relationshipSearchAttribute
			, String relationshipSearchAttributeValue, int direction)
	{
		AccentEnvelope accentEnvelope = null;
		boolean checkRequiredUserReadSecurity = false;
		
		// Validate required fields
		if (!this.checkRequiredInfo(targetDatabase, relationshipSearchAttributeValue))
		{
			return false; // required fields not specified
		}
		
		// Set envelope before using it with GetObjects.
		// Relationships to problems and problem to task/object relationships use the user read security check.
		
		switch (relationshipForm)
		{
			// Forms whose target is a problem (61, 64, 67) build a fresh envelope filled by the CR
			// process security. They always use the read-security check.
			case PTUtility.id_PROBLEM_PROBLEM:
			case PTUtility.id_TASK_PROBLEM:
            case PTUtility.id_OBJECT_PROBLEM:
            	accentEnvelope = new AccentEnvelope();
            	// SetData is called while checkRequiredUserReadSecurity is still false. The flag
            	// is only raised after SetData succeeds, so that it applies to the later
            	// relate_show call.
            	boolean retVal = CrProcessSecurity.SetData(accentEnvelope, form, checkRequiredUserReadSecurity, this.ptError);
            	if (!retVal)
            	{
            		this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0200"));
            		return false;
            	}
            	checkRequiredUserReadSecurity = true;
                break;		
            // Form 62 (problem to task) turns on the read-security check and then falls through on
            // purpose. It shares the task envelope with 65 and 68, which leave the flag false.
            case PTUtility.id_PROBLEM_TASK:
            	checkRequiredUserReadSecurity = true; 
			case PTUtility.id_TASK_TASK:
			case PTUtility.id_OBJECT_TASK:
				accentEnvelope =  PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope( form);
                break;
            // Form 63 (problem to object) works the same way. It sets the flag, then falls through
            // to share the object envelope with 66 and 69.
            case PTUtility.id_PROBLEM_OBJECT:
            	checkRequiredUserReadSecurity = true; 
			case PTUtility.id_TASK_OBJECT:
			case PTUtility.id_OBJECT_OBJECT:
				accentEnvelope = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope( form);
                break;
            // An unknown form still runs the lookup with an empty envelope. No container is
            // populated afterwards, yet the method returns true.
            default: 
				accentEnvelope = new AccentEnvelope();
                break;
		}
				
		boolean executed = this.lookupRelationshipFromDatabase( databaseToken, targetDatabase
						         , accentEnvelope, relationshipSearchAttribute, relationshipSearchAttributeValue
						         , checkRequiredUserReadSecurity);
		if (!executed) {
			// Failed to execute job. Do not continue to populate outgoing information
			return false;
		}
		
		/*
		 *	METHOD: Setup to populate the objects containers in the outgoing FormData;
		 *	        Run factory GetObjects methods to get the existing target containers; 
		 *	        Then populate.
		 */
		try {
			boolean isGotten;
			// The objects are read back by the target type of the relationship. This must use the
			// same grouping as the envelope setup above, since each GetObjects reads the envelope
			// its own security class expects.
			switch (relationshipForm)
			{  
			case PTUtility.id_PROBLEM_PROBLEM:
			case PTUtility.id_TASK_PROBLEM:
            case PTUtility.id_OBJECT_PROBLEM:
            	isGotten = PTUtility.getCRProcessSecurity().GetObjects( accentEnvelope, form, direction);
            	if (!isGotten) 
            	{
            		this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0200"));
            		return false; //failed to execute job. Do not continue to populate outgoing information
            	}
                break;
            case PTUtility.id_PROBLEM_TASK:
            case PTUtility.id_TASK_TASK:
            case PTUtility.id_OBJECT_TASK:
            	isGotten = PTUtility.getTaskProcessSecurity().GetObjects( accentEnvelope, form, direction);
            	if (!isGotten) 
            	{
            		this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0200"));
            		return false; //failed to execute job. Do not continue to populate outgoing information
            	}
                break;
            case PTUtility.id_PROBLEM_OBJECT:
            case PTUtility.id_TASK_OBJECT:
            case PTUtility.id_OBJECT_OBJECT:
            	isGotten = PTUtility.getObjectProcessSecurity().GetObjects( accentEnvelope, form, direction);
            	if (!isGotten) 
            	{
            		this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0200"));
            		return false; //failed to execute job. Do not continue to populate outgoing information
            	}
                break;
            
            default: 
				break;
			}
		}
		catch(Exception e)
		{
			//General error
			log.error(e);
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0200"));
			return false; //failed to execute job. Do not continue to populate outgoing information
		}
		return true;
	}
	
	/**
	 *  Builds the relate_show command for the given search criteria and runs it against the database.
	 *                                               
	 * @param databaseToken
	 * @param targetDatabase
	 * @param accentEnvelope
	 * @param relationshipSearchAttribute - attribute used in criteria
	 * @param relationshipSearchAttributeValue
	 * @param checkRequiredUserReadSecurity 
	 *
	 * @return true if success, otherwise false
	 */
	@SuppressWarnings("unused")
	public boolean lookupRelationshipFromDatabase(String databaseToken, String targetDatabase
			 , AccentEnvelope accentEnvelope, String relationshipSearchAttribute
	         , String relationshipSearchAttributeValue
	         , boolean checkRequiredUserReadSecurity)
	{
		// The search value is quoted in the criteria, so it cannot contain the quote character
		if (relationshipSearchAttributeValue != null && relationshipSearchAttributeValue.indexOf('\'') >= 0)
		{
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0204"));
			return false;
		}
		try
		{
	        String relSearchCriteria = "";
	        // The attribute name picks the criteria syntax. Problem "12" gives cr('12'), task "7"
	        // gives task('7'), and any other attribute gives, for example, cvid='abc'.
	        if("problem_number".equals(relationshipSearchAttribute))
	        	relSearchCriteria = "cr('" + relationshipSearchAttributeValue + "')";
	        else if("task_number".equals(relationshipSearchAttribute))
	        	relSearchCriteria = "task('" + relationshipSearchAttributeValue + "')";
	        else
	        	relSearchCriteria = relationshipSearchAttribute + "='" + relationshipSearchAttributeValue + "'";

	        if (checkRequiredUserReadSecurity && (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length()>0))
	        {
	    		accentEnvelope.setAccentArguments(new RFC_Argument[] 
					 {new Acc_String(userInfo.getUser())
			        , new Acc_String(PTUtility.getCRProcessSecurity().getProcReadSecRelationValue(userInfo.getReadSecurityValue(), targetDatabase))
					, new Acc_String(ChangeApi.getProjectSecurityModeString())
					, new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
					, new Acc_String(targetDatabase)
					, new Acc_String(relSearchCriteria)
					, new Acc_String(accentEnvelope.getAccentInput()) 
					});
	    		accentEnvelope.setAccentModule(accentModuleName);
	    		accentEnvelope.setAccentFunction("CSapi_relate_show");
	        }
	        else
	        {
	    		accentEnvelope.setAccentArguments(new RFC_Argument[] 
					 {new Acc_String(userInfo.getUser())
					, new Acc_String(ChangeApi.getProjectSecurityModeString())
					, new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
					, new Acc_String(targetDatabase)
					, new Acc_String(relSearchCriteria)
					, new Acc_String(accentEnvelope.getAccentInput()) 
					});	    
	    		accentEnvelope.setAccentModule(accentModuleName);
	    		accentEnvelope.setAccentFunction("CSapi_nosec_relate_show");	        
	        }
	    	this.PTCommandExecute(databaseToken, accentEnvelope); //results are delivered in the envelope

    	}
    	catch(CcmApiException ce)
    	{
    		// A CcmApiException passes its own message through. Any other exception is logged and
    		// replaced by a generic resource message.
    		this.ptError.setGeneralError(ce.getMessage());
    		return false;
    	}
		catch (Exception e )
		{
			log.error(e);
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return false;
		}
		// Code 0 is success. Code 1 reports a fixed resource message together with the code. Any
		// other code reports the text returned by the command with a resource message appended.
		switch (accentEnvelope.getAccentCode()) {
			case 1: //general error
				this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0201"));
				this.ptError.setErrorCode(accentEnvelope.getAccentCode());
				return false; 
			case 0: //OK
				break;
			default: 
				this.ptError.setGeneralError(accentEnvelope.getAccentReturn());
				this.ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0202"));
				return false;

		}
		return true;
	} 
	
	private boolean checkRequiredInfo(String domain, String value)
	{
		// The database is checked before the value, so when both are empty only the database
		// message is set.
		if (domain == null || domain.length() == 0)
		{
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0198"));
			return false;
		}
		if (value == null || value.length() == 0)
		{
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0204"));
			return false;
		}
		return true;		
	}
}
