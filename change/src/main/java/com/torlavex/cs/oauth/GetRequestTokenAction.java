/*
 * Serves the OAuth request-token endpoint. It parses the incoming OAuth message, has the service
 * issue a new request token, and writes oauth_token, oauth_token_secret and
 * oauth_callback_confirmed to the body as form-encoded text/plain. Any Exception is reported
 * through OAuthServlet.handleException with the product name as realm. The action returns null
 * because the response has already been written.
 */
package com.torlavex.cs.oauth;

import com.ibm.rational.oauth.OAuthService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: GetRequestTokenAction.java,3:java:W#2 %")
public class GetRequestTokenAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            OAuthService oauthService = ServiceLocator.oauthService();
            OAuthAccessor accessor = oauthService.newRequestToken(requestMessage);

            response.setContentType("text/plain");
            OutputStream out = response.getOutputStream();
            OAuth.formEncode(OAuth.newList("oauth_token", accessor.requestToken,
                    "oauth_token_secret", accessor.tokenSecret,
                    "oauth_callback_confirmed", (String)oauthService.getAccessorProperty(accessor, "oauth_callback_confirmed")),
                out);
            out.close();
        } catch (Exception e) {
            OAuthServlet.handleException(response, e, PTUtility.getStringProvider().getResourceString("productName"));
        }
        return null;
    }

}
