/*
 * Serves OSLC resource shapes, with the RoleHandler given to the constructor set as the parent
 * handler. The relative URI selects one of three ShapeService methods, each given the caller's
 * UserInfo and the current process. The chosen shape is sent through the registry's writer for the
 * call, filtered by the OSLC properties. Any other name is rejected with 400 and a localized
 * message.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: ShapeHandler.java,3:java:W#1 %")
public class ShapeHandler extends MultiAuthHandler
{
    private final ShapeService shapeService;
    private final ProcessService processService;

    public ShapeHandler(RoleHandler parentHandler, ShapeService shapeService, ProcessService processService)
    {
        this.shapeService = shapeService;
        this.processService = processService;
        setParentHandler(parentHandler);
    }

    @Override
    public void doGetResource(RestCall call, String relativeUri)
        throws Exception
    {
        // The user info and process are fetched before the name is checked, so they are obtained
        // even for an unknown shape name.
        UserInfo usrInfo = getUserInfo(call);
        CrProcess process = processService.getProcess();
        ResourceShape shape;
        // Pick the shape named by the relative URI
        if (relativeUri.startsWith("submit_to_"))
        {
            // For example, "submit_to_resolved" gives the state "resolved"; "submit_to_" on its
            // own gives an empty state, which is passed on unchanged.
            String state = relativeUri.substring("submit_to_".length());
            shape = shapeService.shapeForSubmitToState(usrInfo, state, process);
        }
        else if (relativeUri.equals("change_request_query_results"))
            shape = shapeService.shapeForChangeRequestQueryResults(usrInfo, process);
        else if (relativeUri.equals("change_request"))
            shape = shapeService.shapeForChangeRequest(usrInfo, process);
        else
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, PTUtility.getStringProvider().getResourceString("unknownShapeForX", relativeUri));
        // The property filter limits which shape properties the writer emits.
        PropertyFilter props = RestUtils.getOslcProperties(call);
        ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, shape, props);
    }

    public static final String URI_COMPONENT = "shape";

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }
}
