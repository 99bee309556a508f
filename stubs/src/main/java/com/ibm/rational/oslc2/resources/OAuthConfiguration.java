/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * The OAuth 1.0a URLs of an oslc:OAuthConfiguration.
 */
public class OAuthConfiguration extends LocalResource {
	public OAuthConfiguration(String requestTokenUri, String authorizationUri, String accessTokenUri) {
		super("oslc:OAuthConfiguration", "http://open-services.net/ns/core#OAuthConfiguration");
		setProperty("oslc:oauthRequestTokenURI", createReferenceResource(requestTokenUri));
		setProperty("oslc:authorizationURI", createReferenceResource(authorizationUri));
		setProperty("oslc:oauthAccessTokenURI", createReferenceResource(accessTokenUri));
	}
}
