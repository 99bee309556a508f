package com.torlavex.cs.lifecycle;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.types.SubmitState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class to represent the change request process
 */
public class CrProcessImpl implements CrProcess
{
    public static final String SCCS_ID = "@(#) %full_filespec: CrProcessImpl.java,54:java:W#1 %"; //$NON-NLS-1$

    /**
     * ctor - builds the entire object graph 
     * @param adminRole the privilege needed to administer the entire process
     * @param attributeDefs list of attribute definitions
     * @param attributeEntries list of cfg defined attributes
     * @param lifecycleList list of lifecycles
     * @param webRoleList list of web roles
     */
    CrProcessImpl(final String adminRole, final Collection<AttributeDefinition> attributeDefs, 
                    final Collection<AttributeEntry> attributeEntries, final Collection<Lifecycle> lifecycleList, 
                    final Collection<WebRole> webRoleList)
    {
        // adminRole, attributeDefs, lifecycleList and webRoleList must all be non-null; a null
        // fails here before any field is assigned.
        if (null == adminRole || null == attributeDefs || null == lifecycleList || null == webRoleList)
        {
            throw new IllegalArgumentException();
        }
        
        this.adminRole = adminRole;
        
        // This must be assigned before the merge on the next line, because
        // mergeCfgDefinedAttributesWithCrAttributes reads sourceAttributeDefinitions.
        sourceAttributeDefinitions = Collections.unmodifiableList(new ArrayList<AttributeDefinition>(attributeDefs));

        attributeDefinitions = Collections.unmodifiableList(mergeCfgDefinedAttributesWithCrAttributes(attributeEntries));
        // The keys here come from the merged list, so attributes added from the configuration
        // file are found by name as well as the process definitions.
        attributesByName = CollectionMapper.mapNamesToObjects(attributeDefinitions);
        transitionsByToAndFromStates = mapTransitionsByStates(lifecycleList);
        transitionsByName = mapTransitionsByName(lifecycleList);
        lifecyclesByState = mapLifecyclesByState(lifecycleList);

        // This must be assigned before the lookups below, because getStateDefsFromLifecycles and
        // getSubmitStatesFromLifecycles are passed this.lifecycles.
        this.lifecycles = Collections.unmodifiableList(new ArrayList<Lifecycle>(lifecycleList));
        lifecyclesByName = Collections.unmodifiableMap(CollectionMapper.mapNamesToObjects(lifecycles));
        
        states = getStateDefsFromLifecycles(lifecycles);
        statesByName = CollectionMapper.mapNamesToObjects(states);
        
        submitStates = getSubmitStatesFromLifecycles(lifecycles);
        
        this.webRoles = Collections.unmodifiableList(new ArrayList<WebRole>(webRoleList));
    }
    
    /**
     * @param lifecycleList list of lifecycle objects
     * @return transitions mapped by name, from all lifecycles
     */
    private static Map<String, Transition> mapTransitionsByName(final Collection<Lifecycle> lifecycleList)
    {
        List<Transition> transitions = new ArrayList<Transition>();
        for (Lifecycle lifecycle : lifecycleList)
        {
            transitions.addAll(lifecycle.getTransitions());
        }
        return CollectionMapper.mapNamesToObjects(transitions);
    }

    /**
     * @param lifecycleList list of lifecycle objects
     * @return list of all states defined by all lifecycles
     */
    private static List<StateDefinition> getStateDefsFromLifecycles(final List<Lifecycle> lifecycleList)
    {
        // The capacity allows 20 states per lifecycle, so 3 lifecycles reserve 60 slots. The
        // unused slots are trimmed below because the list lives as long as the process.
        ArrayList<StateDefinition> stateDefs = new ArrayList<StateDefinition>(lifecycleList.size() * 20);
        
        for (Lifecycle lifecycle : lifecycleList)
        {
            stateDefs.addAll(lifecycle.getStateDefs());
        }
        
        stateDefs.trimToSize();
        
        return Collections.unmodifiableList(stateDefs);
    }

