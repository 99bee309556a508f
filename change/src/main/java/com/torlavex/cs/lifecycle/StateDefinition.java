/*
 * Immutable description of one lifecycle state, covering its name and display text, whether tasks
 * may be associated or disassociated, its meta-state, its privileges, its predicates and the
 * attribute names used for the transition date and user. Equality, hashing and toString rely only
 * on the name, so two definitions with the same name count as equal in sets and maps whatever
 * their other fields hold.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.Named;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StateDefinition implements Named {
	public static final String SCCS_ID = "@(#) %full_filespec: StateDefinition.java,8:java:W#1 %";

	private final String name, label, description;

	private final boolean canAssociateTasks, canDisassociatedTasks;

	private final MetaState metaState;

	private final Set<String> allSecurityPrivileges;

	private final Set<String> statePredicates;

	private final String transitionDateAttribute;

	private final String transitionUserAttr;

	public StateDefinition(String name, String label, String description,
			boolean canAssociateTasks, boolean canDisassociatedTasks,
			MetaState metaState, Collection<String> privileges,
			String predicates, String transitionDateAttribute, String transitionUserAttr) {
		this.name = name;
		this.label = label;
		this.description = description;
		this.canAssociateTasks = canAssociateTasks;
		this.canDisassociatedTasks = canDisassociatedTasks;
		this.metaState = metaState;
		this.transitionDateAttribute = transitionDateAttribute;
		this.transitionUserAttr = transitionUserAttr;
		// The predicate string is trimmed and split on commas with any surrounding whitespace, so
		// " a , b,c " yields {a, b, c}; duplicates collapse, and null yields an empty set.
		this.statePredicates = predicates == null ? Collections.<String>emptySet()
				: Generic.hashSet( Arrays.asList(predicates.trim().split( "\\s*,\\s*" )));
		// The privileges are copied into an unmodifiable set, so later changes to the caller's
		// collection have no effect; a null collection throws NullPointerException here.
		this.allSecurityPrivileges = Collections
				.unmodifiableSet(new HashSet<String>(privileges));
	}

	public boolean canAssociateTasks() {
		return canAssociateTasks;
	}

	public boolean canDisassociateTasks() {
		return canDisassociatedTasks;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public MetaState getMetaState() {
		return metaState;
	}

	public String getName() {
		return name;
	}

	public Set<String> getAllSecurityPrivileges() {
		return allSecurityPrivileges;
	}
	
	public Set<String> getStatePredicates() {
		return statePredicates;
	}
	
	public String getTransitionDateAttribute() {
		return transitionDateAttribute;
	}

	public String getTransitionUserAttribute() {
		return transitionUserAttr;
	}
	
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ( !( o instanceof StateDefinition ) )
			return false;
		// A null name would make equals and hashCode throw NullPointerException, because the
		// constructor does not check it.
		return name.equals(  ( ( StateDefinition ) o ).name );
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
