/*
 * Prepares the OAuth management page. After activating the token, it places into request
 * attributes the approved and provisional consumers from the OAuth consumer service, the user, and
 * two root services URLs, then resolves the success forward. An invalid token yields the
 * invalid-token page and a licensing failure the system failure page, with no attributes set.
 */
package com.torlavex.cs.actions;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.oauth.OAuthConsumerService;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ManageoAuthAction.java,7:java:W#1 %")
public class ManageoAuthAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, @SuppressWarnings("unused") HttpServletResponse response) {

		User user;
		try {
			String token = request.getParameter("token");
			user = new User(ActionUtils.activateUser(token));
		} catch (CcmApiException caex) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		OAuthConsumerService consumerService = ServiceLocator.oAuthConsumerService();

		request.setAttribute("consumers", consumerService.getApprovedConsumers());
		request.setAttribute("provisionalConsumers", consumerService.getProvisionalConsumers());
		request.setAttribute("user", user);

		// Both the standard and the flat root services URLs are converted with toString, so the
		// view receives plain strings rather than the objects RestUrls returns.
		String rootServicesUrl = RestUrls.forRootServices().toString();
		request.setAttribute("rootServicesUrl", rootServicesUrl);
		String flatRootServicesUrl = RestUrls.forFlatRootServices().toString();
		request.setAttribute("flatRootServicesUrl", flatRootServicesUrl);

		return ActionUtils.validateFoward("success", mapping, request);
	}

}
