/*
 * Holds one lifecycle as a fixed bundle: its name, an admin privilege, its state definitions, its
 * transitions and the attribute names the UI shows for it. The constructor copies each collection
 * into an unmodifiable list. It then builds an index from each from-state to its to-states over
 * the copied transitions. getSubmitStates reads that index under the "START_HERE" key to find the
 * states a new request can be submitted into. The admin check compares the user's privileges with
 * the stored privilege.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * @see Lifecycle
 */
public class LifecycleImpl implements Lifecycle
{
    public static final String SCCS_ID = "@(#) %full_filespec: LifecycleImpl.java,9:java:W#1 %"; //$NON-NLS-1$

    /**
     * ctor
     * @param name the name of the lifecycle 
     * @param lifecycleAdministrationPrivilege the priviliges that represent the ability to administer the lifecycle
     * @param stateDefs state definitions for all states defined in the lifecycle
     * @param transitionList list of transition definitions in the lifecycle
     * @param attributeNames list of attributes that need to appear on the UI when presenting this lifecycle
     */
    LifecycleImpl(final String name, 
                  final String lifecycleAdministrationPrivilege, 
                  final Collection<StateDefinition> stateDefs,
                  final Collection<Transition> transitionList,
                  final Collection<String> attributeNames)
    {
        // Only name and transitionList are checked here. stateDefs and attributeNames must also be
        // non-null, because the ArrayList copies below throw NullPointerException on null. A null
        // admin privilege is accepted and makes isLifecycleAdmin return false for every user.
        if (null == name || null == transitionList)
        {
            throw new IllegalArgumentException();
        }
        
    	this.adminRole = lifecycleAdministrationPrivilege;
    	this.name = name;
        this.transitions = Collections.unmodifiableList(new ArrayList<Transition>(transitionList));
    	this.states = Collections.unmodifiableList(new ArrayList<StateDefinition>(stateDefs));
    	this.attributes = Collections.unmodifiableList(new ArrayList<String>(attributeNames));
    	// Built from the copied list rather than the argument, so the index matches exactly what
    	// getTransitions returns.
    	this.nextState = mapTransitions(transitions);
    }
    
    /**
     * Groups to-states by from-state, keeping transition order and any duplicates; for example
     * START_HERE->a, START_HERE->b and a->b give {START_HERE: [a, b], a: [b]}.
     */
    private static Map<String, List<String>> mapTransitions(final List<Transition> transitionList)
    {
    	Map<String, List<String>> listsByFromState = Generic.hashMap();
    	
    	for (Transition transition : transitionList)
    	{
    		final String to = transition.getToState();
    		final String from = transition.getFromState();
    		
    		List<String> toStates;
    		
    		if (null == (toStates = listsByFromState.get(from)))
    		{
    			toStates = Generic.arrayList();
    			listsByFromState.put(from,  toStates);
    		}

    		toStates.add(to);
    	}
    	
    	return Generic.unmodifableMapOfLists(listsByFromState);
    }    
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isLifecycleAdmin(final UserInfo userInfo)
    {
    	// The null guard returns false instead of asking the privilege collection whether it
    	// contains null.
    	return adminRole == null ? false : userInfo.getPrivileges().contains(adminRole);
    }

    @Override
    public List<Transition> getTransitions()
    {
        return transitions;
    }

    @Override
    public List<StateDefinition> getStateDefs() {
        return states;
    }
    
    @Override
    public ProcessForm getDefaultShowForm()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessForm getShowFormForRole(String role)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public List<String> getSubmitStates()
    {
    	// A lifecycle with no transition out of "START_HERE" has no entry here, so it gets an
    	// empty list rather than null.
    	final List<String> submitStates = this.nextState.get("START_HERE");
    	return submitStates == null ? Collections.<String>emptyList() : Collections.unmodifiableList(submitStates);
    }

    @Override
    public List<String> getAttributes()
    {
        return attributes;
    }
    
    @Override
    public String getAdminPrivilege()
    {
    	return adminRole;
    }
    
    // state
    private final String adminRole;
    private final String name;
    private final List<Transition> transitions;
    private final List<StateDefinition> states;
    private final List<String> attributes;

    private final Map<String, List<String>> nextState;

	@Override
	public String toString()
	{
		return this.name;
	}    
}
