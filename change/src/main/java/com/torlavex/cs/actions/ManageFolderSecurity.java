/*
 * Lets a CR process admin, or a holder of the configured folder security manager role, view and
 * save the folder security of one root folder named by the datalistbox parameter. As a
 * DispatchAction, it has Struts choose loadEditDialog or saveChanges from a request parameter
 * named in the action mapping. Both methods run the same checks in the same order: resolve the
 * token through CcmApi, store the user, check the role, then check required parameters, returning
 * blockMessage on the first failure. Security data is read and written through the folder security
 * manager obtained from ServiceLocator.
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.acl.FolderSecurity;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ManageFolderSecurity extends DispatchAction {

    private static final Logger logger = Logger.getLogger(ManageFolderSecurity.class);

    /**
     * Builds the folder security for the edit dialog. Any subfolder under the root that has no
     * entry yet gets an empty one, so the dialog can show every subfolder and not only those
     * already configured.
     */
    public ActionForward loadEditDialog(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            @SuppressWarnings("unused")
            HttpServletResponse response) {

        String token = request.getParameter("token");

        UserInfo user;
        try {
            // Only CcmApiException is handled here, and the token comes straight from the request
            // parameter rather than from a form bean.
            user = new CcmApi().GetActiveUserInfo(token);
        } catch(CcmApiException caex) {
            return ActionUtils.invalidToken(mapping, request);
        }

        request.setAttribute("user", new User(user));

        List<?> privList = user.getPrivileges();
        String roleName = PTUtility.getSystemData().getFolderSecurityManagerRole();

        // Access needs either the CR process admin flag or the role name from system data among
        // the user's privileges; the role name is looked up again on each request.
        if(!user.isCrProcessAdmin() && !privList.contains(roleName)) {
            ActionUtils.setErrorMessage(request, "notFolderRootManager");
            return mapping.findForward("blockMessage");
        }

        String datalistbox = request.getParameter("datalistbox");
        if(ActionUtils.isMissing(datalistbox)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "datalistbox");
            return mapping.findForward("blockMessage");
        }


        FolderSecurity folderSecurity;
        try {
            // An id the manager does not know raises IllegalArgumentException, which is reported
            // as invalidFolderDatalistbox.
            folderSecurity = ServiceLocator.folderSecurityMgr().getFolderSecurityForId(datalistbox);
        } catch (IllegalArgumentException ex) {
            ActionUtils.setErrorMessage(request, "invalidFolderDatalistbox");
            return mapping.findForward("blockMessage");
        }

        FolderMgr fmgr = FolderMgr.getInstance(user);
        try {
            // If listing the subfolders fails, the dialog shows whatever entries exist, including
            // any empty ones created before the failure.
            List<String> subList = fmgr.getAllSubFoldersForRootFolder(folderSecurity.getFolderType(), datalistbox);
            for (String sub : subList) {
                folderSecurity.createEmptyFolderEntryIfDoesNotExist(sub);
            }
        } catch (FolderOperationException e) {
            // ignored; the dialog is shown with the entries that exist
        }

         request.setAttribute("folderSecurity", folderSecurity);

         return ActionUtils.validateFoward("editFolderSecurity", mapping, request);
    }

    /**
     * Saves folder security sent as JSON. The required parameters are checked in the order
     * datalistbox, folderSecurityJson, datalistboxUserFriendlyName, so nothing is parsed or
     * written unless all three are present. The friendly name is used only in the success message.
     */
    public ActionForward saveChanges(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            @SuppressWarnings("unused")
            HttpServletResponse response) {

        String token = request.getParameter("token");

        UserInfo user;
        try {
            user = new CcmApi().GetActiveUserInfo(token);
        } catch(CcmApiException caex) {
            return ActionUtils.invalidToken(mapping, request);
        }

        request.setAttribute("user", new User(user));
        // addMargin is set to true for this result page, unlike in loadEditDialog.
        request.setAttribute("addMargin", true);

        List<?> privList = user.getPrivileges();
        String roleName = PTUtility.getSystemData().getFolderSecurityManagerRole();

        if(!user.isCrProcessAdmin() && !privList.contains(roleName)) {
            ActionUtils.setErrorMessage(request, "notFolderRootManager");
            return mapping.findForward("blockMessage");
        }

        String datalistBox = request.getParameter("datalistbox");
        if(ActionUtils.isMissing(datalistBox)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "datalistbox");
            return mapping.findForward("blockMessage");
        }

        String folderSecurityJson = request.getParameter("folderSecurityJson");
        if(ActionUtils.isMissing(folderSecurityJson)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "folderSecurityJson");
            return mapping.findForward("blockMessage");
        }

        String friendlyName = request.getParameter("datalistboxUserFriendlyName");

        if(ActionUtils.isMissing(friendlyName)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "datalistboxUserFriendlyName");
            return mapping.findForward("blockMessage");
        }

        JSONObject actObj;
        try {
            // Parsing and saving share one try block, so a parse failure means
            // setFolderSecurityForId is never called. A parse failure and a ChangeRuntimeException
            // from the save are both logged and reported with the same failedToSaveFolderSecurity
            // message.
            actObj = JSONObject.parse(folderSecurityJson);
            ServiceLocator.folderSecurityMgr().setFolderSecurityForId(datalistBox, actObj);
        } catch(IOException ioex) {
            logger.error("Failed to parse JSON string successfully, cannot save folder security.", ioex);
            ActionUtils.setErrorMessage(request, "failedToSaveFolderSecurity");
            return mapping.findForward("blockMessage");
        } catch(ChangeRuntimeException runex) {
            logger.error("Failed to successfuly save folder security.", runex);
            ActionUtils.setErrorMessage(request, "failedToSaveFolderSecurity");
            return mapping.findForward("blockMessage");
        }

        // The success text is the successfullySavedFolderSecurity resource formatted with the
        // friendly name.
        request.setAttribute("message", PTUtility.getSystemData().getResourceString("successfullySavedFolderSecurity", friendlyName));
        return mapping.findForward("blockSuccess");
    }

}
