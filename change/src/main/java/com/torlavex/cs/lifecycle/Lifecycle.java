package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.List;

/**
 * @see LifecycleImpl
 */
public interface Lifecycle extends Named
{
    public static final String SCCS_ID = "@(#) %full_filespec: Lifecycle.java,8:java:W#1 %"; //$NON-NLS-1$

	/**
	 * @return the name of the lifecycle
	 */
	@Override
    public String getName();
	
	/**
	 * @param userInfo - the user information 
	 * @return true if the user has the respective role for administering the lifecycle
	 */
	public boolean isLifecycleAdmin(UserInfo userInfo);

	/**
	 * @return the list of attributes that need to appear on the UI when
	 * presenting this lifecycle
	 */
	public List<String> getAttributes();

	/**
	 * @return all transitions that belong to this lifecycle
	 */
	public List<Transition> getTransitions();
	
	/**
     * @return all state definitions that belong to this lifecycle
     */
    public List<StateDefinition> getStateDefs();

    /**
     * @return the "show" form to render to users when they view a CR
     */
	public ProcessForm getDefaultShowForm();
	
	public ProcessForm getShowFormForRole(String role);
	
	/**
	 * Lists the names of states reachable from the "START_HERE" pseudo-state.
	 */
	public List<String> getSubmitStates();

	/**
	 * @return the required privilege for process admins in this lifecycle
	 */
    public String getAdminPrivilege();
}
