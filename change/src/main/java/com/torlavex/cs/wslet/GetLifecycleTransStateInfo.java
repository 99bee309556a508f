/*
 * Builds a JSON array describing every lifecycle of the loaded process, with its states and
 * transitions, for client-side use. doRun walks the lifecycles and asks the two helpers for each
 * lifecycle's state list and transition list. It serializes the whole array once at the end,
 * giving for example
 * [{"name":"L1","states":[{"name":"s","label":"S"}],"transitions":[{"name":"t","label":"T","isPrimary":true,"fromState":...,
 * "toState":...}]}].
 */
package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Returns a JSON object containing Lifecycle, State and Transition information.
 */
@Version("%full_filespec: GetLifecycleTransStateInfo.java,3:java:W#1 %")
public class GetLifecycleTransStateInfo extends Wslet
{

    static final Logger log = Logger.getLogger( GetLifecycleTransStateInfo.class );

    protected String doRun( )
        throws WsletException
    {        
        // Stays "" when no process is loaded or when serialization throws, so callers get an empty
        // string rather than "[]" in both cases.
        String jsonString = "";
        
        // Skip if the process is not loaded
        if ( !ServiceLocator.processService().isProcessLoaded() )
        	return jsonString;        
        
        List<Lifecycle> lifecycles = ServiceLocator.processService().getProcess().getLifecycles();
        JSONArray jsonLifecycles = new JSONArray();
        
        // One object per lifecycle, in the order getLifecycles returns them. A lifecycle with no
        // states or transitions still appears, with empty arrays.
        for ( Lifecycle lc : lifecycles ) {
        	JSONObject jsonLifecycle = new JSONObject();
        	jsonLifecycle.put( "name", lc.getName() );
        	jsonLifecycle.put( "states", getStateInformation( lc ) );
        	jsonLifecycle.put( "transitions", getTransitionInformation(lc) );
        	jsonLifecycles.add( jsonLifecycle );
        }
        
        try {
			jsonString = jsonLifecycles.serialize();
		} catch (IOException e) {
			// fall back to an empty string
		}
        
        return jsonString;        
    }
	
    /**
     * Returns a JSONArray containing all the States present in the passed Lifecycle.
     */
	private JSONArray getStateInformation(Lifecycle lifecycle) {
		
		// Each state becomes only a name and label pair, in getStateDefs order.
		List<StateDefinition> states = lifecycle.getStateDefs();
		JSONArray jsonStates = new JSONArray();
		
		for ( StateDefinition state : states ) {
			JSONObject jsonState = new JSONObject();
			jsonState.put( "name", state.getName() );
			jsonState.put( "label", state.getLabel() );
			
			jsonStates.add( jsonState );
		}
		
		return jsonStates;
	}
	
    /**
     * Returns a JSONArray containing all the Transitions present in the passed Lifecycle.
     */
	private JSONArray getTransitionInformation(Lifecycle lifecycle) {

		// Each transition keeps its name, label, primary flag and both end states, so the client
		// can rebuild the state graph without another request.
		List<Transition> transitions = lifecycle.getTransitions();
		JSONArray jsonTransitions = new JSONArray();
		
		for ( Transition transition : transitions ) {
			JSONObject jsonTransition = new JSONObject();
			
			jsonTransition.put( "name", transition.getName() );
			jsonTransition.put( "label", transition.getLabel() );
			// isPrimary goes in as a JSON boolean, not a string.
			jsonTransition.put( "isPrimary", transition.isPrimaryTransition() );
			jsonTransition.put( "fromState", transition.getFromState() );
			jsonTransition.put( "toState", transition.getToState() );
			
			jsonTransitions.add( jsonTransition );
		}
		
		return jsonTransitions;
	}

}
