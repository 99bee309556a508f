/*
 * Builds the OSLC change-management service description for one user, database and role. The
 * constructor reads the lifecycle process and picks a default submit state. It then activates the
 * user to obtain a UserInfo whose context database and role go into URLs and shapes. Finally it
 * registers one creation factory and one creation dialog per submit state, plus a single query
 * capability and a single selection dialog, through the inherited add methods. A process with no
 * submit states leaves the service empty and skips user activation entirely.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.CreationFactory;
import com.ibm.rational.oslc2.resources.Dialog;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.OslcService;
import com.ibm.rational.oslc2.resources.QueryCapability;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: OslcCmService.java,6:java:W#1 %")
public class OslcCmService extends OslcService {

	private final ProcessService processService;
    private final ShapeService shapeService;

	public OslcCmService(String username, String database, String role) throws RestException {
		super(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#"));
		this.processService = ServiceLocator.processService();
		this.shapeService = new ShapeService();

        CrProcess process = processService.getProcess();
        //If we have no submit transitions - we have no creation factories, so we have
        //no OSLC service.  
		List<String> submitTransitions = process.getAllSubmitStates();
		// Returning here means no user is logged in and nothing is registered, so the description
		// has no capabilities.
		if (submitTransitions.isEmpty()) {
			return;
		}
        String defaultSubmitState = getDefaultSubmitState(username, submitTransitions, process);
        // Throws RestException 401 when activation fails, so the service is never half built.
        UserInfo userInfo = activateUser(username, database, role);
        
        //Build the service
        allAllCreationFactories(userInfo, defaultSubmitState, process);
        addQueryCapability(userInfo, process);
        addSelectionDialog(database, role);
        addAllCreationDialogs(database, role, defaultSubmitState, process);
	}

	/**
	 * On a central server, a database other than the central CR database is activated through it:
	 * the central database goes first and the target second. Otherwise the target goes alone with
	 * null. Any CcmApiException becomes 401 carrying the API message.
	 */
	private UserInfo activateUser(String username, String database, String role) throws RestException {
		ChangeApi ccmApi = new ChangeApi(new PTError());
		UserInfo userInfo;
		ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
		try {
			String token;
			if(serverTypeService.isCentralServer()) {
			    //On a central server, other databases are reached through the central CR database.
			    String centralCRDb = PTUtility.getSystemData().getCentralCrDatabase(); 
			    if(!database.equals(centralCRDb)) {
			        token = ccmApi.activateUser(username, centralCRDb,database,role);
			    } else {
			        token = ccmApi.activateUser(username, database,null,role);
			    }
            } else {
                token = ccmApi.activateUser(username, database, null, role);
            }
					
			userInfo = ccmApi.getActiveUserInfo(token);
		} catch (CcmApiException e) {
			throw new RestException(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		}
		return userInfo;
	}

	/**
	 * Iterates the same submit-state list as addAllCreationDialogs, so each factory has a matching
	 * dialog. Only the state equal to defaultSubmitState is marked with the default usage.
	 */
	private void allAllCreationFactories(UserInfo userInfo, String defaultSubmitState, CrProcess process) {
		for (String submitTransition : process.getAllSubmitStates()) {
			addCreationFactory(userInfo, process.getTransitionForSubmit(submitTransition), submitTransition.equals(defaultSubmitState), process);
		}
	}

	private void addSelectionDialog(String contextDb, String contextRole) {
		// The dialog URL carries the context database and role, so a selection stays within that
		// security context.
		Dialog selectDialog = new Dialog(PTUtility.getStringProvider().getResourceString("selectDialogTitle"), RestUrls.forSelectDialog(contextDb, contextRole).toString());
  		selectDialog.setHintWidth("600px");
		selectDialog.setHintHeight("550px");
		selectDialog.addResourceType(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#ChangeRequest"));
		selectDialog.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));
		addSelectionDialog(selectDialog);
	}
	
    /**
     * These prefixes are handed to every creation factory.
     */
    public List<NameSpace> getNamespaces() {
        return Generic.arrayList(new NameSpace[] {
                new NameSpace("change", "http://jazz.net/ns/cm/2.0/change#"),
                new NameSpace("oslc_cm", "http://open-services.net/ns/cm#")});
    }

    private void addQueryCapability(UserInfo userInfo, CrProcess process) {
        String name = PTUtility.getStringProvider().getResourceString("simpleQueryTitle");
        // Name and handle are read from the same "simpleQueryTitle" resource, so both are
        // identical.
        String handle = PTUtility.getStringProvider().getResourceString("simpleQueryTitle");
        QueryCapability qc = new QueryCapability(name, handle,
                GenericRestResource.createReferenceResource(RestUrls.forCrQuery(userInfo.getContextDatabase(), userInfo.getRole()).toString()), null);
        qc.addShape(shapeService.shapeForChangeRequestQueryResults(userInfo, process));
        qc.addResourceType(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#ChangeRequest"));
        addQueryCapability(qc);
    }

	private void addCreationFactory(UserInfo userInfo, Transition transition, boolean isDefault, CrProcess process) {
		String name = transition.getDescription();
		// The factory URL and shape are keyed by the transition's target state, whereas the dialog
		// URL uses the transition's name.
		String uri = RestUrls.forCreationFactory(userInfo.getContextDatabase(), userInfo.getRole(), transition.getToState()).toString();
		CreationFactory cf = new CreationFactory(name, uri, getNamespaces());
		if (isDefault) {
			cf.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));	
		}
		cf.addShape(shapeService.shapeForSubmitToState(userInfo, transition.getToState(), process));
		cf.addResourceType(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#ChangeRequest"));
		addCreationFactory(cf);
	}

	/**
	 * Unlike the factories, dialogs take the database and role as passed to the constructor.
	 */
	private void addAllCreationDialogs(String contextDb, String contextRole, String defaultSubmitState, CrProcess process) {
		for (String submitTransition : process.getAllSubmitStates()) {
			addCreationDialog(contextDb, contextRole, process.getTransitionForSubmit(submitTransition), submitTransition.equals(defaultSubmitState));
		}
	}

    /**
     * Picks the first state whose transition either matches the user's "user_START_HERE"
     * preference or is primary. An earlier primary transition therefore wins over a later
     * preferred one. For example, with states [A, B, C], where B is primary and C matches the
     * preference, the result is B. If nothing matches, the result is A. The list must not be
     * empty, or get(0) throws.
     */
    public static String getDefaultSubmitState(String username, List<String> submitTransitions, CrProcess process) {
		String startHere = null;
		try {
			Map<?, ?> prefs = LdapCacheService.getUserPreferences(username, true, false);
			startHere = (String)prefs.get("user_START_HERE");
		} catch (Exception e) {
			//Don't care.
		}
		
		String defaultState = submitTransitions.get(0);
		for (String state : submitTransitions) {
			Transition t = process.getTransitionForSubmit(state);
			if ((startHere != null && t.getName().equals(startHere)) || t.isPrimaryTransition()) {
				defaultState = state;
				break;
			}
		}
		return defaultState;
	}
    
    private void addCreationDialog(String contextDb, String contextRole, Transition transition, boolean isDefault) {
        String name = transition.getDescription();
        String uri = RestUrls.forSubmitDialog(contextDb, contextRole, transition.getName()).toString();
        Dialog d = new Dialog(name, uri);
        d.setHintWidth("720px");
        d.setHintHeight("650px");
        d.addResourceType(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#ChangeRequest"));
		if (isDefault) {
			d.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));
		}
        addCreationDialog(d);
    }

}