    /**
     * @param lifecycleList list of lifecycle objects
     * @return list of all submit (start) states defined by all lifecycles
     */
    private static List<String> getSubmitStatesFromLifecycles(final List<Lifecycle> lifecycleList)
    {
        // The capacity allows 5 submit states per lifecycle, for example 15 for 3 lifecycles, and
        // is trimmed once the list is filled.
        ArrayList<String> submitStateList = new ArrayList<String>(lifecycleList.size() * 5);
        
        for (Lifecycle lifecycle : lifecycleList)
        {
            submitStateList.addAll(lifecycle.getSubmitStates());
        }
        
        submitStateList.trimToSize();
        
        return Collections.unmodifiableList(submitStateList);
    }


    /**
     * @param lifecycleList list of lifecycle objects
     * @return map of states to their containing lifecycle
     */
    private static Map<String, Lifecycle> mapLifecyclesByState(final Collection<Lifecycle> lifecycleList)
    {
        Map<String, Lifecycle> map = new HashMap<String, Lifecycle>();

        for (Lifecycle lifecycle : lifecycleList)
        {
            for (StateDefinition stateDef : lifecycle.getStateDefs())
            {
                // If a state name appears in more than one lifecycle, the last lifecycle in
                // iteration order wins. getLifecycleForState scans in list order and returns the
                // first match instead.
                map.put(stateDef.getName(), lifecycle);
            }
        }

        return map;
    }

    /**
     * @param lifecycleList list of lifecycle objects
     * @return map of transitions keyed by [from,to] 
     */
    private static Map<Pair<String, String>, Transition> mapTransitionsByStates(
                                                       final Collection<Lifecycle> lifecycleList)
    {
        // lookup a transition by its to/from states
        Map<Pair<String, String>, Transition> map = new HashMap<Pair<String, String>, Transition>();
        
        // store all transitions in the maps for fast/constant lookup
        for (Lifecycle lifeCycle : lifecycleList)
        {
            for (Transition transition : lifeCycle.getTransitions())
            {
                // A second transition with the same from and to states, even one from another
                // lifecycle, replaces the first one in the map.
                map.put(new Pair<String, String>(transition.getFromState(), 
                                                 transition.getToState()) , 
                        transition);
            }
        }
        
        return map;
    }


    /**
     * @return list of all cr attributes defined in the process
     */
	public List<AttributeDefinition> getAttributeDefs()
	{
		return this.sourceAttributeDefinitions;
	}

	/**
	 * @return list of all attribute definitions in the process (inclusive)
	 */
	public List<AttributeDefinition> getAllAttributeDefs() {
	    return this.attributeDefinitions;
	}
	
	private static final Set<String> complexWebtypes = new HashSet<String>();
    private static final Set<String> relationshipTypes = new HashSet<String>();

	/**
	 * Both sets are filled once at class load and only read afterwards, by getSimpleAttributeDefs.
	 */
	static 
	{
	    complexWebtypes.add("CCM_HIDDEN");
	    complexWebtypes.add("CCM_E_SIGNATURE");
	    complexWebtypes.add("CCM_RELATION");
	    complexWebtypes.add("CCM_SUBSCRIPTION");
	    complexWebtypes.add("CCM_HIDDEN");

	    relationshipTypes.add("child");
        relationshipTypes.add("sibling");
	}
	
	/**
	 * Keeps attributes from the merged list, including configuration file ones, unless the name
	 * starts with "_", the name is transition_log, the web type is complex, or the type is child
	 * or sibling. Returns a new list on each call.
	 */
	public List<AttributeDefinition> getSimpleAttributeDefs() {
	    
	    List<AttributeDefinition> simpleDefs = new ArrayList<AttributeDefinition>();
	    
	    for (AttributeDefinition attrDef : attributeDefinitions)
	    {
	        String attrName = attrDef.getName();
	        
	        if (!attrName.startsWith("_")
	                && !attrName.equals("transition_log")
	                && !complexWebtypes.contains(attrDef.getWebType())
	                && !relationshipTypes.contains(attrDef.getType())
	                )
	        {
	            simpleDefs.add(attrDef);
	        }
	    }
	    
	    return simpleDefs;
	}
	
