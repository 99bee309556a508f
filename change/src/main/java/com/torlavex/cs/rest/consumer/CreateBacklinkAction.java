/*
 * Adds a backlink from a resource on a remote OAuth friend server to a change request here.
 * execute takes the Basic credentials from the Authorization header and fetches the target
 * resource as RDF/XML through getTargetResource. createBacklinkAtTargetResource then has
 * createXmlDataAsStringFromDom add the link to the fetched document, and sends the whole document
 * back with a PUT using the same credentials. Failures become HTTP error responses rather than
 * thrown exceptions, and the action never forwards to a view.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides implementation for creating backlink for given CR on remote friend service provider. This API
 * is not protected by OAuth authentication, but by Basic authentication.
 * <p>
 * The target resource is fetched with the supplied Basic credentials; if authentication fails, the response carries
 * a 401 error code. Otherwise the target resource is updated (PUT) with an oslc_cm:relatedChangeRequest link to the
 * given CR.
 */
@Version("%full_filespec: CreateBacklinkAction.java,3:java:W#1 %")
public class CreateBacklinkAction extends Action
{
    private static final Logger log = Logger.getLogger(CreateBacklinkAction.class);
    
    /**
     * Returns null on every path because the response is written directly; on success nothing is
     * written, so the client gets the default status.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String authorization = request.getHeader("Authorization");
        String msg = PTUtility.getSystemData().getResourceString("unableCratingBacklink");
        
        try
        {
            // Without a header the client is challenged with 401 and a Basic realm so it can retry
            // with credentials.
            if (authorization == null || authorization.isEmpty())
            {
                sendResponseForAuthentication(response, HttpServletResponse.SC_UNAUTHORIZED, "Basic realm=\"Authenticate\"");
                return null;
            }
            
            String targetUri = request.getParameter("targetUri");
            String token = request.getParameter("token");
            String crId = request.getParameter("crId");
            
            // Keeps the text after the first space, e.g. "Basic abc123" gives "abc123"; with no
            // space indexOf gives -1, so the whole header is kept.
            String crentials = authorization.substring(authorization.indexOf(" ") + 1);
            
            ChangeApi changeApi = new ChangeApi(new PTError());
            // The token parameter selects the local user on whose behalf both remote calls are
            // made.
            UserInfo userInfo = changeApi.getActiveUserInfo(token);
            
            HttpResponseMessage targetResource = getTargetResource(userInfo, crId, targetUri, crentials);
            // A null result means the URI is malformed, belongs to no friend server, or the GET
            // threw; all are reported as 500.
            if (targetResource != null)
            {
                // The provider's own WWW-Authenticate challenge is passed on so the client can
                // re-prompt for credentials that server accepts.
                if (targetResource.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)
                {
                    sendResponseForAuthentication(response, targetResource.getStatusCode(), targetResource.getHeader("WWW-Authenticate"));
                }
                else if (targetResource.getStatusCode() != HttpServletResponse.SC_OK)
                {
                    sendErrorResponse(response, targetResource.getStatusCode(), msg);
                }
                else
                {
                    // Only a 200 body is parsed; this RDF/XML gets the link added and is PUT back
                    // whole.
                    Document document = XmlMgrBase.loadDocument(targetResource.getBody());
                    
                    Map<String, String> headers = new HashMap<String, String>();
                    // The same Basic credentials authorize the PUT; they are merged last into the
                    // request headers.
                    headers.put("Authorization", "Basic " + crentials);
                    HttpResponseMessage res = createBacklinkAtTargetResource(userInfo, document, crId, targetUri, headers);
                    // Any status other than 200 from the PUT, other 2xx codes included, is
                    // reported as an error carrying the provider's status.
                    if (res.getStatusCode() != HttpServletResponse.SC_OK)
                    {
                        sendErrorResponse(response, res.getStatusCode(), msg);
                    }
                }
            }
            else
            {
                sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
            }
        }
        catch (Exception e)
        {
            log.error("Unable to create backlink at service provider end.", e);
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
        }
        
        return null;
    }
    
    /**
     * The WWW-Authenticate header is set only for a 401; any other code goes out as a bare error.
     */
    private void sendResponseForAuthentication(HttpServletResponse response, int statusCode, String header) throws IOException
    {
        response.setStatus(statusCode);
        if (statusCode == HttpServletResponse.SC_UNAUTHORIZED)
        {
            response.setHeader("WWW-Authenticate", header);
        }
        response.sendError(statusCode);
    }
    
