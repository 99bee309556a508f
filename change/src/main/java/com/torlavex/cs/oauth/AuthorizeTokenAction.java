/*
 * Runs the user-facing OAuth authorization step for a request token. A GET checks the token,
 * resolves its accessor, stores the callback on the accessor if it is not already there, and
 * forwards to the authorize page with a prompt naming the client. A POST handles the user's
 * choice. Deny revokes the token. Missing credentials or a failed login send the user back to the
 * retry page. On success the user sees a confirmation page, or is redirected to the callback URL
 * with oauth_token appended. Any Exception becomes a system failure forward, and only
 * non-Exception throwables are logged.
 */
package com.torlavex.cs.oauth;

import com.ibm.rational.oauth.OAuthAuthorizationException;
import com.ibm.rational.oauth.OAuthService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: AuthorizeTokenAction.java,9:java:W#2 %")
public class AuthorizeTokenAction extends Action {
    
    private static final Logger log = Logger.getLogger(AuthorizeTokenAction.class);
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Makes sure a session exists before either branch runs.
        request.getSession();
        try {
            String method = request.getMethod();
            if ("GET".equals(method)) {
                return forwardToAuthorizationPage(mapping, request);
            } else if ("POST".equals(method)) {
                return authorizeRequestToken(mapping, request, response);
            } else {
                // Caught by the handler below, so other HTTP methods end on the system failure
                // page rather than an error status.
                throw new ServletException("This URL only supports GET and POST");
            }
        } catch (Exception e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        } catch (Throwable e) {
            log.error("Failed to authorize OAuth token.", e);
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }
    }
    
    private ActionForward authorizeRequestToken(ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response)
            throws OAuthException, IOException {
        StringProvider stringsHolder = PTUtility.getStringProvider();
        String requestToken = request.getParameter("oauth_token");
        String allow = request.getParameter("allow");
        String deny = request.getParameter("deny");
        // Anything other than allow without deny counts as a denial, so a form that submits both
        // buttons denies.
        if (allow == null || deny != null) {
            ServiceLocator.oauthService().revokeRequestToken(requestToken);
            request.setAttribute("accessHeading", stringsHolder.getResourceString("oAuthDenied"));
            request.setAttribute("accessText", stringsHolder.getResourceString("oAuthDeniedText"));
            return mapping.findForward("authorized_no_callback");
        }
        String username = request.getParameter("userName");
        String password = request.getParameter("password");
        if (PTUtility.isNullOrEmpty(username) || PTUtility.isNullOrEmpty(password)) {
            // The accessor may be null for an unknown token; setPromptAttribute then uses the
            // remote host in the prompt.
            OAuthAccessor accessor = ServiceLocator.oauthService().getAccessorForRequestToken(requestToken);
            setPromptAttribute(request, accessor);
            request.setAttribute("error", PTUtility.getStringProvider().getResourceString("authenticationFailed"));
            request.setAttribute("oauth_token", requestToken);
            return mapping.findForward("retry");
        }
        // Keys match what ChangeAuthorizer.authorize reads from the login attributes.
        HashMap<String, String> loginTokens = Generic.hashMap(
            "username", username,
            "password", password
        );
        OAuthService oauthService = ServiceLocator.oauthService();
        OAuthAccessor accessor;
        try {
            accessor = oauthService.authorizeRequestToken(requestToken, loginTokens);
        } catch (OAuthAuthorizationException e) {
            setPromptAttribute(request, ServiceLocator.oauthService().getAccessorForRequestToken(requestToken));
            request.setAttribute("error", e.getMessage());
            request.setAttribute("oauth_token", requestToken);
            return mapping.findForward("retry");
        }
        // A callback stored on the accessor during the GET step takes precedence over one sent in
        // the form.
        String callBack = (String) oauthService.getAccessorProperty(accessor, "oauth_callback");
        if (callBack == null) {
            callBack = request.getParameter("oauth_callback");
        }
        // "oob" is the OAuth out-of-band value: with it, or with no callback at all, the user sees
        // a confirmation page and is not redirected.
        if (callBack == null || "oob".equals(callBack)) {
            request.setAttribute("accessHeading", stringsHolder.getResourceString("oAuthAllowed"));
            request.setAttribute("accessText", stringsHolder.getResourceString("oAuthAllowedText"));
            return mapping.findForward("authorized_no_callback");
        }
        // A malformed callback makes URI.create throw IllegalArgumentException, which execute
        // turns into a system failure forward.
        URI callbackUri = URI.create(callBack);
        String callbackUrl = callBack;
        if (callbackUri.getQuery() == null) {
            callbackUrl += "?";
        } else {
            callbackUrl += "&";
        }
        callbackUrl += "oauth_token=" + URLEncoder.encode(requestToken, "utf-8");
        response.sendRedirect(callbackUrl);
        // Returns null because the redirect has already committed the response.
        return null;
    }

    private ActionForward forwardToAuthorizationPage(ActionMapping mapping,
            HttpServletRequest request) throws OAuthException, IOException {
        String token = request.getParameter("oauth_token");
        // A missing or empty token fails before any service lookup is made.
        if (PTUtility.isNullOrEmpty(token)) {
            request.setAttribute("errorMessage", PTUtility.getStringProvider().getResourceString("oAuthInvalidRequestToken"));
            return mapping.findForward("generalFailure");
        }
        OAuthAccessor accessor = ServiceLocator.oauthService().getAccessorForRequestToken(token);
        if (accessor == null) {
            request.setAttribute("errorMessage", PTUtility.getStringProvider().getResourceString("oAuthInvalidAccessToken"));
            return mapping.findForward("generalFailure");
        }
        Object callBack = ServiceLocator.oauthService().getAccessorProperty(accessor, "oauth_callback");
        if (callBack == null) { // when callback is not stored in accessor, use value passed in request
            callBack = request.getParameter("oauth_callback");
            // Saving the request value on the accessor lets the later POST find it even if the
            // form does not resend it.
            ServiceLocator.oauthService().setAccessorProperty(accessor, "oauth_callback", callBack);
        }
        request.setAttribute("oauth_callback", callBack);
        request.setAttribute("oauth_token", token);
        setPromptAttribute(request, accessor);
        return mapping.findForward("authorize");
    }

    /**
     * The client name comes from the accessor property, then from the consumer property, and
     * failing both the prompt shows the request's remote host.
     */
    private static void setPromptAttribute(HttpServletRequest request,
            OAuthAccessor accessor) {
        Object displayName = null;
        if (accessor != null) {
            displayName = ServiceLocator.oauthService().getAccessorProperty(accessor, "xoauth_displayname");
        }
        if (displayName == null && accessor != null) {
            displayName = accessor.consumer.getProperty("xoauth_displayname");
        }
        StringProvider stringsHolder = PTUtility.getStringProvider();
        String prompt = displayName == null 
                ? stringsHolder.getResourceString("allowUnknownClientXOAuthAccess", request.getRemoteHost()) 
                : stringsHolder.getResourceString("allowClientXOAuthAccess", displayName);
        request.setAttribute("prompt", prompt);
    }
}
