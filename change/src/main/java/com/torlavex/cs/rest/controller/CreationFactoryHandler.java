/*
 * Handles creation POSTs at the "submit" URI. It reads the body with the registry's reader and
 * converts it through CrHandler2.getAttributeFormAndLinks. It then sets the submitter to the
 * caller and hands the form and the path's id to submitCrToState. The returned id receives the
 * links, the Location header and a 201 status.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Pair;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: CreationFactoryHandler.java,2:java:W#1 %")
public class CreationFactoryHandler extends MultiAuthHandler {

    /**
     * getUri returns this value, so it is the URI segment under which the handler answers.
     */
    public static final String URI_COMPONENT = "submit";
    private final ProcessService processService;
    private final RestApi restApi;
    private final RestConverter converter;

    
    public CreationFactoryHandler(
                    final RoleHandler handler,
                    RestConverter converter,
                    RestApi restApi,
                    ProcessService processService) {
        this.processService = processService;
        this.restApi = restApi;
        this.converter = converter;
        // Links this handler under the given role handler after its own fields are set.
        setParentHandler(handler);
    }

    @Override
    public void doPostResource(RestCall call, final String crId)
            throws Exception {
        final CrProcess process = processService.getProcess();
        final UserInfo userInfo = getUserInfo(call);
        final Pair<FormData, Map<String, List<Link>>> pair = CrHandler2.getAttributeFormAndLinks(
            ContentHandlerRegistry.getInstance().getResourceReader(call)
                .read(call.getServletRequest().getReader()), converter, process);
        final FormData inputForm = pair.getA();
        // The submitter is added after conversion, so it always names the calling user, whatever
        // the body sent.
        inputForm.addAttribute(new FormAttribute("submitter", userInfo.getUser(), true));
        final Map<String, List<Link>> inputLinks = pair.getB();
        
        // The id from the path goes to submitCrToState alongside the form. The returned id, not
        // the path id, names the new record.
        final String newCrId = restApi.submitCrToState(userInfo, inputForm, crId, process);
        for (Map.Entry<String, List<Link>> entry: inputLinks.entrySet()) {
            restApi.replaceLinks(userInfo, newCrId, entry.getKey(), entry.getValue(), RenameProperties.V2, process);
        }

        // Location and status are set only after every link replacement succeeds.
        call.getServletResponse().addHeader("Location",
                             RestUrls.forCr(userInfo, newCrId).toString());
        call.setStatus(HttpServletResponse.SC_CREATED); // 201
    }

    @Override
    public String getUri() {
        return URI_COMPONENT;
    }

}
