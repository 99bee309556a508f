/*
 * Serves version 2 OSLC change request calls. GET and POST on the collection both run an OSLC core
 * query built from oslc.where, oslc.searchTerms, oslc.orderBy and oslc.select, with paging.
 * Resource GET chooses HTML, compact, Jazz compact or a full record by the writer the registry
 * picks. PUT reads the body with the registry's reader and turns it into a form and link map
 * through getAttributeFormAndLinks. oslc.properties can prune both and name links to empty.
 * getAttributeFormAndLinks and props are static and package visible, so other handlers reuse them.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.queryparser.OslcCoreQueryParser;
import com.ibm.rational.oslc2.queryparser.OslcQueryParser;
import com.ibm.rational.oslc2.queryparser.QueryNode;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertyParser;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.rest.RestCrQueryResults;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.view.CompactXmlWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter2;
import com.torlavex.cs.rest.view.JazzCompactWriter2;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Version 2 of the CR REST interface.
 */
@Version("%full_filespec: CrHandler2.java,39:java:W#1 %")
class CrHandler2 extends DelegatedUriHandler<MultiAuthHandler> {

    /**
     * Logs links dropped by pruneLinks and user links whose person name cannot be used.
     */
    private static final Logger log = Logger.getLogger(CrHandler2.class);

    private final ProcessService processService;
    private final RestApi2 restApiV2;
    private final RestConverter converter;
    /**
     * Supplied by the caller, unlike CrHandler1, which builds its own V1 sifter.
     */
    private final PropertySifter sifter;

    CrHandler2(MultiAuthHandler handler, ProcessService processService,
               RestApi2 restApi, RestConverter converter,
               PropertySifter sifter) {
        super(handler);
        this.processService = processService;
        this.restApiV2 = restApi;            
        this.converter = converter;
        this.sifter = sifter;
    }

    // Do queries/search the V2 way
    private final OslcQueryParser oslc2QueryParser = new OslcCoreQueryParser();
    
    @Override
    public void doGetCollection(RestCall call) throws Exception { // this is query/search
        doQuery(call);
    }

    private void doQuery(RestCall call) throws RestException,
                                               NotAcceptableException,
                                               IOException {
        final HttpServletRequest servletRequest = call.getServletRequest();
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        final CrProcess process = processService.getProcess();
        
        final String where = servletRequest.getParameter("oslc.where"); 
        final String searchTerms = servletRequest.getParameter("oslc.searchTerms");
        final String orderBy = servletRequest.getParameter("oslc.orderBy");
        final String select = servletRequest.getParameter("oslc.select"); // sort of "include" in V1
        // The page number uses change.pageNumber, the same name as in V1, while the size uses the
        // V2 name oslc.pageSize.
        PageInfo pages = PageInfo.fromStrings(servletRequest.getParameter("oslc.pageSize"),
                                                    servletRequest.getParameter("change.pageNumber"));
        final QueryNode whereNode = parseWhere(where);
        final List<String> searchTermList = parseSearchTerms(searchTerms);
        final List sortTerms = parseOrderBy(orderBy);
        final Map selectMap = PropertyParser.parse(select);
        
        // An unrestricted query is one with no search terms, no where clause and a page size of
        // Integer.MAX_VALUE. It gets pages of 10 and keeps the requested page number. orderBy and
        // select do not count as restrictions.
        if (searchTermList.isEmpty() && whereNode == null &&
            pages.pageSize() == Integer.MAX_VALUE) {
            // Unrestricted query without a page size: use a default page size.
            pages = new PageInfo(10, pages.pageNumber());
        }
        
        Page crs = restApiV2.queryCrsWithCoreQuery(
            userInfo, whereNode, searchTermList, sortTerms,
            selectMap, pages, process);

        final ResourceWriter writer = ContentHandlerRegistry.getInstance().getResourceWriter(call);
        // The filter keeps all response info and limits each change request to the select text.
        // For example, select=dcterms:title gives
        // "oslc:responseInfo{*},change:changeRequest{dcterms:title}".
        final String selectSpec = select == null ?
            "oslc:responseInfo{*},change:changeRequest{*}" :
            "oslc:responseInfo{*},change:changeRequest{" + select + "}";
        final PropertyFilter filter = new PropertyFilter(selectSpec);
        RestResource container = new RestCrQueryResults(call, crs);
        ResponseInfo rinf = new ResponseInfo(call.getRequestUri());
        rinf.setTotalCount(crs.totalCount());
        // The next-page link is the second element of the array from forPreviousNextPages, and it
        // is set only when the page reports a next page.
        if (crs.next() != null) {
            URI nextpage = URI.create(RestUrls.forPreviousNextPages(call, crs, "oslc.pageSize")[1]);
            rinf.setNextPage(nextpage);
        }
        writer.sendResponse(call, container, filter, rinf);
    }