    private void sendErrorResponse(HttpServletResponse response, int statusCode, String text) throws Exception
    {
        response.setStatus(statusCode);
        response.sendError(statusCode, text);
    }
    
    /**
     * Fetches the target with a GET restricted to the relatedChangeRequest property. Returns null
     * when the URI is malformed, maps to no friend server, or the request throws; non-200
     * responses are returned as they are.
     */
    private HttpResponseMessage getTargetResource(UserInfo userInfo, String crId, String targetUri, String crentials)
    {
        HttpResponseMessage responseMsg = null;
        
        try
        {
            URI getUri = URI.create(targetUri);
            // Only checks that a friend exists; the friend itself is not passed on, and the
            // requester gets the user and URI.
            OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(getUri);
            if (friend == null)
            {
                log.error("Target resource does not belong to a friend service provider: " + targetUri);
                return null;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/rdf+xml");
            headers.put("OSLC-Core-Version", "2.0");
            headers.put("Authorization", "Basic " + crentials);
            
            Map<String, String> parms = new HashMap<String, String>();
            // oslc.properties asks the provider to return only the related change request property
            // of the resource.
            parms.put("oslc.properties", "oslc_cm:relatedChangeRequest");
            responseMsg = ServiceLocator.oauthHttpRequester().doGetWithParams(userInfo, getUri, parms, headers);
        }
        catch (Exception e)
        {
            log.error("Error while creating backlink.", e);
        }
        
        return responseMsg;
    }
    
    /**
     * Builds the modified RDF/XML and PUTs it to the same URI with the same property filter. The
     * caller's headers are added after the defaults, so an entry with the same name replaces the
     * default.
     */
    private HttpResponseMessage createBacklinkAtTargetResource(UserInfo userInfo, Document document, String crId, String targetUri, Map<String, String> headers)
            throws Exception
    {
        HttpResponseMessage responseMsg = null; ;
        String msg = createXmlDataAsStringFromDom(document, userInfo, targetUri, crId);
        
        URI putUri = URI.create(targetUri);
        Map<String, String> reqHeaders = new HashMap<String, String>();
        reqHeaders.put("Accept", "application/rdf+xml");
        reqHeaders.put("OSLC-Core-Version", "2.0");
        reqHeaders.put("Content-Type", "application/xml");
        reqHeaders.putAll(headers);
        
        Map<String, String> reqParms = new HashMap<String, String>();
        reqParms.put("oslc.properties", "oslc_cm:relatedChangeRequest");
        responseMsg = ServiceLocator.oauthHttpRequester().doPutWithParams(userInfo, putUri, reqParms, reqHeaders, msg);
        
        return responseMsg;
    }
    
    /**
     * Changes the given document in place, then serializes it. Each direct child of the root whose
     * rdf:about contains targetUri gets an oslc_cm:relatedChangeRequest pointing at the CR, with
     * rdf:ID link_<crId>. A description of that link is then appended to the root.
     */
    private String createXmlDataAsStringFromDom(Document document, UserInfo userInfo, String targetUri, String crId)
    {
        Node root = document.getDocumentElement();
        NodeList nList = root.getChildNodes();
        Node cr = XmlMgrBase.getChildElementByTagName(root, "oslc_cm:ChangeRequest");
        // Chooses which form of link description is appended after the loop.
        boolean isCrExistent = cr != null ? true : false;
        
        // go through the children, find the node describing the target resource and add a relatedChangeRequest element.
        for (int i = 0; i < nList.getLength(); i++)
        {
            Node node = nList.item(i);
            // Only elements can carry rdf:about; text nodes between them are skipped here.
            if (node.hasAttributes())
            {
                Node aboutNode = node.getAttributes().getNamedItem("rdf:about");
                if (aboutNode != null)
                {
                    String nodeVal = aboutNode.getNodeValue();
                    // Uses contains, not equals: a target ending in /1 also matches a resource
                    // whose about ends in /12.
                    if (nodeVal != null && nodeVal.contains(targetUri))
                    {
                        Element element = document.createElement("oslc_cm:relatedChangeRequest");
                        
                        Attr attrType = document.createAttribute("rdf:resource");
                        attrType.setValue(RestUrls.forCr(userInfo, crId).toString());
                        element.setAttributeNode(attrType);
                        
                        attrType = document.createAttribute("rdf:ID");
                        // The rdf:ID lets the description appended below refer to this link, e.g.
                        // crId CR#12 gives link_CR_12.
                        attrType.setValue("link_" + replaceSpecialCharacterWithUnderscore(crId));
                        element.setAttributeNode(attrType);
                        
                        node.appendChild(element);
                    }
                }
                
            }
        }
        
        // Declare the dcterms namespace on the root if it is missing: both descriptions below use it
        NamedNodeMap nodeList = root.getAttributes();
        Node dcterms = nodeList.getNamedItem("xmlns:dcterms");
        if (dcterms == null)
        {
            Attr attr = document.createAttribute("xmlns:dcterms");
            attr.setValue("http://purl.org/dc/terms/");
            ((Element) root).setAttributeNode(attr);
        }
        
        // With an oslc_cm:ChangeRequest child, the link is titled through an rdf:Description whose
        // rdf:about is the local fragment #link_<crId>, matching the rdf:ID set in the loop.
        if (isCrExistent)
        {
            // add a description
            Element description = document.createElement("rdf:Description");
            Attr attr = document.createAttribute("rdf:about");
            attr.setValue("#link_" + replaceSpecialCharacterWithUnderscore(crId));
            description.setAttributeNode(attr);
            
            Element title = document.createElement("dcterms:title");
            title.setTextContent(crId);
            description.appendChild(title);
            
            // Finally, append children to root Node.
            root.appendChild(description);
        }
        else
        {
            // describe the link as a reified RDF statement
            Element description = document.createElement("rdf:Description");
            // A blank node labelled with the same link_<crId> text holds the full statement: the
            // target as subject, relatedChangeRequest as predicate, the CR URL as object and the
            // CR id as title.
            Attr attr = document.createAttribute("rdf:nodeID");
            attr.setValue("link_" + replaceSpecialCharacterWithUnderscore(crId));
            description.setAttributeNode(attr);
            
            Element subject = document.createElement("rdf:subject");
            attr = document.createAttribute("rdf:resource");
            attr.setValue(targetUri);
            subject.setAttributeNode(attr);
            description.appendChild(subject);
            
            Element predicate = document.createElement("rdf:predicate");
            attr = document.createAttribute("rdf:resource");
            attr.setValue("http://open-services.net/ns/cm#relatedChangeRequest");
            predicate.setAttributeNode(attr);
            description.appendChild(predicate);
            
            Element object = document.createElement("rdf:object");
            attr = document.createAttribute("rdf:resource");
            attr.setValue(RestUrls.forCr(userInfo, crId).toString());
            object.setAttributeNode(attr);
            description.appendChild(object);
            
            Element type = document.createElement("rdf:type");
            attr = document.createAttribute("rdf:resource");
            attr.setValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement");
            type.setAttributeNode(attr);
            description.appendChild(type);
            
            Element title = document.createElement("dcterms:title");
            title.setTextContent(crId);
            description.appendChild(title);
            
            // Finally, append children to root Node.
            root.appendChild(description);
        }
        
        // The whole document, original content plus additions, becomes the PUT body.
        String msg = XmlMgrBase.toString(document);
        System.out.println(msg);
        return msg;
    }
    
    /**
     * Turns #, ! and $ in crId into underscores for the link ids; replaceAll takes a regex, so $
     * needs escaping. Example: A!B$1 gives A_B_1. Other characters pass through unchanged, and a
     * null crId throws NullPointerException.
     */
    private String replaceSpecialCharacterWithUnderscore(String crId)
    {
        String rtnStr = crId;
        
        rtnStr = rtnStr.replaceAll("#", "_");
        rtnStr = rtnStr.replaceAll("!", "_");
        rtnStr = rtnStr.replaceAll("\\$", "_");
        
        return rtnStr;
    }
}