	/**
	 * Collects the transition date attribute of every state with the oslc_cm:closed predicate and
	 * skips null or empty ones. Duplicates are not removed.
	 */
	public List<String> getClosedStatePredicateDateAttributes() {
	    
	    List<String> closedDateAttributes = Generic.arrayList();
	    
	    for (StateDefinition state : this.states) {
	       
	        if (state.getStatePredicates().contains("oslc_cm:closed")) {
                
                String stateAttr = state.getTransitionDateAttribute();
	            
                if (!PTUtility.isNullOrEmpty(stateAttr)) {
                    closedDateAttributes.add(stateAttr);
                }
	        }
	    }
	    
	    return closedDateAttributes;
	}
	
    /**
     * The predicate must match an entry exactly. An unknown predicate gives an empty list rather
     * than an exception.
     */
    public List<StateDefinition> getStateDefsForPredicate(String predicate) {
        
        List<StateDefinition> matchingStateDefs = Generic.arrayList();
        
        for (StateDefinition state : this.states) {
           
            if (state.getStatePredicates().contains(predicate)) {
                matchingStateDefs.add(state);
            }
        }
        
        return matchingStateDefs;
    }
    
	/**
	 * @param primaryTransitionToState submit state name
	 * @return transition definition from "START_HERE" to the submit state
	 */
    public Transition getTransitionForSubmit(final String primaryTransitionToState)
    {
        // Submit transitions are modeled as starting from the pseudo-state "START_HERE".
        // LifecycleImpl.getSubmitStates uses the same key.
        return getTransition("START_HERE", primaryTransitionToState);
    }
	
	/**
	 * @param fromState from state
	 * @param toState to state
	 * @return transition object with those two
	 */
	public Transition getTransition(final String fromState, final String toState)
	{
	    Transition result;
	    
	    // An unknown [from,to] pair throws rather than returning null, so use hasTransition to
	    // test first.
	    if (null == (result = transitionsByToAndFromStates.get(new Pair<String, String>(fromState, toState))))
	    {
	        throw new UnknownPartException(
	                    PTUtility.getStringProvider().getResourceString("unknownTransitionFromXToY", 
	                                                                    fromState, 
	                                                                    toState)
	        );
	    }
	    
	    return result;
	}
	
	public boolean hasTransition(String fromState, String toState) {
	    return transitionsByToAndFromStates.containsKey(new Pair<String, String>(fromState, toState));
	}
	
	/**
	 * @param userInfo the user info
	 * @param fromState the from state
	 * @param toState the destination state
	 * @param lifecycleName - the lifecycle name
	 * @return true if there's a way the user can get 
	 *         from the [fromState] to the [toState]
	 */
	public boolean hasTransitionOrUserIsAdmin(final UserInfo userInfo, 
	                                          final String fromState, final String toState, final String lifecycleName)
	{
	    // admins can "transition" everywhere
	    if (userInfo.isCrProcessAdmin() || 
	            (lifecycleName != null && ServiceLocator.processService().getProcess()
	              .getLifecycle(lifecycleName).isLifecycleAdmin(userInfo))) 
	    {
            // from a -> * 
	        return statesByName.containsKey(toState);
	    }

        // Non-admins need an exact [fromState,toState] transition.
        return transitionsByToAndFromStates.containsKey(new Pair<String, String>(fromState, toState));
	}
	
	/**
	 * @param attributeName the attribute name
	 * @return looks up the attribute with the given name, or a synthetic
	 *         read-only string attribute if the name is unknown
	 */
	public AttributeDefinition getAttributeDef(final String attributeName)
	{
		AttributeDefinition result;
		
		// This never returns null. On a miss, a new synthetic definition is built on each call and
		// is not stored in attributesByName.
		if (null == (result = attributesByName.get(attributeName)))
        {
            // we need to do something if the attribute can't be found (e.g. we get a view result from Synergy
            // with attributes that don't exist in the CR process)! So construct an attribute defintion that
            // behaves like a read-only string attribute
		    result = 
	            new AttributeDefinition.Builder(attributeName)
	                .type("string")
	                .webType("CCM_READONLY")
	                .description("Not defined in the CR process.")
	                .synthetic(true)
	                .build();
        }

		return result;
	}

