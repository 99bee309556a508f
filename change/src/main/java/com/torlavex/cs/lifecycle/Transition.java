package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.Set;

/**
 * A named move between two states; the name is the key and the label is for display.
 */
public interface Transition extends Named {
	public static final String SCCS_ID = "@(#) %full_filespec: Transition.java,10:java:W#2 %";

	public static final String START_STATE = "START_HERE";

	/**
	 * A machine-readable key identifier for the transition.
	 */
	public String getName();

	/**
	 * @return the name of the state that this transition starts
	 *               at. Never null.
	 */
	public String getFromState();

	/**
	 * @return the name of the state that this transition transitions
	 *               to.
	 */
	public String getToState();

	/**
	 * Is this transition a 'primary transition'.
	 * 
	 * @return false if this transition is a 'secondary transition'
	 */
	public boolean isPrimaryTransition();
	
	/**
	 * A human readable short label for this transition.
	 */
	public String getLabel();

	public String getDescription();

	/**
	 * Return the default form for doing this transiton.
	 */
	public ProcessForm getDefaultTransitionForm();

	/**
	 * @return the (single) transition form applicable the supplied role.
	 */
	public ProcessForm pickTransitionForm(String userRole);

	/**
	 * In TransitionImpl, true when no roles are set or the user holds any of them.
	 */
	public boolean checkRoleSecurity(UserInfo user);

	Set<String> getAllSecurityPrivileges();

}
