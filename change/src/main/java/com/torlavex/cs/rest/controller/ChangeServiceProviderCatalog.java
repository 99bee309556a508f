/*
 * Builds a service provider catalog for the given id, preset with the change publisher, the OSLC
 * change management domain and the change OAuth configuration.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.ServiceProviderCatalog;
import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: ChangeServiceProviderCatalog.java,3:java:W#1 %")
public class ChangeServiceProviderCatalog extends ServiceProviderCatalog
{
	public ChangeServiceProviderCatalog(final String id)
	{
		super(id);
		setPublisher(new ChangePublisher());
		addDomain("http://open-services.net/ns/cm#");
		setOAuthConfiguration(new ChangeOAuthConfiguration());
	}
}
