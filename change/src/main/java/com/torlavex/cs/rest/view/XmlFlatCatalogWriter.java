/*
 * Writes a flat XML service provider catalog with exactly one ServiceProvider entry per database
 * and no per-role entries. sendResponse writes the document start, the prefixes, the root catalog
 * (its rdf:about is the base request URI) and a localized title. It then calls
 * databaseServiceProvider for each database, and any exception that escapes goes to the inherited
 * fail method.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Generator for the flat service provider catalog.
 */
@Version("%full_filespec: XmlFlatCatalogWriter.java,3:java:W#1 %")
public class XmlFlatCatalogWriter extends AbstractXmlWriter
{

	/**
	 * Generate the GET response for the REST API.
	 * 
	 * @param call The current rest call
	 * @param roles Databases to list
	 * @throws IOException
	 */
	public void sendResponse(RestCall call, List<DatabaseAndRole> roles)
		throws IOException
	{
		try {
			TransformerHandler doc =
					prepareResponse(call, "application/x-oslc-disc-service-provider-catalog+xml");
			
			doc.startDocument();

			doc.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
			doc.startPrefixMapping("dc", "http://purl.org/dc/terms/");
			doc.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog",
						 createSingleAttribute(doc, "rdf:about", call.getBaseRequestURI()));
			
			startElement(doc, "http://purl.org/dc/terms/", "dc:title");
			characters(doc, PTUtility.getSystemData().getResourceString("databaseCatalogTitle"));
			endElement(doc, "dc:title");
			
			// The order of the entries follows the order of the list. An empty list still yields
			// the root element and its title.
			for (DatabaseAndRole db: roles) {
				databaseServiceProvider(doc, call, db);
			}
			
			endElement(doc, "ServiceProviderCatalog");

			doc.endDocument();
		}
		catch (Exception e) {
			fail(call, e);
		}
	}

	/**
	 * Generate a ServiceProvider for a database.
	 *
	 * @param doc Output document
	 * @param call The current rest call
	 * @param db The database
	 * @throws SAXException
	 */
	private void databaseServiceProvider(TransformerHandler doc, RestCall call,
					DatabaseAndRole db)
			throws SAXException
	{
		String dbUrl;
		// A database whose GUID lookup fails is logged and skipped before its entry element opens,
		// so the surrounding document stays well formed.
		try {
			dbUrl = RestUrls.forDatabase(db.getDatabaseName()).toString();
		} catch (ChangeRuntimeException e) {
			// Skip databases without a GUID.
			log.warn(e.getMessage());
			return;
		}
		
		startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "entry");
		{
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
			{
				startElement(doc, "http://purl.org/dc/terms/", "dc:title");
				characters(doc, db.getDatabaseAlias());
				endElement(doc, "dc:title");

				startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "details",
							 createSingleAttribute
							 	(doc, "rdf:resource",
							 	 PTUtility.joinUrl(call.getServerContextUrl(), "user").toString()));
				endElement(doc, "details");
				
				// The services link targets the database URL from RestUrls.forDatabase, which has
				// the form /oslc/db/<guid>, and not a role URL.
				startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "services",
							 createSingleAttribute(doc, "rdf:resource", dbUrl));
				endElement(doc, "services");
			}
			endElement(doc, "ServiceProvider");
		}
		endElement(doc, "entry");
	}
}
