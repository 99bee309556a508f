/*
 * Struts dispatch actions that build the server topology pages. Both handlers activate the user
 * from the form's token, take formName from the raw request parameter, and forward to that page.
 * executeCentralServerAction gives each remote server a label-sorted copy of its database list and
 * exposes the central server name when cluster info exists. executeRemoteServerAction exposes this
 * server's registration state: its name, the first central URL, the central-to-real URL map, and
 * two flags derived from that configuration.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * Action class for the Enterprise Administrator category for the key/value
 * panel.
 */


public class CentralServerAction extends DispatchAction {
	/**
	 * Records the message of any token activation or licensing failure before the error forward is
	 * returned.
	 */
	private final Logger logger = 
		Logger.getLogger(CentralServerAction.class);

	/**
	 * This is called from the struts framework.
	 * 
	 * @param mapping 	 The ActionMapping used to select this instance.
	 * @param form		 The optional ActionForm bean for this request.
	 * @param request    The HTTP Request we are processing.
	 * @param response   The HTTP Response we are processing.
	 */
	public ActionForward executeCentralServerAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		
		DynaActionForm f = (DynaActionForm)form;
		String token = f.getString("token");
        // Unlike the token, formName is read from the request parameters rather than from the
        // DynaActionForm.
        String formName = request.getParameter("formName");
		UserInfo userInfo = null;
		User user = null;

		try {
			userInfo = ActionUtils.activateUser(token);
			user = new User(userInfo);
        }
		catch (CcmApiException cae) {
			logger.error(cae.getMessage());
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			logger.error(le.getMessage());
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
        }
		
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}

		// Each RemoteServer in this list is updated in place through setDatabases. The same list
		// object is then placed on the request, so the page sees the attached database lists.
		List remoteServerList = ServiceLocator.remoteServers().getRemoteServers();
		for(Iterator iter = remoteServerList.iterator(); iter.hasNext(); )
		{
			RemoteServer server = (RemoteServer)iter.next();
			List databases = ServiceLocator.databaseInfoProvider()
					.getRemoteServerDatabaseList(server.getUrl());
			// Sorting a new ArrayList leaves the order of the provider's own list unchanged.
			List dbList = new ArrayList(databases);
			Collections.sort(dbList, new Comparator<DatabaseEntry>() {
				public int compare(DatabaseEntry db1,
						DatabaseEntry db2) {
					// Labels compare with String.compareTo, which is case-sensitive. For example,
					// "Beta" sorts before "alpha" because uppercase letters order first.
					return db1.getLabel().compareTo(db2.getLabel());
				}	
			});
			server.setDatabases(dbList);
		}
		
		request.setAttribute("user", user);
		request.setAttribute("remoteServerList", remoteServerList);
		// When there is no cluster info, no centralServerName attribute is set at all. The
		// remote-server handler sets an empty string in that case instead.
		if (PTUtility.getSystemData().getClusterInfo() != null) {
			request.setAttribute("centralServerName", 
					PTUtility.getSystemData().getClusterInfo().getCentralServerName());
		}
		return ActionUtils.validateFoward(formName, mapping, request);
	}
	
	public ActionForward executeRemoteServerAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		
		DynaActionForm f = (DynaActionForm)form;
		String token = f.getString("token");
        String formName = request.getParameter("formName");
		UserInfo userInfo = null;

		try {
			userInfo = ActionUtils.activateUser(token);
			User user = new User(userInfo);
			request.setAttribute("user", user);
        }
		catch (CcmApiException cae) {
			logger.error(cae.getMessage());
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException le) {
			logger.error(le.getMessage());
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
        }
		
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}

		RemoteServerConfiguration remoteInfo = 
			RemoteServerConfiguration.getInstance();
		
		request.setAttribute("centralServerName", 
				(PTUtility.getSystemData().getClusterInfo() != null
				? PTUtility.getSystemData().getClusterInfo().getCentralServerName()
				: ""));
        request.setAttribute("remoteServerName", remoteInfo.getServerName());
        request.setAttribute("centralServerUrl", remoteInfo.getFirstCentralServerUrl());
        	
        // The map's values are treated as lists of real URLs, one list for each central URL key.
        Map centralServers = remoteInfo.getAllCentralUrlsToRealUrls();
        // Unregistering is disallowed once any central URL maps to a non-empty list. For example,
        // {A: [], B: [x]} gives true, while an empty map or one holding only empty lists gives
        // false.
        boolean disallowUnregister = false;
        for (Iterator iter = centralServers.values().iterator(); iter.hasNext(); ) {
        	List l = (List)iter.next();
        	if (l.size() > 0) {
        		disallowUnregister = true;
        		break;
        	}
        }
		request.setAttribute("centralServers", centralServers);
		request.setAttribute("disallowUnregister", disallowUnregister);

		boolean isRegistered = false;
		// The server counts as registered exactly when the remote server configuration reports
		// itself as not empty.
		if (!remoteInfo.isEmpty()) {
			isRegistered = true;
		}
		request.setAttribute("isRegistered", isRegistered);

		return ActionUtils.validateFoward(formName, mapping, request);
	}
}
