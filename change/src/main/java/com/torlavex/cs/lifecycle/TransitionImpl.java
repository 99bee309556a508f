/*
 * Immutable transition between two named states; only the description can change after
 * construction. It holds a default form, per-role form overrides, the roles allowed to use it and
 * a privilege set. checkRoleSecurity decides whether a user may take the transition.
 * pickTransitionForm chooses the form for a role and falls back to the default.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransitionImpl implements Named, Transition {
	public static final String SCCS_ID = "@(#) %full_filespec: TransitionImpl.java,12:java:W#1 %";

	private final String name, label, toState, fromState;

	private final boolean isPrimaryTransition;

	private final ProcessForm defaultForm;

	private final Map<String, ProcessForm> transitionFormsByRole;

	private final Set<String> securityRoles;

	private final Set<String> allSecurityPrivileges;

	/**
	 * Starts empty rather than null and is set after construction, which is why it is the only
	 * non-final field.
	 */
	private String description = "";

	TransitionImpl(String name, String label, String fromState, String toState,
			boolean isPrimaryTransition, ProcessForm defaultForm,
			Map<String, ProcessForm> formsByRole, Collection<String> roles,
			Collection<String> privileges) {
		// Roles and privileges are not checked here, but a null for either fails at the HashSet
		// copy below with NullPointerException.
		if (name == null || label == null || fromState == null
				|| toState == null || defaultForm == null
				|| formsByRole == null)
			throw new IllegalArgumentException();
		this.name = name;
		this.label = label;
		this.fromState = fromState;
		this.toState = toState;
		this.isPrimaryTransition = isPrimaryTransition;
		this.defaultForm = defaultForm;
		// The map and sets are copied and wrapped, so callers can neither change them later nor
		// modify them through the getters.
		this.transitionFormsByRole = Collections
				.unmodifiableMap(new HashMap<String, ProcessForm>(formsByRole));
		this.securityRoles = Collections.unmodifiableSet(new HashSet<String>(
				roles));
		this.allSecurityPrivileges = Collections
				.unmodifiableSet(new HashSet<String>(privileges));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getFromState() {
		return fromState;
	}

	public String getToState() {
		return toState;
	}
	
	public boolean isPrimaryTransition() {
		return isPrimaryTransition;
	}

	public boolean checkRoleSecurity(UserInfo info) {
		// When roles are set, any one match between the user's privileges and the roles is enough;
		// for example, roles {admin, dev} and privileges [user, dev] pass on the second privilege.
		if (securityRoles.isEmpty()) // no security role: transition is usable
			return true;
		for (String privilege : info.getPrivileges()) {
			if (securityRoles.contains(privilege))
				return true;
		}
		return false;
	}

	public Set<String> getAllSecurityPrivileges() {
		return allSecurityPrivileges;
	}

	public ProcessForm getDefaultTransitionForm() {
		return defaultForm;
	}

	public ProcessForm pickTransitionForm(String role) {
		// A role with no entry, or one mapped to null, gets the default form.
		ProcessForm form = transitionFormsByRole.get(role);
		return form == null ? getDefaultTransitionForm() : form;
	}
}
