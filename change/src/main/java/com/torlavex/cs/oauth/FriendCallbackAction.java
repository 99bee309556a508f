/*
 * Completes the outgoing OAuth handshake with a friend server after the user has authorized there.
 * The rootservices parameter packs the friend's root services URI and a local username. That
 * user's info, the returned request token and the verifier are exchanged for an access token. Any
 * failure, including bad input, forwards to the general failure page with the exception message.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: FriendCallbackAction.java,4:java:W#1 %")
public class FriendCallbackAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            String[] tokens = request.getParameter("rootservices").split("::");
            String username = tokens[1];
            URI rootServices = new URI(tokens[0]);
            UserInfo userInfo = new ChangeApi(new PTError()).getActiveUserInfo(username);
            String requestToken = request.getParameter("oauth_token");
            String verifier = request.getParameter("oauth_verifier");
            // This exchange stores nothing on this response; the user is simply forwarded to the
            // success page.
            ServiceLocator.oauthHttpRequester().exchangeRequestToken(userInfo, requestToken, rootServices, verifier);
            return mapping.findForward("success");
        } catch (Exception e) {
            return ActionUtils.getGeneralFailure(mapping, request, e.getMessage());
        }
    }

}
