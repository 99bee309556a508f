package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.webservices.types.SubmitState;

import java.util.List;
import java.util.Set;

/**
 * Defines the behavior and structure of a process database. Copies of
 * attributes contained in the process can be retrieved through methods
 * defined in this interface.
 */
public interface CrProcess
{
  public static final String SCCS_ID = "@(#) %full_filespec: CrProcess.java,37:java:W#3 %";

  /**
   * Gets the read-security attribute. This can be one of several values:
   * <ul>
   * <li><tt>null</tt>: read security is disabled
   * <li>non-null: name of the read security attribute.
   * </ul>
   *
   * @return the read security attribute, or <tt>null</tt> if read security is not enabled.
   */
  public String getReadSecurityAttribute();

  /**
   * Sets the read security attribute.
   *
   * @param readSecurityAttribute
   */
  public void setReadSecurityAttribute(String readSecurityAttribute);

  /**
   * Determines whether read security is enabled.
   *
   * @return
   */
  public boolean isReadSecurityEnabled();

  /**
   * Gets all lifecycles configured for the process.
   *
   * @return
   */
  public List<Lifecycle> getLifecycles();

  /**
   * Gets a specific lifecycle configured for the process.
   *
   * @param lifecycleName
   *
   * @return the lifecycle or <code>null</code> if not found
   *
   * @see #getLifecycles()
   */
  public Lifecycle getLifecycle(String lifecycleName);

  /**
   * Gets the lifecycle to which a state belongs
   *
   * @param stateWebName name of the state
   * @return the lifecycle containg the state (not null)
   */
  public Lifecycle getLifecycleForState(String stateWebName);

  /**
   * Gets the lifecycle in which a transition exists.
   *
   * @param transitionWebName transition name
   * @return the lifecycle containing the transition (not null)
   */
  public Lifecycle getLifecycleForTransition(String transitionWebName);

  /**
   * Gets a specific attribute, by name, defined for the CR process.
   *
   * @param attrName name of the attribute
   * @return attribute or <code>null</code> if not found
   */
  public AttributeDefinition getAttributeDef(String attrName);

  /**
   * Gets a copy of all attributes defined in the process.
   *
   * @return an unmodifiable copy of the attribute definitions
   */
  public List<AttributeDefinition> getAttributeDefs();
  
  /**
   * Gets a copy of every attribute in the process, excluding reserved attributes.
   *
   * @return an unmodifiable copy of the attribute definitions
   */
  public List<AttributeDefinition> getAllAttributeDefs();

  /**
   * Get a copy of every simple attribute in the process.
   * A simple attribute refers to attributes that either do not exist in the
   * process database or are defined a part of the change process. A
   * non-structure attribute includes things like priority, category, or urgency.
   *
   * @return an unmodifiable copy of the simple attribute definitions
   */
  public List<AttributeDefinition> getSimpleAttributeDefs();

  /**
   * Gets all state definitions defined in the process.
   *
   * @return list of the state definitions
   */
  public List<StateDefinition> getAllStateDefs();

  /**
   * Gets the date attributes of the closed state predicates.
   * @return list containing the date attribute names
   */
  public List<String> getClosedStatePredicateDateAttributes();

  /**
   * Gets a list of states with the given state predicate
   * @param predicate state predicate String
   * @return list of states with the predicate
   */
  public List<StateDefinition> getStateDefsForPredicate(String predicate);

  /**
   * Gets the names of all submit states of the process.
   *
   * @return list of submit state names
   */
  public List<String> getAllSubmitStates();

  /**
   * Gets the submit states that are valid for the given user.
   * @param user the user for whom the submit states are checked
   * @return list containing the valid submit states
   */
  public List<SubmitState> getValidSubmitStates(UserInfo user);

  /**
   * Gets a particular state definition.
   *
   * @param stateWebName state name
   * @return state definition, or null if not found
   */
  public StateDefinition getStateDef(String stateWebName);

  /**
   * Gets a particular transition selected by source and destination states.
   *
   * @param fromState source state name
   * @param toState destination state name
   * @return the transition or <code>null</code> if not found
   */
  public Transition getTransition(String fromState, String toState);

  /**
   * Determines whether the given transition exists in the process definition.
   *
   * @param fromState source state name
   * @param toState destination state name
   * @return true if the transition exists
   */
  public boolean hasTransition(String fromState, String toState);

  /**
   * Determines whether the given transition exists in the process definition
   * and the user as permission to perform the transition or whether the user
   * is an admin.
   *
   * @param user gives the user for whom transition permission is checked
   * @param fromState source state name
   * @param toState destination state name
   * @param transitionWebName the transition name
   * @return true if the transition exists
   */
  public boolean hasTransitionOrUserIsAdmin(UserInfo user, String fromState, String toState,
    String transitionWebName);

  /**
   * Gets a particular transition by its name.
   *
   * @param transitionName name of the transition
   * @return the transition, or <code>null</code> if not found
   */
  public Transition getTransitionByName(String transitionName);

  /**
   * Gets the transition used to submit into the given destination state.
   *
   * @param toState destination state name
   * @return the transition or <code>null</code> if not found
   */
  public Transition getTransitionForSubmit(String toState);

  /**
   * Gets a copy of all web roles defined in the process.
   *
   * @return an unmodifiable list of the web roles for the process
   */
  public List<WebRole> getWebRoles();

  /**
   * Determines if the user has permission to submit to a particular state.
   * @param user
   * @param toState
   * @return
   */
  public boolean checkSubmitSecurity(UserInfo user, String toState);

  /**
   * Gets the ID of the process definition.
   */
  public String getProcessId();

  /**
   * Sets the ID of the process definition.
   */
  public void setProcessId(String processId);

  /**
   * Gets the name of the process definition.
   */
  public String getProcessName();

  /**
   * Sets the name of the process definition.
   *
   * @param processName
   */
  public void setProcessName(String processName);

  /**
   * Gets the name of the administrator privilege
   */
  public String getAdminPrivilege();

  public String getPrimarySubmitState();

  /**
   * The result is a Set, so each transition name appears at most once.
   */
  public Set<String> getTransitionNames();

  /**
   * Sets the name of the CR Type attribute
   */
  public void setCRTypeAttribute(String crTypeAttributeName);

  /**
   * Gets the name of the CR Type attribute
   */
  public String getCRTypeAttribute();

}
