/*
 * Prepares request attributes for the root services page and forwards to "success". An optional
 * jazzserver parameter sets rqmUrl and a consumer key URL resolved against that server; a value
 * that URI.create cannot parse ends the request with 400 and no forward. The OAuth endpoints, the
 * realm and domain, and the REST root URL come from the application's own URL helpers.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that fills the request attributes used to render the root services document.
 */
@Version("%full_filespec: RootServicesAction.java,13:java:W#1 %")
public class RootServicesAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        request.setAttribute("aboutUrl", request.getRequestURL());
        String jazzUrlStr = request.getParameter("jazzserver");
        if (!PTUtility.isNullOrEmpty(jazzUrlStr))
        {
            request.setAttribute("rqmUrl", jazzUrlStr);
            try
            {
                request.setAttribute("oauthRequestConsumerKeyUrl", URI.create(jazzUrlStr).resolve("/jazz/oauth-request-consumer"));
            }
            catch (IllegalArgumentException e)
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                // Returning null after sendError tells Struts there is no forward, so no page is
                // rendered over the error response.
                return null;
            }
        }
        request.setAttribute("oauthDomain", PTUtility.getBaseUrl());
        request.setAttribute("oauthRealmName", OAuthLoginStrategy.realmName());
        request.setAttribute("oauthRequestTokenUrl", RestUrls.forOAuthRequestToken());
        request.setAttribute("oauthUserAuthorizationUrl", RestUrls.forOAuthAuthorization());
        request.setAttribute("oauthAccessTokenUrl", RestUrls.forOAuthAccessToken());
        request.setAttribute("oauthRequestConsumerKeyUrl", RestUrls.forProvisionalConsumerKey());
        request.setAttribute("oauthApprovalModuleUrl", PTUtility.joinUrl(URI.create(PTUtility.getBaseUrl()), "admin"));
        // Any value other than "false", in any case and including a missing parameter, keeps
        // nested catalogs on; only the explicit false is carried into restUrl.
        boolean nestedCatalogs = !"false".equalsIgnoreCase(request.getParameter("rcm.nestedCatalogs"));
        String restUrl = RestUrls.forRestRoot().toString();
        // For example, the REST root URL with "?rcm.nestedCatalogs=false" appended; this assumes
        // the root URL has no query string of its own.
        if (!nestedCatalogs)
            restUrl += "?rcm.nestedCatalogs=false";
        request.setAttribute("restUrl", restUrl);
        return mapping.findForward("success");
    }
}
