/*
 * Turns change-request activity into trigger runs: pre and post transitions, attribute edits,
 * relation creation and deletion, subscriptions, scheduled jobs, system start-up, password-reset
 * mail and package installs. Each configured trigger string is parsed into a TriggerEntry. Shell
 * entries get an XML file whose path is appended to the command. BSF and Java entries get a typed
 * event object. Public entry points read trigger lists from the process security file, resolve the
 * acting user from a token and route each entry to fireTrigger, fireBsfTrigger or fireJavaTrigger.
 * Synchronous runs add their error text to the instance's errMessages buffer, which later catch
 * blocks use as the failure message; asynchronous entries go to one static thread pool shared by
 * all instances.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.AttributeEvent;
import com.torlavex.cs.api.GeneralEvent;
import com.torlavex.cs.api.PackageEvent;
import com.torlavex.cs.api.RelationEvent;
import com.torlavex.cs.api.ScheduledEvent;
import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.api.SubscriptionEvent;
import com.torlavex.cs.api.SubscriptionRelationEvent;
import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.api.TransitionEvent;
import com.torlavex.cs.api.TriggerEvent;
import com.torlavex.cs.api.TriggerEventContext;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.internal.api.AttributeConverter;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.TriggerEntry.Prefix;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SubscriptionMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class Trigger 
{
	final static Logger log = Logger.getLogger(Trigger.class);	

	/**
	 * Object type written into every change-request XML payload and passed to every transition,
	 * attribute, general and subscription event built here.
	 */
	public final static String CCM_PROBLEM = "CCM_PROBLEM";
				
	/**
	 * Tag delimiters. Each element is built as TAG_LT + name + TAG_GT + value + TAG_LTF + name +
	 * TAG_GT, followed by PTUtility.Line_Separator. For example, host "srv1" becomes
	 * <trigger_host>srv1</trigger_host>. Values are appended verbatim.
	 */
	public final static String TAG_LT = "<"; 
	public final static String TAG_LTF = "</"; 
	public final static String TAG_GT = ">";
		
	/**
	 * Root element. Every shell payload is the XML version header, then <trigger>, then child
	 * elements, then </trigger>.
	 */
	public final static String TAG_TRIGGER = "trigger"; 
	/**
	 * Element names for the connection, session and mail block that generalTriggerData puts at the
	 * top of most shell payloads.
	 */
	public final static String TAG_TRIGGER_HOST = "trigger_host"; 
	public final static String TAG_TRIGGER_PORT = "trigger_port"; 
	public final static String TAG_TRIGGER_PROTOCOL = "trigger_protocol";
	public final static String TAG_SMTP_SERVER = "trigger_smtp_server";
	public final static String TAG_FROM_EMAIL_ADDR = "trigger_from_email_addr";
	public final static String TAG_TRIGGER_TOKEN = "trigger_token";
	public final static String TAG_TRIGGER_ADMIN_TOKEN = "trigger_admin_token";
	public final static String TAG_TRIGGER_ROLE = "trigger_role";
	public final static String TAG_TRIGGER_DATABASE = "trigger_database";
	public final static String TAG_TRIGGER_DATABASE_UID = "trigger_database_uid";
	public final static String TAG_TRIGGER_DCM_DELIMITER = "trigger_dcm_delimiter";
	public final static String TAG_TRIGGER_USER = "trigger_user";
	public final static String TAG_TRIGGER_ADMIN_USER = "trigger_admin_user";
	public final static String TAG_TRIGGER_PASSWORD = "trigger_password";	
	public final static String TAG_TRIGGER_ATTRIBUTE =  "trigger_attribute";
	public final static String TAG_TRIGGER_REQ_ATTRIBUTE =  "trigger_requested_attribute";
	public final static String TAG_TRIGGER_ATTR_NAME = "trigger_attr_name";
	public final static String TAG_TRIGGER_ATTR_VALUE = "trigger_attr_value"; 
	public final static String TAG_TRIGGER_ATTR_TYPE = "trigger_attr_type"; 
	/**
	 * Element names for the object, state and relation details that the transition, attribute,
	 * general and relation builders append after the general block.
	 */
	public final static String TAG_TRIGGER_OBJECT_ID = "trigger_object_id"; 
	public final static String TAG_TRIGGER_OBJECT_STATUS = "trigger_object_status"; 
	public final static String TAG_TRIGGER_OBJECT_TYPE = "trigger_object_type"; 
	public final static String TAG_TRIGGER_FROM_STATE = "trigger_from_state"; 
	public final static String TAG_TRIGGER_TO_STATE = "trigger_to_state"; 
	public final static String TAG_TRIGGER_FROM_OBJECT = "trigger_from_object"; 
	public final static String TAG_TRIGGER_TO_OBJECT = "trigger_to_object"; 
	public final static String TAG_TRIGGER_RELATION_TYPE = "trigger_relation_type"; 
	public final static String TAG_TRIGGER_RELATION_NAME = "trigger_relation_name";
	public final static String TAG_TRIGGER_RELATION_ACTION = "trigger_relation_action"; 
	public final static String TAG_TRIGGER_IS_PRE_ACTION = "trigger_is_pre_action";
	public final static String TAG_TRIGGER_IS_PRE_RELATION = "trigger_is_pre_relation";
	/**
	 * Element names used only by the password-reset mail payload and the subscription payloads.
	 */
	public final static String TAG_TO_EMAIL_ADDR = "trigger_to_email_addr"; 
	public final static String TAG_TRIGGER_USER_DETAILS = "trigger_user_details";
	public final static String TAG_TRIGGER_LINK_EXPIRE_TIME = "trigger_link_expire_time";
	public final static String TAG_SUBSCRIBER_EMAIL_LIST = "trigger_subscriber_email_list"; 
	public final static String TAG_BASE_URL = "trigger_base_url"; 
	
	/**
	 * One converter shared by all instances. It turns a FormAttribute into a typed Attribute using
	 * the type from the process attribute definition, for the attribute events and for
	 * convertCrFormDataToAttributes.
	 */
	private static final AttributeConverter attributeConverter = new AttributeConverter();
		
	
	/**
	 * Size of the pool that runs asynchronous triggers, configurable through
	 * the "triggers.async.thread_pool_size" setting.
	 */
	private static final int getPoolSize()
	{
		// Default passed to the settings lookup: ten threads per available processor, so a host
		// reporting 4 processors gets 40.
		final int defaultSize = 10 * Runtime.getRuntime().availableProcessors(); 
		return ServiceLocator.appSettings().getInteger(
				"triggers.async.thread_pool_size", defaultSize);
	}

	/**
	 * Created once when the class loads and shared by every Trigger instance. A fixed pool keeps
	 * at most the configured number of triggers running at once, and further async triggers wait
	 * in the executor's queue. Nothing here reads the error messages or exceptions of triggers run
	 * through this pool, so async failures never reach the caller.
	 */
	private static final ExecutorService asyncExecutor = 
			Executors.newFixedThreadPool(getPoolSize(), new NamedThreadFactory("async trigger"));
	
	
	
	/**
	 * Collects error text from every synchronous run on this instance. Nothing in this class
	 * clears it, so while it is non-empty the catch blocks below use its whole content, including
	 * text from earlier runs on the same instance, as the exception message instead of the caught
	 * exception's message.
	 */
	private StringBuilder errMessages = null;
	
	public Trigger()
	{
		errMessages = new StringBuilder("");
	}
	
	/**
	 * Maps a PTUtility relation id to the name put in the relation-type element and in relation
	 * events. For example, id_TASK_OBJECT gives "CCM_TASK_OBJECT". Any id outside the nine cases
	 * throws a plain Exception, which aborts the caller before any trigger fires.
	 */
	private String getRelationType(int relationType)
	throws Exception
	{
	    switch(relationType)
	    {	    	    	
	    	case PTUtility.id_PROBLEM_PROBLEM:
	    	    return "CCM_PROBLEM_PROBLEM";
	    	case PTUtility.id_PROBLEM_TASK:
	    	    return "CCM_PROBLEM_TASK";	    	
	    	case PTUtility.id_PROBLEM_OBJECT:
	    	    return "CCM_PROBLEM_OBJECT";	    	
	    	case PTUtility.id_TASK_PROBLEM:
	    	    return "CCM_TASK_PROBLEM";	    	
	    	case PTUtility.id_TASK_TASK:
	    	    return "CCM_TASK_TASK";	    	
	    	case PTUtility.id_TASK_OBJECT:
	    	    return "CCM_TASK_OBJECT";	    	
	    	case PTUtility.id_OBJECT_PROBLEM:
	    	    return "CCM_OBJECT_PROBLEM";	    	
	    	case PTUtility.id_OBJECT_TASK:
	    	    return "CCM_OBJECT_TASK";	    	
	    	case PTUtility.id_OBJECT_OBJECT:
	    	    return "CCM_OBJECT_OBJECT";	    	
	    }
	    
	    throw new Exception("Unknown Relation Type");
	}

	/**
	 * Runs a BSF script with the event bound under the name "event"; dir is passed to
	 * FireBsfTrigger along with the entry. In synchronous mode the script shares the event object
	 * with this method, so after the run any stop flag the script set on the event is read back
	 * and turned into an exception. The script's own exception is checked first, so a failing
	 * script reports its failure rather than a stop request.
	 */
	private void fireBsfTrigger(TriggerEntry trigger, TriggerEvent event,String dir) 
	throws TriggerException
	{
		if (log.isDebugEnabled()){
			log.debug("Firing trigger: " + trigger);
		}
		FireBsfTrigger triggerThread = new FireBsfTrigger(trigger, dir);
		triggerThread.registerTriggerObject("event", event);

		// Only events whose trigger type is "scheduled" also expose the admin user to the script,
		// under the name "admin".
		if ("scheduled".equals(event.getTriggerType())) {
			triggerThread.registerTriggerObject("admin", event.getAdminUser());
		}
		
		// Async entries return at once. Their errors are not collected and any stop flag they set
		// is never read, so an async script cannot veto the transition or relation.
		if ( trigger.isAsync() ){
			asyncExecutor.execute(triggerThread);
		}else{
			triggerThread.run();
		
			errMessages.append(triggerThread.getErrorMessages());
			if(triggerThread.getExceptionOccured())
			{
				 throw triggerThread.getException();
			}
			
			//Check for transition stopping
			if (event instanceof TransitionEvent) {
				
				TransitionEvent tranEvent = (TransitionEvent) event;
				if (tranEvent.isTransitionStopped()) {
					throw new TriggerStoppedTransitionException(tranEvent.getStoppedTransitionMessage());
				}
				
			}
			
			//Check for relation stopping
			if (event instanceof RelationEvent) {
				
				RelationEvent relEvent = (RelationEvent) event;
				
				// The flag checked depends on the direction: creations read the creation-stopped
				// flag and deletions read the deletion-stopped flag, each with its own message. A
				// flag set for the other direction is ignored.
				if (relEvent.isCreate() && relEvent.isReleationCreationStopped()) {
					
					throw new TriggerException(relEvent.getReleationCreationStoppedMessage());
					
				}else if(!relEvent.isCreate() && relEvent.isReleationDeletionStopped()){
					
					throw new TriggerException(relEvent.getReleationDeletionStoppedMessage());
					
				}
				
			}
		}
	}
	
	
	/**
	 * Runs a Java trigger class in the same way as fireBsfTrigger. The entry's argument list
	 * becomes the args array of a TriggerEventContext, which also carries the event, the change
	 * trigger API and a script logger. Stop flags and error text are handled exactly as in the BSF
	 * path.
	 */
	private void fireJavaTrigger(final TriggerEntry trigger, final TriggerEvent event) 
	throws TriggerException
	{
		
		if (log.isDebugEnabled()){
			log.debug("Firing Java trigger: " + trigger);
		}
		List<String> argList = trigger.getJavaArgs();
		String[] args = argList.toArray(new String[argList.size()]);
		
		TriggerEventContext ctx = new TriggerEventContext(args, 
				event, ServiceLocator.changeTriggerApi(), new ScriptLogger());
		
		FireJavaTrigger triggerThread = new FireJavaTrigger(trigger.getJavaCmd(),ctx);
		// The constructor can already record a failure. That failure is thrown here before the
		// async check, so a bad Java trigger definition fails the caller even when the entry is
		// asynchronous.
		if(triggerThread.getExceptionOccured()){
			 throw triggerThread.getException();
		}
		
		
		if ( trigger.isAsync() ){
			asyncExecutor.execute(triggerThread);
		}else{
			triggerThread.run();
		
			errMessages.append(triggerThread.getErrorMessages());
			if(triggerThread.getExceptionOccured()){
				 throw triggerThread.getException();
			}
			
			//Check for transition stopping
			if (event instanceof TransitionEvent) {
				TransitionEvent tranEvent = (TransitionEvent) event;
				if (tranEvent.isTransitionStopped()) {
					throw new TriggerStoppedTransitionException(tranEvent.getStoppedTransitionMessage());
				}
			}
			
			//Check for relation stopping
			if (event instanceof RelationEvent) {
				
				RelationEvent relEvent = (RelationEvent) event;
				
				if (relEvent.isCreate() && relEvent.isReleationCreationStopped()) {
					
					throw new TriggerException(relEvent.getReleationCreationStoppedMessage());
					
				}else if(!relEvent.isCreate() && relEvent.isReleationDeletionStopped()){
					
					throw new TriggerException(relEvent.getReleationDeletionStoppedMessage());
					
				}
				
			}
		}
		
	}
	
	
	/**
	 * Runs a shell trigger. The XML payload is written to a random file under the temp directory
	 * whose name is derived from the user. The file path is appended in double quotes to the
	 * configured command: "perl notify.pl" with file /tmp/x1 runs perl notify.pl "/tmp/x1".
	 * fromShell selects the scripts directory, otherwise the triggers directory. In synchronous
	 * mode only the message of a recorded failure is kept in the thrown TriggerException.
	 */
	private void fireTrigger(String user, TriggerEntry trigger, String xmlStr, boolean fromShell) 
	throws TriggerException
	{
			if(PTUtility.getDebug())
			{
				log.debug("Firing Trigger: " + trigger.getShellCmd());
			}
			
			// An empty command is rejected before any file is written.
			if ( trigger.getShellCmd().length()==0){
				throw new TriggerException("Trigger definition is empty.");
			}
						
			String fileName = PTUtility.getTempDir() +
			DbUtils.GetRandomFileName(user);				
			
			String outputFileName = null;
	
			if(!PackageInstaller.WriteFile(fileName, xmlStr))
			{
				throw new TriggerException("Could not write trigger file: " +
						fileName );
			}
			
			File file = new File(fileName);
			// The write is checked twice: once through the WriteFile result and once for the
			// file's existence. Either failure stops the run before the command starts.
			if(!file.exists())
			{
				throw new TriggerException("Could not find trigger file: " +
						fileName );					
			}
			
			String cmd = trigger.getShellCmd() + " \"" + fileName + "\"";
			
			File dir=null;
			if ( fromShell ){
				dir = new File(PTUtility.getScriptsDir());
			}else{
				dir = new File(PTUtility.getTriggersDir());
			}
			
			FireTrigger triggerThread = new FireTrigger(cmd, dir, file);
			
			if ( trigger.isAsync() ){
				asyncExecutor.execute(triggerThread);
			}else{
				triggerThread.run();
				errMessages.append(triggerThread.getErrorMessages());
				if(triggerThread.getExceptionOccured()){
					 throw new TriggerException(
							 triggerThread.getExceptionMessage());
				}
			}
	}
	
	/**
	 * Builds the header block shared by most shell payloads: host, port and protocol of this
	 * server, the caller's token, role, database, database UID, DCM delimiter and user name, then
	 * the mail sender address, SMTP server and base URL. When system data enables admin in
	 * triggers, an admin token and admin user name are inserted before the caller's token.
	 */
	private String generalTriggerData(UserInfo user)
	{
		StringBuilder xml = new StringBuilder("");
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_HOST);
		xml.append(TAG_GT);
		xml.append(PTUtility.getServerName());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_HOST);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_PORT);
		xml.append(TAG_GT);
		xml.append(Integer.toString(PTUtility.getServerPort()));
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_PORT);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_PROTOCOL);
		xml.append(TAG_GT);
		xml.append(PTUtility.getServerProtocol());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_PROTOCOL);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
	
		if(PTUtility.getSystemData().AdminInTriggers())
		{				
			xml.append(TAG_LT);
			xml.append(TAG_TRIGGER_ADMIN_TOKEN);
			xml.append(TAG_GT);
			// Activates a database-admin session for the user's database on every call, so each
			// shell payload built with this option gets its own admin token.
			xml.append(new CcmApi().activateDatabaseAdmin(user.getDatabase()));
			xml.append(TAG_LTF);
			xml.append(TAG_TRIGGER_ADMIN_TOKEN);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);

			//admin user
			xml.append(TAG_LT);
			xml.append(TAG_TRIGGER_ADMIN_USER);
			xml.append(TAG_GT);
			xml.append(ServiceLocator.getLocalAdminService().getDatabaseAdmin());
			xml.append(TAG_LTF);
			xml.append(TAG_TRIGGER_ADMIN_USER);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
		}
			
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_TOKEN);
		xml.append(TAG_GT);
		xml.append(user.getToken());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_TOKEN);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_ROLE);
		xml.append(TAG_GT);
		xml.append(user.getRole());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_ROLE);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_DATABASE);
		xml.append(TAG_GT);
		xml.append(user.getDatabase());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_DATABASE);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);

		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_DATABASE_UID);
		xml.append(TAG_GT);
		xml.append(PTUtility.getSystemData().getDatabaseUID(user.getDatabase()));
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_DATABASE_UID);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_DCM_DELIMITER);
		xml.append(TAG_GT);
		// The DCM delimiter is looked up with the caller's token.
		xml.append(DbUtils.GetDCMDelimiter(user.getToken()));
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_DCM_DELIMITER);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_TRIGGER_USER);
		xml.append(TAG_GT);
		xml.append(user.getUser());
		xml.append(TAG_LTF);
		xml.append(TAG_TRIGGER_USER);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_FROM_EMAIL_ADDR);
		xml.append(TAG_GT);
		xml.append(PTUtility.getSystemData().getFromEmailAddr());
		xml.append(TAG_LTF);
		xml.append(TAG_FROM_EMAIL_ADDR);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		xml.append(TAG_LT);
		xml.append(TAG_SMTP_SERVER);
		xml.append(TAG_GT);
		xml.append(PTUtility.getSystemData().getSMTPServer());
		xml.append(TAG_LTF);
		xml.append(TAG_SMTP_SERVER);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);
		
		//base url
		xml.append(TAG_LT);
		xml.append(TAG_BASE_URL);
		xml.append(TAG_GT);
		xml.append(PTUtility.getBaseUrl());
		xml.append(TAG_LTF);
		xml.append(TAG_BASE_URL);
		xml.append(TAG_GT);
		xml.append(PTUtility.Line_Separator);

		
		return xml.toString();
	}
	
	/**
	 * Fires pre-transition triggers for a submit. The lookup key is the two state names joined by
	 * "2", so from "entered" to "assigned" gives "entered2assigned". Entries run in list order
	 * with isPreAction true. A synchronous entry that fails or stops the transition throws and
	 * skips the rest. Unlike TransitionPreTrigger, verify-only filtering is not applied.
	 */
	public void SubmitPreTrigger(String token, String from, String to, FormData formData) 
	throws TriggerException
	{		
		
		final Vector<String> triggers = 
			PTUtility.getCRProcessSecurity().getPreTransitionTriggers(from + "2" + to);
		 
		UserInfo user = getActiveUser(token);  
		
		for(final String trigger : triggers)
		{
			TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
			// An empty object id makes transitionTrigger leave out the object id element and the
			// requested-attribute lookup, and gives events an empty id.
			String objectId = "";
			
			transitionTrigger(user, triggerEntry, from, to, objectId, formData, false, true);
		}
		
	}
		
	/**
	 * Fires post-transition triggers for a submit in three stages. First come the
	 * attribute-transition triggers when any submitted attribute has one. Then come the state-pair
	 * triggers. Last, in a finally block, come the global general triggers. The first stage runs
	 * outside the try, so an exception from it skips both later stages. The general triggers run
	 * even when a state-pair trigger threw. If they throw as well, their exception replaces the
	 * earlier one. Subscription triggers are not fired from here.
	 */
	public void SubmitPostTrigger(String token, String from, String to, String cr_id, FormData formData) 
	throws TriggerException
	{
	    /*if transition was successful, fire post transition trigger*/
	    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();
	    
	    //get post transition triggers for attributes
	    if(secFile.hasAttrTransitionTriggers(formData.toAttrList()))
	    {
	        GlobalPostModifyTrigger(token, cr_id, formData);
	    }
	    try{
			if(secFile.hasPostTransitionTrigger(from,to))
			{
				final Vector<String> triggers = 
					  secFile.getPostTransitionTriggers(from + "2" + to);
		
				
				 
				UserInfo user = getActiveUser(token);  
				
				for(final String trigger : triggers)
				{
					TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
					this.transitionTrigger(user, triggerEntry, from, to, cr_id, 
							formData, false, false);
				}	    	  
	
			}//if(secFile.hasPostTransitionTrigger(from, to))
	    }
		finally{
			//if there are any triggers that need to be fired upon any status
			//change fire them here
		   if(secFile.getHasGlobalGeneralTrigger())
		   {
		   	   GeneralTrigger(token, cr_id, formData, false);
		   }
		}
	}
	
	/**
	 * Fires pre-transition triggers for an existing change request, in list order with isPreAction
	 * true. With verifyOnly set, entries not marked as verify are skipped. A synchronous entry
	 * that fails or stops the transition throws and leaves later entries unrun.
	 */
	public void TransitionPreTrigger(String token, String from, String to, String cr_id, FormData formData, boolean verifyOnly) 
	throws TriggerException
	{	
		
		final Vector<String> triggers = 
			PTUtility.getCRProcessSecurity().getPreTransitionTriggers(from + "2" + to);
		 
		UserInfo user = getActiveUser(token);  
		
		for(final String trigger : triggers)
		{
			TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
			
			if (verifyOnly && ! triggerEntry.isVerify()) continue;
			
			transitionTrigger(user, triggerEntry, from, to, cr_id, formData, false, true);
		}
	}
		
	/**
	 * Same three stages as SubmitPostTrigger, with subscription triggers added after the general
	 * triggers in the finally block. Both run only when the security file reports they exist. An
	 * exception from the general triggers inside finally skips the subscription triggers, and
	 * whichever finally step throws replaces any exception from the state-pair triggers.
	 */
	public void TransitionPostTrigger(String token, String from, String to, String cr_id, FormData formData) 
	throws TriggerException
	{
	    /*if transition was successful, fire post transition trigger*/
	    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();
	    
	    //get post transition triggers for attributes
	    if(secFile.hasAttrTransitionTriggers(formData.toAttrList()))
	    {
	        GlobalPostModifyTrigger(token, cr_id, formData);
	    }

	    try{
			if(secFile.hasPostTransitionTrigger(from, to))
			{
				final Vector<String> triggers = 
					  secFile.getPostTransitionTriggers(from + "2" + to);
		
				UserInfo user = getActiveUser(token);  
				
				for(final String trigger : triggers)
				{
					TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
					this.transitionTrigger(user, triggerEntry, from, to, cr_id, formData, false, false);
				}	    	  
	
			}//if(secFile.hasPostTransitionTrigger(from, to))
	    }finally{
			//if there are any triggers that need to be fired upon any status
			//change fire them here
		   if(secFile.getHasGlobalGeneralTrigger()){
		   	   GeneralTrigger(token, cr_id, formData, false);
		   }
		   if(secFile.getHasSubscriptionAttrs()){
		   		subscriptionTrigger(token, cr_id, formData);
		   }
		}
	}

	/**
	 * Resolves the session for a token. A CcmApiException is rethrown as the unchecked
	 * ChangeRuntimeException, so it can leave methods that declare only TriggerException, unless
	 * an enclosing catch of Exception converts it.
	 */
	private UserInfo getActiveUser(String token) {
		try {
			CcmApi cApi = new CcmApi();
			return cApi.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			throw new ChangeRuntimeException(e.getMessage(),e);
		}
	}
	
	
	/**
	 * Runs one transition trigger entry. The form data is first turned into a new FormData without
	 * the display-name attribute. Extended-text values are normalised by parsing their HTML and
	 * re-rendering it. Entries that are neither BSF nor Java get an XML payload, built in the
	 * order general block, object type, from state, to state, optional object id with requested
	 * attributes, form attributes and pre-action flag. The other entries get a TransitionEvent
	 * carrying the user, an admin user and the attributes converted to typed form.
	 */
	public void transitionTrigger(UserInfo user, TriggerEntry triggerEntry, String from, String to, String cr_id, 
								  FormData formData, boolean fromCommandLine, boolean isPreAction)
	throws TriggerException
	{
		FormData fd = new FormData(formData);
		fd.removeAttribute("_USER_DISPLAYNAME");
		
		List<String>  attrNameList = fd.getAttributeNameList();
		
		for(final String attrName:attrNameList){			
			if(fd.getAttribute(attrName).getType().equals("CCM_EXTENDED_TEXT")){
				FormAttribute formAttr;
				// A value that ExtendedTextMgr rejects with IllegalArgumentException is left as it
				// was, and the loop moves on.
				try {
					formAttr = fd.getAttribute(attrName);
					formAttr.setValue(ExtendedTextMgr.fromHtmlString(formAttr.getValue()).toHtml());
				} catch (IllegalArgumentException e) {
				}
			}			
		}
		
		if ( !triggerEntry.isBsf() && !triggerEntry.isJava() ){
			StringBuilder generalBuff = new StringBuilder();
			generalBuff.append(XmlMgrBase.GetXMLVersion());
			generalBuff.append(TAG_LT);
			generalBuff.append(TAG_TRIGGER);
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);
			generalBuff.append(this.generalTriggerData(user));
			
			//Object Type
			generalBuff.append(TAG_LT);
			generalBuff.append(TAG_TRIGGER_OBJECT_TYPE);
			generalBuff.append(TAG_GT);
			generalBuff.append(CCM_PROBLEM);
			generalBuff.append(TAG_LTF);
			generalBuff.append(TAG_TRIGGER_OBJECT_TYPE); 
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);		
			
			//Object From
			generalBuff.append(TAG_LT);
			generalBuff.append(TAG_TRIGGER_FROM_STATE);
			generalBuff.append(TAG_GT);
			generalBuff.append(from);
			generalBuff.append(TAG_LTF);
			generalBuff.append(TAG_TRIGGER_FROM_STATE);
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);
			
			//Object To State
			generalBuff.append(TAG_LT);
			generalBuff.append(TAG_TRIGGER_TO_STATE);
			generalBuff.append(TAG_GT);
			generalBuff.append(to);
			generalBuff.append(TAG_LTF);
			generalBuff.append(TAG_TRIGGER_TO_STATE);
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);
			
			// The object id element and the requested-attribute lookup need a change-request id. A
			// null or empty id, as SubmitPreTrigger passes, leaves both out.
			if(cr_id != null && cr_id.length() != 0)
			{
				generalBuff.append(TAG_LT);
				generalBuff.append(TAG_TRIGGER_OBJECT_ID); 
				generalBuff.append(TAG_GT);
				generalBuff.append(cr_id);
				generalBuff.append(TAG_LTF);
				generalBuff.append(TAG_TRIGGER_OBJECT_ID); 
				generalBuff.append(TAG_GT);
				generalBuff.append(PTUtility.Line_Separator);
			
			    generalBuff.append(this.additionalTriggerAttributes(cr_id, user.getToken()));
			} 
				
			generalBuff.append(fd.toTriggerXml(false, true));
												
			generalBuff.append(TAG_LT);
			generalBuff.append(TAG_TRIGGER_IS_PRE_ACTION);
			generalBuff.append(TAG_GT);
			generalBuff.append(Boolean.toString(isPreAction));
			generalBuff.append(TAG_LTF);
			generalBuff.append(TAG_TRIGGER_IS_PRE_ACTION);
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);		
			
			generalBuff.append(TAG_LTF);
			generalBuff.append(TAG_TRIGGER);
			generalBuff.append(TAG_GT);
			generalBuff.append(PTUtility.Line_Separator);
			
			fireTrigger(user.getUser(), triggerEntry, generalBuff.toString(), fromCommandLine);
		}else{
			// Event triggers need an admin user. getAdminUserInfo activates a new admin session
			// for every entry fired, and throws the unchecked TokenException if it cannot.
			UserInfo adminInfo = getAdminUserInfo(user);
			Attribute[] additionalAttrs = new Attribute[0];
			// A null id is turned into "" so the event never carries null. The requested
			// attributes are only fetched when there is an id, otherwise the event gets an empty
			// array.
			if( cr_id==null || cr_id.length()==0){
				cr_id="";
			}else{
				 additionalAttrs = getAdditionalTriggerAttributes(cr_id, user.getToken());
			}
			TransitionEvent event = new TransitionEvent(
							new User(user),
							new User(adminInfo),
							cr_id,
							CCM_PROBLEM,
							from,
							to,
							convertCrFormDataToAttributes(fd),
							additionalAttrs,
							isPreAction);
			if(triggerEntry.isJava()){
				fireJavaTrigger(triggerEntry, event);
				
			}else{
				// For BSF the command-line flag selects the system directory, or else the triggers
				// directory. The shell branch uses the same flag to choose between the scripts and
				// triggers directories.
				fireBsfTrigger(triggerEntry,event,(fromCommandLine)?PTUtility.getSystemDir():
					PTUtility.getTriggersDir());
			}
		}
	}

	/**
	 * Activates the database admin in the caller's database and context database with role "Admin"
	 * and returns that session's user info. Any failure is wrapped in TokenException, which must
	 * be unchecked because this method declares no checked exceptions.
	 */
	private UserInfo getAdminUserInfo(UserInfo user){
		try {
			final String adminUser = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
			CcmApi cApi= new CcmApi();
			String adminToken = cApi.activateUserAndUpdate(adminUser,
					user.getDatabase(), user.getContextDatabase(), "Admin", false);
			cApi = new CcmApi();
			return cApi.GetActiveUserInfo(adminToken);
		} catch (Exception e) {
			throw new TokenException(e.getMessage(),e);
		}
	}
	
	/**
	 * Fires attribute triggers after a plain modify. Every attribute except the display name is
	 * checked, and one found in the post-modify-only list or the global-modify list fires its
	 * post-modify triggers once. A failing attribute is logged as a warning with the request id
	 * and attribute name, and the loop goes on to the next attribute. In the finally block,
	 * general triggers run when the security file has any, then subscription triggers, both with
	 * the reduced form data.
	 */
	public void PostModifyOnlyTrigger(String token, String cr_id, FormData formData)
	throws TriggerException
	{
	    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		    
		FormData fd = new FormData(formData);
		
		try{		
		    fd.removeAttribute("_USER_DISPLAYNAME");
		
	    	Enumeration attrList = fd.enumKeys();
	    
	    	while(attrList.hasMoreElements())
	    	{
				String attrName = (String)attrList.nextElement();
				try
				{
			    	// Both branches make the same call, so an attribute in both lists still fires
			    	// its triggers only once.
			    	if(secFile.isPostModifyOnlyTrigger(attrName)) {
						AttributeTrigger(token, cr_id,
                              	   		 fd.getAttribute(attrName), false);
					}else if(secFile.isGlobalModifyTrigger(attrName)){
						AttributeTrigger(token, cr_id,
                      	   		 		 fd.getAttribute(attrName), false);
					}
			    }	    
				catch(Exception ae)
				{
				    String errMsg = "Post-modify trigger failed for " + cr_id + "/" + attrName
				    				+ ". " + ae.getMessage();
				    log.warn(errMsg);
				} 
	    	}//while(attrList.hasMoreElements())
		}
		finally{
			//if there are any triggers that need to be fired upon any status
			//change fire them here
		   if(PTUtility.getCRProcessSecurity().getHasGeneralTrigger())
		   {
		   	   GeneralTrigger(token, cr_id, fd, false);
		   }
		   if(PTUtility.getCRProcessSecurity().getHasSubscriptionAttrs())
		   {
		   	   subscriptionTrigger(token, cr_id, fd);
		   }
		}
	}
	
	/**
	 * Fires the post-modify triggers of each submitted attribute that is an attribute-transition
	 * trigger. Each attribute's failure is logged at info level and swallowed, so only an
	 * exception from removing the display name or enumerating keys reaches the outer catch. That
	 * catch uses errMessages for the message when it has any text.
	 */
	private void GlobalPostModifyTrigger(String token, String cr_id, FormData formData)
	throws TriggerException
	{
	    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		    
		FormData fd = new FormData(formData);
		
		try{		
		    fd.removeAttribute("_USER_DISPLAYNAME");
		
		    Enumeration attrList = fd.enumKeys();
		    
		    while(attrList.hasMoreElements())
		    {
			String attrName = (String)attrList.nextElement();
			try
			{
			    if(secFile.isAttrTransitionTrigger(attrName)) 
				{
				    AttributeTrigger(token, cr_id,
                                      	   fd.getAttribute(attrName), false);
				}
			}
			catch(Exception ae)
			{
			    log.info("Failed Post Modify Trigger: " + ae.getMessage());
			} 
		    }//while(attrList.hasMoreElements())
		} catch (Exception e) {
			if(errMessages.length() > 0)
			{
				throw new TriggerException(errMessages.toString(),e);
			}
			throw new TriggerException("Failed Attribute Modify Trigger", e);
		}
	}
	
	
	/**
	 * Fires every post-modify trigger configured for one attribute, in list order, and stops at
	 * the first one that throws. Shell entries get a payload of general block, object type, object
	 * id, this single attribute, the requested attributes and the pre-action flag. Other entries
	 * get an AttributeEvent whose attribute is converted with the type from its process
	 * definition. An attribute without a value becomes a bare Attribute carrying only the name.
	 * Every caller here passes isPreAction false.
	 */
	private void AttributeTrigger(String token, String cr_id, 
                                  FormAttribute attribute,boolean isPreAction) 
	throws TriggerException
	{
			CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		    
			
			CrProcess process = ServiceLocator.processService().getProcess();
			
			final Vector<String> triggers = 
							  secFile.getAttributePostModifyTriggers(
							  				attribute.getName());
			
			int size = triggers.size();
							  				
			UserInfo user = getActiveUser(token);							  			
					
			for(int i = 0; i < size; i++)
			{
				TriggerEntry triggerEntry = 
								TriggerEntry.parse(triggers.elementAt(i));
								
		        if ( !triggerEntry.isBsf() && !triggerEntry.isJava() ){
					StringBuilder xml = new StringBuilder("");
					xml.append(XmlMgrBase.GetXMLVersion());
					xml.append(TAG_LT);
					xml.append(TAG_TRIGGER);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);
					
					xml.append(this.generalTriggerData(user));
					
					xml.append(TAG_LT);
					xml.append(TAG_TRIGGER_OBJECT_TYPE);
					xml.append(TAG_GT);
					xml.append(CCM_PROBLEM);
					xml.append(TAG_LTF);
					xml.append(TAG_TRIGGER_OBJECT_TYPE);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);
														
					xml.append(TAG_LT);
					xml.append(TAG_TRIGGER_OBJECT_ID); 
					xml.append(TAG_GT);
					xml.append(cr_id);
					xml.append(TAG_LTF);
					xml.append(TAG_TRIGGER_OBJECT_ID); 
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);
					
					xml.append(attribute.toTriggerXml(false, true));
					
					xml.append(this.additionalTriggerAttributes(cr_id, token));
					
					xml.append(TAG_LT);
					xml.append(TAG_TRIGGER_IS_PRE_ACTION);
					xml.append(TAG_GT);
					xml.append(Boolean.toString(isPreAction));
					xml.append(TAG_LTF);
					xml.append(TAG_TRIGGER_IS_PRE_ACTION);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);					
					
					xml.append(TAG_LTF);
					xml.append(TAG_TRIGGER);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);
					
					fireTrigger(user.getUser(), triggerEntry, xml.toString(), false);
			
				}else{
					final UserInfo adminInfo = this.getAdminUserInfo(user);
					AttributeDefinition aDef = process.getAttributeDef(attribute.getName());
					
					Attribute attr;
					 	
					if(attribute.hasValue() == true ){
					 attr = attributeConverter.convertToAttribute(attribute, aDef.getType());	
					}else{
						attr = new Attribute(attribute.getName());
					}
					
					AttributeEvent  event = 
						new AttributeEvent(
							new User(user), 
							new User(adminInfo),
							cr_id, 
							CCM_PROBLEM,
							attr,
							getAdditionalTriggerAttributes(cr_id, token),
							isPreAction);
					
					if (triggerEntry.isJava()){
						fireJavaTrigger(triggerEntry,  event);
					}else{
					    fireBsfTrigger(triggerEntry, event , PTUtility.getTriggersDir());
					}
				}
			}
	}

	/**
	 * Fires the pre-relation triggers for a relation name, taking the create list or the delete
	 * list according to isCreate. A null target object becomes "" before any trigger sees it. A
	 * CcmApiException is logged and rethrown unchanged. A TriggerException, including a relation
	 * stop requested by a synchronous script, becomes a CcmApiException with just its message, so
	 * the script's stop text reaches the caller. Any other exception takes errMessages as its
	 * message when non-empty.
	 */
	public void relationPreTrigger(String token, int relationType, 
								   String fromObject, String toObject,
								   String relationName, boolean isCreate) 
	throws CcmApiException
	{
	    CrProcessSecurity secFile =  PTUtility.getCRProcessSecurity();
	    try
	    {
	    	final Vector<String> triggers =
	    		(isCreate) ? 
	    				secFile.getPreRelationCreateTriggers(relationName):
	                    secFile.getPreRelationDeleteTriggers(relationName);
	        
	    	int size = triggers.size();	    	
	    		    	
	        UserInfo user = getActiveUser(token);	        	         		                 
	        
	        if ( toObject==null )toObject="";
	        
	        for(int i = 0; i < size; i++)
	        {
	            this.relationTrigger(user, triggers.elementAt(i), relationType,	 	    	 
	            					 fromObject, toObject, relationName, 
	            					 isCreate, false, true);
	        }
	                       
	    }
	    catch(CcmApiException cae)
	    {
	        log.info("Failed on pre relation trigger: " + cae.getMessage());
	        throw cae;
	    }
	    catch(Exception e)
	    {
	    	if(e instanceof TriggerException){  
	    		throw new CcmApiException(e.getMessage());
	    	}
	    	if(errMessages.length() > 0)
			{
				throw new CcmApiException(errMessages.toString());
			}
			throw new CcmApiException(e.getMessage());
	    }		
	}
			
	/**
	 * Fires the post-relation triggers with isPreAction false, then in finally fires relation
	 * subscription triggers when subscription attributes exist. Exceptions other than
	 * CcmApiException become a CcmApiException with errMessages, or else the fixed text "Failed
	 * Create Relation Trigger", which is used for deletions too. In finally, a CcmApiException
	 * from the subscription step is rethrown and replaces any earlier exception. Its other
	 * exceptions are only logged.
	 */
	public void RelationPostTrigger(String token, int relationType, 
			  						String fromObject, String toObject,
									String relationName, boolean isCreate) 
	throws CcmApiException
	{
	    CrProcessSecurity secFile =  PTUtility.getCRProcessSecurity();

	    try
	    {
	    	final Vector<String> triggers =
				(isCreate) ? 
						secFile.getRelationCreateTriggers(relationName):
	            		secFile.getRelationDeleteTriggers(relationName);
	        
	    	int size = triggers.size();	    	
	    		    	
	        UserInfo user = getActiveUser(token);
	        
	        for(int i = 0; i < size; i++)
	        {
	            this.relationTrigger(user, triggers.elementAt(i), relationType,	 	    	 
	            					 fromObject, toObject, relationName, 
	            					 isCreate, false, false);
	        }
	                       
	    }
	    catch(CcmApiException cae)
	    {
	        log.info("Failed on Trigger: " + cae.getMessage());
	        throw cae;
	    }
	    catch(Exception e)
	    {
	    	if(errMessages.length() > 0)
			{
				throw new CcmApiException(errMessages.toString());
			}
			throw new CcmApiException("Failed Create Relation Trigger", e);
	    }
		finally{
			try{
				//if there are any subscription triggers that need to be fired upon any status
				//change fire them here
				if(PTUtility.getCRProcessSecurity().getHasSubscriptionAttrs()){
					subscriptionRelationTrigger(token, relationType, 
  			  									fromObject, toObject,
  			  									relationName, isCreate);
				}
				
			}catch(CcmApiException cae){
				log.info("Failed on Subscription Trigger: " + cae.getMessage());
		        throw cae;
			}catch(Exception e){
				log.info("Failed Subscription Trigger: " + e.getMessage());
			}
		}		
	}
	
		/**
		 * Runs one relation trigger entry. Shell entries get the general block, the relation type
		 * name from getRelationType, relation name, source and target objects, CREATE_RELATION or
		 * DELETE_RELATION, and the pre-action flag, with no object type element. BSF and Java
		 * entries get a RelationEvent with an admin user, whose stop flags fireBsfTrigger and
		 * fireJavaTrigger read after a synchronous run.
		 */
		public void relationTrigger(UserInfo user, String trigger, int relationType, 
	   			   					String fromObject, String toObject,
	   			   					String relationName, boolean isCreate, 
	   			   					boolean fromCommandLine, boolean isPreAction)
		throws CcmApiException, Exception
		{		

			TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
			
			if ( !triggerEntry.isBsf() && !triggerEntry.isJava() ){
				StringBuilder xml = new StringBuilder("");
				xml.append(XmlMgrBase.GetXMLVersion());
				xml.append(TAG_LT);
				xml.append(TAG_TRIGGER);
				xml.append(TAG_GT);
				xml.append(PTUtility.Line_Separator);
				
				xml.append(this.generalTriggerData(user));		
			
	   		    xml.append(TAG_LT);
	   		    xml.append(TAG_TRIGGER_RELATION_TYPE);
	   		    xml.append(TAG_GT);
	   		    xml.append(getRelationType(relationType));
	   		    xml.append(TAG_LTF);
	   		    xml.append(TAG_TRIGGER_RELATION_TYPE);
	   		    xml.append(TAG_GT);
	   		    xml.append(PTUtility.Line_Separator);		
	   		    
	   		    xml.append(TAG_LT);
	   		    xml.append(TAG_TRIGGER_RELATION_NAME);
		        xml.append(TAG_GT);
		        xml.append(relationName);
		        xml.append(TAG_LTF);
		        xml.append(TAG_TRIGGER_RELATION_NAME);
		        xml.append(TAG_GT);
		        xml.append(PTUtility.Line_Separator);		
	   	       
		        xml.append(TAG_LT);
		        xml.append(TAG_TRIGGER_FROM_OBJECT);
			    xml.append(TAG_GT);
			    xml.append(fromObject);
			    xml.append(TAG_LTF);
			    xml.append(TAG_TRIGGER_FROM_OBJECT);
			    xml.append(TAG_GT);
			    xml.append(PTUtility.Line_Separator);		
			    
			    xml.append(TAG_LT);
			    xml.append(TAG_TRIGGER_TO_OBJECT);
			    xml.append(TAG_GT);
			    xml.append(toObject);
			    xml.append(TAG_LTF);
			    xml.append(TAG_TRIGGER_TO_OBJECT);
			    xml.append(TAG_GT);
			    xml.append(PTUtility.Line_Separator);		
			    
			    xml.append(TAG_LT);
			    xml.append(TAG_TRIGGER_RELATION_ACTION);
			    xml.append(TAG_GT);
			    
			    if(isCreate)
			    {
			        xml.append("CREATE_RELATION");
			    }
			    else
			    {
			        xml.append("DELETE_RELATION");
			    }
			    xml.append(TAG_LTF);
			    xml.append(TAG_TRIGGER_RELATION_ACTION);
			    xml.append(TAG_GT);
			    xml.append(PTUtility.Line_Separator);				    
			    
			    xml.append(TAG_LT);
				xml.append(TAG_TRIGGER_IS_PRE_ACTION);
		        xml.append(TAG_GT);
		        xml.append(Boolean.toString(isPreAction));
		        xml.append(TAG_LTF);
		        xml.append(TAG_TRIGGER_IS_PRE_ACTION);
		        xml.append(TAG_GT);
		        xml.append(PTUtility.Line_Separator);	
			    
			    xml.append(TAG_LTF);
			    xml.append(TAG_TRIGGER);
			    xml.append(TAG_GT);
			    xml.append(PTUtility.Line_Separator);
			    
			    this.fireTrigger(user.getUser(), triggerEntry, xml.toString(), fromCommandLine);
	   		    
			}else{
				
				final UserInfo adminInfo = this.getAdminUserInfo(user);
				RelationEvent event = new RelationEvent(new User(user), new User(adminInfo),
						relationName,getRelationType(relationType), fromObject, toObject, isCreate, isPreAction);
				
				if(triggerEntry.isJava()){
					this.fireJavaTrigger(triggerEntry, event);
				}
				else{
					this.fireBsfTrigger(triggerEntry, event, (fromCommandLine) ? 
							PTUtility.getSystemDir() : PTUtility.getTriggersDir());
				}
			}					
			
		}		

		/**
		 * @param trigger
		 * @throws Exception
		 */
		public void scheduledTrigger(String trigger,boolean isBsf) throws Exception {
			
			// Scheduled triggers run as the admin of the default database. A CcmApiException from
			// activation, from the user lookup or from the licence check is logged and the trigger
			// is silently skipped. Any other exception propagates to the caller.
			final String dbname= PTUtility.getSystemData().GetDefaultDatabase();
			CcmApi cApi = new CcmApi();
			final TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
			
			UserInfo user;
			try {
				
				final String adminToken = cApi.activateDatabaseAdmin(dbname);
				user = cApi.GetActiveUserInfo(adminToken);
				user.performLicenseCheck();
				
			} catch (CcmApiException e) {
				log.error(e.getMessage(), e);
				return;
			}
			fireScheduledTrigger(triggerEntry, user, isBsf);
		}

		/** The work of scheduledTrigger once the admin of the default database has passed the licence check. */
		private void fireScheduledTrigger(TriggerEntry triggerEntry, UserInfo user, boolean isBsf) throws Exception {
			// The caller's isBsf flag chooses the path. The assert checks that the entry was
			// parsed as BSF only when assertions are enabled. The BSF script runs in the system
			// directory. The shell payload holds just the general block and a false pre-action
			// flag and runs from the scripts directory.
			if ( isBsf ){
				assert triggerEntry.isBsf();
				ScheduledEvent event = new ScheduledEvent(new User(user));
				fireBsfTrigger(triggerEntry, event, PTUtility.getSystemDir());
			}else {
				StringBuilder xml = new StringBuilder("");
				xml.append(XmlMgrBase.GetXMLVersion());
				xml.append(TAG_LT);
				xml.append(TAG_TRIGGER);
				xml.append(TAG_GT);
				xml.append(PTUtility.Line_Separator);
				
				xml.append(this.generalTriggerData(user));
				
				//not interested in pre action here
				xml.append(TAG_LT);
				xml.append(TAG_TRIGGER_IS_PRE_ACTION);
				xml.append(TAG_GT);
				xml.append(Boolean.toString(false));
				xml.append(TAG_LTF);
				xml.append(TAG_TRIGGER_IS_PRE_ACTION);
				xml.append(TAG_GT);
				xml.append(PTUtility.Line_Separator);					
				
				xml.append(TAG_LTF);
				xml.append(TAG_TRIGGER);
				xml.append(TAG_GT);
				xml.append(PTUtility.Line_Separator);
				
				fireTrigger(user.getUser(), triggerEntry, xml.toString(), true);				
			}
		}

	/**
	 * Runs each general trigger in list order with the display-name and cvid attributes removed
	 * from the form data. Any exception, including a failed user lookup, becomes a
	 * TriggerException whose localized "generalTriggerFailedX" message embeds errMessages when it
	 * has text, or else the caught exception's message. So a failure at one trigger skips the ones
	 * after it.
	 */
	private void GeneralTrigger(String token, String cr_id, FormData formData, 
								boolean isPreAction) 
	throws TriggerException
	{		
	    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		
		
		FormData fd = new FormData(formData);
		
	    try
	    {
	    	final Vector<String> triggers = secFile.getGeneralTrigger();
	        
	    	int size = triggers.size();	    	
	    		    	
	        UserInfo user = getActiveUser(token);  
	        
	        fd.removeAttribute("_USER_DISPLAYNAME");
	        fd.removeAttribute("cvid");
	        
	        for(int i = 0; i < size; i++)
	        {
	            this.generalTrigger(user, triggers.elementAt(i), cr_id, fd, false, isPreAction);
	        }
	    }
	    catch(Exception e)
	    {	 
	    	String msg;
	    	if(errMessages.length() > 0)
			{
	    	  msg = errMessages.toString();
			}else{
				msg = e.getMessage();
			}
			
			throw new TriggerException(
					PTUtility.getStringProvider().getResourceString(
							"generalTriggerFailedX", msg),e);
		}
	}//GeneralTrigger		
		
		/**
		 * Runs one general trigger entry. The caller is expected to have stripped the form data
		 * already, since it is used as given. Shell entries get the general block, object type,
		 * object id, form attributes, requested attributes and pre-action flag. BSF and Java
		 * entries get a GeneralEvent whose admin comes from activateDatabaseAdmin on the user's
		 * database rather than from getAdminUserInfo.
		 */
		public void generalTrigger(UserInfo user, String trigger, String cr_id, 
	   			   				   FormData formData, boolean fromCommandLine, boolean isPreAction)
		throws CcmApiException, Exception
		{		
			final TriggerEntry triggerEntry = TriggerEntry.parse(trigger);
			
			if ( !triggerEntry.isBsf() && !triggerEntry.isJava() ){
				
				StringBuilder xml = new StringBuilder("");
				xml.append(XmlMgrBase.GetXMLVersion());
					xml.append(TAG_LT);
					xml.append(TAG_TRIGGER);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);
				
				xml.append(this.generalTriggerData(user));		
				
				xml.append(TAG_LT);
				xml.append(TAG_TRIGGER_OBJECT_TYPE);
					xml.append(TAG_GT);
					xml.append(CCM_PROBLEM);
					xml.append(TAG_LTF);
					xml.append(TAG_TRIGGER_OBJECT_TYPE);
					xml.append(TAG_GT);
					xml.append(PTUtility.Line_Separator);			
				
				xml.append(TAG_LT);
		   		xml.append(TAG_TRIGGER_OBJECT_ID);
		   		xml.append(TAG_GT);
		   		xml.append(cr_id);
		   		xml.append(TAG_LTF);
		   		xml.append(TAG_TRIGGER_OBJECT_ID);
		   		xml.append(TAG_GT);
		   		xml.append(PTUtility.Line_Separator);		
			    
				xml.append(formData.toTriggerXml(false, true));
		   		    
		    	xml.append(this.additionalTriggerAttributes(cr_id, user.getToken()));       
		    	
		    	xml.append(TAG_LT);
		 		xml.append(TAG_TRIGGER_IS_PRE_ACTION);
		        xml.append(TAG_GT);
		        xml.append(Boolean.toString(isPreAction));
		        xml.append(TAG_LTF);
		        xml.append(TAG_TRIGGER_IS_PRE_ACTION);
		        xml.append(TAG_GT);
		        xml.append(PTUtility.Line_Separator);	
			    
		    	xml.append(TAG_LTF);
			    xml.append(TAG_TRIGGER);
			    xml.append(TAG_GT);			    
			    xml.append(PTUtility.Line_Separator);		
		    	
		    	this.fireTrigger(user.getUser(), triggerEntry, xml.toString(), fromCommandLine);			    
			}else{
				UserInfo adminInfo = new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(user.getDatabase()));

				GeneralEvent event = new GeneralEvent(new User(user), new User(adminInfo),
						cr_id,CCM_PROBLEM,convertCrFormDataToAttributes(formData),
								getAdditionalTriggerAttributes(cr_id, user.getToken()),
								isPreAction);
				if( triggerEntry.isJava()){
					this.fireJavaTrigger(triggerEntry, event);
				}else{
				    this.fireBsfTrigger(triggerEntry, event, (fromCommandLine) ? 
				    		PTUtility.getSystemDir() : PTUtility.getTriggersDir());
				}
			}//else
		}
		
		/**
		 * Notifies subscribers of a change request. It first checks whether anything besides the
		 * id, modify time, subscription and e-signature attributes was submitted, and returns
		 * silently if not. It then reads the current values of all subscription attributes for the
		 * request. For each non-empty list it drops subscribers whose session says they cannot
		 * read the request and fires a fixed notification script when anyone is left.
		 */
		private void subscriptionTrigger(String token, String cr_id, 
				                          FormData formData)
		throws TriggerException
		{
		    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		
			
			FormData fd = new FormData(formData);
			
		    try
		    {
		    	final Vector<String> triggers = secFile.getSubscriptionAttrs();
		        
		    	int size = triggers.size();	    	
		    		    	
		    	UserInfo user = getActiveUser(token);  
		        
		        fd.removeAttribute("_USER_DISPLAYNAME");
		        fd.removeAttribute("cvid");
		        
		        FormData crData = new FormData();
		        PTError error = new PTError();
		        
		        //Make sure we have more than just subscription, esig, and modify_time attributes
		        Enumeration e = fd.enumKeys();
		        boolean hasRealAttrs = false;
		        
		        try
		        {
		        	while(e.hasMoreElements())
		        	{
		        		String attrName = (String) e.nextElement();
		        		
		        		if(attrName.equals("problem_number") || 
		        		   attrName.equals("modify_time"))
		        		{
		        			//do nothing
		        		}
		        		else
		        		{		
		        			AttributeEntry attrEntry = PTUtility.getSystemData().getAttributeEntry(attrName);
		        						        			
		        			if("CCM_SUBSCRIPTION".equals(attrEntry.getWebType()))
		        			{
		        				fd.removeAttribute(attrEntry.getName());
		        			}
		        			else if("CCM_E_SIGNATURE".equals(attrEntry.getWebType()))
		        			{
		        				fd.removeAttribute(attrEntry.getName());
		        			}
		        			else
		        			{
		        				hasRealAttrs = true;
		        			}
		        		}
		        	}
		        }
		    	catch(Exception ex)
		        {
		    		// Any exception during the scan counts as a real change, so the notification
		    		// goes ahead rather than being skipped.
		    		hasRealAttrs = true;
		        }

		    	
		        if(hasRealAttrs == false)
		        {
		        	return;
		        }
		        
		    	try
		    	{
		    		for(int i = 0; i < size; i++)
			    	{
			    		// The request holds one empty attribute per subscription attribute plus
			    		// problem_number set to this request's id. The values are read from it
			    		// after ccmProblemShow. If the load fails or throws, nothing is fired.
			    		crData.addAttribute(new FormAttribute(triggers.elementAt(i), "", false, false));
			    	}
			    	if(!crData.hasAttribute("problem_number"))
			    	{
			    		crData.addAttribute(new FormAttribute("problem_number", cr_id, false, false));
			    	}
			    	else
			    	{
			    		crData.getAttribute("problem_number").setValue(cr_id);
			    	}
			    	ChangeApi cApi = new ChangeApi(error);
			    	if(!cApi.ccmProblemShow(token, crData, false))
			    	{
			    		log.info("Subscription trigger failed to load CR details.");
			    		return;
			    	}
		    	}
		    	catch(Exception ex)
		    	{
		    		log.info("Subscription exception: failed to load CR details: " + ex.getMessage());
		    		return;
		    	}
		    	
		    	for(int i = 0; i < size; i++)
		        {
		        	try
		        	{
		        		String subscriptionString = crData.getAttribute(triggers.elementAt(i)).getValue();
		        		
		        		if(subscriptionString != null && subscriptionString.length() > 0)
		        		{
		        			CcmApi cApi = null;
		        			SubscriptionMgr subMgr = new SubscriptionMgr(error);	        			
		        			subMgr.LoadSubscriptions(subscriptionString);		        				        			
		        			
		        			// The map's keys are used as user names to activate sessions, and its
		        			// values are what goes into the subscriber list and the event.
		        			Map<String, String> m = subMgr.getSubscriberMap(user.getUser());
		        			
		        			String subscriberTokenTemp = null;
		        			int count = 0;
		        			
		        			// iterate over a copy, subscribers without read access are removed from the map
		        			Iterator<String> ti = new ArrayList<String>(m.keySet()).iterator();
		        			while(ti.hasNext())
		        			{
		        				String subscriberTemp = ti.next();	        				
		        				
								try
								{
									cApi = new CcmApi();
									// Opens a session for each subscriber using the acting user's
									// database, context database and role, then checks read access
									// for this request with that session. A subscriber is removed
									// only when security is active for them and the check fails. A
									// CcmApiException here is logged and the subscriber is kept.
									subscriberTokenTemp = cApi.activateUserAndUpdate(subscriberTemp, user.getDatabase(), user.getContextDatabase(), user.getRole(), false);

									GroupSecurity secTemp = new GroupSecurity(subscriberTokenTemp, GroupSecurity.CHANGE_REQUEST);
									
									if(secTemp.isSecurityActiveForUser() && secTemp.isCRReadable(cr_id, error) == false)
									{
										if(m.containsKey(subscriberTemp))
										{
											log.debug(subscriberTemp + " does not have permission to view the CR...");
											m.remove(subscriberTemp);
										}
									}
								}
								catch(CcmApiException cae)
								{
									log.error("Failed to force ACLs" + cae.getMessage());
								}
		        			}
		        			
		        			// Nobody left to notify for this attribute, so move on to the next
		        			// subscription attribute.
		        			if(m.isEmpty())
		        			{
		        				continue;
		        			}
		        			
							// A system-data setting chooses the notification path: the BSF script
							// subscriptionTrigger.js in the system directory with a
							// SubscriptionEvent, or the shell command "ratlperl
							// subscriptionTrigger.pl" from the scripts directory with an XML
							// payload. Both entries are built with Prefix.ASYNC.
							if (PTUtility.getSystemData().getRunSubscriptionTriggerWithBsf()) {
								UserInfo adminInfo;
			        			adminInfo = new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(user.getDatabase()));
								final SubscriptionEvent event = new SubscriptionEvent(
										new User(user), new User(adminInfo),
										cr_id, CCM_PROBLEM, new ArrayList<String>(
												m.values()),convertCrFormDataToAttributes(fd), 
												getAdditionalTriggerAttributes(cr_id, token));
								TriggerEntry bsfSubscriptionTrigger = TriggerEntry.forBsf(Prefix.ASYNC,"subscriptionTrigger.js");
								fireBsfTrigger(bsfSubscriptionTrigger,event,PTUtility.getSystemDir() );
							} else {

								StringBuilder xml = new StringBuilder("");
								xml.append(XmlMgrBase.GetXMLVersion());
								xml.append(TAG_LT);
								xml.append(TAG_TRIGGER);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								xml.append(this.generalTriggerData(user));

								xml.append(TAG_LT);
								xml.append(TAG_TRIGGER_OBJECT_TYPE);
								xml.append(TAG_GT);
								xml.append(CCM_PROBLEM);
								xml.append(TAG_LTF);
								xml.append(TAG_TRIGGER_OBJECT_TYPE);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								xml.append(TAG_LT);
								xml.append(TAG_TRIGGER_OBJECT_ID);
								xml.append(TAG_GT);
								xml.append(cr_id);
								xml.append(TAG_LTF);
								xml.append(TAG_TRIGGER_OBJECT_ID);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								xml.append(TAG_LT);
								xml.append(TAG_SUBSCRIBER_EMAIL_LIST);
								xml.append(TAG_GT);
								xml.append(subMgr
										.convertSubscriberListToString(new ArrayList<String>(
												m.values())));
								xml.append(TAG_LTF);
								xml.append(TAG_SUBSCRIBER_EMAIL_LIST);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								// Form data as reduced above, without display name, cvid,
								// subscription or e-signature attributes.
								xml.append(fd.toTriggerXml(false, true));

								xml.append(this.additionalTriggerAttributes(cr_id,
										token));

								//not interested in pre action here
								xml.append(TAG_LT);
								xml.append(TAG_TRIGGER_IS_PRE_ACTION);
								xml.append(TAG_GT);
								xml.append(Boolean.toString(false));
								xml.append(TAG_LTF);
								xml.append(TAG_TRIGGER_IS_PRE_ACTION);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								xml.append(TAG_LTF);
								xml.append(TAG_TRIGGER);
								xml.append(TAG_GT);
								xml.append(PTUtility.Line_Separator);

								TriggerEntry perlSubscriptionTrigger = TriggerEntry
										.forShell(Prefix.ASYNC,
												"ratlperl subscriptionTrigger.pl");

								fireTrigger(user.getUser(), perlSubscriptionTrigger,
										xml.toString(), true);
							}
		        		}
		        		
		        	}
		        	catch(CcmApiException cae)
		        	{
		        		log.info("Failed on Trigger: " + cae.getMessage());
				        throw cae;
		        	}
		        	catch(Exception exception)
		        	{
		        		throw new CcmApiException("Failed to Execute Trigger: " + exception.getMessage(), exception);
		        	}
		        }
		    }
		    catch(Exception exception)
		    {
		    	if(errMessages.length() > 0)
				{
					throw new TriggerException(errMessages.toString());
				}
				throw new TriggerException("Failed Subscription Trigger", exception);
		    }
		}//subscriptionTrigger
		
		/**
		 * Notifies subscribers of the change requests at either end of a relation. Relations whose
		 * ends are only objects or tasks return at once. PROBLEM_PROBLEM runs twice, once for each
		 * end. PROBLEM_OBJECT and PROBLEM_TASK use the source as the request. Every other id uses
		 * the target. In each pass, fromTemp is the request whose subscription values are loaded
		 * and toTemp is the other end. For example, TASK_PROBLEM from task 7 to request 12 loads
		 * request 12 and reports 12 as the source and 7 as the target in the XML.
		 */
		private void subscriptionRelationTrigger(String token, int relationType, 
												 String fromObject, String toObject,
												 String relationName, boolean isCreate)
		throws CcmApiException
		{
		    CrProcessSecurity secFile = PTUtility.getCRProcessSecurity();		    		

		    try
		    {
		    	final Vector<String> triggers = secFile.getSubscriptionAttrs();
		        
		    	int size = triggers.size();	    	
		    		    	
		        UserInfo user = getActiveUser(token);  
		        
		        FormData crData = null;
		        PTError error = new PTError();
		        
		        int iterationCount = 0;
		        String fromTemp = "";
		        String toTemp = "";
		        String direction = "";
		        
		        //Only need to do something for these cases:
		        //PROB_PROB, PROB_OBJ, PROB_TASK, OBJ_PROB, TASK_PROB
		        
		        //OBJECT_OBJECT
		        if(relationType == PTUtility.id_OBJECT_OBJECT)
		        {
		        	return;
		        }
		        //OBJECT_TASK, TASK_OBJECT
		        if(relationType == PTUtility.id_OBJECT_TASK || 
		        	relationType == PTUtility.id_TASK_OBJECT)
		        {
		        	return;
		        }		        
		        if(relationType == PTUtility.id_TASK_TASK) {
		                return;
		        }		        
		        
		        if(relationType == PTUtility.id_PROBLEM_PROBLEM) //PROB_PROB
		        {
		        	iterationCount = 2;
		        }
		        else if(relationType == PTUtility.id_PROBLEM_OBJECT || //PROB_OBJ
		        		relationType == PTUtility.id_PROBLEM_TASK) //PROB_TASK
		        {
		        	iterationCount = 1;
		        	direction = "to";
		        }
		        else
		        {
		        	iterationCount = 1;
		        	direction = "from";
		        }
		        
		        // With two passes the ends are swapped on the second one, so each request in a
		        // request-to-request relation notifies its own subscribers.
		        for(int j = 0; j < iterationCount; j++)
		        {
		        	crData = new FormData();
		        	
		        	if(iterationCount == 2)
		        	{
		        		if(j == 0)
		        		{
		        			fromTemp = fromObject;
		        			toTemp = toObject;
		        		}
		        		else
		        		{
		        			fromTemp = toObject;
		        			toTemp = fromObject;
		        		}
		        	}
		        	else if(direction.equalsIgnoreCase("to"))
		        	{
		        		fromTemp = fromObject;
		        		toTemp = toObject;
		        	}
		        	else
		        	{
		        		fromTemp = toObject;
		        		toTemp= fromObject;
		        	}
		        	
			        try
				    {
			    		for(int i = 0; i < size; i++)
				    	{
				    		crData.addAttribute(new FormAttribute(triggers.elementAt(i), "", false, false));
				    	}
				    	if(!crData.hasAttribute("problem_number"))
				    	{
				    		crData.addAttribute(new FormAttribute("problem_number", fromTemp, false, false));
				    	}
				    	else
				    	{
				    		crData.getAttribute("problem_number").setValue(fromTemp);
				    	}
				    	ChangeApi cApi = new ChangeApi(error);
				    	// A failed or throwing load is only logged. The pass then goes on with the
				    	// empty values it set up, so the attributes in this pass have no
				    	// subscribers to notify.
				    	if(!cApi.ccmProblemShow(token, crData, false))
				    	{
				    		if (PTUtility.getDebug())
				    		{
				    			  log.info("Subscription trigger failed to load details: " + fromTemp);
				    		}
				    	}
				    }
				    catch(Exception cae)
				    {
				    	log.info("Subscription exception: failed to load CR details: " + cae.getMessage());
				    	log.error(cae);
				    }
				    
				    for(int i = 0; i < size; i++)
				    {
				    	try
				    	{
				    		String subscriptionString = crData.getAttribute(triggers.elementAt(i)).getValue();
			    			
				    		if(subscriptionString != null && subscriptionString.length() > 0)
				    		{
				    			SubscriptionMgr subMgr = new SubscriptionMgr(error);	        			
				    			subMgr.LoadSubscriptions(subscriptionString);		        				        			

				    			Map<String, String> m = subMgr.getSubscriberMap(user.getUser());
				    			
				    			if(!m.isEmpty())
				    			{
									// The BSF event gets the original source and target order,
									// while the shell payload below uses the reordered fromTemp
									// and toTemp.
									if (PTUtility.getSystemData()
											.getRunSubscriptionTriggerWithBsf()) {
										
										final UserInfo adminInfo = new CcmApi()
												.GetActiveUserInfo(new CcmApi()
														.activateDatabaseAdmin(user
																.getDatabase()));
										
										final SubscriptionRelationEvent event = new SubscriptionRelationEvent(
												new User(user), new User(adminInfo),
												relationName,
												getRelationType(relationType),
												fromObject, toObject, isCreate,
												new ArrayList<String>(m.values()));
										
										final TriggerEntry bsfSubscriptionRelationTrigger = TriggerEntry
												.forBsf(Prefix.ASYNC,
														"subscriptionRelationTrigger.js");
										fireBsfTrigger(bsfSubscriptionRelationTrigger,
												event, PTUtility.getSystemDir());
										
									} else {
										StringBuilder xml = new StringBuilder("");
										xml.append(XmlMgrBase.GetXMLVersion());
										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(this.generalTriggerData(user));

										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_RELATION_TYPE);
										xml.append(TAG_GT);
										xml
												.append(getRelationType(relationType));
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_RELATION_TYPE);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_RELATION_NAME);
										xml.append(TAG_GT);
										xml.append(relationName);
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_RELATION_NAME);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_FROM_OBJECT);
										xml.append(TAG_GT);
										xml.append(fromTemp);
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_FROM_OBJECT);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_TO_OBJECT);
										xml.append(TAG_GT);
										xml.append(toTemp);
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_TO_OBJECT);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_RELATION_ACTION);
										xml.append(TAG_GT);

										if (isCreate) {
											xml.append("CREATE_RELATION");
										} else {
											xml.append("DELETE_RELATION");
										}
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_RELATION_ACTION);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LT);
										xml.append(TAG_SUBSCRIBER_EMAIL_LIST);
										xml.append(TAG_GT);
										xml
												.append(subMgr
														.convertSubscriberListToString(new ArrayList<String>(
																m.values())));
										xml.append(TAG_LTF);
										xml.append(TAG_SUBSCRIBER_EMAIL_LIST);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										//not interested in pre action here
										xml.append(TAG_LT);
										xml.append(TAG_TRIGGER_IS_PRE_ACTION);
										xml.append(TAG_GT);
										xml.append(Boolean.toString(false));
										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER_IS_PRE_ACTION);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										xml.append(TAG_LTF);
										xml.append(TAG_TRIGGER);
										xml.append(TAG_GT);
										xml.append(PTUtility.Line_Separator);

										TriggerEntry perlSubscriptionRelationTrigger = TriggerEntry
												.forShell(Prefix.ASYNC,
														"ratlperl subscriptionRelationTrigger.pl");
										fireTrigger(user.getUser(),
												perlSubscriptionRelationTrigger,
												xml.toString(), true);
									}
				    			}
				    		}
				    		
				    	}
				    	catch(CcmApiException cae)
				    	{
				    		log.info("Failed on Trigger: " + cae.getMessage());
					        throw cae;
				    	}
				    	catch(Exception exception)
				    	{
				    		throw new CcmApiException("Failed to Execute Trigger: " + exception.getMessage(), exception);
				    	}
				    }
			    
				}
		    }
		    catch(Exception exception)
		    {
		    	if(errMessages.length() > 0)
				{
					throw new CcmApiException(errMessages.toString());
				}
				throw new CcmApiException("Failed General Trigger", exception);
		    }
		}		

		/**
		 * @param token
		 * @throws CcmApiException
		 */
		public void SystemInitTrigger(String token) throws CcmApiException {
			
			
			// Runs "perl systemInit.pl" followed by the system locale, so locale "en" runs perl
			// systemInit.pl en, from the scripts directory with a payload holding only the general
			// block. Failures while building or running it are wrapped once by the inner catch and
			// again by the outer one, which uses errMessages when it has text. A failed user
			// lookup reaches the outer catch directly.
			try {
				UserInfo user = getActiveUser(token);
				
				try {
						StringBuilder xml = new StringBuilder("");
						xml.append(XmlMgrBase.GetXMLVersion());
						xml.append(TAG_LT);
						xml.append(TAG_TRIGGER);
						xml.append(TAG_GT);
						xml.append(PTUtility.Line_Separator);
						
						xml.append(this.generalTriggerData(user));
						
						xml.append(TAG_LTF);
						xml.append(TAG_TRIGGER);
						xml.append(TAG_GT);
						xml.append(PTUtility.Line_Separator);
						
						final String cmd = "perl systemInit.pl " +
							PTUtility.getSystemData().getLocale();
						
						TriggerEntry systemInitTrigger = TriggerEntry.forShell(Prefix.NONE, cmd);
						fireTrigger(user.getUser(), systemInitTrigger, 
								xml.toString(), true);
					}
					catch(Exception exception)
					{
						throw new CcmApiException("Failed to Execute Trigger: " + exception.getMessage(), exception);
					}
			} catch (Exception e) {
				if(errMessages.length() > 0)
				{
					throw new CcmApiException(errMessages.toString(),e);
				}
				throw new CcmApiException("Failed System Init Trigger", e);
			}
		}
		
		/**
		 * Reads the current values of the requested trigger attributes for a change request. When
		 * none are configured, an empty FormData comes back with no lookup. problem_number is used
		 * to select the request and is removed from the result unless it is itself one of the
		 * configured attributes, in which case it stays with the request id. A failed lookup is
		 * logged and gives an empty FormData.
		 */
		public static FormData getAdditionalAttributes(String changeId, String token) {
			final Vector<String> attrs = 
				PTUtility.getCRProcessSecurity().getReqTriggerAttributes();

			if (attrs==null || attrs.size()==0){
				return new FormData();
			}
			
			FormData crData = new FormData();
			int size = attrs.size();
			for (int i=0; i<size; i++)
			{
				crData.addAttribute(new FormAttribute(attrs.get(i), "", false, false));
			}
			boolean hadProblemNumber = false;
			
			if(!crData.hasAttribute("problem_number"))
			{
				crData.addAttribute(new FormAttribute("problem_number", changeId, false, false));
			}
			else
			{
				hadProblemNumber = true;
				crData.getAttribute("problem_number").setValue(changeId);
			}	
			
			PTError error = new PTError();
			ChangeApi cApi = new ChangeApi(error);
			
			if(!cApi.ccmProblemShow(token, crData, false))
			{
				log.info("Additional trigger attributes failed to load CR details");
				return new FormData();
			}else{
				if(!hadProblemNumber)
				{
					crData.removeAttribute("problem_number");
				}
				
			}
			
			return crData;
		}

		/**
		 * Typed form of the requested attributes, used as the additional attributes of every event
		 * built here.
		 */
		private Attribute[] getAdditionalTriggerAttributes(String changeId, String token){
			FormData reqAttrs = getAdditionalAttributes(changeId, token);
			return convertCrFormDataToAttributes(reqAttrs);
		}
		
		/**
		 * Converts form data into typed attributes for events. Each name the converter left out is
		 * filled in with an empty attribute of the defined type, provided it has a process
		 * definition, is not a relationship and does not start with "_". So every defined
		 * non-relationship attribute submitted appears in the event even if it had no value.
		 * Undefined names are dropped. The array follows the iteration order of the map that
		 * TypeConverter returns.
		 */
		private Attribute[] convertCrFormDataToAttributes(FormData formData){
			CrProcess process = ServiceLocator.processService().getProcess();
			List<String> attributeNames = formData.getAttributeNameList();
			Map<String, Attribute> attrib = 
				TypeConverter.convertCrFormDataToAttributes(formData,
						formData.getAttributeNameList(), process, false);
			
			for(final String name:attributeNames){
				if(!name.startsWith("_") &&
						!attrib.containsKey(name)){
					AttributeDefinition aDef = process.getAttributeDef(name);
					if(aDef==null || aDef.isRelationship()){
						continue;
					}
					FormAttribute fattr = new FormAttribute(name);
					attrib.put(name, attributeConverter.convertToAttribute(fattr, aDef.getType()));
				}
			}			
			
			ArrayList<Attribute> list = new ArrayList<Attribute>(attrib.values());
			return list.toArray(new Attribute[list.size()]);
		}
		
		/**
		 * XML fragment of the requested attributes. Each call performs its own lookup, so every
		 * shell trigger that includes it reads the request again.
		 */
		private String additionalTriggerAttributes(String changeId, String token)
		{
			FormData data = getAdditionalAttributes(changeId, token);
			return data.toTriggerXml(true, true);
		}
		
		/**
		 * @param to
		 * @param userDetails
		 */
		public void fireForgotPasswordEmailTrigger(String to, 
				Map<String, String> userDetails,
				Map<String, String> userValidity)
		throws TriggerException
		{
			// Builds a password-reset mail payload without the general block, since no session
			// token is involved. Each account in userValidity gives one line "account|text".
			// Status "DISABLED" gives the accountIsDisabled resource, "true" gives that account's
			// entry from userDetails, and any other status gives noPermissionToChangePassword. For
			// example, {jdoe→"true"} with userDetails jdoe→"reset text" gives the line "jdoe|reset
			// text".
			StringBuilder xml = new StringBuilder();
			String userDisplayName = "";
			xml.append(XmlMgrBase.GetXMLVersion());
			xml.append(TAG_LT);
			xml.append(TAG_TRIGGER);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
			
			xml.append(TAG_LT);
			xml.append(TAG_FROM_EMAIL_ADDR);
			xml.append(TAG_GT);
			xml.append(PTUtility.getSystemData().getFromEmailAddr());
			xml.append(TAG_LTF);
			xml.append(TAG_FROM_EMAIL_ADDR);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);

			xml.append(TAG_LT);
			xml.append(TAG_TO_EMAIL_ADDR);
			xml.append(TAG_GT);
			xml.append(to);
			xml.append(TAG_LTF);
			xml.append(TAG_TO_EMAIL_ADDR);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);						
			
			xml.append(TAG_LT);
			xml.append(TAG_TRIGGER_USER_DETAILS);
			xml.append(TAG_GT);
			
							
			Iterator<String> keys = userValidity.keySet().iterator();
			while(keys.hasNext())
			{
				String accountName = keys.next();
				xml.append(accountName);
				xml.append("|");
				
				String statusTemp = userValidity.get(accountName);
				
				if(statusTemp.equals("DISABLED"))
				{
					xml.append(PTUtility.getSystemData().getResourceString("accountIsDisabled"));
				}
				else if(statusTemp.equals("true"))
				{
					xml.append(userDetails.get(accountName));
				}
				else
				{
					xml.append(PTUtility.getSystemData().getResourceString("noPermissionToChangePassword"));
				}
				
				xml.append(PTUtility.Line_Separator);
				
				// Ends up as the last account iterated, which is only used to name the temp file.
				userDisplayName = accountName;
			}
			xml.append(TAG_LTF);
			xml.append(TAG_TRIGGER_USER_DETAILS);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);	
			
			xml.append(TAG_LT);
			xml.append(TAG_SMTP_SERVER);
			xml.append(TAG_GT);
			xml.append(PTUtility.getSystemData().getSMTPServer());
			xml.append(TAG_LTF);
			xml.append(TAG_SMTP_SERVER);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
			
			xml.append(TAG_LT);
			xml.append(TAG_BASE_URL);
			xml.append(TAG_GT);
			xml.append(PTUtility.getBaseUrl());
			xml.append(TAG_LTF);
			xml.append(TAG_BASE_URL);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
						
			xml.append(TAG_LT);
			xml.append(TAG_TRIGGER_LINK_EXPIRE_TIME);
			xml.append(TAG_GT);
			// The setting must parse as an integer, or NumberFormatException escapes this method.
			// The element is always written, but it holds the expiry message only when the time is
			// positive and at least one account has status "true". A time of 24 fills
			// linkExpireTimeMsg with 24.
			final int expireTime = Integer.parseInt(PTUtility.getSystemData().getExpireTime());
			if(expireTime > 0 && userValidity.containsValue("true"))
			{
			xml.append(PTUtility.getSystemData()
					.getResourceString("linkExpireTimeMsg", expireTime));
			}
			xml.append(TAG_LTF);
			xml.append(TAG_TRIGGER_LINK_EXPIRE_TIME);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
			
			xml.append(TAG_LTF);
			xml.append(TAG_TRIGGER);
			xml.append(TAG_GT);
			xml.append(PTUtility.Line_Separator);
			
			// Fixed mail script built with Prefix.ASYNC, run from the triggers directory because
			// fromShell is false.
			TriggerEntry perlForgotPassword = TriggerEntry.forShell(Prefix.ASYNC,
					"perl password_reset_request_mail.pl forgot_password_templates");
			fireTrigger(userDisplayName, perlForgotPassword, xml.toString(), false);
		}

		/**
		 * fires the package installation trigger.
		 * 
		 * @param ui
		 * @param scriptCommand
		 * @throws TriggerException
		 */
		public void installationTrigger(UserInfo ui,String scriptBase,
				String scriptCommand,
				StringBuilder packageNameWithoutSuffix,
				StringBuilder packagePathAfterOrigBase,
				StringBuilder packagePathAfterCopiesBase) throws TriggerException{
		
			// Runs a package installation script as a BSF entry with Prefix.NONE, acting as the
			// admin of the default database. A CcmApiException from activation, lookup or the
			// licence check is logged and the install trigger is silently skipped. scriptBase is
			// passed to the script run as its directory.
			final String dbname= PTUtility.getSystemData().GetDefaultDatabase();
			CcmApi cApi = new CcmApi();
			final TriggerEntry triggerEntry = TriggerEntry.forBsf(Prefix.NONE,scriptCommand);
			
			UserInfo user;
			try {
				
				final String adminToken = cApi.activateDatabaseAdmin(dbname);
				user = cApi.GetActiveUserInfo(adminToken);
				user.performLicenseCheck();
				
			} catch (CcmApiException e) {
				log.error(e.getMessage(), e);
				return;
			}
			firePackageTrigger(ui, user, triggerEntry, scriptBase, packageNameWithoutSuffix, packagePathAfterOrigBase,
					packagePathAfterCopiesBase);
		}

		/** The work of installationTrigger once the admin of the default database has passed the licence check. */
		private void firePackageTrigger(UserInfo ui, UserInfo user, TriggerEntry triggerEntry, String scriptBase,
				StringBuilder packageNameWithoutSuffix, StringBuilder packagePathAfterOrigBase,
				StringBuilder packagePathAfterCopiesBase) throws TriggerException {
            // The requesting user becomes the event's user and the licensed admin its admin user.
            // The three StringBuilder arguments are handed to the event as they are.
            final PackageEvent event = new PackageEvent(
					new User(ui), new User(user),packageNameWithoutSuffix,packagePathAfterOrigBase,
					packagePathAfterCopiesBase);
			
			this.fireBsfTrigger(triggerEntry, event, scriptBase);

		}
		
	
}
