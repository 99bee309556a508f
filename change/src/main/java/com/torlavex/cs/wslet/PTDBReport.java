/*
 * Renders the records related to one problem, task or object as an HTML fragment for a page. doRun
 * picks one of nine relationship kinds from whichever CCM_* local parameter is present and calls
 * the matching do_ method with that parameter's value. Each do_ method requires a token and a
 * source key, taken from the shared query item QData when one is set and otherwise from the
 * globals. It then resolves the active user, fills a FormData through RelationApi and renders it.
 * Rendering is plain delimited text in GetValuesAsHTML, or one popup or attachment link per record
 * in GetValuesAsLink. Failures are appended to the shared PTError and turn the result into null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A page element driven by its local parameters, with the token, role, record keys and error
 * object shared through global parameters.
 */
public class PTDBReport extends Wslet {
	static final Logger log = Logger.getLogger(PTDBReport.class);
	
	/**
	 * The query item from the QUERY_DATA global, replaced at the start of every doRun and possibly
	 * null. When it is set, each do_ method copies its key attribute into the globals before
	 * reading them back, so the query item overrides any key already stored there.
	 */
	private Object QData = null;

	/**
	 * Returns null when there is no error object or it is already fatal, and an empty string in
	 * the CVID_LIST case. Otherwise it returns the fragment built by one do_ method, unless error
	 * is fatal once dispatch is done.
	 */
	@Override
	protected String doRun () {
		String pageOut = "";

		// PT_ERROR has to be put in place by an earlier stage; if it is missing or already fatal,
		// the element produces no output and records nothing.
		PTError error = (PTError) getGlobalParam("PT_ERROR");
		
		if (error == null) {
			return(null);
		}
		
		if (error.isFatalError()) {
			return(null);
		}		
		
		// Read before dispatch because every do_ method consults the field to decide where its key
		// comes from.
		QData = getGlobalParam("QUERY_DATA");

		String problem_number = (String) getGlobalParam("problem_number");

		// from_db_path is read once here but handed on only in the TASK_OBJECT case.
		String cvidList = (String) getGlobalParam("CVID_LIST");
		String from_db_path = (String) getGlobalParam("from_db_path");
		// A CVID list with no problem number ends the run with an empty fragment, before any
		// lookup and without touching error.
		if (PTUtility.isNullOrEmpty(problem_number) && !PTUtility.isNullOrEmpty(cvidList)) {
			return "";
		}

		// getControlType returns the code of the first CCM_* parameter present in a fixed order,
		// or -1, which reaches the default case.
		int type = getControlType();
		switch (type) {
		case PTUtility.id_PROBLEM_PROBLEM: {
    		String relationType = null;
    		
    		// The identifier is the value of the same parameter that selected this case. It is
    		// passed as the do_ method's String argument named type, while the int code goes in as
    		// relationType.
    		if ((relationType = (String)getLocalParam("CCM_PROBLEM_PROBLEM")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_ProblemProblemRelation(relationType, type, error);
        		// A do_ method can return normally with error already fatal; the partial fragment
        		// is then replaced by null and a load message is added.
        		if (error.isFatalError()) {
        		    error.appendMessage("Failed to Load Relation Data");
        		    error.setGeneralError();
        		    pageOut = null;
        		}
        		
			} 
			catch(Exception e) {
				// Exceptions from the lookup are logged and recorded here, including the
				// NumberFormatException from a non-numeric TRUNCATE value; pageOut keeps the value
				// it had before the call.
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		case PTUtility.id_PROBLEM_TASK: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_PROBLEM_TASK")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_ProblemTaskRelation(relationType, type, error);
        		if (error.isFatalError()) {
        		    error.appendMessage("Failed to Load Relation Data");
        		    error.setGeneralError();
        		    pageOut = null;
        		}
        		
			} 
			catch(Exception e) {
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
			
		case PTUtility.id_PROBLEM_OBJECT: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_PROBLEM_OBJECT")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_ProblemObjectRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) { 
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		
		case PTUtility.id_TASK_PROBLEM: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_TASK_PROBLEM")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_TaskProblemRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) {
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		case PTUtility.id_TASK_TASK: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_TASK_TASK")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_TaskTaskRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) {
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		case PTUtility.id_TASK_OBJECT: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_TASK_OBJECT")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		// Only this relation passes the from_db_path global, which the lookup takes as an
        		// extra argument ahead of the truncation size.
        		pageOut = do_TaskObjectRelation(relationType, type, from_db_path, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) { 
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		
		case PTUtility.id_OBJECT_PROBLEM: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_OBJECT_PROBLEM")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_ObjectProblemRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) {
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		case PTUtility.id_OBJECT_TASK: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_OBJECT_TASK")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}

			try {
        		pageOut = do_ObjectTaskRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			} 
			catch(Exception e) {
				log.error(e,e); 
        		error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		case PTUtility.id_OBJECT_OBJECT: {
    		String relationType = null;
    		
    		if ((relationType = (String)getLocalParam("CCM_OBJECT_OBJECT")) == null) {
    			error.appendMessage("Invalid Relationship Identifier");
    			error.setGeneralError();
    			break;
    		}
    		
			try {
        		pageOut = do_ObjectObjectRelation(relationType, type, error);
        		if (error.isFatalError()) {
            		error.appendMessage("Failed to Load Relation Data");
            		error.setGeneralError();
            		pageOut = null;
        		}
			}
			catch(Exception e) {
				log.error(e,e); 
				error.appendMessage("Failed to Load Relation Data");
        		error.setGeneralError();
			}
			break;
		}
		// Reached when no CCM_* parameter is present, because getControlType then returns -1.
		default:
			error.appendMessage("Invalid Relationship Identifier");
			error.setGeneralError();
			log.info("PTDBReport: Invalid Type");
			break;
		}

		// Final gate: whatever branch ran, a fatal error gets a wslet-level message and suppresses
		// the fragment.
		if (error.isFatalError()) {
			error.appendMessage("PTDBReport Wslet Failure");
			error.setGeneralError();
			return(null);
		}

		return(pageOut);
	}
	
	/**
	 * Looks up problem-to-problem relations for the current problem. It requires a token, a
	 * problem number and a resolvable user, then fills formData through RelationApi and renders
	 * it. It returns null with error set when an input is missing, "&nbsp;" when the lookup
	 * returns false, and otherwise HTML.
	 */
	private String do_ProblemProblemRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		// ParseObjects builds the FormData from the control code and the local parameters; the
		// lookup fills it in place and the renderers read it afterwards.
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		// The token is needed both by the lookup and by the link URLs built later, which read the
		// same global.
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		// The query item's problem_number is written into the globals, so later readers of that
		// global in this request see this row's value.
		if (QData != null) {
			addGlobalParam("problem_number", ((QueryItem)QData).getOrCreateAttribute("problem_number").getValue());
		}
		String problemNumber = null;
		if ((problemNumber = (String)getGlobalParam("problem_number")) == null) {
			error.appendMessage("Invalid Problem");
			error.setGeneralError();
			return(null);
		}
		/* Get the user information */
		UserInfo userInfo = null;
		// A failed user lookup is reported as an invalid token and ends the method instead of
		// propagating the exception.
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		// TRUNCATE is parsed as the size limit passed to the lookup, and is 0 when the parameter
		// is absent. A non-numeric value throws out of this method into doRun's catch.
		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		// A true result can still leave error fatal, which is checked first. A false result
		// returns a non-breaking space so the page cell is not empty.
		if (api.lookupProblemToProblemRelationship(token, userInfo, formData, 
			type, problemNumber, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Problem Relationship Data");
				error.setGeneralError();
				return(null);
			}
		} 
		else {
			return("&nbsp;");
		}
		// Link rendering depends only on REPORT_ALLOW_MODIFY being present. A REPORT_MODIFY_POPUP
		// template that is named must exist in system data. With no template at all,
		// GetAttrDetails emits the label without an anchor.
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			// ModifiableAttr gives the REPORT_LINK_SHOW name, or "", which GetValuesAsLink skips
			// among the trailing values when a link is built.
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Same pipeline as do_ProblemProblemRelation, keyed by problem_number, with the lookup done by
	 * lookupProblemToTaskRelationship.
	 */
	private String do_ProblemTaskRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("problem_number", ((QueryItem)QData).getOrCreateAttribute("problem_number").getValue());
		}
		String problemNumber = null;
		if ((problemNumber = (String)getGlobalParam("problem_number")) == null) {
			error.appendMessage("Invalid Problem");
			error.setGeneralError();
			return(null);
		}

		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupProblemToTaskRelationship(token, userInfo, 
			formData, type, problemNumber, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Problem Relationship Data");
				error.setGeneralError();
				return(null);
			}
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Same pipeline as do_ProblemProblemRelation, keyed by problem_number, with the lookup done by
	 * lookupProblemToObjectRelationship.
	 */
	private String do_ProblemObjectRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("problem_number", ((QueryItem)QData).getOrCreateAttribute("problem_number").getValue());
		}
		String problemNumber = null;
		if ((problemNumber = (String)getGlobalParam("problem_number")) == null) {
			error.appendMessage("Invalid Problem");
			error.setGeneralError();
			return(null);
		}
		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupProblemToObjectRelationship(token, userInfo, formData, 
			type, problemNumber, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Problem Relationship Data");
				error.setGeneralError();
				return(null);
			}
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Same pipeline as do_ProblemProblemRelation, but the source key is the task number rather
	 * than the problem number.
	 */
	private String do_TaskProblemRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		// Task relations take their key from task_number, both from the query item and from the
		// globals.
		if (QData != null) {
			addGlobalParam("task_number", ((QueryItem)QData).getOrCreateAttribute("task_number").getValue());
		}
		String taskNumber = null;
		if ((taskNumber = (String)getGlobalParam("task_number")) == null) {
			error.appendMessage("Invalid Task");
			error.setGeneralError();
			return(null);
		}
		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		// The task-side failure message differs from the problem side, but the flow is identical.
		if (api.lookupTaskToProblemRelationship(token, userInfo, formData, 
			type, taskNumber, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Task Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	private String do_TaskTaskRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("task_number", ((QueryItem)QData).getOrCreateAttribute("task_number").getValue());
		}
		String taskNumber = null;
		if ((taskNumber = (String)getGlobalParam("task_number")) == null) {
			error.appendMessage("Invalid Task");
			error.setGeneralError();
			return(null);
		}
		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupTaskToTaskRelationship(token, userInfo, formData, 
			type, taskNumber, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Task Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Task-to-object variant, which additionally forwards the from_db_path read in doRun to the
	 * lookup.
	 */
	private String do_TaskObjectRelation(String type, int relationType, String from_db_path, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("task_number", ((QueryItem)QData).getOrCreateAttribute("task_number").getValue());
		}
		String taskNumber = null;
		if ((taskNumber = (String)getGlobalParam("task_number")) == null) {
			error.appendMessage("Invalid Task");
			error.setGeneralError();
			return(null);
		}
		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupTaskToObjectRelationship(token, userInfo, formData, 
			type, taskNumber, from_db_path, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Task Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Same pipeline as do_ProblemProblemRelation, but keyed by the cvid of the source object.
	 */
	private String do_ObjectProblemRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			// The query item's cvid overrides any cvid global for the rest of the request.
			addGlobalParam("cvid", ((QueryItem)QData).getOrCreateAttribute("cvid").getValue());
		}
		String cvid = null;
		if ((cvid = (String)getGlobalParam("cvid")) == null) {
			error.appendMessage("Invalid Object");
			error.setGeneralError();
			return(null);
		}

		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupObjectToProblemRelationship(token, userInfo, formData, 
			type, cvid, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Object Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}
	
	/**
	 * Object-to-task variant keyed by cvid, using lookupObjectToTaskRelationship.
	 */
	private String do_ObjectTaskRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("cvid", ((QueryItem)QData).getOrCreateAttribute("cvid").getValue());
		}
		String cvid = null;
		if ((cvid = (String)getGlobalParam("cvid")) == null) {
			error.appendMessage("Invalid Object");
			error.setGeneralError();
			return(null);
		}

		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupObjectToTaskRelationship(token, userInfo, formData, 
			type, cvid, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Object Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Object-to-object variant keyed by cvid, using lookupObjectToObjectRelationship.
	 */
	private String do_ObjectObjectRelation(String type, int relationType, PTError error) throws CcmApiException {
		RelationApi api = new RelationApi(error);
		FormData formData = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);

		/* Make sure we have a token to talk to the database */
		String token = null;
		if ((token = (String)getGlobalParam("token")) == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}
		if (QData != null) {
			addGlobalParam("cvid", ((QueryItem)QData).getOrCreateAttribute("cvid").getValue());
		}
		String cvid = null;
		if ((cvid = (String)getGlobalParam("cvid")) == null) {
			error.appendMessage("Invalid Object");
			error.setGeneralError();
			return(null);
		}

		/* Get the user information */
		UserInfo userInfo = null;
		try {
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
		} 
		catch(CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return(null);
		}

		String truncateString = (String)getLocalParam("TRUNCATE");
		int tSize = 0;
		if (truncateString != null)
			tSize = Integer.parseInt(truncateString); 

		if (api.lookupObjectToObjectRelationship(token, userInfo, formData, 
			type, cvid, tSize)) {

			if (error.isFatalError()) {
				error.appendMessage("Failed to Load Object Relationship Data");
				error.setGeneralError();
				return(null);
			}				
		} 
		else {
			return("&nbsp;");
		}
		if (IsModifiable()) {
		    String modifyTemplate = (String)getLocalParam("REPORT_MODIFY_POPUP");
		    if (modifyTemplate != null && PTUtility.getSystemData().GetTemplateEntry(modifyTemplate) == null) {
				error.appendMessage("Invalid Template for Link Option");
				error.setGeneralError();
				return null;	    		
		    }
			return( GetValuesAsLink(formData, relationType, ModifiableAttr(), error) );
		} 
		else 
			return( GetValuesAsHTML(formData) );
	}

	/**
	 * Only presence matters; any value, even an empty string, turns on link rendering.
	 */
	private boolean IsModifiable() {
		String modifiable = null;
	
		if ((modifiable = (String)getLocalParam("REPORT_ALLOW_MODIFY")) != null) {
			return(true);
		}

		return(false);
	}

	/**
	 * Falls back to "" so the compareTo call in GetValuesAsLink always receives a non-null
	 * argument.
	 */
	private String ModifiableAttr() {
		String modifiable = null;
	
		if ((modifiable = (String)getLocalParam("REPORT_LINK_SHOW")) != null) {
			return(modifiable);
		}

		return("");
	}

	/**
	 * The first present parameter wins, checked in problem, task, object order by source and then
	 * by target. A control carrying two CCM_* parameters is therefore treated as the earlier one.
	 */
	private int getControlType() {
		if ((String)getLocalParam("CCM_PROBLEM_PROBLEM") != null)
			return PTUtility.id_PROBLEM_PROBLEM;
		else if ((String)getLocalParam("CCM_PROBLEM_TASK") != null)
			return PTUtility.id_PROBLEM_TASK;
		else if ((String)getLocalParam("CCM_PROBLEM_OBJECT") != null)
			return PTUtility.id_PROBLEM_OBJECT;

		else if ((String)getLocalParam("CCM_TASK_PROBLEM") != null)
			return PTUtility.id_TASK_PROBLEM;
		else if ((String)getLocalParam("CCM_TASK_TASK") != null)
			return PTUtility.id_TASK_TASK;
		else if ((String)getLocalParam("CCM_TASK_OBJECT") != null)
			return PTUtility.id_TASK_OBJECT;

		else if ((String)getLocalParam("CCM_OBJECT_PROBLEM") != null)
			return PTUtility.id_OBJECT_PROBLEM;
		else if ((String)getLocalParam("CCM_OBJECT_TASK") != null)
			return PTUtility.id_OBJECT_TASK;
		else if ((String)getLocalParam("CCM_OBJECT_OBJECT") != null)
			return PTUtility.id_OBJECT_OBJECT;

		else
			return -1;
	}
			
	/**
	 * Plain rendering with one line or segment per record. The attributes left after skipping keys
	 * go inline when their control parameter is empty, or into numbered slots emitted after the
	 * inline ones. For example, with ATTR_DELIMITER "|", status "open" with parameter "", title
	 * "Fix crash" with "0" and owner "alice" with "2" give "open | Fix crash | alice<BR>".
	 */
	private String GetValuesAsHTML(FormData formData) {
		
		FormItem formItem = null;
		String formatValue = null;

		// Slots are indexed 0 to 24. A larger index throws inside setElementAt and the value falls
		// back to inline output.
		int itemNum = 25;

		/* Define the delimiter between attributes */
		String attrDelimiter = " ";
		// A configured delimiter is padded with a space on each side; without one, values are
		// separated by a single space.
		boolean doDelimit = true;
		if ((String)getLocalParam("ATTR_DELIMITER") != null)
			attrDelimiter = " " + (String)getLocalParam("ATTR_DELIMITER") + " ";		

		/* String Buffer containing the values to pass back */
		StringBuilder buf = new StringBuilder("");

		/* Enumeration over the enity keys */
		Enumeration e = formData.enumKeys();

		/* Vector containing the value of each attribute */
		Vector vec = new Vector();
		for (int i = 0; i < itemNum; i++)
			vec.addElement("");

		// With no records the loop does not run and the result is an empty string.
		if (e.hasMoreElements()) {
			while (e.hasMoreElements()) {

				String key = (String)e.nextElement(); 
				// Starting each record at true means the first value written for the record gets
				// no leading delimiter.
				doDelimit = true;
	
				/* Get form item data */ 
				formItem = formData.getItem(key);

				/* Initialize the vector */
				for (int j = 0; j < itemNum; j++)
					vec.setElementAt("", j);
				
				/* Get each attribute from the entity */
				int attrLen = formItem.attributeCount();
				for (int i = 0; i < attrLen; i++) { 

					String attrName = formItem.getAttribute(i).getName();
					// Key attributes and modify_time are left out of plain output.
					if ((attrName.equals("problem_number")) || 
						(attrName.equals("task_number")) || 
						(attrName.equals("cvid")) || 
						(attrName.equals("modify_time"))) {
						continue;
					}
					// Each value is date-formatted with REPORT_DATE_FORMAT and then encoded with
					// REPORT_ENCODING before it is placed.
					formatValue = formItem.getAttribute(i).getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));   
					formatValue = StringUtils.encodeString(formatValue, (String)getLocalParam("REPORT_ENCODING"));
					// The attribute's own name doubles as the control parameter key; an empty
					// value puts the attribute inline, in attribute order.
					if (((String)getLocalParam(attrName)).length() == 0) {
						if (!doDelimit) {
							buf.append(attrDelimiter);
						} else {
							doDelimit = false;
						}
						buf.append(formatValue);
					} else {
						try {
							// A numeric value names the slot; a later attribute naming the same
							// slot overwrites the earlier one.
							vec.setElementAt(formatValue, Integer.parseInt((String)getLocalParam(attrName)));
						}
						catch(Exception v) {
							// A non-numeric or out-of-range slot is logged and the value is
							// appended inline at its current position.
							log.error("PTDBReport: Invalid Sort Number", v);
							/* Just use normal append */
							if (!doDelimit) 
								buf.append(attrDelimiter);
							else
								doDelimit = false;
							buf.append(formatValue);
						}
					}
				}

				/* Append the values to the vector */
				int dataLen = vec.size();
				// Filled slots follow the inline values in slot order; empty slots, including a
				// value that formatted to "", are skipped.
				for (int i = 0; i < dataLen; i++) {
					if (((String)vec.elementAt(i)).length() > 0) {
						if (!doDelimit) {
							buf.append(attrDelimiter);
						} else {
							doDelimit = false;
						}
						buf.append((String)vec.elementAt(i));
					}
				}

	 			/* If object delimiter exists, the append */
				if ((String)getLocalParam("OBJECT_DELIMITER") != null) {
					// OBJECT_DELIMITER separates records, while the last record, or every record
					// when the parameter is absent, ends with <BR>.
					if (e.hasMoreElements())
						buf.append((String)getLocalParam("OBJECT_DELIMITER"));
					else
						buf.append("<BR>");
				}
				else
					buf.append("<BR>");	
			}		
		}

		/* Free the memory used to back the vector */
		vec.removeAllElements();

		/* Clean up the used objects */
		formItem = null;
		e = null;

		return(buf.toString());				
	}

	/**
	 * Builds one record's link. value is the visible label, attr the key value sent under the
	 * parameter called name, template the popup template and frame the target window. With no
	 * template, the label is returned without an anchor.
	 */
	private String GetAttrDetails(String name, String value, String attr, String template, String frame, String role, String token, String title, String form_type, String image, String image_prompt, String windowOptions) {

		StringBuilder buf = new StringBuilder("");
		// Window name used by window.open when no target frame is configured.
		String targetValue = "NoFrame";	
		String alt = "";
		String DCM = "";
		int delim;

		if (template == null) {
			buf.append(value);
			return(buf.toString());
		}
		
		/* Check for target frame */
		if (frame != null) {
			targetValue = frame;
			// The TITLE attribute is emitted only when a target frame is given.
			alt = "TITLE=\"" + title + "\"";
		}

		/* Check for a config type image in DCM */
		if ((delim = attr.indexOf(DbUtils.GetDCMDelimiter(token))) < 0) {

			/* Append the anchor */
			buf.append("<A ");

			/* Append the hyperlink */
			buf.append("HREF=\"");
			// A key without the delimiter from DbUtils.GetDCMDelimiter gets the inline form, where
			// the whole URL is a string literal inside window.open in the HREF.
			buf.append("javascript:var w = window.open('");		    
			// The URL carries ACTION_FLAG set to form_type, then the escaped template, the escaped
			// role and the token.
			buf.append(PTUtility.getPTweb() + "?");
			buf.append("ACTION_FLAG");
			buf.append("=");
			buf.append(form_type);

			/* Append Template Flag */
			buf.append("&");
			buf.append("TEMPLATE_FLAG");
			buf.append("=");
			buf.append(PTUtility.urlEscape(template));

			/* Append Role */
			buf.append("&");
			buf.append("role");
			buf.append("=");
			buf.append(PTUtility.urlEscape(role));

			/* Append Token */
			buf.append("&");
			buf.append("token");
			buf.append("=");
			buf.append(token);
			
			/*Append from db path incase attr is  task_number or cvid*/
			String from_db_path = (String) getGlobalParam("database");
			// The database path is added only for task_number and cvid keys, converted by
			// StringUtils.convertChar and then URL-escaped.
			if ((name == "task_number") || (name == "cvid")) {
				buf.append("&");
				buf.append("from_db_path");
				buf.append("=");
				buf.append(PTUtility.urlEscape(
					StringUtils.convertChar(from_db_path, "\\\\", "|")));	
			}
			/* Append the name and value to match */
			buf.append("&");
			// The key attribute name and its escaped value tell the opened form which record to
			// load.
			buf.append(name);
			buf.append("=");
			buf.append(PTUtility.urlEscape(attr));
			
			buf.append("','");
			buf.append(targetValue);
			buf.append("','");
			// Third window.open argument: the WINDOW_OPTIONS parameter or the user's window
			// options from system data.
			buf.append(windowOptions);
			buf.append("'); ");
			buf.append("w.focus();\" ");
			
			buf.append(alt);

			/* Append the ending of the anchor */
			buf.append(">");
           } 
           else {
			/* Set the delimiter value */
			DCM = attr.substring(0, delim) + attr.substring(delim + 1);
			
			/* Append the script */
			buf.append("<SCRIPT LANGUAGE=\"JavaScript1.1\">");
			// A key containing the delimiter instead gets a script that stores the URL in variable
			// D_ plus the key with the delimiter removed. The anchor then opens window W_ with the
			// same suffix. Only one character is removed, so with "#" as the delimiter "db#7"
			// becomes D_db7.
			buf.append("var D_");
			buf.append(DCM);
			buf.append(" = \"" + PTUtility.getPTweb() + "?");
			buf.append("ACTION_FLAG");
			buf.append("=");
			buf.append(form_type);

			/* Append Template Flag */
			buf.append("&");
			buf.append("TEMPLATE_FLAG");
			buf.append("=");
			buf.append(PTUtility.urlEscape(template));

			/* Append Role */
			buf.append("&");
			buf.append("role");
			buf.append("=");
			buf.append(PTUtility.urlEscape(role));

			/* Append Token */
			buf.append("&");
			buf.append("token");
			buf.append("=");
			buf.append(token);
			
			/*Append from db path incase attr is  task_number or cvid*/
			String from_db_path = (String) getGlobalParam("database");
			if ((name == "task_number") || (name == "cvid")) {
				buf.append("&");
				buf.append("from_db_path");
				buf.append("=");
				buf.append(PTUtility.urlEscape(
					StringUtils.convertChar(from_db_path, "\\\\", "|")));	
			}
			
			/* Append the name and value to match */
			buf.append("&");
			buf.append(name);
			buf.append("=");
			buf.append(PTUtility.urlEscape(attr));
			buf.append("\";");
			
			buf.append("</SCRIPT>");
			
			/* Declare the object for later use */
			buf.append("<A ");
			
			/* Append the function call */
			buf.append("HREF=\"javascript:var W_");
			// The W_ variable is scoped to the HREF's javascript, and the focus call below refers
			// to it by the same suffix.
			buf.append(DCM);
			buf.append(" = window.open(D_");
			buf.append(DCM);	 
			buf.append(",'");		    

			buf.append(targetValue);
			buf.append("','");
			buf.append(windowOptions);
			buf.append("'); ");
	                
			/* Immediately set focus on the opened window */
			buf.append("W_" + DCM + ".focus();\" ");
			
			buf.append(alt);

			/* Append the end anchor */
			buf.append(">");
            	}
		
		/* Put the value inside the anchor call */
		if (image == null) {
			// Without REPORT_LINK_IMAGE the label text is the link body. Otherwise an IMG under
			// getPTImages() is used, with REPORT_IMAGE_PROMPT or fixed text as its ALT.
			buf.append(value);
			buf.append("</A>");
		} 
		else {
			if (image_prompt == null) {
				buf.append("<IMG SRC=\"");
				buf.append(PTUtility.getPTImages() + image);
				buf.append("\" BORDER=0 ALT=\"View results\">");
				buf.append("</A>");
			} else {
				buf.append("<IMG SRC=\"");
				buf.append(PTUtility.getPTImages() + image);
				buf.append("\" BORDER=0 ALT=\"");
				buf.append(image_prompt);
				buf.append("\">");
				buf.append("</A>");
			}
		}

		return(buf.toString());
        }

	/**
	 * Attachment variant of GetAttrDetails: a plain HREF to getPTaction with ACTION_FLAG
	 * view_attachment. It has no window.open, target frame, template or form type, and it ignores
	 * the delimiter split.
	 */
	private String GetAttachmentDetails(String name, String value, String attr, String role,
		String token, String image, String image_prompt) {

		StringBuilder buf = new StringBuilder("");
		// The title text comes from a system resource string and is set on every attachment link.
		String title = "TITLE=\"" + PTUtility.getSystemData().getResourceString("alt00195") + "\"";

		/* Append the anchor */
		buf.append("<A ");

		/* Append the hyperlink */
		buf.append("HREF=\"");
		buf.append(PTUtility.getPTaction() + "?");

		/* Append ACTION_FLAG */
		buf.append("ACTION_FLAG");
		buf.append("=");
		buf.append("view_attachment");

		/* Append Role */
		buf.append("&");
		buf.append("role");
		buf.append("=");
		buf.append(PTUtility.urlEscape(role));

		/* Append Token */
		buf.append("&");
		buf.append("token");
		buf.append("=");
		buf.append(token);

		/* Append the name and value to match */
		buf.append("&");
		buf.append(name);
		buf.append("=");
		buf.append(PTUtility.urlEscape(attr));
		buf.append("\" ");
			
		buf.append(title);

		/* Append the ending of the anchor */
		buf.append(">");
		
		/* Put the value inside the anchor call */
		if (image == null) {
			buf.append(value);
			buf.append("</A>");
		} 
		else {
			if (image_prompt == null) {
				buf.append("<IMG SRC=\"");
				buf.append(PTUtility.getPTImages() + image);
				// Fixed ALT text is used when no image prompt is configured.
				buf.append("\" BORDER=0 ALT=\"View Attachment\">");
				buf.append("</A>");
			} 
			else {
				buf.append("<IMG SRC=\"");
				buf.append(PTUtility.getPTImages() + image);
				buf.append("\" BORDER=0 ALT=\"");
				buf.append(image_prompt);
				buf.append("\">");
				buf.append("</A>");
			}
		}
		return(buf.toString());
	}

	/**
	 * Linked rendering. Each object starts with a link, or an attachment link, built from its key
	 * attribute and labelled with its REPORT_LINK_SHOW attribute, or the key attribute without one.
	 * Its other attributes then follow with the same inline and slot rules as GetValuesAsHTML.
	 * Returns null for a control code outside 61..69.
	 */
	private String GetValuesAsLink(FormData formData, int type, String modifiable, PTError error) {

		FormItem formItem = null;
		String name = "";
		String value = "";
		String formatValue = "";
		String attrDelimiter = " ";
		boolean doDelimit = true;
		// Attachment links replace popup links for every record when REPORT_VIEW_ATTACHMENT is
		// present with any value.
		boolean bViewAttachment = ((String)getLocalParam("REPORT_VIEW_ATTACHMENT")) != null ? true : false; 

		/* Default number of attributes in the entity */
		int itemNum = 25;	

		/* Define the delimiter between attributes */
		if ((String)getLocalParam("ATTR_DELIMITER") != null)
			attrDelimiter = " " + (String)getLocalParam("ATTR_DELIMITER") + " ";		

		/* String Buffer containing the values to pass back */
		StringBuilder buf = new StringBuilder("");

		/* Enumeration over the enity keys */
		Enumeration e = formData.enumKeys();	
	
		/* Variables to gather form control data */
		String show = (String)getLocalParam("REPORT_LINK_SHOW"); 
		// REPORT_TARGET_FRAME names the popup window, or with the value REPORT_UNIQUE asks for one
		// window per record.
		String frame_flag = (String)getLocalParam("REPORT_TARGET_FRAME"); 
		String image = (String)getLocalParam("REPORT_LINK_IMAGE"); 
		String image_prompt = (String)getLocalParam("REPORT_IMAGE_PROMPT"); 
		String modify_template = (String)getLocalParam("REPORT_MODIFY_POPUP"); 

		String role = (String)getGlobalParam("role");
		String token = (String)getGlobalParam("token");

		// Window options fall back to the user's defaults from system data.
		String windowOptions = (String) getLocalParam("WINDOW_OPTIONS");
		if (windowOptions == null) {
	    			windowOptions = PTUtility.getSystemData().GetUserWindowOptions();
		}

		// Form type defaults to frameset_form and becomes the ACTION_FLAG of popup links.
		String form_type = (String)getLocalParam("REPORT_FORM_TYPE");
		if (form_type == null)
			form_type = "frameset_form";


		/* Vector containing the value of each attribute */
		Vector vec = new Vector();
		// Same 25 slots as in GetValuesAsHTML, reset per record below.
		for (int i = 0; i < itemNum; i++)
			vec.addElement("");

		if (e.hasMoreElements()) {
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement(); 
				// Starting at false here, unlike in GetValuesAsHTML, puts a delimiter between the
				// link and the first value that follows it.
				doDelimit = false;
			
				/* Get form item data */
				formItem = formData.getItem(key);

				/* Intialize the vector */
				for (int j = 0; j < itemNum; j++)
					vec.setElementAt("", j);
			
				/* Get the key information based on the relationship type */
				String keyAttr = null; 
				String fromAttrType = null;
				// The control code fixes the key attribute and a resource string. That string
				// becomes the link's TITLE, which GetAttrDetails writes only when a frame is set.
				switch(type) {
				case PTUtility.id_PROBLEM_PROBLEM:
				case PTUtility.id_TASK_PROBLEM:
				case PTUtility.id_OBJECT_PROBLEM:
		      			keyAttr = "problem_number";  
					fromAttrType = PTUtility.getSystemData().getResourceString("java0245");
		      			break;
				case PTUtility.id_PROBLEM_TASK:
				case PTUtility.id_TASK_TASK:
				case PTUtility.id_OBJECT_TASK:
		      			keyAttr = "task_number";
					fromAttrType = PTUtility.getSystemData().getResourceString("java0246");
		      			break;
				case PTUtility.id_PROBLEM_OBJECT:
				case PTUtility.id_TASK_OBJECT:
				case PTUtility.id_OBJECT_OBJECT:
		      			keyAttr = "cvid";
					fromAttrType = PTUtility.getSystemData().getResourceString("java0247");
		      			break;
				default: 
		      			log.info("PTDBReport: GetValuesAsLink: Invalid Relation Type");
					error.appendMessage("Invalid Relationship Identifier");
					error.setGeneralError();
					// An unknown code returns null with error set, discarding what is already
					// built. Because this sits inside the loop, a FormData with no records returns
					// "" whatever the code.
					return(null);
       		 		}
			
				/* Get the attribute information */
				int attrLen = formItem.attributeCount();

				/* Get the value of the matching attribute */
				formatValue = formItem.getAttribute(keyAttr).getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
				// The link text is the REPORT_LINK_SHOW attribute, or the key attribute without one,
				// date-formatted and encoded like the other values.
				String attrValue = StringUtils.encodeString(formItem.getAttribute(show != null ? show : keyAttr).getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT")), 
								(String)getLocalParam("REPORT_ENCODING"));

				// With REPORT_UNIQUE the window is named after the record's key, so each record
				// opens in its own window; any other value is used as given.
				String targetFrame = frame_flag;
				if ((frame_flag != null) && (frame_flag.compareTo("REPORT_UNIQUE") == 0))
					targetFrame = formatValue;

				/* Depending on the attribute flag, call the appropriate
				 * handler to construct the anchor string.  Currently
				 * utilizing only one at a time - does not facilitate
				 * nesting.
				 */
				if (bViewAttachment) {
					// The attachment path ignores the template, target frame, form type and window
					// options.
					buf.append(GetAttachmentDetails(keyAttr, attrValue, formatValue, role, token, image, image_prompt));
				}
				
				else
					buf.append(GetAttrDetails(keyAttr, attrValue, formatValue, modify_template, targetFrame, role, token, fromAttrType, form_type, image, image_prompt, windowOptions));

				/* Get each attribute from the entity */
				for (int i = 0; i < attrLen; i++) {
					// The remaining attributes follow the link, ordered by the same inline and
					// slot rules as plain rendering.
					name = formItem.getAttribute(i).getName();
	
					// The REPORT_LINK_SHOW attribute is skipped because it already forms the link
					// label.
					if ((show != null) && (name.compareTo(show) == 0)) 
						continue;
					// Attributes named after these control parameters are not rendered.
					if ((name.compareTo("REPORT_VIEW_ATTACHMENT") == 0) || 
						(name.equals("REPORT_FORM_TYPE")))
						continue;

					/* Key attributes are only skipped when a link or attachment is built */
					if ((bViewAttachment || modify_template != null) &&
						((name.compareTo(modifiable) == 0) || 
						(name.equals("problem_number")) || (name.equals("task_number")) || 
						(name.equals("cvid")) || (name.equals("modify_time")))) {
						continue;
					}

					formatValue = StringUtils.encodeString(formItem.getAttribute(i).getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT")), 
									(String)getLocalParam("REPORT_ENCODING"));
					// A key attribute shown without a link has no control parameter and goes inline.
					if (getLocalParam(name) == null || ((String)getLocalParam(name)).length() == 0) {
						if (!doDelimit) {
							buf.append(attrDelimiter);
						} else {
							doDelimit = false;
						}
						buf.append(formatValue);
					} else {
						try {
							// A numeric control parameter places the value in that slot, where a
							// later attribute with the same slot replaces it.
							vec.setElementAt(formatValue, Integer.parseInt((String)getLocalParam(name)));
						}
						catch(Exception v) {
							// Unlike plain rendering, the bad slot is logged at info level and
							// without the exception.
							log.info("PTDBReport: Invalid Sort Number");
							/* Just use normal append */
							if (!doDelimit) 
								buf.append(attrDelimiter);
							else
								doDelimit = false;
							buf.append(formatValue);
						}
					}
				}

				/* Append the values to the vector */
				int dataLen = vec.size();
				// Slot values follow the inline values in slot order, skipping empty slots.
				for (int i = 0; i < dataLen; i++) {
					if (((String)vec.elementAt(i)).length() > 0) {
						if (!doDelimit) {
							buf.append(attrDelimiter);
						} else {
							doDelimit = false;
						}
						buf.append((String)vec.elementAt(i));
					}
				}
	
	 			/* If object delimiter exists, the append */
				if ((String)getLocalParam("OBJECT_DELIMITER") != null) {
					// Records are joined by OBJECT_DELIMITER when set, and the final one ends with
					// <BR>.
					if (e.hasMoreElements())
						buf.append((String)getLocalParam("OBJECT_DELIMITER"));
					else
						buf.append("<BR>");
				}
				else
					buf.append("<BR>");	
			}		
		}

		/* Free the memory used to back the vector */
		vec.removeAllElements();
	
		/* Clean up the used objects */
		vec = null;
		formItem = null;
		e = null;

		return(buf.toString());
	}
}
