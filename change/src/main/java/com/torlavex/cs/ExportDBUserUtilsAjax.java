package com.torlavex.cs;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserMigration;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

public class ExportDBUserUtilsAjax {
   /** Log4j logger. */
   static final Logger log = Logger.getLogger(ExportDBUserUtilsAjax.class);

   private static final String BASE_FORWARD_URL = "/WEB-INF/wsconfig/templates/pt/forms/admin_framework/";

   /**
    * Starts the export of the database users and renders the download page.
    *
    * @param user - User who is exporting users from db
    * @return The rendered page, or the status message if rendering fails.
    */
   public String exportDBUsers(UserMigration user) {
      // WebContextFactory.get() only yields a context inside a DWR-handled request.
      WebContext wctx = WebContextFactory.get();
      HttpServletRequest request = wctx.getHttpServletRequest();
      String msg = null;
      boolean status = false;
      try {
         msg = user.initiateUserExport(AjaxUtils.activateUser(user.getToken()));
         status = true;
      }
      catch (AjaxException e) {
         // Activation failure replaces the export result with a localized message, and status
         // stays false.
         msg = PTUtility.getSystemData().getResourceString("ActivateUserX", user.getUser());
      }
      catch (CcmApiException e) {
         msg = e.getMessage();
      }
      try {
         if (status) {
            request.setAttribute("usersStatus", true);
         }
         else {
            request.setAttribute("usersStatus", false);
         }
         request.setAttribute("message", msg);
         // The JSP is rendered to a string. If rendering fails, the bare message is returned
         // instead.
         return wctx.forwardToString(BASE_FORWARD_URL + "downloadDBUsers.jsp");
      }
      catch (Exception e) {
         log.error(e.getMessage());
      }
      return msg;
   }
}
