/*
 * Builds an OSLC service provider resource for one role in one database. The constructor sets
 * everything up front: the resource URI and the oslc_cmx:whoami reference are both derived from
 * the database and role names, the label is the role name, and one OslcCmService for the user,
 * database and role is attached. getNamespaces adds the oslc_cmx namespace to the inherited ones,
 * matching the prefix of the whoami property.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.PrefixDefinition;
import com.ibm.rational.oslc2.resources.ServiceProvider;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

/**
 * A resource describing a role (in a database).
 */
@Version("%full_filespec: RoleProvider.java,7:java:W#1 %")
public class RoleProvider extends ServiceProvider
{
    /**
     * Constructs a service provider for a role.
     */
    public RoleProvider(String userName, String dbName, String roleName, String title)
        throws RestException
    {
        super(RestUrls.forRole(dbName, roleName).toString());
        setLabel(roleName);
        setTitle(title);
        setPublisher(new ChangePublisher());
        // Points the details reference at the application's base URL rather than at a
        // role-specific page.
        addDetails(GenericRestResource.createReferenceResource(PTUtility.getBaseUrl()));
        // These prefix definitions are listed in the provider document itself, separate from the
        // namespaces returned by getNamespaces.
        addPrefixDefinition(new PrefixDefinition("change", "http://jazz.net/ns/cm/2.0/change#"));
        addPrefixDefinition(new PrefixDefinition("oslc_cm", "http://open-services.net/ns/cm#"));
        setOAuthConfiguration(new ChangeOAuthConfiguration());
        addProperty("oslc_cmx:whoami", GenericRestResource.createReferenceResource(
            RestUrls.forWhoami(dbName, roleName).toString()));
        addService(new OslcCmService(userName, dbName, roleName));
    }

    @Override
    public List<NameSpace> getNamespaces()
    {
        // The inherited namespaces come first, and oslc_cmx is appended after them.
        List<NameSpace> nsList = Generic.arrayList(super.getNamespaces());
        nsList.add(new NameSpace("oslc_cmx", "http://open-services.net/ns/cm-x#"));
        return nsList;
    }
}