	/**
	 * @param lifecycleName the lifecycle name
	 * @return looks up the lifecycle with the given name
	 * @throws an UnknownPartException if the lifecycle name is unknown 
	 */
	public Lifecycle getLifecycle(final String lifecycleName)
	{
		Lifecycle result;
		
		if (null == (result = lifecyclesByName.get(lifecycleName)))
		{
			throw new UnknownPartException(
			        PTUtility.getStringProvider().getResourceString("unknownLifecycleNameX", 
			                                                        lifecycleName)
			        );
		}
		
		return result;
	}	
	
	/**
	 * @return list of lifecycles
	 */
	public List<Lifecycle> getLifecycles()
	{
		return lifecycles;
	}
	
	/**
	 * @return a list of web roles
	 */
	public List<WebRole> getWebRoles()
	{
	    return webRoles;
	}
	
	/**
	 * @param userInfo the user info
	 * @return true if the user has roleForAdministration
	 */
	private boolean isProcessAdmin(final UserInfo userInfo)
	{
        // The privilege must match adminRole exactly as an element of the user's privileges.
        return userInfo.getPrivileges().contains(adminRole);
	}
	
	/**
	 * @param userInfo the user info
	 * @param stateName the submit state name
	 * @return true if the user is admin of the containing lifecycle for the state
	 */
	private boolean isAdminForState(final UserInfo userInfo, final String stateName)
	{
		Lifecycle lifecycle;
		
		// The state lookup comes before the admin check, so an unknown state throws
		// ProcessException even for process admins.
		if (null == (lifecycle = lifecyclesByState.get(stateName)))
		{
			throw new ProcessException(
			                PTUtility.getStringProvider().getResourceString("unknownStateNameX", 
			                                                                stateName)
					   );
		}
		
		if (isProcessAdmin(userInfo))
		{
			return true;
		}
		
		return lifecycle.isLifecycleAdmin(userInfo);
	}	
	
	/**
	 * @param userInfo the user info
	 * @param state the submit state name
	 * @return true if the user can submit the state
	 * @throws ProcessException if the state is not defined to a lifecycle
	 */
	public boolean checkSubmitSecurity(final UserInfo userInfo, final String state)
	{
		if (isAdminForState(userInfo, state))
		{
			return true;
		}
		
		// Non-admins need the role required by the START_HERE transition into this state. If no
		// such transition exists, UnknownPartException is thrown.
		return getTransitionForSubmit(state).checkRoleSecurity(userInfo);
	}

	/**
	 * @param mustBeNull object to check
	 * @throws IllegalArgumentException if the object is not null
	 */
	private void throwIfNotNull(final Object mustBeNull)
	{ 
	    // Backs the set-once rule for crTypeAttribute and readSecurityAttribute: once either holds
	    // a value, a second set attempt fails.
	    if (null != mustBeNull) 
	    {
	        throw new IllegalArgumentException("attempted to reset a property of the lifecycle after it has been loaded");
	    }
	}
	
	/**
	 * @param crTypeAttribute - the attribute that's used as the CR type (defect/enhancment etc.)
	 */
	public void setCRTypeAttribute(final String crTypeAttribute)
	{
        // The set-once check runs before the null check, so passing null is a no-op only while the
        // field is still unset, and a later call can still set it.
        throwIfNotNull(this.crTypeAttribute);

        if (null == crTypeAttribute)
        {
            return;
        }
        
        // getAttributeDef never rejects a name, so an attribute unknown to the process is accepted
        // here too.
        this.crTypeAttribute = getAttributeDef(crTypeAttribute).getName();
	}

		
	/**
	 * @return return the CR type attribute name
	 */
	public String getCRTypeAttribute()
	{
	    return crTypeAttribute;
	}
	
	/**
     * @return return true if read security is enabled (there's a named attribute for 
     * performing read ACL checks)
     */
    public boolean isReadSecurityEnabled()
    {
        // This becomes true only after a non-null setReadSecurityAttribute call.
        return readSecurityAttribute != null;
    }
    
	/**
	 * @param readSecurityAttribute - the attribute that's used as to determine read permission
	 */
	public void setReadSecurityAttribute(final String readSecurityAttribute)
	{
        // Same set-once rule as setCRTypeAttribute. A null argument leaves read security disabled.
        throwIfNotNull(this.readSecurityAttribute);

        if (null == readSecurityAttribute)
        {
            return;
        }
        
        this.readSecurityAttribute = getAttributeDef(readSecurityAttribute).getName();
	}
	
