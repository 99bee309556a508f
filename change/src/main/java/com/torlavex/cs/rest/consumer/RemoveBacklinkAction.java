/*
 * A Struts action that removes, from a resource held by another tool, the link pointing back to
 * one of this server's change requests. The caller's Basic Authorization header is required and is
 * forwarded to the other tool. The action GETs the target's oslc_cm:relatedChangeRequest property
 * as RDF/XML and deletes the entry that points at this change request's REST URL. It then PUTs the
 * document back, guarded by If-Match with the ETag from the GET. A 401 from the remote tool is
 * passed back with its own challenge; other failures become an error carrying a localized message.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.XmlMgrBase;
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
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Version ("%full_filespec: RemoveBacklinkAction.java,3:java:W#1 %")
public class RemoveBacklinkAction extends Action{
	
	private static final Logger log = Logger.getLogger(RemoveBacklinkAction.class);
	
	
	
	// Always returns null, so Struts does no forwarding; every outcome is written straight into
	// the servlet response.
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String authString = request.getHeader("Authorization");
		String errorMsg = PTUtility.getSystemData().getResourceString("unableRemovinglinkAtOtherTool");
		try
		{
			// Without credentials, replies 401 with a Basic challenge so the client can retry with
			// an Authorization header.
			if(authString == null || authString.isEmpty())
			{
				sendResponseForAuthentication(response, HttpServletResponse.SC_UNAUTHORIZED, "Basic realm=\"Authenticate\"");
				return null;
			}
			String targetUriStr = request.getParameter("targetUri");
			// The "token" parameter is used as the user name for looking up the active UserInfo.
			String authenticatedUserName = request.getParameter("token");
			String crId = request.getParameter("crId");
			// Keeps the text after the first space, so "Basic abc" gives "abc". A header with no
			// space gives indexOf -1 + 1 = 0, and the whole header is used.
			String base64BasicAuthenticationToken = authString.substring(authString.indexOf(" ") + 1);
			ChangeApi api = new ChangeApi(new PTError());
			UserInfo userInfo = api.getActiveUserInfo(authenticatedUserName);
			HttpResponseMessage response1 = getTargetResource(userInfo, crId, targetUriStr,base64BasicAuthenticationToken);
			// A null response means getTargetResource caught an exception and only logged it; that
			// case is answered with 500.
			if(response1 != null)				
			{
				if(response1.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)
					sendResponseForAuthentication(response,response1.getStatusCode(), response1.getHeader("WWW-Authenticate"));
				else if(response1.getStatusCode() != HttpServletResponse.SC_OK)
					sendErrorResponse(response, response1.getStatusCode(), errorMsg);
				else
				{
					Document targetResourceDom = XmlMgrBase.loadDocument(response1.getBody());
					System.out.println(XmlMgrBase.toString(targetResourceDom));
					Map<String, String> headers = new HashMap<String, String>();
					// If-Match carries the ETag from the GET, so the target can reject the PUT if
					// the resource changed in between. The same Basic credentials are reused.
					headers.put("If-Match", response1.getHeader("ETag"));
					headers.put("Authorization", "Basic "+ base64BasicAuthenticationToken);
					HttpResponseMessage removeRelationResponse = removeBacklinkAtTargetResource(userInfo, targetResourceDom, crId, targetUriStr, headers);
					// On a 200 from the PUT nothing is written, so the client sees the container's
					// default status with an empty body.
					if(removeRelationResponse.getStatusCode() != HttpServletResponse.SC_OK)
					{						
						sendErrorResponse(response, removeRelationResponse.getStatusCode(), errorMsg);
					}					
				}
			}
			else
			{	
				sendErrorResponse(response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg);
			}
		}
		catch(Exception ex)
		{
			log.error("Unable to remove link at service provider end.", ex);
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg);
		}
		return null;
	}

	// The challenge header is set only for 401. This lets a remote tool's own WWW-Authenticate
	// value be passed through unchanged.
	private void sendResponseForAuthentication(HttpServletResponse response, int statusCode, String wwwAuthenticateMsg) throws IOException
	{
		response.setStatus(statusCode);
		if(statusCode == HttpServletResponse.SC_UNAUTHORIZED)
			response.setHeader("WWW-Authenticate", wwwAuthenticateMsg);
		response.sendError(statusCode);
	}
	
	private void sendErrorResponse(HttpServletResponse response, int statusCode, String errorMsg) throws Exception
	{
		response.setStatus(statusCode);
		response.sendError(statusCode,errorMsg);
	}	
		
	// GETs only the oslc_cm:relatedChangeRequest property using OSLC 2.0 headers. Any exception,
	// including a malformed URI from URI.create, is logged and turned into a null return.
	private HttpResponseMessage getTargetResource(UserInfo userInfo, String crId, String targetUriStr, String base64BasicAuthenticationToken)
	{
		HttpResponseMessage response = null;
		try
		{
			URI targetUri = URI.create(targetUriStr);
			Map<String, String> headers = new HashMap<String, String>(); 
			headers.put("Accept", "application/rdf+xml");
			headers.put("OSLC-Core-Version","2.0");
			headers.put("Authorization", "Basic "+ base64BasicAuthenticationToken);	
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("oslc.properties", "oslc_cm:relatedChangeRequest");
			response = ServiceLocator.oauthHttpRequester().doGetWithParams(userInfo, targetUri, parameters ,headers);				
		}
		catch(Exception ex)
		{
			log.error("Error while removing backlink.", ex);
		}
		return response;
	}
	
	// Caller headers are applied last with putAll, so If-Match and Authorization are added and
	// would override any default of the same name. The PUT carries the same oslc.properties
	// parameter as the GET, so it is scoped to the property that was fetched.
	private HttpResponseMessage removeBacklinkAtTargetResource(UserInfo userInfo, Document targetResourceDom, String crId, String targetUriStr, Map<String, String> headers) throws Exception
	{
		String xmlDataAfterLinkRemoval = removeLinkAndCreateXmlDataAsStringFromDom(targetResourceDom,userInfo,  targetUriStr,crId);
		System.out.println("\n\n****After removal - "+ xmlDataAfterLinkRemoval);
		URI targetUri = URI.create(targetUriStr);
		Map<String, String> headers1 = new HashMap<String, String>(); 
		headers1.put("Accept", "application/rdf+xml");
		headers1.put("OSLC-Core-Version","2.0");
		headers1.put("Content-Type", "application/xml");
		headers1.putAll(headers);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("oslc.properties", "oslc_cm:relatedChangeRequest");
		return ServiceLocator.oauthHttpRequester().doPutWithParams(userInfo, targetUri, parameters, headers1, xmlDataAfterLinkRemoval);
	}
	
	
	// Walks only the direct children of the root element. For each node whose rdf:about contains
	// targetResourceId, it removes the first child whose rdf:resource equals this change request's
	// REST URL from RestUrls.forCr. The serialized document is returned whether or not anything
	// was removed.
	private String removeLinkAndCreateXmlDataAsStringFromDom(Document targetResourceDom,  UserInfo user, String targetResourceId, String crId)
	{
		Node root = targetResourceDom.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		String crRedId  = RestUrls.forCr(user, crId).toString();
		for(int nodeCnt = 0 ; nodeCnt < nodes.getLength(); nodeCnt++)
		{
			Node node = nodes.item(nodeCnt);
			if(node.hasAttributes())
			{
				Node attribute = node.getAttributes().getNamedItem("rdf:about");
				if(attribute != null)
				{
					String attrValue = attribute.getNodeValue();
					// This is a substring test, so an rdf:about that merely contains the target
					// URI also matches.
					if((attrValue != null) && (attrValue.contains(targetResourceId)))
					{
						// Looking for link to CR Id to remove
						NodeList redChildNodes = node.getChildNodes();				
						for(int redNodeCnt = 0; redNodeCnt < redChildNodes.getLength(); redNodeCnt++)
						{
							Node redChildNode = redChildNodes.item(redNodeCnt);
							NamedNodeMap namedNodeMapNode = redChildNode.getAttributes();
							// Text and comment children have no attribute map and are skipped.
							if(namedNodeMapNode == null)
									continue;
							Node rdfResourceNode = namedNodeMapNode.getNamedItem("rdf:resource");
							if(rdfResourceNode == null)
								continue;
							String actualCrUrl = rdfResourceNode.getNodeValue();
							if((actualCrUrl != null) && actualCrUrl.equals(crRedId))
							{
								node.removeChild(redChildNode);
								// Stops after one removal per node, since removeChild shifts the
								// live NodeList under the loop index.
								break;
							}
						}
					}
				}
			}			
		}
		String xmlDataAfterLinkRemoval = XmlMgrBase.toString(targetResourceDom);
		System.out.println(xmlDataAfterLinkRemoval);
		return xmlDataAfterLinkRemoval;		
	}
}
