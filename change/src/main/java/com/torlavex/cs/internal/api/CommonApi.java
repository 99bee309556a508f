/*
 * Wraps ChangeApi, RelationApi, GroupSecurity and DatabaseAccess calls in one method per change
 * request or task operation. Most methods create a fresh PTError for the lower call to fill. They
 * then turn a set error code, a false result or a failure summary into ModifyException,
 * CreateException, IdException or ChangeRuntimeException. Reads add security attribute names to
 * the request and remove rows the user may not read. setAttributes first checks that the change
 * request exists and is ACL writable. Task methods use the database named by a from_db_path
 * attribute, which they remove from the form, or else the user's context database.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.InvalidTransitionException;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides services used by CRM, DCM, and SCM.
 */
public class CommonApi {
	public static final String SCCS_ID = "@(#) %full_filespec: CommonApi.java,38:java:W#1 %";
	/**
	 * Used for the delete-permission message and for checkTransitionErrors; the other messages
	 * come from PTUtility.getStringProvider().
	 */
	private final StringProvider strings;

	public CommonApi(StringProvider strings) {
		this.strings = strings;
	}
	
	/**
	 * @return never null or empty string.
	 */
	public String getDcmDelimiter(UserInfo userInfo){
		String delim;
		// The delimiter is looked up by the user's token, and the "#DCM_NOT_ENABLED#" marker is
		// handled the same as a null or empty value, so callers never get it back.
		delim = DbUtils.GetDCMDelimiter(userInfo.getToken());
		if( delim == null
			|| delim.length() == 0
			|| delim.equals("#DCM_NOT_ENABLED#") ){
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("dcmNotEnabled"));
		}
		return delim;
	}

	private String getDbidOrNull(UserInfo userInfo){
		String dbid;
		// Same three checks as getDcmDelimiter, but returns null instead of throwing so that
		// getDbid and isDcmEnabled can share it.
		dbid = DbUtils.GetDCM_dbid(userInfo.getToken());
		if( dbid == null
			|| dbid.length() == 0
			|| dbid.equals("#DCM_NOT_ENABLED#") ){
			return null;
		}
		return dbid;
	}

	/**
	 * @return never null or empty string.
	 */
	public String getDbid(UserInfo userInfo){
		String dbid = getDbidOrNull(userInfo);
		if( dbid == null ){
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("dcmNotEnabled"));
		}
		return dbid;
	}

	/**
	 * Checks if DCM is enabled.
	 */
	public boolean isDcmEnabled(UserInfo userInfo){
		// Enablement is judged from the dbid lookup alone; the delimiter is not consulted.
		return getDbidOrNull(userInfo) != null;
	}

	/**
	 * Deletes a Change Request
	 *
	 * @param changeRequestId CR identifier such as "ENH00000001".
	 *
	 * @throws ModifyException if change request ACL prevents delete or any other error
	 */
	public void adminDelete(UserInfo userInfo, String changeRequestId) throws ModifyException {
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		// An id that does not exist returns quietly, so deleting a missing change request is not
		// an error.
		if(!api.ccmProblemExists(userInfo.getToken(), changeRequestId)){
			return;
		}
		// only CR process admins, or project admins when project security is enabled, may delete
		if(!userInfo.isCrProcessAdmin()){
			if(!PTUtility.getSystemData().isProjectSecurityEnabled()){
				throw new ModifyException(strings.getResourceString("java0599"));
			}
			// Reached only when project security is enabled; otherwise a non-admin has already
			// been refused above.
			if(!CrProcessSecurity.isProjectAdmin(userInfo.getToken(), userInfo.getUser(), changeRequestId)){
				throw new ModifyException(strings.getResourceString("java0599"));
			}
		}

		// Success needs both a true return and no fatal error recorded in the PTError; anything
		// else raises with the PTError message.
		if(api.ccmProblemDelete(userInfo.getToken(), changeRequestId) && !error.isFatalError()){
			return;
		}
		throw new ModifyException(error.getMessage());
	}

	public String submit(UserInfo userInfo, String user, FormData formData) throws CreateException {
		// The user argument is stored as the crstatus value before the submit security check reads
		// the form.
		formData.addAttribute( new FormAttribute("crstatus", user, true) );
		try{
			// Checks the submit from the "START_HERE" state; invalid transitions and missing
			// required fields are rethrown below as CreateException.
			PTUtility.getCRProcessSecurity().getSubmitSecurity( userInfo, "START_HERE", user, formData);
			// DRA rules are skipped for CR process admins; a non-empty list of failed attributes
			// becomes a MissingRequiredFieldException, which the catch below wraps.
			if (ServiceLocator.getDraService().isDraEnabled() && !userInfo.isCrProcessAdmin()){
				List failedDraAttributes = ServiceLocator.getDraService().areDraRulesAppliedOnForm( userInfo.getToken(), formData, true);
				if (!failedDraAttributes.isEmpty()){
					throw new MissingRequiredFieldException(ServiceLocator.getDraService().failedAttributeMessage(failedDraAttributes),"");
				}	
			}
			
		}catch(MissingRequiredFieldException ex){
			throw new CreateException( ex);
			}catch(InvalidTransitionException ex){
			throw new CreateException( ex);
		}catch(CcmApiException ex){
			throw new CreateException( ex);
		}
		PTError error = new PTError();
		// ccmSubmitProblem records failures in the PTError instead of throwing, so the fatal-error
		// check decides whether the returned number is used.
		String problemNumber = (new ChangeApi(error)).ccmSubmitProblem(userInfo.getToken(), formData);

		if (error.isFatalError()) {
			throw new CreateException(error.getMessage());
		}

		return problemNumber;
	}

	public FormData getRelatedTo( UserInfo userInfo, String changeRequestId, String relName, List<String> attributeNames, CrProcess submitProcess){
		// Passes direct as false, so relName is inverted; for example, "affects" is looked up as
		// "has_affects".
		return getRelatedChangeRequests( userInfo, changeRequestId, relName, false, attributeNames, submitProcess);
	}

	public FormData getRelatedFrom( UserInfo userInfo, String changeRequestId, String relName, List<String> attributeNames, CrProcess submitProcess){
		// Passes direct as true, so relName is used as given.
		return getRelatedChangeRequests( userInfo, changeRequestId, relName, true, attributeNames, submitProcess);
	}

	/**
	 * @param direct true if change request id is the subject of the relationship.
	 */
	private FormData getRelatedChangeRequests( UserInfo userInfo, String changeRequestId, String relName, boolean direct, List<String> userExtras, CrProcess submitProcess){
		FormData relatedCrs; // answer
		
		// the result is not used; the call checks read access to the change request
		PTError ptError = new PTError();
		ChangeApi api = new ChangeApi(ptError);
		api.getCrAttributesCheckAclRead(userInfo, changeRequestId, Collections.EMPTY_LIST, submitProcess);

		// A fresh PTError keeps errors from the read-access check out of the throwOnGeneralError
		// call below.
		ptError = new PTError();
		RelationApi relApi = new RelationApi(ptError);
		final GroupSecurity gsec = new GroupSecurity(userInfo, 0);
		// Security attributes are added so that removeNonAclReadables can judge each returned row.
		List atnames = gsec.addSecurityAttributes(userExtras);
		relatedCrs = FormData.forAttributeNames(atnames, submitProcess);

		// cvtype and problem_number are requested in addition to the caller's names.
		relatedCrs.addAttribute( new FormAttribute("cvtype"));
		relatedCrs.addAttribute( new FormAttribute("problem_number"));

		// A true result does nothing more; a false result throws only for error codes that
		// throwOnGeneralError does not accept.
		if (relApi.lookupProblemToProblemRelationship(userInfo,
				relatedCrs,
				direct ? relName
				: invertRelationship(relName),
				changeRequestId,
				Integer.MAX_VALUE)) {
		} else {
			throwOnGeneralError(ptError);
		}

		// Unreadable related change requests are dropped after the lookup, not filtered in it.
		gsec.removeNonAclReadables(relatedCrs);
		return relatedCrs;
	}

	private static String invertRelationship(String relName) {
		return "has_" + relName;
	}

	public FormData getAttributes(UserInfo userInfo, String changeRequestId, List<String> attributeNames, CrProcess submitProcess){
		PTError error = new PTError();
		// The PTError is not inspected here; access and lookup failures surface only through
		// getCrAttributesCheckAclRead itself.
		return (new ChangeApi(error)).getCrAttributesCheckAclRead(userInfo, changeRequestId, attributeNames, submitProcess);
	}

	/**
	 * Modifies the list of attributes of an existing Change Request.
	 */
	public void setAttributes(UserInfo userInfo, String changeRequestId, FormData formData) throws PartialModifyException, ModifyException{
		// Need to throw IdException if CR does not exist
		throwIfChangeRequestNotFound(userInfo, changeRequestId);

		// Existence is checked first, so a missing id gives IdException before any ACL
		// ModifyException.
		throwIfNotAclWritable(userInfo, changeRequestId);

		PTError error = new PTError();
		ChangeApi changeApi = new ChangeApi(error);

		// problem_number tells ccmModifyProblem which change request to change.
		formData.addAttribute( new FormAttribute("problem_number",changeRequestId,false));

		// added for Concurrency  
		java.util.Date tomorrow = TransitionServiceImpl.tomorrow() ;
		formData.addAttribute(new FormAttribute("modify_time",tomorrow));


		try{
			boolean removeStatus = false;
			if (ServiceLocator.getDraService().isDraEnabled() && !userInfo.isCrProcessAdmin()){
				if ( !formData.hasAttribute("crstatus")){
					// DRA rules need the current status; fetch it and remove it again afterwards
					FormData secData = new FormData ();
					secData.addAttribute( new FormAttribute("crstatus"));
					secData.addAttribute( formData.getAttribute("problem_number"));
					// Loads the current crstatus of the change request named by problem_number
					// into secData so that the DRA rules can see it.
					changeApi.ccmProblemShow(userInfo.getToken(), secData, false);
					formData.addAttribute(secData.getAttribute("crstatus"));
					removeStatus = true;
				}
				// Any failed attribute stops the modify with a ModifyException carrying the
				// combined message.
				List failedDraAttributes = ServiceLocator.getDraService().areDraRulesAppliedOnForm( userInfo.getToken(), formData, false);
				if ( failedDraAttributes.size() > 0 ) {
					String attribWithError = ServiceLocator.getDraService().failedAttributeMessage(failedDraAttributes);
					throw new ModifyException(attribWithError);			
				}
			}
			// The fetched status is removed again so that it is not written back; a crstatus
			// supplied by the caller stays in the form.
			if (removeStatus){
				formData.removeAttribute("crstatus");
			}

			throwIfModifyFailed(changeApi.ccmModifyProblem(userInfo.getToken(), formData));
		}catch(CcmApiException ex){
			// Both CcmApiException and IOException from the show or modify calls are wrapped as
			// ModifyException.
			throw new ModifyException(ex);
		}catch(java.io.IOException ioe) {
			throw new ModifyException(ioe);
		}
	}

	public static void throwIfModifyFailed( BulkModifySummary summary) throws PartialModifyException, ModifyException{
		// The first entry in the failed map throws at once with its value as the message, so only
		// one outright failure is reported.
		for(Iterator i = summary.getFailed().entrySet().iterator(); i.hasNext(); ){
			Map.Entry e = (Map.Entry)i.next();
			throw new ModifyException((String)e.getValue());
		}
		// With no outright failures, the first modified entry whose list is non-empty raises
		// PartialModifyException with that id and list; for example, a summary with no failed
		// entries and only empty lists returns normally.
		for(Iterator i = summary.getModifed().entrySet().iterator(); i.hasNext(); ){
			Map.Entry e = (Map.Entry)i.next();
			List failed = (List)e.getValue();
			if (!failed.isEmpty()){
				String id = (String)e.getKey();
				throw new PartialModifyException(PTUtility.getStringProvider().getResourceString("partialModifyOfCrX", id), id, failed);
			}
		}
	}

	public static void throwIfNotAclWritable(UserInfo userInfo, String changeRequestId) throws ModifyException {
		GroupSecurity gsec = new GroupSecurity(userInfo, 0);

		// Only the boolean result counts; the PTError passed in is discarded.
		if(!gsec.isCRWritable(changeRequestId, new PTError() ) ){
			throw new ModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", changeRequestId));
		}

	}

	public FormData getBulkCrAttributes( UserInfo userInfo, List<CV> cvids, List<String> attributeNames, CrProcess submitProcess ){
		// An empty list returns an empty FormData without any lookup or security setup.
		if (cvids.isEmpty()){
			return new FormData();
		}

		GroupSecurity gsec = new GroupSecurity(userInfo, 0);
		List includingSecurityAttributes = gsec.addSecurityAttributes(attributeNames);

		FormData result = new FormData();

		// The cvids are fetched in slices whose size comes from bulk_attribute_slice_size,
		// defaulting to 5000, and each slice's rows are merged into result.
		int bulkAttributeSliceSize = ServiceLocator.appSettings().getAbsInteger("bulk_attribute_slice_size", 5000);
		for(Iterator i = TDSService.slice(cvids, bulkAttributeSliceSize).iterator(); i.hasNext(); ){
			List slice = (List)i.next();
			// The slice is passed to the bulk request as one pipe-separated cvid string.
			FormData formData = FormData.forBulkGetAttributeData(submitProcess, constructLegacyCvidList(slice), includingSecurityAttributes);
			// Computed from the request form before the show call; the result decides whether
			// injectIsModifiableMany fills values afterwards.
			boolean swapIsModifiable = ChangeApi.swapIsModifiable( formData);


			// never ask for the fields from_db and from_db_path since we set them.
			PTError error = new PTError();
			ChangeApi api = new ChangeApi(error);

			formData.removeAttribute("from_db");
			formData.removeAttribute("from_db_path");
			// As in getRelatedChangeRequests, only a false result consults the PTError, through
			// throwOnGeneralError.
			if (api.ccmObjectShowBulk(userInfo.getToken(), formData) ){
			}else{
				throwOnGeneralError(error);
			}
			// Unreadable rows are removed before the is-modifiable values and database fields are
			// added.
			gsec.removeNonAclReadables(formData);


			// Setting value on attribute accordingly.
			if ( swapIsModifiable ) {
				ChangeApi.injectIsModifiableMany(formData, gsec);
			}
			for( Iterator iii = Collections.list( formData.enumValues() ).iterator(); iii.hasNext(); ){

				FormItem item= (FormItem)iii.next();
				// make sure this is in the wanted set
				if ( attributeNames.contains("from_db") ){
					item.addAttribute(new FormAttribute("from_db", ServiceLocator.databaseInfoProvider().getDatabase(userInfo.getDatabase()).getLabel(), false ) );
				}
				if ( attributeNames.contains("from_db_path") ){
					item.addAttribute(new FormAttribute("from_db_path", userInfo.getDatabase(), false ) );
				}
			}

			// Each surviving item of this slice is copied into the combined result under its key.
			List keys = Collections.list( formData.enumKeys());
			for( Iterator ii = keys.iterator(); ii.hasNext(); ){
				String key = (String)ii.next();
				result.addItem(key, formData.getItem(key));
			}
		}
		return result;
	}

	private String constructLegacyCvidList(List slice) {
		StringBuilder bulkList = new StringBuilder(slice.size()*6); // 6 is random estimate of ave item size given int length
		for( Iterator ii = slice.iterator(); ii.hasNext(); ){
			CV cv= (CV)ii.next();
			// Adds a separator only between entries; for example, cvids 12, 34 and 56 give
			// "12|34|56".
			if (bulkList.length() > 0){
				bulkList.append( "|" );
			}
			bulkList.append(cv.getCvid());
		}
		return bulkList.toString();
	}

	public void setTaskAttributes(UserInfo userInfo, String taskNumber, FormData formData) throws ModifyException {
		PTError error = new PTError();
		// Picking the database also strips from_db_path from formData, so it is not sent to
		// modifyTask.
		DatabaseAccess dba = pickContextDatabase(userInfo, formData, error);
		// The write check runs only when group security is active for the user; a task that cannot
		// be written raises ModifyException here.
		if ((new GroupSecurity(userInfo, 1)).isSecurityActiveForUser()){
			FormData securityData = PTUtility.getTaskProcessSecurity().getModifyGroupSecurity(taskNumber);
			try{
				dba.showTask( userInfo, securityData, false, true /*this is for modify*/, true /*against change pkg*/);
			}catch(TaskNotReadableException ex){
			}catch(TaskNotWritableException ex){
				throw new ModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteTaskX",taskNumber));
			}
		}

		// task_number is added after the security check; a modify_time supplied by the caller is
		// kept, and otherwise tomorrow() is used.
		formData.addAttribute( new FormAttribute("task_number", taskNumber, true ));

		if( !formData.hasAttribute("modify_time") ){
			formData.addAttribute( new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()) );
		}

		String task = dba.modifyTask( userInfo, formData);
		// A non-zero error code or a null result is a failure; the message is the PTError text
		// when the result is null, otherwise the returned string.
		if( error.getErrorCode() != 0 || task == null ){
			throw new ModifyException(task == null ? error.getMessage() : task);
		}
	}

	public FormData getTaskAttributes(UserInfo userInfo, String taskNumber, List<String> attributeNames){
		PTError error = new PTError();
		DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess(userInfo.getContextDatabase(), error);
		// add security fields
		List atnames = addGroupSecurityAttributes(new GroupSecurity(userInfo, 1), attributeNames);

		FormData formData = FormData.forUncheckedAttributeNames(atnames);
		formData.addAttribute(new FormAttribute("task_number", taskNumber, true) );

		try{
			// A false result raises IdException with the PTError message, and an unreadable task
			// is reported as not found.
			if( !dba.showTask( userInfo, formData, true, false, false) ){
				throw new IdException(error.getMessage());
			}
		}catch(TaskNotReadableException ex){
			throw new IdException(PTUtility.getStringProvider().getResourceString("taskXNotFound", taskNumber), ex);
		}catch(TaskNotWritableException ex){
			throw new IdException(ex.getMessage(), ex);
		}
		return formData;
	}

	/**
	 * @param changeRequestId CR id such as "ENH00206021"
	 * @param attributeNames names of fields to access, discarding non-readable values
	 */
	public FormData getAssociatedTasks( UserInfo userInfo, String changeRequestId, List<String> attributeNames, PTError error ){
		// Delegates to the task service; errors go into the caller's PTError instead of being
		// thrown here.
		return ServiceLocator.taskService().getAssociatedTasks(userInfo, changeRequestId, attributeNames, error);
	}

	public String transitionTask( UserInfo userInfo, String taskNumber, String user, FormData formData) throws ModifyException {

		PTError error = new PTError();
		// Like setTaskAttributes, this removes from_db_path from the form while choosing the
		// database.
		DatabaseAccess dba = pickContextDatabase(userInfo, formData, error);

		formData.addAttribute( new FormAttribute("task_number", taskNumber, true ));
		// The user argument is stored as the task's status before the transition.
		formData.addAttribute( new FormAttribute("status", user, true));

		if( !formData.hasAttribute("modify_time") ){
			formData.addAttribute(new FormAttribute("modify_time", (TransitionServiceImpl.tomorrow())));
		}


		String crNumber;

		// The returned change request number is checked for transition errors and then returned to
		// the caller.
		crNumber = dba.transitionTask(userInfo, formData);

		TransitionServiceImpl.checkTransitionErrors(taskNumber, crNumber, error, strings); // returns if ok
		return crNumber;
	}

	private static DatabaseAccess pickContextDatabase(UserInfo userInfo, FormData formData, PTError error) {
		// a non-empty from_db_path attribute selects the database; otherwise the user's context database is used
		DatabaseAccess dba;
		// removeAttribute both reads the value and strips it from the form; a missing or empty
		// value falls back to the context database.
		FormAttribute attr = formData.removeAttribute("from_db_path");
		if( attr == null || attr.getValue().length() <= 0){
			dba = DatabaseAccessFactory.getDatabaseAccess( userInfo.getContextDatabase(), error);
		}else{
			dba = DatabaseAccessFactory.getDatabaseAccess( attr.getValue(), error);
		}
		return dba;
	}

	/**
	 *
	 * @param fromCrId The Change Request Id of the Change Request that will drive the relationship delete. Example enh00036159.
	 * @param toCrId The Change Request Id of the Change Request that will be related. Example enh00036160
	 */
	public void unrelate(UserInfo userInfo, String fromCrId, String toCrId, String relName) throws ModifyException {
		PTError error = new PTError();
		RelationApi relApi = new RelationApi(error);

		// Both ids must exist before the delete is attempted; a ChangeRuntimeException from
		// RelationApi is rethrown as ModifyException.
		throwIfChangeRequestNotFound(userInfo, fromCrId);
		throwIfChangeRequestNotFound(userInfo, toCrId);

		try {
			relApi.ccmDeleteProblemProblemRelation(userInfo.getToken(), relName, fromCrId, toCrId );
		} catch (ChangeRuntimeException e) {
			throw new ModifyException(e);
		}

		// Errors that RelationApi records in the PTError without throwing are caught by this code
		// check.
		if (error.getErrorCode() != 0) {
			throw new ModifyException(error.getMessage());
		}
	}

	/**
	 *
	 * @param changeRequestId fromCR (source)
	 * @param relatedChangeRequestId toCR (target)
	 * @param relName relationship name such as: 'affects', 'verifies'
	 */
	public void relateNoSecurity(UserInfo userInfo, String changeRequestId, String relatedChangeRequestId, String relName) throws ModifyException {
		boolean noACL = true;
		// Passes noACL as true to doRelate, so the relation is created without ACL checks.
		doRelate( userInfo, changeRequestId, relatedChangeRequestId, relName, noACL);
	}

	/**
	 *
	 * @param changeRequestId fromCR (source)
	 * @param relatedChangeRequestId toCR (target)
	 * @param relName relationship name such as: 'affects', 'verifies'
	 */
	public void relate( UserInfo userInfo, String changeRequestId, String relatedChangeRequestId, String relName) throws ModifyException {
		boolean noACL = false;
		// Passes noACL as false to doRelate, so ACL checks apply.
		doRelate( userInfo, changeRequestId, relatedChangeRequestId, relName, noACL);
	}

	/**
	 *
	 * @param changeRequestId fromCR (source)
	 * @param relatedChangeRequestId toCR (target)
	 * @param relName relationship name such as: 'affects', 'verifies'
	 */
	private void doRelate( UserInfo userInfo, String changeRequestId, String relatedChangeRequestId, String relName, boolean noACL) throws ModifyException {
		PTError error = new PTError();
		RelationApi relApi = new RelationApi(error);

		// Relating a change request to itself is rejected before any database lookup.
		if(changeRequestId.equals(relatedChangeRequestId)){
			throw new IdException(PTUtility.getStringProvider().getResourceString("err00604"));
		}

		throwIfChangeRequestNotFound(userInfo, changeRequestId);
		throwIfChangeRequestNotFound(userInfo, relatedChangeRequestId);

		// noACL and its negation are passed as the last two flags to RelationApi.
		relApi.ccmCreateProblemProblemRelation(userInfo.getToken(), relName, changeRequestId, relatedChangeRequestId, noACL, ! noACL);
		if( error.getErrorCode() != 0){
			throw new ModifyException( error.getMessage());
		}
	}



	/** Throws a ChangeRuntimeException unless the error code is 0, 3 or 100. */
	public static void throwOnGeneralError( PTError error){
		// Codes PTError.NO_ERROR, 100 and 3 return normally; any other code throws.
		switch( error.getErrorCode()){
		case PTError.NO_ERROR:
		case 100:
			return;
		case 3:
			return;
		default:{
				// strip a trailing literal "\n" sequence from the message
				String msg = error.getMessage();
				// Removes a literal two-character backslash-n suffix; for example, "Lookup
				// failed\\n" becomes "Lookup failed".
				if(msg.endsWith("\\n")){
					throw new ChangeRuntimeException(msg.substring(0, msg.length()-2));
				}
				throw new ChangeRuntimeException(msg);
			}
		}
	}

	public static List<String> addGroupSecurityAttributes(GroupSecurity gsec, List<String> attributeNames) {
		// When security is inactive, the caller's list object itself is returned.
		if( !gsec.isSecurityActiveForUser() ){
			return attributeNames;
		}
		// The HashSet removes duplicates between the two lists, so the returned list has no
		// duplicates and no set order.
		Set atts = new HashSet(attributeNames.size() + gsec.getAclAttributes().size());
		atts.addAll(attributeNames);
		atts.addAll(gsec.getAclAttributes());
		return new ArrayList(atts);
	}

	/**
	 * Need to throw IdException if CR does not exist
	 */
	private static void throwIfChangeRequestNotFound(UserInfo userInfo, String changeRequestId) throws IdException {
		PTError error = new PTError();
		// Only the boolean result counts; the PTError is not inspected.
		boolean exists = (new ChangeApi(error)).ccmProblemExists( userInfo.getToken(), changeRequestId );
		if (!exists) {
			throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", changeRequestId));
		}
	}
}
