/*
 * Routes GET requests on the role collection and on individual roles to one of two versioned
 * handlers, which VersionedHandlers chooses for each call. A static helper, findRole, pulls the
 * role identifier out of the request URL and rejects the request when none is present. Only GET is
 * advertised for both the collection and the resource.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.rest.view.XmlServiceDescriptionWriter;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: RoleHandler.java,8:java:W#1 %")
public class RoleHandler extends PreLoginMultiAuthHandler
{
    private static final RestCall.HttpMethod[] RESOURCE_METHODS = { RestCall.HttpMethod.GET };
    private static final RestCall.HttpMethod[] COLLECTION_METHODS = { RestCall.HttpMethod.GET };

    private final VersionedHandlers versions;

    public RoleHandler(DatabaseHandler parentHandler, XmlRoleCatalogWriter roleCatalogWriter,
            ProcessService processService)
    {
        // The parent is assigned before this handler is passed to the versioned handlers'
        // constructors.
        setParentHandler(parentHandler);
        versions = new VersionedHandlers(new RoleHandler1(this, roleCatalogWriter, new XmlServiceDescriptionWriter(
                processService)), new RoleHandler2(this));
    }

    @Override
    public void doGetCollection(RestCall call) throws Exception
    {
        // Both operations delegate unchanged; which version answers depends on the call, not on
        // this class.
        versions.getHandler(call).doGetCollection(call);
    }

    @Override
    public void doGetResource(RestCall call, String resourceId) throws Exception
    {
        versions.getHandler(call).doGetResource(call, resourceId);
    }

    private static final Log log = LogFactory.getLog(DatabaseHandler.class);
    public static final String URI_COMPONENT = "role";

    @Override
    public Log getLogger()
    {
        return log;
    }

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }

    public static String findRole(RestCall call, RestUriHandler parentHandler) throws RestException
    {
        // Returns the role id found in the URL, or fails with 400 Bad Request carrying a localized
        // message; it never returns null.
        String result = DatabaseHandler.findResourceIdForClass(call, parentHandler, RoleHandler.class);
        if (result != null)
        {
            return result;
        }
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                PTUtility.getSystemData().getResourceString("missingRoleInUrl"));
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsCollection()
    {
        // The static array itself is returned, so all callers share one instance.
        return COLLECTION_METHODS;
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsResource()
    {
        return RESOURCE_METHODS;
    }

}
