/*
 * Shows and saves the UI preview template through a Struts action. Every request first activates a
 * database admin session and stores the resulting user in the request. A request that is not a
 * POST then gets the process-loaded flag and the current template, and is forwarded to "success".
 * A POST builds a new template from the request parameters, saves it and redirects back to the
 * page. Any exception on either path, including one during activation, goes to the system failure
 * forward with the exception message.
 */
package com.torlavex.cs.rest;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: CustomizeUiPreviewAction.java,4:java:W#1 %")
public class CustomizeUiPreviewAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			UserInfo activated = ActionUtils
					.activateUser(new ChangeApi(new PTError())
							.activateDatabaseAdmin("\\\\ccmserver.example\\ccmdb\\central72"));
			request.setAttribute("user", new User(activated));
			// Any method other than POST is treated as a request to display the page.
			if (!request.getMethod().equals("POST")) {
				request.setAttribute("processLoaded", ServiceLocator
						.processService().isProcessLoaded());
				request.setAttribute("preview", ServiceLocator
						.uiPreviewService().getPreviewTemplate());
				return mapping.findForward("success");
			}
			try {
				return doSave(request, response);
			} catch (Exception e) {
				return ActionUtils.getSystemFailureForward(mapping, request, e
						.getMessage());
			}
		} catch (Exception e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e
					.getMessage());
		}
	}

	/**
	 * Maps both a missing parameter and an empty one to null, so the two are stored the same way.
	 * A non-String argument that is not null fails the cast with ClassCastException.
	 */
	private static String normal(Object s) {
		String x = (String) s;
		if (s == null)
			return null;
		else
			return x.isEmpty() ? null : x;
	}

	private ActionForward doSave(HttpServletRequest request,
			HttpServletResponse response) throws IOException, CcmApiException {
		String o = normal(request.getParameter("topRightOne"));
		String t = normal(request.getParameter("topRightTwo"));
		String s = normal(request.getParameter("synopsis"));
		{
			// A malformed moreAttributes value raises an exception here, which execute turns into
			// the failure forward.
			JSONArray ja = JSONArray.parse(request
					.getParameter("moreAttributes"));
			String d = normal(request.getParameter("description"));

			// The two top-right values go in as a two-element list in that order, and any nulls
			// are kept.
			UiPreviewTemplate values = new UiPreviewTemplate(Arrays.asList(o,
					t), s, ja, d);

			ServiceLocator.uiPreviewService().savePreviewTemplate(values);

		}
		{
			// Returning null after sendRedirect tells Struts that the response has already been
			// handled and no forward is needed.
			response.sendRedirect("customize_ui_preview.do");
			return null;
		}
	}
}
