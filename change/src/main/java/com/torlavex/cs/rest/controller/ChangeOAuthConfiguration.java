/*
 * Sets up OAuth with the request-token, authorization and access-token endpoints taken from
 * RestUrls. Each URL is turned into a string when the object is constructed.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.OAuthConfiguration;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;

/**
 * 
 * @version %full_filespec: ChangeOAuthConfiguration.java,1:java:W#1 %
 */
@Version("%full_filespec: ChangeOAuthConfiguration.java,1:java:W#1 %")
public class ChangeOAuthConfiguration extends OAuthConfiguration {

	ChangeOAuthConfiguration() {
		super(RestUrls.forOAuthRequestToken().toString(), 
				RestUrls.forOAuthAuthorization().toString(),
				RestUrls.forOAuthAccessToken().toString());
	}

}
