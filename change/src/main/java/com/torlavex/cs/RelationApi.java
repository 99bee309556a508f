/*
 * Reads and changes relations between change requests (problems), tasks and objects. The lookup
 * pairs wrap a DatabaseAccess relationship query: the token variant builds a GroupSecurity for the
 * kind of record being returned, forces security attributes into the FormData, runs the query and,
 * when security is active and rows came back, strips unreadable items and the forced attributes
 * again. Most create and delete methods follow one order: reject an empty or NONE relation name
 * and empty keys, confirm both records exist, check write ACLs, run any pre-relation trigger, and
 * send an AccentEnvelope to the cs_cmds module through the inherited PTCommandExecute. They then
 * run post-relation triggers and turn the Accent result code into a resource message. Failures are
 * written into the shared ptError given to the constructor, and those methods return null when a
 * step fails before a result code is read.
 */
package com.torlavex.cs;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends CcmApi for PTCommandExecute, which runs each envelope built here and fills in its result
 * code, return text and output. The active user is still resolved per call through a fresh CcmApi
 * rather than through this instance.
 */
public class RelationApi extends CcmApi {

	/**
	 * Receives the failure to force ACL attributes in the lookups, unexpected exceptions from
	 * Accent calls at error level, and non-CcmApiException post-trigger failures at info level,
	 * which are otherwise swallowed.
	 */
	static final Logger log = Logger.getLogger(RelationApi.class);

	/**
	 * Set as the Accent module on every envelope this class sends; only the function name changes
	 * between operations.
	 */
	public static final String accentModuleName = "cs_cmds";

	/**
	 * Sentinel relation name that every relation create and delete method except
	 * unrelateCrToTaskNoAclsNoTriggers refuses before any remote call. The match uses equals, so
	 * it is case-sensitive: "none" is not rejected here.
	 */
	public static final String NONE_RELATION = "NONE";

	// GroupSecurity record types: 0 = change request, 1 = task, 2 = object.
	// Relation types: 61-63 problem to problem/task/object, 64-66 task to
	// problem/task/object, 67-69 object to problem/task/object.
	private PTError ptError;

	/**
	 * The given PTError is the single error sink for this instance. ChangeApi helpers created
	 * inside the methods are built on the same object, while the per-problem show in the
	 * central-server branch of lookupTaskToProblemRelationship deliberately uses its own PTError.
	 */
	public RelationApi(PTError in_ptError) {

		ptError = in_ptError;
	}

	// getRelationshipsInfo

