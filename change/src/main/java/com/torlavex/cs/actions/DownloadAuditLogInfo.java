/*
 * Authenticates the request's token, then describes the audit log file for the download dialog: it
 * stores the user, file name, a rounded size with its unit wording, and a MIME type in request
 * attributes. The size unit is picked by byte thresholds, and the MIME type comes from the file
 * extension and the browser's User-Agent header.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class returns the file information for audit logging
 * to the audit log viewer component.
 */

public class DownloadAuditLogInfo extends Action {

  	public ActionForward execute(ActionMapping mapping, ActionForm form,
  			HttpServletRequest request, HttpServletResponse response)
  	{
        UserInfo udo;
        
    	// Attempt to log the user on automatically
  		DynaActionForm dynaForm = (DynaActionForm)form;

  		// A bad token goes to the invalid-token forward and a licensing failure to the
  		// system-failure forward; no request attributes are set in either case.
  		try {
  			udo = ActionUtils.activateUser(dynaForm.getString("token"));
  		}
  		catch (CcmApiException e) {
  			return ActionUtils.invalidToken(mapping, request);
  		}
  		catch (LicensingException e) {
  			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
  		}
  		
  		
  		// Determine the size of the audit log file
  		String fullFileName = PTUtility.getLogDir()+"audit_log.xml";
  		String fileSize = null;
  		String fileSizeWording = null;
	    
		request.setAttribute("user", new User(udo));
		request.setAttribute("fileName", "audit_log.xml");
    
  		// File.length() returns 0 for a missing file, so a missing log is reported as 0 in the
  		// first branch.
  		long fileBytes = new File(fullFileName).length();

  		if (fileBytes < 1024) {
  	    	fileSize = new BigDecimal(fileBytes).toString();
  	    	fileSizeWording = PTUtility.getSystemData().getResourceString("lbl01062");
  		} else if (fileBytes < 1048576) {
  	    	// Two decimals, rounded half up: 1536 bytes gives 1.5, shown as "1.50". 1048575 bytes
  	    	// gives 1023.999…, shown as "1024.00" in this branch.
  	    	fileSize = new BigDecimal((double)fileBytes / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
  	    	fileSizeWording = PTUtility.getSystemData().getResourceString("kb");
  		} else {
  	    	fileSize = new BigDecimal((double)fileBytes / 1048576).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
  	    	fileSizeWording = PTUtility.getSystemData().getResourceString("mb");
  		}
    	
  		String ext = null;
		
  		int i = fullFileName.lastIndexOf(".");
		if (i>=0) {
			// Step past the dot, so "audit_log.xml" yields "xml"; with no dot, ext stays null.
			i++;
			try {
				ext = fullFileName.substring(i, fullFileName.length());
			}
			catch (Exception e) {
				ext = null;
			}
		} 
	  			
		String agent = request.getHeader( "User-Agent" );
		request.setAttribute("mimeType", PTUtility.getSystemData().GetMimeType(ext, false, agent));
  		request.setAttribute("fileSize", fileSize);
  		request.setAttribute("fileSizeWording", fileSizeWording);
		
  		return ActionUtils.validateFoward("downloadDialog", mapping, request);
  	}
}
