/*
 * Serves version 1 OSLC change request calls. Collection GET runs a simple query, or sends the
 * Atom schema when metadata=schema. Resource GET picks its output by the kind of writer chosen for
 * the call. PUT writes attributes, then links, then answers by rerunning doGetResource. POST
 * creates a change request, and if any link update fails it deletes the new record as database
 * admin before rethrowing. Each call fetches the current process from ProcessService and the
 * caller from the main handler, and passes both into every RestApi1 call.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.ModifiedRestCr;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertyParser;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.view.CrResourceWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter;
import com.torlavex.cs.rest.view.JazzCompactWriter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to send data in the OSLC ChangeManagement format.
 */
@Version("%full_filespec: CrHandler1.java,15:java:W#1 %")
class CrHandler1 extends DelegatedUriHandler<MultiAuthHandler> {

    private final RestApi1 restApi;
    private final ProcessService processService;
    private final OslcSchemaWriter oslcSchema;
    private ResourceReaderRegistry readers;
    private final AtomSchemaWriter atomSchema;
    /**
     * Combines V1 property renaming with PropertyExpander1; only doPutResource uses it, to turn
     * oslc_cm.properties into the attribute and user property names that pruneForm keeps.
     */
    private final PropertySifter sifter =
        new PropertySifter(RenameProperties.V1, new PropertyExpander1());

    CrHandler1(MultiAuthHandler handler, RestApi1 restApi,
               OslcSchemaWriter oslcSchema, ProcessService processService,
               ResourceReaderRegistry readers, AtomSchemaWriter atomSchema) {
        super(handler);
        this.restApi = restApi;
        this.processService = processService;
        this.oslcSchema = oslcSchema;
        this.readers = readers;
        this.atomSchema = atomSchema;
    }

