/*
 * Entry point for starting a migrate from any server. A central server forwards internally to
 * "/migrate.do". Any other server first checks that the central server's release level is high
 * enough, then redirects the browser to the central "migrate.do" with the request's parameters.
 * Failures become an "errorMessage" attribute and the "generalFailure" forward. Connection
 * failures get a message naming the central server when cluster info is available.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("@(#) %full_filespec: MigrateRedirectAction.java,6:java:W#1 %")
public class MigrateRedirectAction extends Action {

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      if (ServiceLocator.getServerTypeService().isCentralServer()) {
        // Returns null because the dispatcher has already written the response.
        request.getRequestDispatcher("/migrate.do").forward(request, response);
        return null;
      }

      ensureCentralIsNewEnough();

      // forward to central
      response.sendRedirect(buildCentralUrl(request));
      return null;
    }
    catch (Exception e) {
      // Searches the whole cause chain, so a ConnectException wrapped inside another exception
      // still gets the central-server message.
      if (isConnectException(e) && PTUtility.getSystemData().getClusterInfo() != null) {
        String msg = PTUtility.getStringProvider().getResourceString("failedToContactCentralServerX",
            PTUtility.getSystemData().getClusterInfo().getCentralServerName());
        request.setAttribute("errorMessage", msg);
      }
      else
        request.setAttribute("errorMessage", e.getMessage());

      return mapping.findForward("generalFailure");
    }
  }

  private static void ensureCentralIsNewEnough() {
    // A release level below 150 raises a ChangeRuntimeException whose resource-string message is
    // then shown through the catch in execute.
    if (ServiceLocator.centralServerFactory().connectToDefault().getReleaseLevel() < 150)
      throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("centralServerLessThan51-02"));
  }

  private static boolean isConnectException(Throwable ex) {
    while (ex != null) {
      if (ex instanceof RuntimeConnectException || ex instanceof ConnectException)
        return true;
      else
        ex = ex.getCause();
    }
    return false;
  }

  private String buildCentralUrl(HttpServletRequest request) throws UnsupportedEncodingException {
    String firstCentralServerUrl = RemoteServerConfiguration.getInstance().getFirstCentralServerUrl();
    StringBuilder sb = new StringBuilder(128);
    sb.append(firstCentralServerUrl);
    sb.append(firstCentralServerUrl.endsWith("/") ? "migrate.do?" : "/migrate.do?");
    for (Object name : Collections.list(request.getParameterNames())) {
      if (name.equals("token"))
        continue;
      sb.append(name).append("=").append(URLEncoder.encode(request.getParameter((String) name).toString(), "UTF-8")).append("&");
    }

    String token = request.getParameter("token");
    if (token != null)
      sb.append("token").append("=").append(token);
    return sb.toString();
  }
}
