package com.torlavex.cs.process.trigger;

import com.torlavex.cs.FormData;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

/**
 * Fires transition triggers through Trigger and skips the call when none are configured.
 */
public class TriggerService {

	public final static String SCCS_ID="@(#) %full_filespec: TriggerService.java,3:java:W#1 %";

	public void firePreTransition(UserInfo userInfo, String authId, String processName, String transitionName, FormData data, boolean allowClientInteraction) throws TriggerException {
		// The post check also receives the form attributes, so it can depend on field values.
		if(PTUtility.getCRProcessSecurity().hasPreTransitionTriggers(processName, transitionName)) {
			new Trigger().TransitionPreTrigger(userInfo.getToken(), processName, transitionName, authId, data, allowClientInteraction);		
		}
	}
	
	public void firePostTransition(UserInfo userInfo, String authId, String processName, String transitionName, FormData data) throws TriggerException {
		if(PTUtility.getCRProcessSecurity().hasPostTransitionTriggers(processName, transitionName, data.toAttrList())) {
			new Trigger().TransitionPostTrigger(userInfo.getToken(), processName, transitionName, authId, data);		
		}
	}
	
}
