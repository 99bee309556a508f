/*
 * Struts action that renders a change-request preview. It resolves the user, the preview style and
 * the problem number from the request. It then asks UiPreviewService for the preview and puts the
 * preview and the user into request attributes before forwarding to "success".
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: UiPreviewAction.java,6:java:W#1 %")
public class UiPreviewAction extends Action {
  public UiPreviewAction() {
  }

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Marked no-cache so the browser refetches the preview each time instead of showing stale
    // attribute values.
    response.addHeader("Cache-Control", "no-cache");

    // A user already placed on the request is reused. Otherwise the "token" parameter is used to
    // activate one, and an activation or licensing failure forwards to the system-failure page
    // with the error message.
    UserInfo userInfo = (UserInfo) request.getAttribute("userInfo");
    if (userInfo == null) {
      try {
        userInfo = ActionUtils.activateUser(request.getParameter("token"));
      } catch (CcmApiException | LicensingException e) {
        return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
      }
    }

    CrProcess process = ServiceLocator.processService().getProcess();
    UiPreview.Style theStyle;
    String thestyle = request.getParameter("hover");

    // Only the exact value "large" selects LARGE; an absent value or any other value gives SMALL.
    if ("large".equals(thestyle))
      theStyle = UiPreview.Style.LARGE;
    else
      theStyle = UiPreview.Style.SMALL;

    // The request parameter takes precedence over a request attribute of the same name; when
    // neither is present, null is passed on to the service.
    String problemNumber = request.getParameter("problem_number");
    if (problemNumber == null)
      problemNumber = (String) request.getAttribute("problem_number");

    request.setAttribute("preview", ServiceLocator.uiPreviewService()
        .getPreview(userInfo, problemNumber, process, theStyle));

    request.setAttribute("user", new User(userInfo));

    return mapping.findForward("success");
  }
}
