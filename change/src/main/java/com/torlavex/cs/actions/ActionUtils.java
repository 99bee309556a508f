package com.torlavex.cs.actions;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Utility methods for use by action classes.
 */
public class ActionUtils {
	// Macro forwards - common functionality
	public static final String SYSTEM_FAILURE = "systemFailure";
	public static final String BLOCK_MESSAGE = "blockMessage";
	public static final String BLOCK_SUCCESS = "blockSuccess";
	public static final String GENERAL_SCUCCESS = "generalSuccess";
	public static final String GENERAL_FAILURE = "generalFailure";
	public static final String INFORMATION_MESSAGE = "informationMessage";
	public static final String SUCCESS = "success";
	public static final String LOGIN_FAILURE = "loginFailure";

	public static final String GOTO_USER = "GOTO_USER";
	public static final String GOTO_ADMIN = "GOTO_ADMIN";

	/**
	 * Determine whether a string parameter is missing, (i.e., missing as a
	 * required parameter).
	 * 
	 * @param param
	 *            string containing value.
	 * @return True if the passed paramater is either NULL, or has zero length
	 *         (after trimming)
	 */
	public static boolean isMissing(String param) {
		return ((param == null) || (param.trim().equals("")));
	}// end isMissing

	/**
	 * Lookup the action forward passed, and if NULL, return standard action
	 * forward for routing to block message page.
	 * 
	 * @param forwardName
	 *            String containing name of action forward
	 * @param mapping
	 *            ActionMapping from the calling action.
	 * @param request
	 *            HttpServletRequest object from the calling action.
	 * @return the named action forward, or the block message forward if the
	 *         name is unknown.
	 */
	public static ActionForward validateFoward(String forwardName,
			ActionMapping mapping, HttpServletRequest request) {
		ActionForward fwd = mapping.findForward(forwardName);
		if (fwd == null) {
			fwd = mapping.findForward(ActionUtils.BLOCK_MESSAGE);
			setErrorMessage(request, "unknownActionForward", forwardName);
		}
		return fwd;
	}// end validateFoward

	/**
	 * Get generic 'invalid token' forward
	 * 
	 * @param mapping
	 *            the action mapping from the action method.
	 * @param request
	 *            the HttpServletRequest from the action method.
	 * @return action forward for system failure.
	 */
	public static ActionForward invalidToken(ActionMapping mapping,
			HttpServletRequest request) {
		String message = PTUtility.getSystemData().getResourceString(
				"tokenObsolete");
		return getSystemFailureForward(mapping, request, message);
	}// end invalidToken

	/**
	 * Get generic SYSTEM_FAILURE forward
	 * 
	 * @param mapping
	 *            the action mapping from the action method.
	 * @param request
	 *            the HttpServletRequest from the action method.
	 * @param errorMessage
	 *            the error message.
	 * @return action forward for system failure.
	 */
	public static ActionForward getSystemFailureForward(ActionMapping mapping,
			HttpServletRequest request, String errorMessage) {
		request.setAttribute("confirmMessage", errorMessage);
		return mapping.findForward(SYSTEM_FAILURE);
	}// end getSystemFailureForward

	/**
	 * Get generic GENERAL_FAILURE forward
	 * 
	 * @param mapping
	 *            the action mapping from the action method.
	 * @param request
	 *            the HttpServletRequest from the action method.
	 * @param errorMessage
	 *            the error message.
	 * @return action forward for general failure.
	 */
	public static ActionForward getGeneralFailure(ActionMapping mapping,
			HttpServletRequest request, String errorMessage) {
		request.setAttribute("errorMessage", errorMessage);
		return mapping.findForward(GENERAL_FAILURE);
	}// end getGeneralFailure

	/**
	 * Set system error message
	 * 
	 * @param request
	 *            the HttpServletRequest being processed.
	 * @param errorKey
	 *            the message key from the resource file.
	 * @param args
	 *            variable length argument list.
	 */
	public static void setErrorMessage(HttpServletRequest request,
			String errorKey, Object... args) {
		String message = PTUtility.getSystemData().getResourceString(
				errorKey, escapHtml(args));
		request.setAttribute("errorMessage", message);
	}// end setErrorMessage

	/**
	 * Utility method for arg substitution
	 * @param args array of generic objects
	 * @return String[] array of strings, with HTML encoded.
	 */
	private static String[] escapHtml(Object... args) {
		String[] escaped = new String[args.length];
		for (int i=0;i<args.length;i++) {
			escaped[i] = StringUtils.encodeString(args[i].toString(), "HTML");
		}
		return escaped;
	}// end escapHtml

	/**
	 * Set system information message
	 * 
	 * @param request
	 *            the HttpServletRequest being processed.
	 * @param infoKey
	 *            the message key from the resource file.
	 * @param args
	 *            variable length argument list.
	 */
	public static void setInformationMessage(HttpServletRequest request,
			String infoKey, Object... args) {
		String message = PTUtility.getSystemData().getResourceString(infoKey,
				args);
		request.setAttribute(INFORMATION_MESSAGE, message);
	}// end setInformationMessage

	/**
	 * Activate a user and make call to checkout a license
	 * 
	 * @param token
	 *            String containing the CM Synergy session token
	 * @return the activated user's information
	 * @throws CcmApiException
	 *             if CM Synergy API threw error
	 * @throws LicensingException
	 *             if user couldn't be activated because of licensing issues
	 */
	public static UserInfo activateUser(String token) throws CcmApiException,
			LicensingException {
		CcmApi ccm = new CcmApi();
		UserInfo user = ccm.GetActiveUserInfo(token);
		user.performLicenseCheck();
		return user;
	}// end activateUser
}// end ActionUtils
