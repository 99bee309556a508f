/*
 * Decides whether triggers run for a state transition: each method asks the process security
 * object whether the from/to pair has triggers, and only then builds a new Trigger and runs it
 * with the user's token.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.FormData;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

public class TriggerService {

	public final static String SCCS_ID="@(#) %full_filespec: TriggerService.java,3:java:W#1 %";

	public void firePreTransition(UserInfo userInfo, String crId, String fromState, String toState, FormData data, boolean verifyOnly) throws TriggerException {
		if(PTUtility.getCRProcessSecurity().hasPreTransitionTriggers(fromState, toState)) {
			new Trigger().TransitionPreTrigger(userInfo.getToken(), fromState, toState, crId, data, verifyOnly);		
		}
	}
	
	public void firePostTransition(UserInfo userInfo, String crId, String fromState, String toState, FormData data) throws TriggerException {
		// The post-transition check also receives the form data as an attribute list, unlike the
		// pre-transition check.
		if(PTUtility.getCRProcessSecurity().hasPostTransitionTriggers(fromState, toState, data.toAttrList())) {
			new Trigger().TransitionPostTrigger(userInfo.getToken(), fromState, toState, crId, data);		
		}
	}
	
}
