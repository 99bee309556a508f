/*
 * Exposes OAuth friend and linked-service operations to Ajax callers as JSON arrays or plain
 * strings. Every public method first activates the user named by its userId through
 * AjaxUtils.activateUser and then works for that user. The methods list the configured friends
 * from the friend service, ask a provider for its service catalog or dialogs, exchange an OAuth
 * request token, or add and remove change-request links through the REST API. Most failures are
 * logged and rethrown as AjaxException with a localized message, so callers see a resource string
 * rather than the underlying exception.
 */
package com.torlavex.cs.oauth;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Link;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.consumer.OslcCmServiceByProvider;
import com.torlavex.cs.rest.consumer.OslcCmServiceProvider;
import com.torlavex.cs.rest.consumer.RestApiFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthFriendsUtilsAjax.java,6:java:W#1 %")
public class OAuthFriendsUtilsAjax {
	private static final Logger log = Logger.getLogger(OAuthFriendsUtilsAjax.class);

	/**
	 * Entries keep the order of OAuthFriendService.getFriends, which sorts by display name with a
	 * locale collator. Friends with no name come first and are ordered among themselves by
	 * consumer key.
	 */
	public JSONArray getOAuthFriendsAsJson(String userId) throws AjaxException{
		AjaxUtils.activateUser(userId);

		JSONArray friendServers = new JSONArray();
		// Any exception while reading or converting friends is logged with its cause and replaced
		// by a localized message.
		try {
			for (OAuthFriend friend : ServiceLocator.oauthFriendService().getFriends()) {
				JSONObject item = new JSONObject();
				item.put("displayName", friend.getDisplayName());
				item.put("secret", friend.getConsumerSecret());
				item.put("key", friend.getConsumerKey());
				item.put("rootservices", friend.getRootServices());
				friendServers.add(item);
			}
		} catch (Exception ex) {
			log.error("Error while fetching friend server list." , ex);	
			throw new AjaxException(PTUtility.getSystemData().getResourceString("errorFetchingFriendServerList"));
		}
		
		return friendServers;
	}
	
	/**
	 * Returns one of two shapes: a list of catalog entries, or a single object that asks the
	 * client to authenticate first.
	 */
	public JSONArray getServiceCatalogFromAProvider(String userId, String providerUrl, String providerKey) throws AjaxException{
		UserInfo user = AjaxUtils.activateUser(userId);
		
		JSONArray serviceItems = new JSONArray();		
		List<OslcCmServiceByProvider> oslcCmServiceByProviders = null;
		try {
			OslcCmServiceProvider provider = new OslcCmServiceProvider(providerUrl,providerKey, user);
			oslcCmServiceByProviders = provider.services();
			boolean needAuthorization = false;
			String authUrl = null;
			// Each service becomes an object with its name and URI; needAuthorization and authUrl
			// keep their initial false and null values here.
			for(OslcCmServiceByProvider service: oslcCmServiceByProviders){
				JSONObject item = new JSONObject();
				item.put("serviceName", service.getServiceName());
				item.put("serviceUri", service.getServiceUri());
				item.put("needAuthorization", needAuthorization);
				item.put("authUrl", authUrl);
				serviceItems.add(item);
			}
			
		} catch (NoAccessTokenException e) {
			JSONArray services = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("needAuthentication", true);
			item.put("authUrl", e.getAuthorizationUrl());
			item.put("friendRootServiceUri", providerKey);
			services.add(item);
			return services;
		} catch (Exception ex) {
			log.error("Error while fetching friend service information for: "+ providerUrl, ex);
			 throw new AjaxException(PTUtility.getSystemData().getResourceString("errorGettingFriendServices", providerUrl));
		} 
		
		return serviceItems;
	}
	