    /**
     * Returns an empty list for a null or empty value, so the query always gets a non-null sort
     * list.
     */
    private List parseOrderBy(String orderBy) throws RestException {
        if (PTUtility.isNullOrEmpty(orderBy)) {
            return Collections.emptyList();
        } else {
            return oslc2QueryParser.parseOrderBy(orderBy);
        }
    }

    /**
     * Returns an empty list for a null or empty value; doQuery's unrestricted check depends on
     * that being empty rather than null.
     */
    private List<String> parseSearchTerms(String searchTerms)
            throws RestException {
        if (PTUtility.isNullOrEmpty(searchTerms)) {
            return Collections.emptyList();
        } else {
            return oslc2QueryParser.parseSearchTerms(searchTerms);
        }
    }

    /**
     * Returns null for a null or empty value, which doQuery treats as no where clause.
     */
    private QueryNode parseWhere(String where) throws RestException {
        if (PTUtility.isNullOrEmpty(where)) {
            return null;
        } else {
            return oslc2QueryParser.parseWhere(where);
        }
    }

    @Override
    public void doGetResource(RestCall call, String crId) throws Exception {
        final HttpServletRequest servletRequest = call.getServletRequest();
        final CrProcess process = processService.getProcess();
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        // Only the final full-record branch uses this map.
        final Map propsParam = RestQueryUtil.getProperties2Param(servletRequest);

        final ResourceWriter writer =
                ContentHandlerRegistry.getInstance().getResourceWriter(call);
        final HttpServletResponse servletResponse = call.getServletResponse();
        // The representation depends on the writer chosen for the request, so Vary: Accept tells
        // caches to keep the formats apart.
        servletResponse.setHeader("Vary", "Accept");
        if (writer instanceof HtmlResourceWriter2) {
            CrHandler.sendHtml(call, userInfo, crId);
            return;
        } else if (writer instanceof CompactXmlWriter) {
            PropertyFilter props = RestUtils.getOslcProperties(call);
            // The compact form sets its own content type, and its body is only the id, URI and
            // title label built by getCompactCr.
            servletResponse.setHeader("Content-Type", "application/x-oslc-compact+xml");
            writer.sendResponse(call, getCompactCr(call, userInfo, crId, process), props);
        } else if (writer instanceof JazzCompactWriter2) {
            AttributeProperty<String> attr =
                    restApiV2.showCr(userInfo, crId, props("dcterms:title"), process).getAttribute("dcterms:title");
            CrHandler.sendJazzCompact(call, userInfo, crId,
                                      attr == null ? "" :
                                      QuickSearchAction.formatLabel(crId, attr.value()));
        } else {
            PropertyFilter props = RestUtils.getOslcProperties(call);
            writer.sendResponse(
                call, restApiV2.showCr(userInfo, crId, propsParam, process), props);
        }
    }

    /**
     * Fetches only dcterms:title and sets a title only when that attribute exists; otherwise the
     * compact record has no title.
     */
    private CompactCr getCompactCr(RestCall call, UserInfo userInfo,
                                   String crId, CrProcess process) throws RestException {
        RestCr cr = restApiV2.showCr(
            userInfo, crId, props("dcterms:title"), process);
        CompactCr result = new CompactCr(userInfo, call.getRequestUri(), crId);
        AttributeProperty<String> attr = cr.getAttribute("dcterms:title");
        if (attr != null) {
            result.setTitle(QuickSearchAction.formatLabel(crId, attr.value()));
        }
        return result;
    }

    /**
     * Builds a property request in which each name maps to an empty map, meaning no nested
     * properties. For example, props("dcterms:title") fetches only the title; CrHandler1 uses it
     * with dc:title.
     */
    static Map<String, Map> props(String... props) {
        final Map result = Generic.hashMap(props.length);
        for (String prop : props) {
            result.put(prop, Collections.emptyMap());
        }
        return result;
    }
    
