/*
 * Serves the migrate page on a central server by placing progress, the remote server URL, the
 * token, email, selected database and database list into request attributes, then forwarding to
 * "success". Any exception inside the try block becomes an "errorMessage" attribute and the
 * "generalFailure" forward. getCentralUser turns the request token into an Admin user. If the
 * token is invalid and a remote server was found, it falls back to that server's admin user.
 * findRemoteServer resolves "remote_server_url" by trying three lookups in a fixed order.
 */
package com.torlavex.cs.migrate;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("@(#) %full_filespec: MigrateAction.java,21:java:W#1 %")
public class MigrateAction extends Action {
  private static final Logger log = Logger.getLogger(MigrateAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    // This check is outside the try block, so a non-central server gets the exception rather than
    // the "generalFailure" forward.
    if (!ServiceLocator.getServerTypeService().isCentralServer())
      throw new IllegalStateException("A migrate can only occur on a central server.");

    try {
      String token = request.getParameter("token");

      // The "progress" attribute is set only when checkProgress returns a progress record.
      MigrateProgress progress = ServiceLocator.migrateService().checkProgress();
      if (progress != null)
        request.setAttribute("progress", progress);

      RemoteServer remoteServer = findRemoteServer(request);
      if (remoteServer != null)
        request.setAttribute("remoteServerUrl", remoteServer.getUrl());

      // The token attribute comes from the resolved user, which may not be the request token when
      // the fallback activated a user.
      UserInfo user = getCentralUser(token, remoteServer);
      request.setAttribute("token", user.getToken());

      String email = UserPreferenceMgr.getUserProfileValue(user, "user_email", "user@example.com", true);
      request.setAttribute("email", email);

      String selectedDatabase = request.getParameter("migrate_database");
      // Set only when the parameter is present and, after trimming, differs from the central CR
      // database. For example, "central " is omitted when the central database is "central"; a
      // value that is kept is stored untrimmed.
      if (selectedDatabase != null && !PTUtility.getSystemData().getCentralCrDatabase().equals(selectedDatabase.trim()))
        request.setAttribute("selectedDatabase", selectedDatabase);

      // A parse failure here is caught below and reported as "generalFailure".
      JSONArray databases = JSONArray.parse(request.getParameter("migrate_databases"));
      request.setAttribute("databases", databases);

      return mapping.findForward("success");
    }
    catch (Exception e) {
      request.setAttribute("errorMessage", e.getMessage());
      return mapping.findForward("generalFailure");
    }
  }

  /**
   * Throws CcmApiException for a valid token whose user is not an Admin. An InvalidTokenException
   * is rethrown unless a remote server is known.
   */
  private UserInfo getCentralUser(String token, RemoteServer remoteServer) throws CcmApiException {
    CcmApi ccmApi = new CcmApi();

    try {
      UserInfo activeUser = ccmApi.getUserInfo(token);

      // check for Admin role to migrate
      if (!"Admin".equals(activeUser.getRole()))
        throw new CcmApiException(PTUtility.getStringProvider().getResourceString("onlyAdminsCanMigrate"));

      return activeUser;
    }
    catch (InvalidTokenException ex) {
      if (remoteServer == null)
        throw ex;

      // Asks the remote server which admin user owns the token, then activates that user on the
      // central CR database with the "Admin" role. This path does not repeat the role check made
      // above.
      String adminUser = ServiceLocator.remoteServerFactory().connectTo(remoteServer.getUrl()).getAdminUsernameForToken(token);
      return ccmApi.getActiveUserInfo(ccmApi.activateUser(adminUser, PTUtility.getSystemData().getCentralCrDatabase(), null, "Admin"));
    }
  }

  /**
   * Returns null when no URL is given. Lookup order: the URL as given, then the URL rebuilt with
   * the client's address, then each configured server's reported base URL. Each match is checked
   * with RemoteExporter.ensureCompatibility before it is returned.
   */
  private RemoteServer findRemoteServer(HttpServletRequest request) {
    String remoteServerUrl = request.getParameter("remote_server_url");
    if (PTUtility.isNullOrEmpty(remoteServerUrl))
      return null;

    RemoteServers remoteServers = ServiceLocator.remoteServers();

    RemoteServer result = null;
    // A ChangeRuntimeException from the lookup is treated as not found, so the next lookup runs.
    try {
      result = remoteServers.getRemoteServer(remoteServerUrl);
    }
    catch (ChangeRuntimeException ex) {
    }

    if (result != null) {
      RemoteExporter.ensureCompatibility(result);
      return result;
    }

    try {
      // Retries with the URL rebuilt by constructExternalUrl using the requesting client's
      // address.
      result = remoteServers.getRemoteServer(ServiceUtils.constructExternalUrl(remoteServerUrl, request.getRemoteAddr()));
      if (result != null) {
        RemoteExporter.ensureCompatibility(result);
        return result;
      }
    }
    catch (ChangeRuntimeException ex) {
    }

    // Connects to every configured server; one that cannot be reached is logged and skipped
    // instead of aborting the search.
    for (RemoteServer remote : remoteServers.getRemoteServers()) {
      String baseUrl;
      try {
        baseUrl = ServiceLocator.remoteServerFactory().connectTo(remote.getUrl()).getBaseUrl();
      }
      catch (RuntimeException ex) {
        log.warn("Unable to check for URL compatibility between " + remoteServerUrl + " and the remote server at " + remote.getUrl() + ". " + ex.getMessage());
        continue;
      }

      // Requires an exact string match with the reported base URL.
      if (remoteServerUrl.equals(baseUrl)) {
        RemoteExporter.ensureCompatibility(remote);
        return remote;
      }
    }

    // Reached only when none of the three lookups matched.
    throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("unknownRemoteUrlX", remoteServerUrl));
  }
}
