/*
 * Loads one named browsable query for editing. After activating the caller from the token, it
 * checks three form fields, fetches the query set from LdapCacheService, and looks the name up in
 * it. It also gathers relation attribute definitions from the process, filters them and sorts them
 * by alias, and stores them with the browse relation filters before forwarding to
 * loadBrowsableQuery. Missing fields, an unavailable query set or an unknown name end on
 * blockMessage with an errorMessage attribute.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.UnknownBrowsableQueryException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Action class to load browsable query information. This will display the
 * browsable query information contained in the authentication server so that
 * simple edits can be made.
 */
public class BrowsableQueryLoaderAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		DynaActionForm f = (DynaActionForm) form;
		UserInfo user;

		// activate the user and check out a license in the process.
		try {
			String token = f.getString("token");
			user = ActionUtils.activateUser(token);
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e
					.getMessage());
		}

		request.setAttribute("user", new User(user));

		String queryName = f.getString("browsableQueryName");
		Boolean isAdminDef = (Boolean) f.get("isAdminDefined");
		Boolean asAdmin = (Boolean) f.get("asAdmin");
		Boolean isError = false;
		// Fields are checked in order and only the first missing one is reported; for example,
		// with queryName present and both flags null, only isAdminDefined is named.
		if (ActionUtils.isMissing(queryName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX",
					"browsableQueryName");
			isError = true;
		} else if (isAdminDef == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX",
					"isAdminDefined");
			isError = true;
		} else if (asAdmin == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX",
					"asAdmin");
			isError = true;
		}

		if (isError)
			return mapping.findForward(ActionUtils.BLOCK_MESSAGE);

		boolean defClass = false;
		// Both flags are known non-null after the checks above. The admin-defined set is requested
		// only when both are true; for example, isAdminDefined true and asAdmin false gives false.
		if (isAdminDef && asAdmin)
			defClass = true;

		// get the browsable query.
		BrowsableQueries bqs = LdapCacheService.getBrowsableQueries(user,
				defClass, true, true);
		
		// A null query set is turned into the same exception as an unknown name, so one catch
		// builds the error page for both.
		try {
			if (bqs != null) {
				request.setAttribute("browsableQuery",
						bqs.getBrowsableQuery(queryName));
			} else {
				String msg = PTUtility.getSystemData().getResourceString(
						"authServerUnavailable");
				throw new UnknownBrowsableQueryException(msg);
			}
		} catch (UnknownBrowsableQueryException e) {
			// The message is HTML-encoded before it is stored, as setErrorMessage does for its
			// arguments.
			request.setAttribute("errorMessage", StringUtils.encodeString(e
					.getMessage(),"HTML"));
			return mapping.findForward(ActionUtils.BLOCK_MESSAGE);
		}

		// set relation filters...
		List<AttributeDefinition> defs = ServiceLocator.processService()
				.getProcess().getAttributeDefs();
		List<AttributeDefinition> relationDefs = new ArrayList<AttributeDefinition>();
		// Keeps only CCM_RELATION definitions, skipping the name NONE (exact case) and
		// dynamic_attrs_orig (any case).
		for (AttributeDefinition def : defs) {
			if (!def.getWebType().equals("CCM_RELATION"))
				continue;
			if (def.getName().equals("NONE"))
				continue;
			if (def.getName().equalsIgnoreCase("dynamic_attrs_orig"))
				continue;
			relationDefs.add(def);
		}

		// Sorts ascending by alias, using the alias's own compareTo order.
		Collections.sort(relationDefs, new Comparator<AttributeDefinition>() {
			public int compare(AttributeDefinition arg0,
					AttributeDefinition arg1) {
				return arg0.getAlias().compareTo(arg1.getAlias());
			}
		});

		request.setAttribute("relationFilters", 
				PTUtility.getSystemData().getBrowseRelationFilters());
		request.setAttribute("relationAttributes", relationDefs);
		return ActionUtils.validateFoward("loadBrowsableQuery", mapping,
				request);
	}// end execute
}// end BrowsableQueryLoaderAction
