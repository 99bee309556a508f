/*
 * Installs, uninstalls and deletes web server packages, sets the package and template root
 * directories, and shows the install log. It chooses among these from the ACTION_FLAG request
 * parameter, and every action needs a token and a role. The PackageInstaller error and info logs
 * are cleared at the start of each request. Checks and the installer thread write messages into
 * them, and getPackageResponseForm or returnMessage turns them into the returned page. An install
 * or uninstall runs in a PackageInstallerThread. While it runs, the servlet streams an HTML
 * comment to the client, then writes the final form and sets a Content-Length that covers both.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Main Action Servlet for Web Server Installs and Updates
 *
 */
public class WsUpdate extends ServletBase {
   static final Logger log = Logger.getLogger(WsUpdate.class);

   private static final long serialVersionUID = 1L;

   /**
    * Function: doGet method param request - the servlet request param response - the servlet
    * response
    */

   public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
         IOException {
      // initializeRequest must come first. A Throwable from either call is logged and answered
      // with PTFailed.
      try {
         super.initializeRequest(req);
         PerformAction(req, resp);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("WsUpdate");
         log.error("WsUpdate: Throwable Exception: ", ex);
         super.sendResponse(resp, PTFailed("Fatal Rational Change Servlet Error"));
      }
   }


   /**
    * Function: doPost method param request - the servlet request param response - the servlet
    * response
    */

