/*
 * Handles requests from input forms and queries by reading parameters through RequestParameters,
 * taking the action from ACTION_FLAG and running it. The only action handled is the remote problem
 * submit. Errors build up in a PTError, and its error code decides whether the submit output or a
 * remote error template is sent. TEMPLATE_FLAG picks the template for that error page. GET and
 * POST share the same path.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This Servlet is called by inputforms or queries.
 */

public class PTExternalAction extends PTactionBase {
   static final Logger log = Logger.getLogger(PTExternalAction.class);

   private static final long serialVersionUID = 7009746491246423912L;


   /**
    * Function: doGet method param request - the servlet request param response - the servlet
    * response
    */

   public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // initializeRequest must run before PerformAction. Any Throwable from either is logged and
      // turned into a PTFailed response.
      try {
         initializeRequest(req);
         PerformAction(req, resp);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("PTExternalAction");
         log.error("PTExternalAction: Throwable Exception: ", ex);
         super.sendResponse(resp, PTFailed("Fatal Rational Change servlet error"));
      }
   }


   /**
    * Function: doPost method param request - the servlet request param response - the servlet
    * response
    */

   public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      try {
         initializeRequest(req);
         PerformAction(req, resp);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("PTExternalAction");
         log.error("PTExternalAction: Throwable Exception: ", ex);
         super.sendResponse(resp, PTFailed("Fatal Rational Change servlet error"));
      }
   }


   public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
      PTUtility.printMemoryUsage("PTExternalAction");

      RequestParameters requestParams = null;
      try {
         // These flags go to getRequestParameters: an oversized content length is tolerated, but
         // POST errors and too many parameters are not. A limit of -1 is passed as the maximum
         // number of parameters.
         boolean ignoreContentLengthGreaterThanMaxAllowed = true;
         boolean ignorePostErrors = false;
         boolean ignoreParameterCountGreaterThanMaxAllowed = false;
         int maxNumParameters = -1;
         // Parameters are read through requestParams rather than request.getParameter()
         requestParams = getRequestParameters(request, response,
                 ignoreContentLengthGreaterThanMaxAllowed, ignorePostErrors,
                 ignoreParameterCountGreaterThanMaxAllowed, maxNumParameters);
      } catch (Exception e) {
         // No action or no parameters, we can't even forward this, the request is junk
         return;
      }

      String response_data = null;
      PTError error = new PTError();

      // Get the Name of the Java Action To Perform
      int iActionCode;
      String sActionFlag = "ACTION_FLAG";
      String sActionFlagValue = requestParams.getParameter(sActionFlag);
      String sTemplateFlag = "TEMPLATE_FLAG";
      String sTemplateFlagValue = requestParams.getParameter(sTemplateFlag);
      // With no ACTION_FLAG, the status error template with resource message java0228 is sent, and
      // no action runs.
      if (sActionFlagValue == null) {
         String no_action = PTUtility.getSystemData().getResourceString("java0228");

         super.sendResponse(response, LoadStatusErrorTemplate(no_action, sTemplateFlagValue, null, null, null, error, "false"));

         return;
      } else {
         // Maps the flag text to one of the PTUtility action ids that the switch below tests.
         iActionCode = PTUtility.getActionType(sActionFlagValue);
      }

      switch (iActionCode) {

         // Perform the methodlogy specific action
         case PTUtility.id_RemoteSubmitProblem:
            try {
               // RemoteSubmit records its own failures in error. When it throws, the exception
               // text goes only to the info log, and the user gets the generic java0228 message.
               response_data = RemoteSubmit(requestParams, error);
            } catch (Exception d_ex) {
               log.info("PTExternalAction: RemoteSubmit: " + d_ex.getMessage());
               error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
               error.setGeneralError();
            }
            break;

         // Unknown action
         default:
            // Any action id other than the remote submit is treated as a general error with the
            // java0228 message.
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
            error.setGeneralError();
            break;
      }

      // Check For Result and Output Form (if there is one)
      switch (error.getErrorCode()) {
         case PTError.NO_ERROR:
            // Even with no error, empty or null output from the action is sent as a failure page
            // rather than as a blank response.
            if (response_data == null || response_data.length() <= 0) {
               super.sendResponse(response, LoadRemoteErrorTemplate(
                       "Failed to Load the Template", sTemplateFlagValue, error));
            } else
               super.sendResponse(response, response_data);
            break;
         default:
            String error_message = null;
            // In debug mode the page shows every message collected in error; otherwise it shows
            // only the first.
            if (PTUtility.getDebug())
               error_message = error.getMessage();
            else
               error_message = error.getFirstMessage();

            super.sendResponse(response, LoadRemoteErrorTemplate(error_message, sTemplateFlagValue, error));
            break;
      }
   }

}