	/**
     * @return return the attribute name for read ACL checks
     */
    public String getReadSecurityAttribute()
    {
        return readSecurityAttribute;
    }
    
    /**
     * @return all state definitions (over all lifecycles)
     */
    public List<StateDefinition> getAllStateDefs()
    {
    	return states;
    }
    
    /**
     * @param stateName the state name
     * @return the state definition for a particular state
     */
    public StateDefinition getStateDef(final String stateName)
    {
    	StateDefinition result;
    	
    	if (null == (result = statesByName.get(stateName)))
    	{
    		// An unknown name throws UnknownPartException and never returns null.
    		throw new UnknownPartException("Unknown CR state: " + stateName + '.');
    	}
    	
    	return result;
    }
    
    /**
     * @return all submit states for the process
     */
    public List<String> getAllSubmitStates()
    {
    	return submitStates;
    }
    
    /**
     * @param pipeSeparated pipe separated submit states
     * @return list of submit states
     */
    private List<SubmitState> extractSubmitStateAndLabel(String pipeSeparated)
    {
        // The pipe is escaped because split takes a regex. In each entry, only the text before the
        // first ':' is used, as a transition name. For example, "t1:x|t2:y" looks up t1 and t2. An
        // empty input still yields one empty entry.
        List<String> stringList = Arrays.asList(pipeSeparated.split("\\|"));
        List<SubmitState> rv = new ArrayList<SubmitState>();
        
        for (String state : stringList)
        {
            SubmitState submitState = new SubmitState();
            Transition transition = getTransitionByName(state.split(":")[0]);
            // The label and value come from the transition itself, not from the text of the entry.
            // An unknown name throws ProcessException.
            submitState.setLabel(transition.getLabel());
            submitState.setValue(transition.getToState());
            rv.add(submitState);
        }
        return rv;
    }
    
    /**
     * @return all user valid submit states for the process
     */
	public List<SubmitState> getValidSubmitStates(UserInfo userInfo)
    {
	    PTError err = new PTError();
	    FormData data;
        try
        {
            data = new FormData();
            // The request key "VALID_CREATES_USER" must match the one read back from data below.
            if (!(new ChangeApi(err).ccmGetCRProcessInfo(userInfo.getToken(), userInfo.getUser(), 
                    null, null, null, "VALID_CREATES_USER", data)))
            {
                throw new ChangeRuntimeException("Failed to get submit forms");
            }
            if (err.isFatalError())
            {
                throw new ChangeRuntimeException("Failed to get submit forms");
            }
        }
        catch (Exception e)
        {
            // This catch also wraps the two ChangeRuntimeExceptions thrown inside the try, so
            // every failure ends with the same message.
            throw new ChangeRuntimeException("Failed to get submit forms");
        }
          
        String list = DbUtils.getCRProcessData(data, "VALID_CREATES_USER", false, false);
            
        return Collections.unmodifiableList(extractSubmitStateAndLabel(list));
    }

	
	public Set<String> getTransitionNames()
	{
		return transitionsByName.keySet();
	}
	
	public Transition getTransitionByName(final String transitionName)
	{
		// Unlike getTransition, an unknown name here throws ProcessException.
		Transition rv = transitionsByName.get(transitionName);
		
		if (rv == null)
		{
			throw new ProcessException(PTUtility.getStringProvider().getResourceString("unknownTransitionX", transitionName));
		}
		
		return rv;
	}
	
	/**
	 * one of the id's that can be used by the ui to load 
	 * @return the id
	 */
	public String getProcessId()
	{
		return processId;
	}
	
	/**
	 * sets the id 
	 * @param processId the id
	 */
	public void setProcessId(String processId)
	{
		// Unlike the CR type and read security attributes, these can be replaced at any time.
		this.processId = processId;
	}
	

	public String getProcessName()
	{
		return processName;
	}

    public void setProcessName(String processName)
    {
        this.processName = processName;
    }
    
