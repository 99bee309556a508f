package com.torlavex.cs;

import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.user.UserInfo;

import java.util.List;

/**
 * The Service Object for ChangeSystem Change Requests
 * 
 * This interface allows callers to take a form (field->value) along with the
 * context of the wrapping Change Request, change fields in that Parms object,
 * and then apply that transition the object and save it.
 */
public interface TransitionService {
  public static final String SCCS_ID = "@(#) %full_filespec: TransitionService.java,8:java:W#1 %";

  public static final String SKIP_ACCENT_TRELATIONS = "_SKIP_ACCENT_TRELATIONS";

  /**
   * Method will perform a transition that requires the input parameters.
   * feed the required input parameters in the FormData. this formData will be
   * used to across all customization code Caller of this method must ensure
   * that FormData will contain all input params required for the transition and
   * customization scripts.
   * 
   * @param user
   *          UserInfo of the User that will perform the transition
   * @param objid
   *          identifier for the object to transition
   * @param targetState
   *          name of the target state for transition
   * @param formData
   *          describing the input params, may be null if no input params
   * @return identifier of the resulting object after the transition
   */
  public String transition(UserInfo user, String objid, String targetState, FormData formData, CrProcess process) throws ModifyException;
 
  
  /**
   * Method will perform a transition that requires the input parameters.
   * feed the required input parameters in the FormData. this formData will be
   * used to across all customization code Caller of this method must ensure
   * that FormData will contain all input params required for the transition and
   * customization scripts.
   * 
   * @param user
   *          UserInfo of the User that will perform the transition
   * @param objid
   *          identifier for the object to transition
   * @param targetState
   *          name of the target state for transition
   * @param formData
   *          describing the input params, may be null if no input params
   * @param process
   *          the CrProcess object that is transitioning to targetstate,
   *          must not be null
   * @return identifier of the resulting object after the transition
   */
  public String transition(UserInfo user, String objid, String targetState, FormData formData, CrProcess process, boolean skipTriggers, String lifecycleName) throws ModifyException;

  /**
   * Method will perform a bulk transition that requires the input parameters.
   * 
   * @param user
   *          UserInfo of the user requesting the bulk transition
   * @param objid
   *          identifier for the CR containing the bulk
   * @param targetState
   *          name of the target state for transition
   * @param formData
   *          describing the input params, may be null if no input params. This
   *          input params must include an attribute named "bulk_issues" that has
   *          the IDs of the selected bulk issues, all issues must be in a state
   *          with transparent state in their process.
   * @param process
   *          the CrProcess object that is transitioning to targetstate,
   *          must not be null
   * @return identifier of the resulting object after the transition
   */
  public String bulkTransition(UserInfo user, String objid, String targetState, FormData formData, CrProcess process) throws ModifyException;

  /**
   * Method will perform a bulk transition that requires the input parameters.
   * 
   * @param user
   *          UserInfo of the user requesting the bulk transition
   * @param objid
   *          identifier for the CR containing the bulk
   * @param targetState
   *          name of the target state for transition
   * @param formData
   *          describing the input params, may be null if no input params
   * @param process
   *          the CrProcess object that is transitioning to targetstate,
   *          must not be null
   * @param lifecycleName 
   * 		   name of the lifecycle, passed to the transition security checks
   * @return identifier of the CR after the transition
   */
  public String bulkTransition(UserInfo user, String objid, String targetState, FormData formData, CrProcess process, boolean skipTriggers, String lifecycleName) throws ModifyException;

  /**
   * Method will return a list of states indictaing the possible states that the
   * CR can transition to
   * 
   * @param user
   *          UserInfo of the User that will process the next possible states
   * @param objid
   *          identifier for the object to process next possible states
   * @param process
   *          indicates if perform bulkTransition or not
   * @return a list of states (String) or null if error occurs for objid
   */
  public List<String> getNextPossibleStates(UserInfo user, String objid, boolean process);
}