   public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      try {
         super.initializeRequest(req);
         PerformAction(req, resp);
      } catch (Throwable ex) {
         PTUtility.printMemoryUsage("WsUpdate");
         log.error("WsUpdate: Throwable Exception: ", ex);
         super.sendResponse(resp, PTFailed("Fatal Rational Change Servlet Error"));
      }
   }


   public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
      RequestParameters requestParams = null;
      try {
         // Unlike PTExternalAction, an oversized content length is not tolerated here. If
         // getRequestParameters throws, the method returns without writing anything.
         boolean ignoreContentLengthGreaterThanMaxAllowed = false;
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
      performAction(requestParams, response);
   }


   /** The action's work, once RequestParameters has checked the token and the licence. */
   private void performAction(RequestParameters requestParams, HttpServletResponse response) throws IOException {
      // Retrieve and Process the User's Request and Return an operation response form
      String response_form = null;

      String sActionFlag = "ACTION_FLAG";
      String action = requestParams.getParameter(sActionFlag);
      String token = requestParams.getParameter("token");
      String role = requestParams.getParameter("role");
      // Counts the keep-alive bytes written before the final form so that Content-Length can
      // include them.
      int nextMessageSize = 0;

      //Configure the output stream
      setNoCacheHeaders(response);
      // Headers and content type are set, and the output stream is taken, before any check. Both
      // the early sendResponse paths and the final direct write come after this.
      response.setContentType(PTUtility.getContentType());
      ServletOutputStream out = response.getOutputStream();
      // The PackageInstaller logs are cleared through class-level calls, so messages from earlier
      // requests don't appear in this one's form.
      PackageInstaller.setErrorLog("");
      PackageInstaller.setInfoLog("");

      //Get the Token
      if (token == null || token.length() == 0) {
         PackageInstaller.PrintError("Must have a Token to modify packages");
         response_form = PackageInstaller.returnMessage();

         super.sendResponse(response, response_form);
         return;
      }

      //Get the Role
      if (role == null || role.length() == 0) {
         PackageInstaller.PrintError("Must have a Role to modify packages");
         response_form = PackageInstaller.returnMessage();

         super.sendResponse(response, response_form);
         return;
      }

      // Evaluate the Action and Take the Requested Action
      int iActionCode = getControlType(action);

      switch (iActionCode) {

         case 2:    // Load the Package Install Form
            {
               response_form = LoadPackageForm(token, role);
               break;
            }

         case 10:  // Remove the package files
            {
               boolean delete_status = false;

               String packageDirectory = requestParams
                       .getParameter("PACKAGE_DIRECTORY");
               String packageName = requestParams
                       .getParameter("PACKAGE_NAME");

               if (packageDirectory == null) {
                  response_form = LoadStatusErrorTemplate(
                          "PACKAGE_DIRECTORY is required to remove a package.",
                          "KeepButtonbarBlockStatus", role, token, new PTError());
               } else if (packageName == null) {
                  response_form = LoadStatusErrorTemplate(
                          "PACKAGE_NAME is required to remove a package.",
                          "KeepButtonbarBlockStatus", role, token, new PTError());
               } else {
                  // A directory ending in two separators loses one: with "/", "/opt/pk//" becomes
                  // "/opt/pk/". The next check adds a separator if none is at the end.
                  if (packageDirectory.endsWith(PTUtility.File_Separator + PTUtility.File_Separator))
                     packageDirectory = packageDirectory.substring(0, packageDirectory.length() - 1);
                  if (!packageDirectory.endsWith(PTUtility.File_Separator))
                     packageDirectory += PTUtility.File_Separator;

                  //Multiple package names were sent
                  String[] packageNames = PTUtility.parseValuesMultiDelim(packageName,
                          "|");

                  // Attempt to delete each requested package
                  delete_status = packageNames.length > 0;
                  for (int p = 0; p < packageNames.length; p++) {
                     // Any name with a "." or ".." segment is skipped and makes the whole request
                     // fail. The other names are still processed.
                     if (hasRelativeSegment(packageNames[p])) {
                        delete_status = false;
                        continue;
                     }
                     try {
                        String fullPath = packageDirectory + packageNames[p];
                        // deleteFiles is evaluated before the accumulated flag, so every later
                        // package is still deleted after an earlier failure. The flag stays false
                        // from the first failure on.
                        delete_status = PTUtility.deleteFiles(new File(fullPath)) && delete_status;
                     } catch (Exception e) {
                        delete_status = false;
                        log.info("Unable to delete package: " + packageDirectory + packageNames[p] + " : " + e.getMessage());
                        log.error(e);
                     }
                  }

                  if (delete_status)
                     response_form = LoadPackageForm(token, role);
                  else {
                     // The message shows the whole parameter as sent, still joined with "|".
                     String message = "Failed to remove package " + packageName;
                     response_form = LoadStatusErrorTemplate(message,
                             "KeepButtonbarBlockStatus", role, token, new PTError());
                  }

               }
               break;
            }

         case 6:  // Change the RootPackageDirectory
            {
               String packageDir = requestParams
                       .getParameter("PACKAGE_DIRECTORY");

               // The literal "NO_ACTION" is treated the same as an empty value.
               if ((packageDir == null) || ((packageDir.length() <= 0)) || (packageDir.compareTo("NO_ACTION") == 0)) {
                  PackageInstaller.PrintError("Supply a Package Directory");
                  response_form = PackageInstaller.returnMessage();
               } else {
                  // Adds a separator when the last character differs from it: with "/",
                  // "/data/pkgs" becomes "/data/pkgs/". The length check above ensures the string
                  // is not empty here.
                  if (packageDir.substring(packageDir.length() - 1, packageDir.length()).compareTo(
                          PTUtility.File_Separator) != 0)
                     packageDir += PTUtility.File_Separator;

                  // Goes through a synchronized method, so two concurrent calls on this servlet
                  // set the root directory one at a time.
                  setPackagesRootDir(packageDir);

                  PackageInstaller.PrintError("Set the Package Directory");
                  response_form = LoadPackageForm(token, role);
               }
               break;
            }

         case 9:  // Change the Template Directory
            {
               String templateDir = requestParams
                       .getParameter("PACKAGE_DIRECTORY");

               if ((templateDir == null) || ((templateDir.length() <= 0)) || (templateDir.compareTo("NO_ACTION") == 0)) {
                  PackageInstaller.PrintError("Supply a Template Directory");
                  response_form = PackageInstaller.returnMessage();
               } else {
                  // Same trailing-separator rule as the package directory, using the same
                  // PACKAGE_DIRECTORY parameter name.
                  if (templateDir.substring(templateDir.length() - 1, templateDir.length()).compareTo(
                          PTUtility.File_Separator) != 0)
                     templateDir += PTUtility.File_Separator;

                  setTemplatesRootDir(templateDir);

                  PackageInstaller.PrintError("Set the Template Directory");
                  response_form = LoadPackageForm(token, role);
               }

               break;
            }

         case 7: // View the Install Log in a separate browser window
            {
               String packageName = requestParams
                       .getParameter("PACKAGE_NAME");
               String packageDir = requestParams
                       .getParameter("BACKUP_DIRECTORY");

               StringBuilder sb = new StringBuilder("");

               sb.append("<HTML>");

               sb.append("<HEAD> <link rel=\"shortcut icon\" type=\"image/ico\" href=\""
                       + PTUtility.getImages() + "RationalChange.ico\" >");

               sb.append(PTUtility.getMetaDataContentType());

               sb.append("<TITLE>");
               sb.append(PTUtility.getSystemData().getResourceString("productName"));
               sb.append("</TITLE>");

               sb.append("<SCRIPT LANGUAGE=\"JavaScript1.1\">");
               sb.append("window.focus();");
               sb.append("</SCRIPT>");

               sb.append("</HEAD>");

               sb.append("<BODY BGCOLOR=gray>");
               sb.append("<FORM NAME=viewlog ONSUBMIT=\"return(false);\">");
               sb.append("<CENTER>");
               sb.append("<TEXTAREA NAME=logfile ROWS=40 COLS=100 WRAP=virtual>");

               // The log path is the backup directory from PackageInstaller for this package name
               // and BACKUP_DIRECTORY, with "install.log" appended.
               String logFile = PackageInstaller.getBackupDir(packageName, packageDir) + "install.log";
               String buffer = PackageInstaller.ReadFile(logFile, false);

               // The log text goes into the textarea exactly as read, with no escaping.
               sb.append(buffer);

               sb.append("</TEXTAREA>");
               sb.append("</CENTER>");
               sb.append("</FORM>");
               sb.append("</BODY>");
               sb.append("</HTML>");

               response_form = sb.toString();

               break;
            }

         case 3:  // Install the Package Files
         case 4: // Uninstall the Package Files
            {
               try {
                  String packageName = requestParams
                          .getParameter("PACKAGE_NAME");

                  // An empty or "NO_ACTION" name throws here. The catch below records the message,
                  // and the finally block still builds a response form.
                  if ((packageName == null) || (packageName.length() == 0) || (packageName.equals("NO_ACTION")))
                     throw (new Exception("A package name is required"));

                  PackageInstallerThread installThread;

                  // An install clears the status log and passes only the name and token. An
                  // uninstall also passes BACKUP_DIRECTORY and ROLE_LIST, plus false.
                  if (iActionCode == 3) {
                     PackageInstaller.setStatusLog("");
                     installThread = new PackageInstallerThread(packageName, token);
                  } else {
                     // Uninstall the Package
                     String roleList = requestParams
                             .getParameter("ROLE_LIST");

                     String packageDir = requestParams
                             .getParameter("BACKUP_DIRECTORY");

                     installThread = new PackageInstallerThread(packageName, packageDir, roleList, token, false);
                  }

                  installThread.start();

                  // Keep the connection alive with a comment while the installer runs
                  byte[] buffer = "<!-- ".getBytes("UTF-8");
                  byte[] bufferEnd = " -->".getBytes("UTF-8");
                  byte[] endline = ".".getBytes("UTF-8");
                  out.write(buffer);
                  nextMessageSize = nextMessageSize + buffer.length;
                  int j = 0;

                  // Polls once a second. j counts up to 201, and on the next pass a "." is written
                  // and flushed, so a dot goes out about every 202 seconds of install time.
                  while (installThread.isAlive()) {
                     Thread.sleep(1000);
                     if (j > 200) {
                        out.write(endline);
                        out.flush();
                        nextMessageSize = nextMessageSize + endline.length;
                        j = 0;
                     } else {
                        j++;
                     }
                  }

                  out.write(bufferEnd);
                  nextMessageSize = nextMessageSize + bufferEnd.length;
               } catch (CcmApiException api_ex) {
                  // A CcmApiException from the installer is reported only as an invalid user. Any
                  // other exception, including an interrupted sleep, reports its own message.
                  PackageInstaller.PrintError("Invalid user");
               } catch (Exception ex) {
                  PackageInstaller.PrintError(ex.getMessage());
               } finally {
                  boolean success = true;

                  // The flag chooses install or uninstall wording in getPackageResponseForm: true
                  // for action 3, false for 4. It does not reflect whether the work succeeded.
                  if (iActionCode != 3)
                     success = false;

                  response_form = getPackageResponseForm(success, role, token);
               }

               break;
            }

         case -1:
         default:
            PackageInstaller.PrintError("Invalid Action for Servlet: WsUpdate");
            response_form = PackageInstaller.returnMessage();
            break;
      }

      // Send the Update Screen
      if ((response_form == null) || (response_form.length() == 0)) {
         PackageInstaller.PrintError("Failed to build a return form");
         response_form = PackageInstaller.returnMessage();
      }

      byte[] buffer = response_form.getBytes("UTF-8");
      // The length covers the form bytes plus any comment bytes already written, since both go out
      // in the same body.
      response.setContentLength(buffer.length + nextMessageSize);

      out.write(buffer);
      out.close();
   }


   private static boolean hasRelativeSegment(String path) {
      // Splits on both "/" and "\" and trims each segment. For example, "a/ .. /b" gives the
      // segments "a", " .. " and "b", and the second trims to "..", so the method returns true.
      for (String segment : path.split("[/\\\\]")) {
         if (segment.trim().equals(".") || segment.trim().equals(".."))
            return true;
      }
      return false;
   }


   private synchronized void setPackagesRootDir(String inPkgDir) {
      PackageInstaller.setPackagesRootDir(inPkgDir);
   }


   private synchronized void setTemplatesRootDir(String inPkgDir) {
      PackageInstaller.setTemplatesRootDir(inPkgDir);
   }


   /**
    * Function: LoadPackageForm
    * <p>
    * Load the Client Installer Form
    * <p>
    * param token - user token
    * <p>
    * param role - role to use
    *
    * @return formResponse - the formResponse
    */
   private String LoadPackageForm(String token, String role) {
      Hashtable hash = new Hashtable();
      String user = "";
      try {
         // Finds the user name for the token. On failure, the message goes into the
         // PackageInstaller error log and null is returned for the caller to handle.
         user = (new CcmApi()).GetActiveUserInfo(token).getUser();
      } catch (CcmApiException ex5) {
         PackageInstaller.PrintError("LoadPackageForm Exception: " + ex5.getMessage());
         return null;
      }

      hash.put("role", role);
      hash.put("token", token);
      hash.put("user", user);

      return (loadTemplate(hash, "admin_framework/admin_package_install.html"));
   }


   /**
    * Function: LoadStatusErrorTemplate
    * <p>
    * Load the Status Bar Page
    * <p>
    * param msg - error message
    * <p>
    * param templateFlag - template flag
    * <p>
    * param role - role to use
    * <p>
    * param token - user token
    * <p>
    * param error - the error object
    *
    * @return formResponse - the formResponse
    */
   private String LoadStatusErrorTemplate(String msg, String templateFlag, String role, String token, PTError error) {
      String user = "";
      Hashtable hash = new Hashtable();
      // The timestamp is the time the configuration data was loaded, and the template receives it
      // as "timestamp".
      String s_timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
      // retrieve user from token
      try {
         user = (new CcmApi()).GetActiveUserInfo(token).getUser();
      } catch (CcmApiException ex5) {
         log.info("LoadStatusErrorTemplate Exception: " + ex5.getMessage());
         // If the token does not resolve to a user, a fixed resource string is returned in place
         // of a template.
         return PTUtility.getSystemData().getResourceString("java0226");
      }

      hash.put("ERROR_STATE", msg);
      hash.put("role", role);
      hash.put("token", token);
      hash.put("timestamp", s_timestamp);
      hash.put("user", user);
      // Marks the page as a failed action. The success variant below does not set this key.
      hash.put("ACTION_STATUS_VALUE", "false");

      // Clears the error object the caller passed in, so reusing it after this call starts from no
      // error.
      error.ClearError();

      // A null flag falls back to the "LineStatus" template. The template file depends on the flag
      // and on the role.
      if (templateFlag == null)
         return (loadTemplate(hash, PTUtility.getSystemData().getTemplateFile("LineStatus", role)));
      else
         return (loadTemplate(hash, PTUtility.getSystemData().getTemplateFile(templateFlag, role)));
   }


   /**
    * Function: LoadStatusSuccessTemplate
    * <p>
    * Load the Status Bar
    * <p>
    * param msg - error state message
    * <p>
    * param templateFlag - templateFlag
    * <p>
    * param role - role to use
    * <p>
    * param token - user token
    *
    * @return formResponse - the formResponse
    */
   private String LoadStatusSuccessTemplate(String msg, String templateFlag, String role, String token) {
      String user = "";
      Hashtable hash = new Hashtable();
      // Same user lookup and fallback as LoadStatusErrorTemplate, but the error object is left
      // alone and ACTION_STATUS_VALUE is not set.
      String s_timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
      // retrieve user from token
      try {
         user = (new CcmApi()).GetActiveUserInfo(token).getUser();
      } catch (CcmApiException ex5) {
         log.info("LoadStatusSuccessTemplate Exception: " + ex5.getMessage());
         return PTUtility.getSystemData().getResourceString("java0226");
      }

      hash.put("ERROR_STATE", msg);
      hash.put("role", role);
      hash.put("token", token);
      hash.put("timestamp", s_timestamp);
      hash.put("user", user);

      if (templateFlag == null)
         return (loadTemplate(hash, PTUtility.getSystemData().getTemplateFile("LineStatus", role)));
      else
         return (loadTemplate(hash, PTUtility.getSystemData().getTemplateFile(templateFlag, role)));
   }


   private int getControlType(String type) {
      // Maps ACTION_FLAG text to the case numbers in the dispatch switch. Any unrecognised text
      // gives -1, which reaches the invalid-action branch.
      if (type.compareTo("delete_package") == 0)
         return 10;
      else if (type.compareTo("package_form") == 0)
         return 2;
      else if (type.compareTo("install_package") == 0)
         return 3;
      else if (type.compareTo("uninstall_package") == 0)
         return 4;
      else if (type.compareTo("set_package_directory") == 0)
         return 6;
      else if (type.compareTo("set_template_directory") == 0)
         return 9;
      else if (type.compareTo("view_install_log") == 0)
         return 7;
      else
         return -1;
   }


   /**
    * Function: getPackageResponseForm
    * <p>
    * Build out a response form for a package install or uninstall
    *
    * @param success - true for an install, false for an uninstall
    * @param role - role to use
    * @param token - token to use
    * @return response_form - the response form
    */

   private String getPackageResponseForm(boolean success, String role, String token) {
      String msg = "";
      String errorList = PackageInstaller.getErrorLog();
      String packageinfo = PackageInstaller.getInfoLog();
      // When DRA is enabled, the info text always gets "<BR/>" plus an alert, so it is never
      // empty. Then the plain package-form branch below is not taken when there are no errors.
      if (ServiceLocator.getDraService().isDraEnabled()) {
         packageinfo += "<BR/>" + ServiceLocator.getDraService().alertMessageOnPackageInstallOrUninstall();
      }
      // Any text in the error log selects the failure page. Otherwise the info text decides
      // between the success page and the package form.
      if (errorList.length() == 0) {
         if (packageinfo.length() == 0)
            // Form is empty, send the user to the packages form
            return LoadPackageForm(token, role);

         // Send Status Page with the package list frame refresh and load
         if (success)
            msg = "<B>" + PTUtility.getSystemData().getResourceString("packageInstallSucceededMsg") + "</B><BR>" + packageinfo;
         else
            msg = "<B>" + PTUtility.getSystemData().getResourceString("packageUninstallSucceededMsg") + "</B><BR>" + packageinfo;

         return LoadStatusSuccessTemplate(msg, "PackageSuccess", role, token);
      } else {
         if (success)
            msg = "<B>" + PTUtility.getSystemData().getResourceString("packageInstallFailedMsg") + "</B><BR>" + errorList;
         else
            msg = "<B>" + PTUtility.getSystemData().getResourceString("packageUninstallFailedMsg") + "</B><BR>" + errorList;

         return LoadStatusErrorTemplate(msg, "KeepButtonbarBlockStatus", role, token, new PTError());
      }
   }
}