    @Override
    public void doPutResource(RestCall call, String crId) throws Exception {
        final CrProcess process = processService.getProcess();
        final Pair<FormData, Map<String, List<Link>>> pair = getAttributeFormAndLinks(
            ContentHandlerRegistry.getInstance().getResourceReader(call).read(
                call.getServletRequest().getReader()), converter, process);
        final FormData inputForm = pair.getA();
        final Map<String, List<Link>> inputLinks = pair.getB();
        FormData form = inputForm;
        // Without oslc.properties no links are cleared, and links absent from the body are left as
        // they are.
        List<String> linkNamesToClear = Collections.emptyList();
        final String propStr = call.getServletRequest().getParameter("oslc.properties");
        // The sifted attribute names prune the form. The sifted link names prune inputLinks in
        // place, and listed links that are missing from the body are emptied below.
        if (propStr != null) {
            final Map props = PropertyParser.parse(propStr);
            final PropertySifter.Sifted sifted = sifter.sift(props, process);
            form = pruneForm(inputForm, sifted.attributeProps());
            linkNamesToClear = pruneLinks(inputLinks, sifted.linkProps().keySet());
        }
        final UserInfo userInfo = getMainHandler().getUserInfo(call);
        // setAttributes is skipped when the pruned form is empty.
        if (form.size() > 0) {
            restApiV2.setAttributes(userInfo, crId, form, process);
        }
        // Attributes are written first, then links sent in the body are replaced, and then listed
        // links the body did not send are cleared with an empty list.
        for (Map.Entry<String, List<Link>> entry: inputLinks.entrySet()) {
            restApiV2.replaceLinks(userInfo, crId, entry.getKey(), entry.getValue(), RenameProperties.V2, process);
        }
        for (String link : linkNamesToClear) {
            restApiV2.replaceLinks(userInfo, crId, link, Collections.<Link>emptyList(), RenameProperties.V2, process);
        }
    }

    /**
     * Removes from inputLinks, in place, every link name not in names, and returns the listed
     * names the body lacked. For example, names {a, b} with body links {a, c} drops c, leaves {a}
     * and returns [b].
     */
    private List<String> pruneLinks(
                        Map<String, List<Link>> inputLinks, Collection<String> names) {
        for (Iterator<String> itr = inputLinks.keySet().iterator(); itr.hasNext(); ) {
            String name = itr.next();
            if (! names.contains(name)) {
                log.debug("Pruned extra link from request: " + name);
                itr.remove();
            }
        }
        final List<String> result = Generic.arrayList(names);
        result.removeAll(inputLinks.keySet());
        return result;
    }

    /**
     * Same as the V1 pruneForm except that names are renamed with V2 rules. Output follows the
     * attributes list, and a missing name becomes a FormAttribute built from the name alone.
     */
    private FormData pruneForm(FormData attrs, List<String> attributes) {
        final FormData result = new FormData();
        for (String attr : attributes) {
            attr = RenameProperties.V2.toSynergy(attr);
            final FormAttribute curAttr = attrs.getAttribute(attr);
            if (curAttr == null) {
                result.addAttribute(new FormAttribute(attr));
            } else {
                result.addAttribute(curAttr);
            }
        }
        return result;
    }

    /**
     * In protocol V2 a POST to the collection is a query, not a create; creation goes through
     * CreationFactoryHandler.
     */
    @Override
    public void doPostCollection(RestCall call)  // POST is query in protocol V2
            throws Exception {
        doQuery(call);
    }

    /**
     * Holds Synergy names, which skipIncomingProperty compares after V2 renaming.
     */
    private static final Set<String> READ_ONLY_ATTRIBUTES = Generic.hashSet(
        // these attributes are listed in the server UI as read only, so
        // we will skip them when we update CRs
        // TODO: move this somewhere it can be shared with IEConverter
                        "problem_number", "modify_time", "modify_user",
                        "cvid", "cvtype", "created_in", "displayname",
                        "create_time", "modify_user");
    