	public String getPrimarySubmitState()
	{
	    // Returns the first submit state, in lifecycle order, whose START_HERE transition is
	    // primary, or null if there is none.
	    String rv = null;
	    for (String state : getAllSubmitStates())
	    {
	        if (getTransitionForSubmit(state).isPrimaryTransition())
	        {
	            rv = state;
	            break;
	        }
	    }
	    
	    return rv;
    }
	
	public String getAdminPrivilege()
	{
		return adminRole;
	}
	
	public Lifecycle getLifecycleForState(String stateName) 
	{
	    // This is a linear scan that returns the first lifecycle in list order, and an unknown
	    // state throws UnknownPartException.
	    for (Lifecycle life : lifecycles)
	    {
	        for (StateDefinition def : life.getStateDefs())
	        {
	            if (def.getName().equals(stateName))
	            {
	                return life;
	            }
	        }
	    }
	    
	    throw new UnknownPartException(PTUtility.getStringProvider().getResourceString("unknownStateNameX", stateName));
	}

    /**
     * @param trans the transition name
     * @return the lifecycle containing the transition
     */
    public Lifecycle getLifecycleForTransition(final String trans)
    {
        // This is a linear scan where the first lifecycle containing a transition with this name
        // wins.
        for (Lifecycle life : lifecycles)
        {
            for (Transition tran : life.getTransitions())
            {
                if (tran.getName().equals(trans))
                {
                    return life;
                }
            }
        }
        
        throw new UnknownPartException(PTUtility.getStringProvider().getResourceString("unknownTransitionX", trans));
    }
	
	/**
	 * @param source the list of attribute entries loaded from the configuration file
	 * @return a list of complete attributes for the process, including attributes
	 * that were specified via the configuration file that weren't generated from
	 * the uiprocess
	 */
	private List<AttributeDefinition> mergeCfgDefinedAttributesWithCrAttributes(final Collection<AttributeEntry> source)
	{
	    // Process-defined attributes come first and win on a name clash. Each configuration entry
	    // not already defined is added as a string attribute with its own web type.
	    List<AttributeDefinition> merged = new ArrayList<AttributeDefinition>(sourceAttributeDefinitions);
	    Map<String, AttributeDefinition> mapByAttributeName = CollectionMapper.mapNamesToObjects(sourceAttributeDefinitions);
	    
	    for (AttributeEntry fromFile : source)
	    {
	        if (mapByAttributeName.containsKey(fromFile.getName()))
	        {
	            // already defined by the process
	            continue;
	        }
	        
	        AttributeDefinition dynamicAttribute = 
	                    new AttributeDefinition.Builder(fromFile.getName())
	                    	.alias(fromFile.getAlias(null))
	                    	.type("string")
	                    	.webType(fromFile.getWebType())
	                    	.description("configuration file based attribute")
	                    	.build();
	        merged.add(dynamicAttribute);
	    }
	    
	    return merged;
	}
	
	// --------------
	// instance state
	// --------------
	private final String adminRole;
	
    // list of all attributes defined in the cr process
	private final List<AttributeDefinition> attributeDefinitions;
	/**
	 * Holds only the process-defined attributes, while attributeDefinitions also holds the
	 * configuration file ones.
	 */
	private final List<AttributeDefinition> sourceAttributeDefinitions;
    private final Map<String, AttributeDefinition> attributesByName;
    
    // all transitions keyed by their [from,to] states
    private final Map<Pair<String, String>, Transition> transitionsByToAndFromStates;

    // get a transition by name
    private final Map<String, Transition> transitionsByName;
    
    // lifecycle information
    private final List<Lifecycle> lifecycles;
    /**
     * Keyed by state name, holding the last lifecycle seen for each name.
     */
    private final Map<String, Lifecycle> lifecyclesByState;
    private final Map<String, Lifecycle> lifecyclesByName;
    
    // list of states
    private final List<StateDefinition> states;
    private final Map<String, StateDefinition> statesByName;
    
    // list of submit states
    private final List<String> submitStates;
    
    // these are role names that map to privileges (comprised of other privileges)
    final List<WebRole> webRoles;
    
    // the name of the attribute that governs the CR type field
    private String crTypeAttribute;

    /**
     * Null means read security is disabled, and it can be set only once.
     */
    private String readSecurityAttribute;

	private String processId;
	
	private String processName;
}
