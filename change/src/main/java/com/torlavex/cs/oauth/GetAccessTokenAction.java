/*
 * Serves the OAuth access-token endpoint. It parses the signed request into an OAuthMessage and
 * has the service exchange the authorized request token for an access token. It then writes
 * oauth_token and oauth_token_secret to the body as form-encoded text/plain. Failures go through
 * OAuthServlet.handleException with the product name as realm. Non-Exception throwables are logged
 * first and wrapped. The action always returns null because the response is written directly.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: GetAccessTokenAction.java,3:java:W#2 %")
public class GetAccessTokenAction extends Action {

    private static final Logger log = Logger.getLogger(GetAccessTokenAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            OAuthAccessor accessor = ServiceLocator.oauthService().exchangeForAccessToken(requestMessage);

            response.setContentType("text/plain");
            ServletOutputStream out = response.getOutputStream();
            OAuth.formEncode(OAuth.newList("oauth_token", accessor.accessToken,
                    "oauth_token_secret", accessor.tokenSecret), out);
        } catch (Exception e) {
            OAuthServlet.handleException(response, e, PTUtility.getStringProvider().getResourceString("productName"));
        } catch (Throwable e) {
            log.error("Failed to get OAuth access token.", e);
            // Wrapped because handleException takes an Exception, not a Throwable.
            OAuthServlet.handleException(response, new Exception(e), PTUtility.getStringProvider().getResourceString("productName"));
        }
        return null;
    }

}