    /**
     * Skips some properties that are read only/not supported in the Synergy
     * UI.  Although it is possible to set them using
     * ccm admin attr or set of pseudo attrs the behavior isn't somthing the user
     * will expect.
     * @param prop
     * @param process 
     * @return true to skip the property.
     */
    private static boolean skipIncomingProperty(String prop, CrProcess process) { // TODO: use RestApi/ChangeApi to decide read-only to avoid this
        // The checks run in order: OSLC state predicates, three fixed OSLC names,
        // dcterms:contributor, the read-only Synergy names, and finally the attribute definition.
        if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(prop)) {
            return true;
        } else if ("oslc_cm:closeDate".equals(prop)
                    || "oslc:serviceProvider".equals(prop)
                    || "oslc:instanceShape".equals(prop)) {
            return true;
        } else if ("dcterms:contributor".equals(prop)) {
            return true;
        } else {
            // Renaming comes before the read-only set and the attribute definition lookup, both of
            // which use Synergy names.
            prop = RenameProperties.V2.toSynergy(prop);

            // TODO: See if we can use the newer API's to determine
            // this data.
            if (READ_ONLY_ATTRIBUTES.contains(prop)) {
                return true;
            } else {
                // Log-typed and synthetic attributes are skipped, so a body that includes them
                // still converts.
                AttributeDefinition ad = process.getAttributeDef(prop);
                // Log not supported but don't give up the propery
                if ("CCM_LOG".equals(ad.getWebType())) {
                    return true;
                }
                if (ad.isSynthetic()) {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    /**
     * Walks every property of the resource with a visitor. Plain attributes go through the
     * converter into the form, and skipped names are dropped. Each link becomes a form attribute
     * when its definition is a user, using the person name taken from the link URI; otherwise it
     * becomes a Link. Link collections and labels are ignored. Attribute conversion errors abort
     * as ChangeRuntimeException, while user conversion errors are only logged.
     */
    static Pair<FormData, Map<String, List<Link>>> getAttributeFormAndLinks(final RestResource rr, final RestConverter converter, final CrProcess process) {
        final Map<String, List<Link>> links = Generic.hashMap();
        final FormData form = new FormData();
        RestPropertyVisitor visitor = new RestPropertyVisitor() {
            public void visitLinkCollection(CollRefProperty prop) {
                // TODO: call the IE if desired.
            }
            public void visitLink(LinkProperty prop) {
                if (skipIncomingProperty(prop.name(), process)) {
                    return;
                }
                String formName = RenameProperties.V2.toSynergy(prop.name());
                AttributeDefinition ad = process.getAttributeDef(formName);
                if (ad.isUser()) {
                    try {
                        final String user =
                            RestUrls.extractPersonName(prop.getRestResource().getUri());
                        form.addAttribute(converter.asFormAttribute(prop.name(), user, process));
                    } catch (RestException e) {
                        // TODO we could probably do the best possible thing
                        // when user not supported, rather than just doing
                        // nothing
                        log.warn(e.getMessage());
                    }
                } else {
                    // Links are grouped under their OSLC property name, not the Synergy name;
                    // callers later pass that name to replaceLinks with V2 renaming.
                    List<Link> linksForName = links.get(prop.name());
                    if (linksForName == null) {
                        linksForName = Generic.arrayList();
                        links.put(prop.name(), linksForName);
                    }
                    linksForName.add(new Link(prop.url(), prop.label()));
                }
            }
            public void visitLabel(LinkProperty prop) {
            }
            public void visitAttribute(AttributeProperty<?> prop) {
                if (skipIncomingProperty(prop.name(), process)) {
                    return;
                }
                // TODO: call the IE if desired.
                try {
                    form.addAttribute(converter.asFormAttribute((AttributeProperty<Object>) prop, process));
                } catch (RestException e) {
                    throw new ChangeRuntimeException(e);
                }
            }
        };
        for (RestProperty<?> prop : rr.properties()) {
            prop.acceptVisitor(visitor);
        }
        return new Pair<FormData, Map<String,List<Link>>>(form, links);
    }

    
    @Override
    public void doDeleteResource(RestCall call, String resourceId)
            throws Exception {
        restApiV2.deleteCr(getMainHandler().getUserInfo(call), resourceId);
        // Deletion writes no body, only the OSLC-Core-Version header marking a V2 response.
        call.getServletResponse().addHeader("OSLC-Core-Version",
                                            RestCall.OslcVersion.V2.toString());
    }

}