	/**
	 * Update the FormData object with related problems details this is a forced
	 * change api, the object will have FormItem containing FormData objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @crNumber - the cr number to lookup for related problem
	 * @field - the field to lookup the relationship, say to return the fields
	 *          cr_number, submit_date, summary, etc use
	 *          cr_number+submit_date+summary..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToProblemRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		// Starts false so that if building GroupSecurity or asking isSecurityActiveForUser throws,
		// the lookup still runs but no ACL filtering or attribute cleanup is attempted afterwards.
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Record type 0 is chosen because the rows returned are change requests; in every
			// token-based lookup the security type follows the related side, not the record whose
			// relations are looked up.
			gs = new GroupSecurity(token, 0);
			isSecurityActive = gs.isSecurityActiveForUser();
			// The forced attributes go into formData before the query, and are removed from its
			// items after filtering; if forcing throws after security was found active,
			// isSecurityActive is already true, so the cleanup below still runs.
			if (isSecurityActive)
				CrProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			// The failure is only logged: ptError is not set and the lookup continues, so the
			// caller cannot tell from the return value that ACL attributes were not forced in.
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// Delegates by position to the overload below, whose third and fourth parameters are named
		// field and crNumber.
		result = lookupProblemToProblemRelationship(userInfo, formData,
				crNumber, field, sec_debug);

		// Filtering and removal of forced attributes happen only when security is active and the
		// query reported records; on false formData is returned as the query left it.
		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with related problems details this is a forced
	 * change api, the object will have FormItem containing FormData objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @crNumber - the cr number to lookup for related problem
	 * @field - the field to lookup the relationship, say to return the fields
	 *          cr_number, submit_date, summary, etc use
	 *          cr_number+submit_date+summary..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToProblemRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Reads from the user's main database (getDatabase), with the problem-to-problem
		// relationship kind selecting which relation set lookupRelationshipInfo queries.
		return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_PROBLEM_PROBLEM,sec_debug);

	}

	/**
	 * Update the FormData object with all related tasks to a problem this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the cr number to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToTaskRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 1 because the returned rows are tasks, so task-process security forces its
			// attributes and the task ACLs decide what stays readable.
			gs = new GroupSecurity(token, 1);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				TaskProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			// As in the other lookups, a CcmApiException here leaves isSecurityActive false and
			// the lookup unfiltered.
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// Same position-based delegation as the problem-to-problem wrapper; the result decides
		// whether cleanup runs.
		result = lookupProblemToTaskRelationship(userInfo, formData, crNumber,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related tasks to a problem this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the cr number to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToTaskRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Unlike the problem-to-problem lookup, this one queries the user's context database.
		return DatabaseAccessFactory.getDatabaseAccess(userInfo.getContextDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_PROBLEM_TASK,sec_debug);
	}

	/**
	 * Update the FormData object with all related objects to a problem this is
	 * a forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @crNumber - the cr number to lookup objects
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToObjectRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 2 because the related rows are objects, so object-process security supplies the
			// forced attributes and readability rules.
			gs = new GroupSecurity(token, 2);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				ObjectProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// Delegates to the userInfo overload; cleanup below depends on its true or false result.
		result = lookupProblemToObjectRelationship(userInfo, formData, crNumber,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related objects to a problem this is
	 * a forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @crNumber - the cr number to lookup objects
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupProblemToObjectRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Queries the main database (getDatabase) with the problem-to-object relationship kind.
		return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_PROBLEM_OBJECT,sec_debug);

	}

	/**
	 * Update the FormData object with related problems details of a task this
	 * is a forced change api, the object will have FormItem containing
	 * FormData objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @task - the task number to lookup for related problems
	 * @field - the field to lookup the relationship, say to return the fields
	 *          cr_number, submit_date, summary, etc use
	 *          cr_number+submit_date+summary..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToProblemRelationship(String token,
			UserInfo userInfo, FormData formData, String task, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 0 because problems are returned even though the source is a task; this matches
			// the CR security used in lookupProblemToProblemRelationship.
			gs = new GroupSecurity(token, 0);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				CrProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// On a central server the overload below refills formData from separate problem shows, and
		// the filtering after it then works on those items.
		result = lookupTaskToProblemRelationship(userInfo, formData, task,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with related problems details of a task this
	 * is a forced change api, the object will have FormItem containing
	 * FormData objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @task - the task number to lookup for related problems
	 * @field - the field to lookup the relationship, say to return the fields
	 *          cr_number, submit_date, summary, etc use
	 *          cr_number+submit_date+summary..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToProblemRelationship(UserInfo userInfo,
			FormData formData, String field, String task, int sec_debug) {
		// Off a central server the relation is read in one query against the user's main database,
		// returning full problem rows directly.
		if (!ServiceLocator.getServerTypeService().isCentralServer()) {
			return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(), ptError)
					.lookupRelationshipInfo(userInfo, task, formData, field,
							PTUtility.id_TASK_PROBLEM,sec_debug);
		} else {
			// The central branch reads the relation from the context database, which may differ
			// from the database used by the non-central path above.
			DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(userInfo
					.getContextDatabase(), ptError);
			// On a central server only the related problem numbers are read
			// from the task's database; each problem is then loaded separately
			FormData fd = new FormData();
			// The temporary FormData asks only for problem_number, so this first query returns
			// just the related problem keys, not the caller's requested fields.
			fd.addAttribute( new FormAttribute("problem_number"));
			boolean ret = da.lookupRelationshipInfo(userInfo, task,
					fd, field, PTUtility.id_TASK_PROBLEM,sec_debug);
			// False means no related problems were found; the method returns at once and formData
			// has not yet been reused, so the caller's FormData is untouched.
			if (ret == false) {
				return ret;
			}

			// Order matters here: fd_copy is constructed from formData before formData.reuse()
			// runs, and each per-problem FormData below is built from fd_copy, not from formData.
			FormData fd_copy = new FormData(formData);
			formData.reuse();

			Enumeration e = fd.enumValues();
			// Collections.list drains the enumeration into a List before iterating, so the loop
			// does not depend on the enumeration staying valid while other FormData objects are
			// built.
			List l = Collections.list(e);
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				FormItem fm = (FormItem) iterator.next();
				// Each item of the first query carries the key read via the problem_number
				// attribute requested above.
				String problemNumber = fm.getAttribute("problem_number").getValue();

				// A fresh FormData per problem, built from the template, so fields shown for one
				// problem do not leak into the next.
				FormData crfm = new FormData(fd_copy);

				// The number is added as an attribute so that ccmProblemShow knows which problem
				// to load into crfm.
				crfm.addAttribute( new FormAttribute("problem_number",problemNumber,true));

				// A separate PTError per problem keeps a failure for one problem out of this API's
				// ptError and lets the check below judge only this problem's outcome.
				PTError ptErrorCopy = new PTError();
				ChangeApi ca = new ChangeApi(ptErrorCopy);
				// Problems are shown through the user's token taken from userInfo, not through a
				// token argument, since this overload has none.
				boolean shown = ca.ccmProblemShow(userInfo.getToken(), crfm, false);
				// A problem that fails to show, or shows with a fatal error, is skipped silently.
				// Example: three related numbers where the second fails leave two items in
				// formData and the method still returns true.
				if (shown && (ptErrorCopy.isFatalError()==false)) {
					// Items are keyed by problem number, which is what the ACL filtering in the
					// token wrapper then sees.
					formData.addItem( problemNumber, new FormItem(crfm));
				}

			}

			// Returns the result of the first query, so true is reported even if no problem could
			// be shown and formData ends up with no items.
			return ret;

		}
	}

	/**
	 * Update the FormData object with all related tasks to a task this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the task number to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToTaskRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 1 because related tasks are returned; the wrapper keeps the same force, query,
			// filter, clean order as the others.
			gs = new GroupSecurity(token, 1);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				TaskProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// Delegates by position to the userInfo overload; cleanup depends on its result.
		result = lookupTaskToTaskRelationship(userInfo, formData, crNumber,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related tasks to a task this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the task number to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToTaskRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Task-to-task relations are read from the context database.
		return DatabaseAccessFactory
				.getDatabaseAccess(userInfo.getContextDatabase(), ptError)
				.lookupRelationshipInfo(userInfo, crNumber, formData, field,
						PTUtility.id_TASK_TASK,sec_debug);
	}

	/**
	 * Update the FormData object with all related objects to a task this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @crNumber - the task number to lookup objects
	 * @field - the field to lookup the relationship
	 * @taskContextDb - the database to use, or null for the context database
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToObjectRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			String taskContextDb, int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 2 because objects are returned; the extra taskContextDb argument is passed
			// through untouched to pick the database.
			gs = new GroupSecurity(token, 2);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				ObjectProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// taskContextDb travels through unchanged; null is resolved in the overload below, not
		// here.
		result = lookupTaskToObjectRelationship(userInfo, formData, crNumber,
				field, taskContextDb, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related objects to a task this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @crNumber - the task number to lookup objects
	 * @field - the field to lookup the relationship
	 * @taskContextDb - the database to use, or null for the context database
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupTaskToObjectRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber,
			String taskContextDb, int sec_debug) {
		// A non-null taskContextDb overrides the context database. Example: passing null uses
		// userInfo.getContextDatabase(); passing a database name queries that database instead.
		return DatabaseAccessFactory.getDatabaseAccess(
				(taskContextDb != null) ? taskContextDb : userInfo
						.getContextDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_TASK_OBJECT,sec_debug);

	}

	/**
	 * Update the FormData object with all related problems to an object this
	 * is a forced change api, the object will have FormItem containing
	 * FormData objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @crNumber - the object to lookup problems
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToProblemRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 0 because problems are the related records returned for the object.
			gs = new GroupSecurity(token, 0);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				CrProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		result = lookupObjectToProblemRelationship(userInfo, formData, crNumber,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related problems to an object this
	 * is a forced change api, the object will have FormItem containing
	 * FormData objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related problems
	 *            information
	 * @crNumber - the object to lookup problems
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToProblemRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Object-to-problem relations are read from the main database, as the other
		// problem-returning lookups do off a central server.
		return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_OBJECT_PROBLEM,sec_debug);
	}

	/**
	 * Update the FormData object with all related tasks to an object this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the object to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToTaskRelationship(String token,
			UserInfo userInfo, FormData formData, String crNumber, String field,
			int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 1 because tasks are returned, so task-process security attributes are forced
			// in.
			gs = new GroupSecurity(token, 1);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				TaskProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		result = lookupObjectToTaskRelationship(userInfo, formData, crNumber,
				field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related tasks to an object this is a
	 * forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related tasks
	 *            information
	 * @crNumber - the object to lookup tasks
	 * @field - the field to lookup the relationship, say to return the fields
	 *          task_number, enter_date, who_entered etc use
	 *          task_number+enter_date+who_entered..
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToTaskRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Object-to-task relations are read from the context database, like the other task-side
		// lookups.
		return DatabaseAccessFactory.getDatabaseAccess(
				userInfo.getContextDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_OBJECT_TASK,sec_debug);
	}

	/**
	 * Update the FormData object with all related objects to an object this is
	 * a forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @token - user token
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @taskNumber - the object to lookup objects
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToObjectRelationship(String token,
			UserInfo userInfo, FormData formData, String taskNumber,
			String field, int sec_debug) {
		boolean result;
		boolean isSecurityActive = false;
		GroupSecurity gs = null;
		try {
			// Type 2 because objects are returned; the taskNumber parameter here carries the
			// source object key despite its name.
			gs = new GroupSecurity(token, 2);
			isSecurityActive = gs.isSecurityActiveForUser();
			if (isSecurityActive)
				ObjectProcessSecurity.forceInGroupSecurityAttributes(formData);
		} catch (CcmApiException ex) {
			log.error("Failed to force ACLs" + ex.getMessage());
		}
		// Passes taskNumber in the third position of the userInfo overload, which is the same
		// position the other wrappers use for their record key.
		result = lookupObjectToObjectRelationship(userInfo, formData,
				taskNumber, field, sec_debug);

		if ((isSecurityActive) && (result == true)) {
			gs.removeNonAclReadables(formData);
			formData.removeForcedInAttributesFromFormItems();
		}
		return result;
	}

	/**
	 * Update the FormData object with all related objects to an object this is
	 * a forced change api, the object will have FormItem containing FormData
	 * objects
	 * 
	 * @userInfo - login form data
	 * @formData - a FormData object will returned with the related objects
	 *            information
	 * @crNumber - the object to lookup objects
	 * @field - the field to lookup the relationship
	 * @return - true if the information returned has any records, otherwise
	 *         false
	 */
	public boolean lookupObjectToObjectRelationship(UserInfo userInfo,
			FormData formData, String field, String crNumber, int sec_debug) {
		// Object-to-object relations come from the main database.
		return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(), ptError).lookupRelationshipInfo(
				userInfo, crNumber, formData, field,
				PTUtility.id_OBJECT_OBJECT,sec_debug);
	}

	// OPERATIONS

	/**
	 * Create a direct problem to problem relation. When direction is
	 * "reverse", the relation name prefixed with "has_" is used for the
	 * relation triggers.
	 */
	public String ccmCreateProblemProblemRelation(String token,
			String relName, String problemNumber1, String problemNumber2,
			boolean vvBoolian, boolean oldDoSecurity, String direction) {
		// Always checks that both problems exist; oldDoSecurity becomes the doSecurity flag of the
		// full method.
		return ccmCreateProblemProblemRelation(token, relName, problemNumber1,
				problemNumber2, vvBoolian, oldDoSecurity, true, direction);
	}

	/**
	 * Shortest form: existence is checked and direction is null, so triggers see relName
	 * unchanged.
	 */
	public String ccmCreateProblemProblemRelation(String token,
			String relName, String problemNumber1, String problemNumber2,
			boolean vvBoolian, boolean oldDoSecurity) {
		// A null direction never matches "reverse", so no has_ prefix is applied.
		return ccmCreateProblemProblemRelation(token, relName, problemNumber1,
				problemNumber2, vvBoolian, oldDoSecurity, true, null);
	}

	/**
	 * Full form: doSecurity switches the write-ACL check and doExists the existence checks; the
	 * Accent call, triggers and result handling always run once validation passes.
	 */
	public String ccmCreateProblemProblemRelation(String token, String relName,
			String problemNumber1, String problemNumber2, boolean vvBoolian,
			boolean doSecurity, boolean doExists, String direction) {
		// One envelope per call; PTCommandExecute stores the result code and return text in it,
		// which the switch below reads.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer sec_debug;
		Acc_Boolean lvBoolian;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		// Stays null until the Accent arguments are built; nothing reads it before then.
		sec_debug = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {
			// Checks run in a fixed order and the first failure sets ptError and returns null
			// before any existence, ACL or remote step is attempted.
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		// NONE is refused here even though it is a non-empty name, so it never reaches the Accent
		// layer.
		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		// Both problem numbers use the same message key, so the message does not say which of the
		// two was empty.
		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0199"));
			return null;
		}

		if ((problemNumber2 == null) || (problemNumber2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0199"));
			return null;
		}

		// check if the cr exists
		ChangeApi capi = new ChangeApi(ptError);
		// With doExists false neither problem is looked up, and a missing problem is left for the
		// Accent call to report.
		if (doExists) {
			if (!capi.ccmProblemExists(token, problemNumber1)) {
				ptError.setGeneralError(PTUtility.getStringProvider()
						.getResourceString("changeRequestXNotFound",
								problemNumber1));
				return null;
			}

			// The second problem is only looked up once the first was found, so at most one
			// not-found message is produced.
			if (!capi.ccmProblemExists(token, problemNumber2)) {
				ptError.setGeneralError(PTUtility.getStringProvider()
						.getResourceString("changeRequestXNotFound",
								problemNumber2));
				return null;
			}
		}

		// check acls if activated
		if (doSecurity) {
			try {
				// Type 0 for both sides because both ends are change requests; if security is not
				// active for the user no write check runs at all.
				GroupSecurity gs = new GroupSecurity(token, 0);
				if (gs.isSecurityActiveForUser()) {
					// The first number whose write check fails is named in the exception message;
					// problemNumber2 is only checked once problemNumber1 passes.
					if (gs.isCRWritable(problemNumber1, ptError) == false) {
						throw new ChangeSecurityException(
								PTUtility.getStringProvider()
										.getResourceString(
												"aclPreventedWriteCrX",
												problemNumber1));
					}

					if (gs.isCRWritable(problemNumber2, ptError) == false) {
						throw new ChangeSecurityException(
								PTUtility.getStringProvider()
										.getResourceString(
												"aclPreventedWriteCrX",
												problemNumber2));
					}
				}

			} catch (CcmApiException ex) {
				// The exception message becomes the ptError text and nothing is sent to Accent.
				ptError.setGeneralError(ex.getMessage());
				return null;
			}
		}

		// Create a RFC envelope to communicate with the C layer
		try {

			// The prefix is only for trigger lookup. Example: relName "blocks" with direction
			// "reverse" gives "has_blocks"; "Reverse" or any other value leaves "blocks".
			String tmpRelath = relName;
			if ((direction != null) && (direction.equals("reverse"))) {
				tmpRelath = "has_" + relName;
			}

			try {
				// Pre-triggers are keyed by the possibly prefixed name, and any exception from
				// them stops the operation before the Accent command runs, so no relation is
				// created.
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(tmpRelath)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_PROBLEM_PROBLEM, problemNumber1,
							problemNumber2, tmpRelath, true);
				}

			} catch (CcmApiException ex) {
				// A CcmApiException and any other exception from the pre-trigger are reported the
				// same way, with the exception message put into ptError.
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			// The active user is resolved from the token here, inside the try, so a failed lookup
			// lands in the catches below rather than escaping.
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			lvBoolian = new Acc_Boolean(vvBoolian);
			// The debug flag goes to the Accent layer as 1 in debug mode and 0 otherwise.
			sec_debug = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// The argument order is fixed: user, read security value, project security mode, debug
			// flag, relation name, both selectors, the boolean, then the display name. Example:
			// problems 12 and 30 become cr('12') and cr('30'). The unprefixed relName is sent
			// here.
			ops = new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()), sec_debug,
					new Acc_String(relName), new Acc_String("cr('"
							+ problemNumber1 + "')"),
					new Acc_String("cr('" + problemNumber2 + "')"), lvBoolian,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_relate_create");

			// Runs the command synchronously; the result code and return text are read from
			// accentEnv afterwards.
			PTCommandExecute(token, accentEnv);

		} catch (CcmApiException ex) {
			// Errors raised while building or sending the command carry their own message into
			// ptError.
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			// Unexpected exceptions are logged with their stack but the user gets only a generic
			// resource message, not the exception text.
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			// The prefix is worked out again because the earlier tmpRelath was scoped to the try
			// block; both must follow the same rule so pre- and post-triggers use the same name.
			String tmpRelath = relName;
			if ((direction != null) && (direction.equals("reverse"))) {
				tmpRelath = "has_" + relName;
			}

			// Post-trigger handling differs from pre-trigger handling: a CcmApiException returns
			// null even though Accent already reported success, while any other exception is only
			// logged and the method goes on.
			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(tmpRelath)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_PROBLEM_PROBLEM,
							problemNumber1, problemNumber2, tmpRelath, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}
			// The general trigger service gets the plain relName, not the has_ form, and runs
			// outside any try, so an exception from it leaves this method.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_PROBLEM_PROBLEM, problemNumber1,
					problemNumber2, relName, true);

			// The success message is the resource text alone; the Accent return text is added,
			// HTML-escaped, only in debug mode.
			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		// Codes 1 and 2 are handled the same way: the return text goes into ptError and a non-null
		// message is still returned.
		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			// The return text is appended only when it is longer than three characters. Example:
			// "err" (3) is left off; "fail" (4) becomes " fail" after the resource message.
			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			// Any other code gets a third message; the return text is always put into ptError but
			// shown in the result only in debug mode.
			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		// Non-null after any Accent result, including failure codes, so callers must consult
		// ptError to tell success from failure; null means an earlier step stopped the operation.
		return retStr;
	}

	/**
	 * Creates a relation between a Change Request and a Task without checking
	 * ACLs or running triggers. Accent failures are thrown as ModifyException.
	 */
	public String relateCrToTaskNoAclsNoTriggers(String token, String relName,
			String problemNumber1, String taskNumber, boolean vvBoolian)
			throws ModifyException {

		// relName must not be null because equals is called on it directly; this method does not
		// check existence, ACLs or triggers, only the NONE sentinel.
		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		AccentEnvelope accentEnv = new AccentEnvelope();
		UserInfo userInfo;
		try {
			// The user comes from the token; any CcmApiException while building or sending is
			// turned into ptError text and null rather than a ModifyException.
			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			Acc_Integer sec_debug = new Acc_Integer(
					(PTUtility.getDebug() ? 1 : 0));
			Acc_Boolean lvBoolian = new Acc_Boolean(vvBoolian);
			// Same nine-argument layout as the secured problem-problem create, with the task
			// selector task('N') second.
			RFC_Argument[] ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()), sec_debug,
					new Acc_String(relName), new Acc_String("cr('"
							+ problemNumber1 + "')"),
					new Acc_String("task('" + taskNumber + "')"), lvBoolian,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		// Success returns the message at once; there is no post-trigger or general trigger call in
		// this path.
		case AccentEnvelope.SUCCESS:
			String retStr = PTUtility.getSystemData().getResourceString(
					"java0207");

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());

			return retStr;

		// Code 1 becomes a ModifyException; the return text is included only when longer than
		// three characters, mirroring the message rule of the other methods.
		case 1:

			retStr = PTUtility.getSystemData().getResourceString("java0208");
			if (accentEnv.getAccentReturn().length() > 3)
				throw new ModifyException(retStr
						+ " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn()));
			throw new ModifyException(retStr);

		// Every other code, including 2, which most methods here treat like 1, raises a
		// RuntimeException naming the code.
		default:
			throw new RuntimeException("bad Accent code: "
					+ accentEnv.getAccentCode());

		}
	}

	/**
	 * Defaults doSecurity to true, which here also turns on the pre-trigger.
	 */
	public String ccmCreateAttachmentRelation(String token, String relName,
			String problemNumber1, String objectId, boolean boolean1) {
		return ccmCreateAttachmentRelation(token, relName, problemNumber1,
				objectId, boolean1, true);

	}

	/**
	 * doSecurity is passed twice to the worker: as the ACL switch and as runPreTrigger, so turning
	 * security off also skips the pre-trigger, but not the post-trigger.
	 */
	public String ccmCreateAttachmentRelation(String token, String relName,
			String problemNumber1, String objectId, boolean boolean1,
			boolean doSecurity) {
		String accentFunction;
		// The dynamic_sec variant is picked when project security is on; the worker then sends the
		// two extra project and privilege arguments that go with it.
		if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
			accentFunction = "CSapi_relate_attachment_dynamic_sec";
		} else {
			accentFunction = "CSapi_relate_attachment";
		}
		return ccmCreateProblemObjectRelationWithFunction(token, relName,
				problemNumber1, objectId, boolean1, doSecurity, accentFunction,
				doSecurity);

	}

	/**
	 * Unlike the attachment path, the pre-trigger always runs here, whatever doSecurity is.
	 */
	public String ccmCreateProblemObjectRelation(String token, String relName,
			String problemNumber1, String objectId, boolean vvBoolian,
			boolean doSecurity) {
		// Chooses between the dynamic_sec and plain create functions by the same project-security
		// flag that later shapes the argument list.
		String accentFunction;
		if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
			accentFunction = "CSapi_relate_create_dynamic_sec";
		} else {
			accentFunction = "CSapi_relate_create";
		}
		return ccmCreateProblemObjectRelationWithFunction(token, relName,
				problemNumber1, objectId, vvBoolian, doSecurity, accentFunction,
				true);
	}

	/**
	 * Note - this routine is used for creating a change record's relation and
	 * also for creating attachments to change records.
	 */
	private String ccmCreateProblemObjectRelationWithFunction(String token,
			String relName, String problemNumber1, String objectId,
			boolean vvBoolian, boolean doSecurity, String accentFunction,
			boolean runPreTrigger) {
		// Shared worker for problem-object relations and attachments; the caller supplies the
		// Accent function and whether the pre-trigger runs.
		AccentEnvelope accentEnv = new AccentEnvelope();
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			// Missing relation name is reported first, before the NONE check, the key checks and
			// any lookup.
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0199"));
			return null;
		}

		// An empty object key stops the call with its own message, distinct from the message for
		// an empty problem number.
		if ((objectId == null) || (objectId.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0211"));
			return null;
		}

		// check if the change and objects exist
		ChangeApi capi = new ChangeApi(ptError);
		// capi is built on this instance's ptError; a missing problem is reported here with the
		// problem number in the message.
		if (!capi.ccmProblemExists(token, problemNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber1));
			return null;
		}

		// The object check passes relName as well, and on failure this method returns null without
		// setting its own message.
		if (!capi.ccmObjectExists(token, objectId, relName)) {
			return null;
		}
		// check acls if activated
		if (doSecurity) {
			try {
				// crseg (type 0) decides whether security is active at all and checks the problem;
				// obseg (type 2) checks the object.
				GroupSecurity crseg = new GroupSecurity(token, 0);
				GroupSecurity obseg = new GroupSecurity(token, 2);
				if (crseg.isSecurityActiveForUser()) {
					if (crseg.isCRWritable(problemNumber1, ptError) == false) {
						// Returns null without its own message; isCRWritable and isObjectWritable
						// receive ptError to report the refusal.
						return null;
					}

					if (obseg.isObjectWritable(objectId, ptError) == false) {
						return null;
					}

				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			}
		}

		try {

			try {
				// runPreTrigger false skips the pre-trigger entirely; exceptions from it, when it
				// runs, abort before the Accent call.
				if (runPreTrigger) {
					if (PTUtility.getCRProcessSecurity()
							.hasCreatePreRelationTriggers(relName)) {
						Trigger tr = new Trigger();
						tr.relationPreTrigger(token,
								PTUtility.id_PROBLEM_OBJECT, problemNumber1,
								objectId, relName, true);
					}
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			// Resolved inside the outer try so that a failure here is handled by the same catches
			// as the Accent call.
			userInfo = (new CcmApi()).GetActiveUserInfo(token);

			// Read again here; the function chosen by the caller and this argument list both
			// follow isProjectSecurityEnabled, so the dynamic_sec functions get the two extra
			// trailing arguments.
			if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
				PrivilegeProvider privilegeProvider = ServiceLocator
						.privilegeProvider();
				// Global privileges are fetched for the user in the user's main database, and
				// assigned projects for the user alone.
				List privs = privilegeProvider
						.getAUsersGlobalPrivileges(userInfo.getUser(),
								userInfo.getDatabase());
				List projs = privilegeProvider
						.getUsersAssignedProjects(userInfo.getUser());

				// Eleven arguments: the nine of the plain form followed by the assigned projects
				// and the privileges converted to a String array sized to the list.
				ops = new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()),
						new Acc_String(ChangeApi.getProjectSecurityModeString()),
						new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
						new Acc_String(relName),
						new Acc_String("cr('" + problemNumber1 + "')"),
						new Acc_String("cvid='" + objectId + "'"),
						new Acc_Boolean(vvBoolian),
						new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())),
						new AccAssignedProjectArr(projs),
						new Acc_StringArray((String[]) privs
								.toArray(new String[privs.size()])) };
			} else {
				// Nine arguments, matching the plain create layout with the object selector
				// cvid='N' second.
				ops = new RFC_Argument[] {
						new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()),
						new Acc_String(ChangeApi.getProjectSecurityModeString()),
						new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
						new Acc_String(relName),
						new Acc_String("cr('" + problemNumber1 + "')"),
						new Acc_String("cvid='" + objectId + "'"),
						new Acc_Boolean(vvBoolian),
						new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };
			}

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// The function name comes from the caller, so one argument layout serves both relation
			// and attachment creation.
			accentEnv.setAccentFunction(accentFunction);

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			// On success the post-trigger is keyed by relName as passed; a CcmApiException from it
			// returns null after the relation was made.
			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_PROBLEM_OBJECT,
							problemNumber1, objectId, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}
			// The general trigger service runs for problem-object relations, outside any try
			// block.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_PROBLEM_OBJECT, problemNumber1, objectId,
					relName, true);

			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			// Codes 1 and 2 set ptError without the return text here, unlike the problem-problem
			// create; the text only appears in the returned message when longer than three
			// characters.
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		// Message for any Accent result, or null when a step before the call failed.
		return retStr;
	}

	/**
	 * Create a direct task to problem relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmCreateTaskProblemRelation(String token, String relName,
			String taskNumber, String problemNumber1, boolean vvBoolian) {
		// Task-problem create; ACLs are always checked and there is no doSecurity or doExists
		// switch.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		// The task key is validated before the problem number, matching the argument order.
		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0204"));
			return null;
		}

		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0199"));
			return null;
		}

		// check if the task and cr exist
		ChangeApi capi = new ChangeApi(ptError);
		// The task is looked up first; a missing task stops the call before the problem is
		// checked.
		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		if (!capi.ccmProblemExists(token, problemNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber1));
			return null;
		}

		// check acls if activated
		try {
			// Security activity is decided by the CR side only; when active, the problem must be
			// writable and then the task.
			GroupSecurity crseg = new GroupSecurity(token, 0);
			GroupSecurity tkseg = new GroupSecurity(token, 1);
			if (crseg.isSecurityActiveForUser()) {
				if (crseg.isCRWritable(problemNumber1, ptError) == false) {
					return null;
				}

				if (tkseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {

				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					// Pre-trigger uses the task-problem relationship kind with the task number
					// first, the same order as the selectors sent to Accent.
					tr.relationPreTrigger(token, PTUtility.id_TASK_PROBLEM,
							taskNumber, problemNumber1, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));
			// The task selector task('N') comes first and the problem selector second, with read
			// security included as in the other secured creates.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()), dbg_sec,
					new Acc_String(relName),
					new Acc_String("task('" + taskNumber + "')"),
					new Acc_String("cr('" + problemNumber1 + "')"), bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// Uses the secured create function, because both ends include a change request.
			accentEnv.setAccentFunction("CSapi_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_TASK_PROBLEM,
							taskNumber, problemNumber1, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// As for the other problem-side creates, the general trigger service is told about the
			// new task-problem relation.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_TASK_PROBLEM, taskNumber, problemNumber1,
					relName, true);

			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			// Failure codes set ptError without the return text; only the returned message may
			// contain it.
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Create a direct tasks relation
	 * 
	 * @token
	 * @relName
	 * @taskNumber1
	 * @taskNumber2
	 * @vvBoolian
	 * @return
	 */
	public String ccmCreateTaskTaskRelation(String token, String relName,
			String taskNumber1, String taskNumber2, boolean vvBoolian) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((taskNumber1 == null) || (taskNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0204"));
			return null;
		}

		// The second task has its own message key, so the user can tell which of the two keys was
		// missing.
		if ((taskNumber2 == null) || (taskNumber2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0210"));
			return null;
		}

		// check if both tasks exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmTaskExists(token, taskNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber1));
			return null;
		}

		// Both tasks must exist; the first is checked before the second.
		if (!capi.ccmTaskExists(token, taskNumber2)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber2));
			return null;
		}

		// check acls if activated
		try {
			// One type-1 GroupSecurity checks both tasks, first then second.
			GroupSecurity tkseg = new GroupSecurity(token, 1);
			if (tkseg.isSecurityActiveForUser()) {
				if (tkseg.isTaskWritable(taskNumber1, ptError) == false) {
					return null;
				}

				if (tkseg.isTaskWritable(taskNumber2, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token, PTUtility.id_TASK_TASK,
							taskNumber1, taskNumber2, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments: no read security value, and tasks are selected as task_number='N'
			// instead of task('N').
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("task_number='" + taskNumber1 + "'"),
					new Acc_String("task_number='" + taskNumber2 + "'"),
					bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo
							.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		// Only the configured post-trigger runs on success; no general trigger service call
		// follows for task-task relations.
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_TASK_TASK,
							taskNumber1, taskNumber2, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			// Codes 1 and 2 share one message and set ptError without the return text.
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Create a Direct Task Object Relation
	 * 
	 * @token
	 * @relName
	 * @taskNumber
	 * @objectValue
	 * @vvBoolian
	 * @return
	 */
	public String ccmCreateTaskObjectRelation(String token, String relName,
			String taskNumber, String objectValue, boolean vvBoolian) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0204"));
			return null;
		}

		// The object key reuses the same missing-object message as the problem-object create.
		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0211"));
			return null;
		}

		// check if the task and object exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		// The two-argument object check is used here, without a relation name; on failure it
		// returns null without a message of its own.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		// check acls if activated
		try {
			// obseg is built with type 1 and checks the task; crseg with type 2 checks the object.
			// Only obseg decides whether security is active.
			GroupSecurity obseg = new GroupSecurity(token, 1);
			GroupSecurity crseg = new GroupSecurity(token, 2);
			if (obseg.isSecurityActiveForUser()) {
				if (obseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

				if (crseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_TASK_OBJECT, taskNumber,
							objectValue, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments; the task is selected by task_number='N' and the object by cvid='N'.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("task_number='" + taskNumber + "'"),
					new Acc_String("cvid='" + objectValue + "'"),
					bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo
							.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_TASK_OBJECT, taskNumber,
							objectValue, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// Success message, with the escaped return text added only in debug mode.
			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError();
			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Create a Direct Object Problem Relation
	 * 
	 * @token
	 * @relName
	 * @objectValue
	 * @problemNumber
	 * @vvBoolian
	 * @return
	 */
	public String ccmCreateObjectProblemRelation(String token, String relName,
			String objectValue, String problemNumber, boolean vvBoolian) {
		// Object-problem create; it sends read security and uses the secured function because one
		// end is a change request.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		// The object key is checked before the problem number, and uses a different message key
		// from the task-object create.
		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0205"));
			return null;
		}

		if ((problemNumber == null) || (problemNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0199"));
			return null;
		}

		// check if the change and objects exist
		ChangeApi capi = new ChangeApi(ptError);
		// The object is confirmed first, then the problem; the object failure returns null without
		// a message of its own here.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		if (!capi.ccmProblemExists(token, problemNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber));
			return null;
		}

		// check acls if activated
		try {
			// CR security decides activity; the problem must be writable before the object is
			// checked.
			GroupSecurity crseg = new GroupSecurity(token, 0);
			GroupSecurity obseg = new GroupSecurity(token, 2);
			if (crseg.isSecurityActiveForUser()) {
				if (crseg.isCRWritable(problemNumber, ptError) == false) {
					return null;
				}

				if (obseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_PROBLEM, objectValue,
							problemNumber, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Nine arguments, with cvid='N' first and cr('N') second, in the same order as the
			// trigger arguments.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String("cr('" + problemNumber + "')"),
					bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo
							.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// Secured create, the same function as the problem-problem create.
			accentEnv.setAccentFunction("CSapi_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_PROBLEM, objectValue,
							problemNumber, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// The general trigger service is notified because a change request is involved.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_OBJECT_PROBLEM, objectValue, problemNumber,
					relName, true);

			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError();
			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Create Object to Task Direct Relation
	 * 
	 * @token
	 * @relName
	 * @objectValue
	 * @taskNumber
	 * @vvBoolian
	 * @return
	 */
	public String ccmCreateObjectTaskRelation(String token, String relName,
			String objectValue, String taskNumber, boolean vvBoolian) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0205"));
			return null;
		}

		// An empty task key uses the same message key as the second task in task-task creation.
		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0210"));
			return null;
		}

		// check if the object and task exist
		ChangeApi capi = new ChangeApi(ptError);
		// Object existence is checked before the task, mirroring the argument order.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		// check acls if activated
		try {
			// As in the task-object create, type 1 checks the task and type 2 the object, with the
			// type-1 instance deciding activity.
			GroupSecurity obseg = new GroupSecurity(token, 1);
			GroupSecurity crseg = new GroupSecurity(token, 2);
			if (obseg.isSecurityActiveForUser()) {
				if (obseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

				if (crseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_TASK, objectValue,
							taskNumber, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments: object selector first, then task_number='N', without read security.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String("task_number='" + taskNumber + "'"),
					bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo
							.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		// On success only the configured post-trigger runs.
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_TASK, objectValue,
							taskNumber, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0207");

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Create Object to Object Direct Relation
	 * 
	 * @token
	 * @relName
	 * @objectValue1
	 * @objectValue2
	 * @vvBoolian
	 * @return
	 */
	public String ccmCreateObjectObjectRelation(String token, String relName,
			String objectValue1, String objectValue2, boolean vvBoolian) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		Acc_Boolean bl_int;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((objectValue1 == null) || (objectValue1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0205"));
			return null;
		}

		// The second object uses a different message key from the first, so the user can tell
		// which key was empty.
		if ((objectValue2 == null) || (objectValue2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0211"));
			return null;
		}

		// check if both objects exist
		ChangeApi capi = new ChangeApi(ptError);
		// Both objects must exist; each failure returns null without a message set here.
		if (!capi.ccmObjectExists(token, objectValue1)) {
			return null;
		}

		if (!capi.ccmObjectExists(token, objectValue2)) {
			return null;
		}

		// check acls if activated
		try {
			// One type-2 GroupSecurity checks both objects in argument order.
			GroupSecurity seg = new GroupSecurity(token, 2);
			if (seg.isSecurityActiveForUser()) {
				if (seg.isObjectWritable(objectValue1, ptError) == false) {
					return null;
				}

				if (seg.isObjectWritable(objectValue2, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreatePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_OBJECT, objectValue1,
							objectValue2, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			bl_int = new Acc_Boolean(vvBoolian);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments with two cvid selectors and no read security value.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue1 + "'"),
					new Acc_String("cvid='" + objectValue2 + "'"),
					bl_int,
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo
							.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_create");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasCreateRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_OBJECT, objectValue1,
							objectValue2, relName, true);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0207");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0208");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct Problem-Problem relation using Accent/RFC to execute CCM
	 * CLI command.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteProblemProblemRelation(String token,
			String relName, String problemNumber1, String problemNumber2,
			String direction) {
		// Delete with both security and existence checks on and the given direction for trigger
		// naming.
		return ccmDeleteProblemProblemRelation(token, relName, problemNumber1,
				problemNumber2, true, true, direction);
	}

	public String ccmDeleteProblemProblemRelation(String token,
			String relName, String problemNumber1, String problemNumber2) {
		// Delete with checks on and direction null, so triggers see relName unchanged.
		return ccmDeleteProblemProblemRelation(token, relName, problemNumber1,
				problemNumber2, true, true, null);
	}

	/**
	 * CRs can have forward and reverse relations with the same name. When
	 * direction is "reverse", the relation name prefixed with "has_" is used
	 * for the relation triggers.
	 */
	public String ccmDeleteProblemProblemRelation(String token, String relName,
			String problemNumber1, String problemNumber2, boolean doSecurity,
			boolean doExists, String direction) {

		// Full delete; mirrors the full create but uses delete triggers, the false create flag for
		// triggers, and delete messages.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;
		String retStr = null;

		if ((relName == null) || (relName.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		// Delete uses its own message keys for missing numbers, different from the create keys.
		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0212"));
			return null;
		}

		if ((problemNumber2 == null) || (problemNumber2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0213"));
			return null;
		}

		// check if the change exists
		ChangeApi capi = new ChangeApi(ptError);
		// doExists false skips both problem lookups.
		if (doExists) {
			if (!capi.ccmProblemExists(token, problemNumber1)) {
				ptError.setGeneralError(PTUtility.getStringProvider()
						.getResourceString("changeRequestXNotFound",
								problemNumber1));
				return null;
			}

			if (!capi.ccmProblemExists(token, problemNumber2)) {
				ptError.setGeneralError(PTUtility.getStringProvider()
						.getResourceString("changeRequestXNotFound",
								problemNumber2));
				return null;
			}
		}

		// check acl's
		if (doSecurity) {
			// With doSecurity on and security active, both problems must be writable; the first
			// refusal is named in the exception message.
			try {
				GroupSecurity gs = new GroupSecurity(token, 0);
				if (gs.isSecurityActiveForUser()) {
					if (gs.isCRWritable(problemNumber1, ptError) == false) {
						throw new ChangeSecurityException(
								PTUtility.getStringProvider()
										.getResourceString(
												"aclPreventedWriteCrX",
												problemNumber1));
					}

					if (gs.isCRWritable(problemNumber2, ptError) == false) {
						throw new ChangeSecurityException(
								PTUtility.getStringProvider()
										.getResourceString(
												"aclPreventedWriteCrX",
												problemNumber2));
					}
				}

			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			}
		}

		try {

			// Same has_ prefix rule as create. Example: "blocks" with direction "reverse" fires
			// delete triggers for "has_blocks".
			String tmpRelath = relName;
			if ((direction != null) && (direction.equals("reverse"))) {
				tmpRelath = "has_" + relName;
			}

			try {

				// Delete pre-triggers are checked under the possibly prefixed name; any exception
				// stops the delete before Accent runs.
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(tmpRelath)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_PROBLEM_PROBLEM, problemNumber1,
							problemNumber2, tmpRelath, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);

			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments: the create layout without the boolean before the display name.
			ops = new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()), dbg_sec,
					new Acc_String(relName), new Acc_String("cr('"
							+ problemNumber1 + "')"),
					new Acc_String("cr('" + problemNumber2 + "')"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// Secured delete function, as both ends are change requests.
			accentEnv.setAccentFunction("CSapi_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			// Recomputed for the post-trigger so it matches the name used by the pre-trigger.
			String tmpRelath = relName;
			if ((direction != null) && (direction.equals("reverse"))) {
				tmpRelath = "has_" + relName;
			}

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(tmpRelath)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_PROBLEM_PROBLEM,
							problemNumber1, problemNumber2, tmpRelath, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// The general trigger service gets the unprefixed name with false, marking a removal.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_PROBLEM_PROBLEM, problemNumber1,
					problemNumber2, relName, false);

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			// Codes 1 and 2 put the return text into ptError here, as the problem-problem create
			// does.
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError(accentEnv.getAccentReturn());

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Removes a relation between a Change Request and a Task without checking
	 * ACLs or running triggers. Accent failures are thrown as ModifyException.
	 */
	public String unrelateCrToTaskNoAclsNoTriggers(UserInfo userInfo,
			String relName, String problemNumber1, String taskNumber)
			throws ModifyException {
		// Removes a CR-task relation with no input, NONE, existence, ACL or trigger steps; the
		// caller supplies a UserInfo rather than a token.
		AccentEnvelope accentEnv = new AccentEnvelope();
		try {
			// The user data comes directly from the given userInfo, so no active-user lookup
			// happens; the layout matches the secured task-problem delete but with the CR selector
			// first.
			RFC_Argument[] ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(relName),
					new Acc_String("cr('" + problemNumber1 + "')"),
					new Acc_String("task('" + taskNumber + "')"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_relate_delete");

			// The token for running the command is taken from userInfo.
			PTCommandExecute(userInfo.getToken(), accentEnv);
		} catch (CcmApiException ex) {
			// A CcmApiException is rethrown wrapped in a SessionException; other exceptions are
			// not caught here.
			throw new SessionException(ex);
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			// Success returns the delete message, with the return text added only in debug mode.
			String retStr = PTUtility.getSystemData().getResourceString(
					"java0214");

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());

			return retStr;

		// Code 1 sets ptError and throws ModifyException with the message; the return text is
		// added when longer than three characters.
		case 1:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			throw new ModifyException(retStr);
		}

		// Any other code, including 2, falls out of the switch and raises a ChangeRuntimeException
		// naming the code.
		throw new ChangeRuntimeException("Unknown Accent code: "
				+ accentEnv.getAccentCode());
	}

	/**
	 * Delete a direct problem to object relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteProblemObjectRelation(String token,
			String relName, String problemNumber1, String objectValue) {
		// Problem-object delete, on the secured delete function, with a general trigger service
		// notification.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0212"));
			return null;
		}

		// Delete uses its own missing-object message key.
		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0218"));
			return null;
		}

		// check if the change and object exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmProblemExists(token, problemNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber1));
			return null;
		}

		// The two-argument object check is used, unlike the create path, which also passes the
		// relation name.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		// check acls
		try {
			// CR security decides activity; when active the problem and then the object must be
			// writable.
			GroupSecurity crseg = new GroupSecurity(token, 0);
			GroupSecurity obseg = new GroupSecurity(token, 2);
			if (crseg.isSecurityActiveForUser()) {
				if (crseg.isCRWritable(problemNumber1, ptError) == false) {
					return null;
				}

				if (obseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}
			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					// Delete pre-trigger for the problem-object kind, with false for removal; any
					// exception aborts before Accent.
					tr.relationPreTrigger(token,
							PTUtility.id_PROBLEM_OBJECT, problemNumber1,
							objectValue, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Eight arguments: cr('N') then cvid='N', with read security and no boolean.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cr('" + problemNumber1 + "')"),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_PROBLEM_OBJECT, problemNumber1,
							objectValue, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// On success the general trigger service is notified of the removal with false.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_PROBLEM_OBJECT, problemNumber1, objectValue,
					relName, false);

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			// Codes 1 and 2 set ptError without the return text.
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct task to problem relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteTaskProblemRelation(String token, String relName,
			String taskNumber, String problemNumber1) {
		// Task-problem delete, on the secured delete function with read security, followed by the
		// general trigger service.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		// Delete-specific message keys for the missing task and problem numbers.
		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0219"));
			return null;
		}

		if ((problemNumber1 == null) || (problemNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0220"));
			return null;
		}

		// check if the task and cr exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		if (!capi.ccmProblemExists(token, problemNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber1));
			return null;
		}

		// check acls if activated
		try {
			// CR security decides activity; the problem must be writable, then the task.
			GroupSecurity crseg = new GroupSecurity(token, 0);
			GroupSecurity tkseg = new GroupSecurity(token, 1);
			if (crseg.isSecurityActiveForUser()) {
				if (crseg.isCRWritable(problemNumber1, ptError) == false) {
					return null;
				}

				if (tkseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token, PTUtility.id_TASK_PROBLEM,
							taskNumber, problemNumber1, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);

			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Task selector task('N') first, problem cr('N') second, matching the trigger argument
			// order.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("task('" + taskNumber + "')"),
					new Acc_String("cr('" + problemNumber1 + "')"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_TASK_PROBLEM,
							taskNumber, problemNumber1, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// The general trigger service is told about the removal with the task number first.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_TASK_PROBLEM, taskNumber, problemNumber1,
					relName, false);

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct task to task relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteTaskTaskRelation(String token, String relName,
			String taskNumber1, String taskNumber2) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((taskNumber1 == null) || (taskNumber1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0221"));
			return null;
		}

		if ((taskNumber2 == null) || (taskNumber2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0222"));
			return null;
		}
		// check if both tasks exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmTaskExists(token, taskNumber1)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber1));
			return null;
		}

		if (!capi.ccmTaskExists(token, taskNumber2)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber2));
			return null;
		}

		// check acls if activated
		try {
			GroupSecurity tkseg = new GroupSecurity(token, 1);
			if (tkseg.isSecurityActiveForUser()) {
				// The second task is checked for write access before the first, the reverse of the
				// create order, so a refusal for the second task is reported first.
				if (tkseg.isTaskWritable(taskNumber2, ptError) == false) {
					return null;
				}

				if (tkseg.isTaskWritable(taskNumber1, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token, PTUtility.id_TASK_TASK,
							taskNumber1, taskNumber2, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);

			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Seven arguments: no read security and no boolean, tasks selected by task_number='N'.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("task_number='" + taskNumber1 + "'"),
					new Acc_String("task_number='" + taskNumber2 + "'"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		// Only the configured post-trigger runs on success.
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token, PTUtility.id_TASK_TASK,
							taskNumber1, taskNumber2, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());

			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct task to object relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteTaskObjectRelation(String token, String relName,
			String taskNumber, String objectValue) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0221"));
			return null;
		}

		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0218"));
			return null;
		}

		// check if the task and object exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		// Object existence failure returns null without a message from this method.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		// check acls
		try {
			// Type 1 checks the task and type 2 the object, with the type-1 instance deciding
			// activity.
			GroupSecurity obseg = new GroupSecurity(token, 1);
			GroupSecurity crseg = new GroupSecurity(token, 2);
			if (obseg.isSecurityActiveForUser()) {
				if (obseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

				if (crseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_TASK_OBJECT, taskNumber,
							objectValue, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Seven arguments: task_number='N' then cvid='N'.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("task_number='" + taskNumber + "'"),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_TASK_OBJECT, taskNumber,
							objectValue, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct object to problem relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteObjectProblemRelation(String token,
			String relName, String objectValue, String problemNumber) {
		// Object-problem delete, on the secured delete function with a general trigger service
		// notification.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0223"));
			return null;
		}

		if ((problemNumber == null) || (problemNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0220"));
			return null;
		}

		// check if the object and change exist
		ChangeApi capi = new ChangeApi(ptError);
		// The object is confirmed before the problem, following the argument order.
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		if (!capi.ccmProblemExists(token, problemNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("changeRequestXNotFound", problemNumber));
			return null;
		}

		// check acls
		try {
			// CR security decides activity; the problem and then the object must be writable.
			GroupSecurity crseg = new GroupSecurity(token, 0);
			GroupSecurity obseg = new GroupSecurity(token, 2);
			if (crseg.isSecurityActiveForUser()) {
				if (crseg.isCRWritable(problemNumber, ptError) == false) {
					return null;
				}

				if (obseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_PROBLEM, objectValue,
							problemNumber, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));
			// Eight arguments: cvid='N' first and cr('N') second, with read security.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String("cr('" + problemNumber + "')"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// Secured delete because a change request is one end.
			accentEnv.setAccentFunction("CSapi_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_PROBLEM, objectValue,
							problemNumber, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			// The general trigger service gets the object value first, as in the create
			// counterpart.
			ServiceLocator.generalTriggerService().relationTrigger(token,
					PTUtility.id_OBJECT_PROBLEM, objectValue, problemNumber,
					relName, false);

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct object to task relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteObjectTaskRelation(String token, String relName,
			String objectValue, String taskNumber) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((objectValue == null) || (objectValue.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0223"));
			return null;
		}

		// The missing task message key here differs from the one the task-object delete uses.
		if ((taskNumber == null) || (taskNumber.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0217"));
			return null;
		}

		// check if the object and task exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmObjectExists(token, objectValue)) {
			return null;
		}

		if (!capi.ccmTaskExists(token, taskNumber)) {
			ptError.setGeneralError(PTUtility.getStringProvider()
					.getResourceString("taskXNotFound", taskNumber));
			return null;
		}

		// check acls
		try {
			// Type 1 checks the task and type 2 the object; only the type-1 instance decides
			// activity.
			GroupSecurity obseg = new GroupSecurity(token, 1);
			GroupSecurity crseg = new GroupSecurity(token, 2);
			if (obseg.isSecurityActiveForUser()) {
				if (obseg.isTaskWritable(taskNumber, ptError) == false) {
					return null;
				}

				if (crseg.isObjectWritable(objectValue, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_TASK, objectValue,
							taskNumber, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Seven arguments: cvid='N' then task_number='N'.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue + "'"),
					new Acc_String("task_number='" + taskNumber + "'"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_TASK, objectValue,
							taskNumber, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		}

		return retStr;
	}

	/**
	 * Delete a direct object to object relation.
	 * 
	 * @return - null if error or message (maybe warning) returned by ccm
	 */
	public String ccmDeleteObjectObjectRelation(String token, String relName,
			String objectValue1, String objectValue2) {
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		// Check for required fields
		if ((relName == null) || (relName.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0198"));
			return null;
		}

		if (relName.equals(NONE_RELATION)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0206"));
			return null;
		}

		if ((objectValue1 == null) || (objectValue1.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0223"));
			return null;
		}

		if ((objectValue2 == null) || (objectValue2.length() == 0)) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0218"));
			return null;
		}

		// check if both objects exist
		ChangeApi capi = new ChangeApi(ptError);
		if (!capi.ccmObjectExists(token, objectValue1)) {
			return null;
		}

		if (!capi.ccmObjectExists(token, objectValue2)) {
			return null;
		}

		// check acls
		try {
			GroupSecurity crseg = new GroupSecurity(token, 2);
			if (crseg.isSecurityActiveForUser()) {
				// The second object is checked for write access before the first, as in the
				// task-task delete.
				if (crseg.isObjectWritable(objectValue2, ptError) == false) {
					return null;
				}
				if (crseg.isObjectWritable(objectValue1, ptError) == false) {
					return null;
				}

			}
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		}

		try {

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeletePreRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.relationPreTrigger(token,
							PTUtility.id_OBJECT_OBJECT, objectValue1,
							objectValue2, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));
			// Seven arguments with two cvid selectors and no read security value.
			ops = new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()),
					dbg_sec,
					new Acc_String(relName),
					new Acc_String("cvid='" + objectValue1 + "'"),
					new Acc_String("cvid='" + objectValue2 + "'"),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			accentEnv.setAccentFunction("CSapi_nosec_relate_delete");

			PTCommandExecute(token, accentEnv);
		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());

			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:

			try {
				if (PTUtility.getCRProcessSecurity()
						.hasDeleteRelationTriggers(relName)) {
					Trigger tr = new Trigger();
					tr.RelationPostTrigger(token,
							PTUtility.id_OBJECT_OBJECT, objectValue1,
							objectValue2, relName, false);
				}
			} catch (CcmApiException ex) {
				ptError.setGeneralError(ex.getMessage());
				return null;
			} catch (Exception e) {
				log.info("Failed to execute trigger operation");
			}

			retStr = PTUtility.getSystemData().getResourceString("java0214");
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		case 1:
		case 2:
			// Codes 1 and 2 set ptError without the return text.
			retStr = PTUtility.getSystemData().getResourceString("java0215");
			ptError.setGeneralError();

			if (accentEnv.getAccentReturn().length() > 3)
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());
			break;

		default:

			retStr = PTUtility.getSystemData().getResourceString("java0216");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			if (PTUtility.getDebug())
				retStr += " "
						+ PTUtility.createValidHtmlString(accentEnv
								.getAccentReturn());

			break;

		}

		return retStr;
	}

	/**
	 * Create a misc object; on success the Accent output is returned.
	 */
	public String ccmCreateMiscObject(String token, String objectValue) {
		// Creates a misc object with no existence, ACL or trigger steps; only an empty value is
		// rejected up front.
		AccentEnvelope accentEnv = new AccentEnvelope();
		Acc_Integer dbg_sec;
		String retStr = null;
		RFC_Argument[] ops;
		UserInfo userInfo;
		dbg_sec = null;

		if ((objectValue == null) || (objectValue.length() == 0)) {

			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0224"));
			return null;
		}

		// Create a RFC envelope to communicate with the C layer
		try {

			userInfo = (new CcmApi()).GetActiveUserInfo(token);
			dbg_sec = new Acc_Integer((PTUtility.getDebug() ? 1 : 0));

			// Four arguments: user, project security mode, debug flag and the object value,
			// without read security.
			ops = new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(ChangeApi.getProjectSecurityModeString()), dbg_sec,
					new Acc_String(objectValue) };

			accentEnv.setAccentArguments(ops);
			accentEnv.setAccentModule(accentModuleName);
			// The create function gets the raw objectValue, with no selector syntax around it.
			accentEnv.setAccentFunction("CSapi_create_misc_object");

			PTCommandExecute(token, accentEnv);

		} catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}

		// Parse the result envelope
		switch (accentEnv.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			// Success returns the Accent output rather than a resource message, so callers receive
			// what the command printed.
			return accentEnv.getAccentOutput();

		case 1:
			// Code 1 returns the Accent return text itself while flagging ptError, so a non-null
			// result does not on its own mean the object was created.
			retStr = accentEnv.getAccentReturn();
			ptError.setGeneralError();
			return retStr;

		default:

			// Any other code returns a generic message and puts the return text into ptError.
			retStr = PTUtility.getSystemData().getResourceString("java0209");
			ptError.setGeneralError(accentEnv.getAccentReturn());
			return retStr;

		}

	}

}
