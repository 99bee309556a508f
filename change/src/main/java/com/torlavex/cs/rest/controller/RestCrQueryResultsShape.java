package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestCr;

import java.util.List;

/**
 * A ResourceShape used to describe a ChangeRequest QueryResult in RDF/XML also
 * known as a QueryResource
 */
@Version("%full_filespec: RestCrQueryResultsShape.java,2:java:W#1 %")
public class RestCrQueryResultsShape extends ResourceShape
{

    public RestCrQueryResultsShape(String uri)
    {
        // Built with an empty first argument and the given URI.
        super("", uri);
        // this query results is a container that CrResource lives in
        setDescribes(GenericRestResource.createReferenceResource("http://jazz.net/ns/cm/2.0/change#ChangeRequestQueryResults"));
    }

    @Override
    public List<NameSpace> getNamespaces()
    {
        // Shares the namespace list of RestCr, the resource this shape describes results of.
        return RestCr.NAMESPACES;
    }

}