	public JSONArray getServicesFromAProvider(String userId, String providerUrl,String providerKey, String friendServerUrl) throws AjaxException{
		UserInfo user = AjaxUtils.activateUser(userId);
		JSONArray dialogItems = new JSONArray();		
		OslcCmServiceByProvider provider = null;
		try {
			provider = new OslcCmServiceByProvider(providerUrl, providerKey);
			// getDialogs is read only after getAService has loaded the service for this user from
			// the given friend server, so these calls must stay in this order.
			provider.getAService(user, friendServerUrl);	
			List<OslcCmServiceByProvider.Dialog> dialogs = provider.getDialogs();
			for(OslcCmServiceByProvider.Dialog dialog : dialogs ){
				JSONObject item = new JSONObject();
				item.put("dialogName", dialog.getLabel());
				item.put("dialogUri", dialog.getDialogUri());
				item.put("dialogHeight", dialog.getDialogHeight());
				item.put("dialogWidth", dialog.getDialogWidth());
				item.put("dialogForSelection", dialog.isSelection());
				item.put("dialogDefault", dialog.isDefaultDialog());
				dialogItems.add(item);
			}
		} catch (Exception ex) {
						
			log.error("Unable to get services for "+ providerUrl + " from friend server: " + friendServerUrl, ex);
			String dialogError=PTUtility.getSystemData().getResourceString("errorFetchingService", new String[]{providerUrl});
			throw new AjaxException(dialogError);
		}
		return dialogItems;
	}
	
	public String authorizeAccessToken(String userId, String requestToken, String accessTokenURL) throws AjaxException{
		UserInfo user = AjaxUtils.activateUser(userId);
		
		// The token is everything after the first "oauth_token=" in requestToken, so
		// "oauth_token=abc" yields "abc"; a null requestToken gives an empty token.
		int prefixLen = "oauth_token=".length();
		String token = (requestToken != null)? requestToken.substring(requestToken.indexOf("oauth_token=") + prefixLen) : "";
		

		OAuthHttpRequester requester = ServiceLocator.oauthHttpRequester();
		// Only a malformed accessTokenURL becomes "false"; "true" is returned once
		// exchangeRequestToken returns normally.
		try {			
			requester.exchangeRequestToken(user, token, new URI(accessTokenURL));		
		} catch (URISyntaxException e) {
			return "false";
		}	

		return "true";
	}
	
	/**
	 * Adds a related change request link to the given change request.
	 * @return the URI of the added link
	 * */
	public String saveLink(String userId, String identifier, String title, String uri) throws AjaxException {
		UserInfo user = AjaxUtils.activateUser(userId);
		
		RestApi1 restApi = RestApiFactory.getInstance().restApiV1();

		List<Link> attachment = new ArrayList<Link>();
		// URI.create runs outside the try, so an unparseable uri escapes as
		// IllegalArgumentException rather than AjaxException.
		attachment.add(new Link(URI.create(uri), title));		
    		
		try {
			// The link is stored under the relatedChangeRequest attribute of the given change
			// request, using the current process; a failure passes on its message unchanged.
			restApi.addLinks(user, identifier, "relatedChangeRequest", attachment, ServiceLocator.processService().getProcess());
		} catch (Exception ex) {
			throw new AjaxException(ex.getMessage());
		}
		
		return uri;
	}
	
	public String removeLink(String userId, String attribute,String identifier, String linkName, String linkUri) throws AjaxException {
		UserInfo user = AjaxUtils.activateUser(userId);
		
		RestApi1 restApi = RestApiFactory.getInstance().restApiV1();

		// As in saveLink, a bad linkUri throws here, before the guarded call.
		Link attachment = new Link(URI.create(linkUri), linkName);		
    		
		try {
			restApi.removeRemoteLinks(user, identifier, attribute, attachment, ServiceLocator.processService().getProcess());
		} catch (Exception ex) {
			// The cause is not logged; the caller only gets a fixed localized message.
			log.error("Unable to remove the link - " + linkUri + " from CR - " + identifier);	
			AjaxException ajaxEx = new AjaxException(PTUtility.getSystemData().getResourceString("unableRemovinglinkInChange"));			
			throw ajaxEx;
		}
		
		return linkUri;
	}
}
