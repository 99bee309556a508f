/*
 * Builds an OSLC catalog for one database, with one role provider per role the user has, based at
 * the database's REST URL and labelled with the database's own label.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

public class ListOfRolesCatalog extends ChangeServiceProviderCatalog {

	public ListOfRolesCatalog(String loginUserName, String dbName, List<String> roleList, String label) throws RestException {
		super(RestUrls.forDatabase(dbName).toString());		
		// Throws if the name is unknown to the database info provider.
		setLabel(ServiceLocator.databaseInfoProvider().getDatabase(dbName).getLabel());
		setTitle(label);
		for (String roleName : roleList) {
			// The ReportBuilder role is never listed as a provider.
			if ("ReportBuilder".equals(roleName)) {
				continue;
			}
			// The role name is passed twice, so the provider's name and its display text are the
			// same.
			addServiceProvider(new RoleProvider(loginUserName, dbName, roleName, roleName));
		}
	}
}