    @Override
    public void doGetCollection(final RestCall call)
            throws Exception {
        final HttpServletRequest servletRequest = call.getServletRequest();
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        final CrProcess process = processService.getProcess();

        // The schema check runs before the query parameter is read, so a schema request needs no
        // oslc_cm.query.
        if ("schema".equals(servletRequest.getParameter("metadata"))) {
            call.getServletResponse().setContentType("application/xml");
            atomSchema.sendAtomSchema(call, userInfo);
            return;
        }

        final String query = servletRequest.getParameter("oslc_cm.query");
        final PageInfo pages = PageInfo.fromStrings(servletRequest.getParameter("oslc_cm.pageSize"),
                                              servletRequest.getParameter("change.pageNumber"));
        // The query is checked only after PageInfo is built, so page parameters are parsed even
        // when the call then fails with 400 and the localized missingOslcQueryParam message.
        if (query == null) {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                                    PTUtility.getStringProvider().getResourceString("missingOslcQueryParam"));
        }
        // Query text, requested properties, paging and the modified-since value all go to a single
        // RestApi1 call, which returns one page of results.
        final Page crs = restApi.queryCrsWithSimpleQuery(userInfo, query,
                                                     RestQueryUtil.getPropertiesParam(servletRequest, process),
                                                     pages, RestQueryUtil.getModifiedSinceParam(servletRequest), process);
        // The registry picks the writer from the call, and that writer renders the whole page.
        final CrResourceWriter writer = CrContentHandlerRegistry.getInstance().getResourceWriter(call);
        writer.sendChangeRequests(call, crs);
    }

    @Override
    public void doGetResource(final RestCall call, final String crId) throws Exception {
        final HttpServletRequest servletRequest = call.getServletRequest();
        final CrProcess process = processService.getProcess();
        final UserInfo userInfo = getMainHandler().getUserInfo(call);

        // A schema request on a single resource sends the OSLC schema for the current process
        // instead of the record.
        if ("schema".equals(servletRequest.getParameter("metadata"))) {
            oslcSchema.sendOslcSchema(call, userInfo, process);
            return;
        }
        final Map propsParam =
            RestQueryUtil.getPropertiesParam(servletRequest, process);
        final CrResourceWriter writer =
            CrContentHandlerRegistry.getInstance().getResourceWriter(call);
        // The HTML and Jazz compact branches ignore propsParam; only the last branch honours the
        // requested properties.
        if (writer instanceof HtmlResourceWriter) {
            CrHandler.sendHtml(call, userInfo, crId);
        } else if (writer instanceof JazzCompactWriter) {
            // Only dc:title is fetched. If it is missing the label is an empty string; otherwise
            // formatLabel joins the id and title.
            AttributeProperty<String> attr = restApi.showCr(
                userInfo, crId, CrHandler2.props("dc:title"), process).getAttribute("dc:title");
            CrHandler.sendJazzCompact(call, userInfo, crId,
                                      attr == null ? "" :
                                      QuickSearchAction.formatLabel(crId, attr.value()));
        } else {
            writer.sendChangeRequest(
                call, restApi.showCr(userInfo, crId, propsParam, process));
        }
    }

    // TODO: do this in one call somehow
    @Override
    public void doPutResource(final RestCall call, final String crId)
            throws Exception {
        final CrProcess process = processService.getProcess();
        // The reader chosen for the call parses the request body into one form of attributes plus
        // a map of links keyed by property name.
        final ModifiedRestCr cr =
            readers.getResourceReader(call).buildSingleCrForm(
                call.getServletRequest().getReader(), process);
        FormData attributes = cr.attributes();
        final String propStr = call.getServletRequest().getParameter("oslc_cm.properties");
        // With oslc_cm.properties set, the form is reduced to the listed names. For example, a
        // body with dc:title and a list "dc:title,x" gives the body's title plus a bare attribute
        // for x.
        if (propStr != null) {
            final Map props = PropertyParser.parse(propStr);
            attributes = pruneForm(attributes, sifter.sift(props, process).attributeAndUserProps());
        }
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        // setAttributes is skipped when nothing is left, for example when the properties list
        // names only links.
        if (attributes.size() > 0) {
            restApi.setAttributes(userInfo, crId, attributes, process);
        }
        // Each link property has its whole list replaced, using V1 renaming for the link name.
        for (Map.Entry<String, List<Link>> entry: cr.links().entrySet()) {
            restApi.replaceLinks(userInfo, crId, entry.getKey(), entry.getValue(), RenameProperties.V1, process);
        }
        // Location points at the updated record. The body then comes from doGetResource, which
        // reads the same request's metadata and properties parameters.
        call.getServletResponse().addHeader(
            "Location", RestUrls.forCr(userInfo, crId).toString());
        // TODO: should this return the full change request?
        this.doGetResource(call, crId);
    }

    /**
     * Output follows the order of the attributes list, not the form. Each name is renamed to its
     * Synergy form with V1 rules before lookup, and a listed name missing from attrs becomes a
     * FormAttribute built from the name alone.
     */
    private FormData pruneForm(FormData attrs, List<String> attributes) {
        final FormData result = new FormData();
        for (String attr : attributes) {
            attr = RenameProperties.V1.toSynergy(attr);
            final FormAttribute curAttr = attrs.getAttribute(attr);
            if (curAttr == null) {
                result.addAttribute(new FormAttribute(attr));
            } else {
                result.addAttribute(curAttr);
            }
        }
        return result;
    }

    @Override
    public void doPostCollection(final RestCall call)
            throws Exception {
        final CrProcess process = processService.getProcess();
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        final ModifiedRestCr cr =
                readers.getResourceReader(call).buildSingleCrForm(
                    call.getServletRequest().getReader(), process);
        final FormData attributes = cr.attributes();
        // The record exists from this point, so a link failure below must remove it.
        final String crId =
            restApi.submitCr(userInfo, attributes, process);
        // If any replaceLinks call throws, a database admin identity for the caller's database
        // deletes the new record and the first exception is rethrown. If deleteCr throws, its
        // exception propagates instead.
        try {
            for (Map.Entry<String, List<Link>> entry: cr.links().entrySet()) {
                restApi.replaceLinks(
                    userInfo, crId, entry.getKey(), entry.getValue(), RenameProperties.V1, process);
            }
        } catch (Exception e) {
            final ChangeApi superUser = new ChangeApi(new PTError());
            final String key = superUser.activateDatabaseAdmin(userInfo.getDatabase());
            restApi.deleteCr(superUser.getActiveUserInfo(key), crId);
            throw e;
        }
        call.getServletResponse().addHeader("Location",
                             RestUrls.forCr(userInfo, crId).toString());
        // Success answers 201 with a Location header and writes no body.
        call.setStatus(HttpServletResponse.SC_CREATED);
    }

    
    @Override
    public void doDeleteResource(final RestCall call, final String resourceId)
            throws Exception {
        // Deletion runs under the caller's own user info and writes no body.
        restApi.deleteCr(getMainHandler().getUserInfo(call), resourceId);
    }

}
