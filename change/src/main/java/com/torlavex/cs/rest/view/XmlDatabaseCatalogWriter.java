/*
 * Writes the XML service provider catalog of databases for a REST GET, in one of two layouts
 * chosen by the flat flag. sendResponse opens the response, declares the three namespace prefixes,
 * writes the root ServiceProviderCatalog (its rdf:about is the base request URI) with a localized
 * title, and then hands each database to a private helper. In the flat layout,
 * databaseAndRoleProviderCatalog writes one ServiceProvider per database and role pair. Otherwise
 * databaseCatalog writes one nested catalog per database. Each helper resolves its URL through
 * RestUrls before writing anything, so a database without a GUID is logged and left out instead of
 * ending the whole response.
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
 * Helper for generating the XML representation of the
 * list of databases.
 * 
 * <p>The schema is:</p>
 * 
 * <pre>
 * XmlDatabaseCatalogWriter      ::= Response
 * 
 * Response                      ::= ServiceProviderCatalog
 * 
 * ServiceProviderCatalog        ::= AtomEntry*
 * 
 * AtomEntry                     ::= ServiceProviderCatalog
 *                                 | ServiceProvider
 *  
 * ServiceProvider               ::= title details
 * title                         ::= (text)
 * details                       ::= (URI)
 * </pre>
 */
@Version("%full_filespec: XmlDatabaseCatalogWriter.java,9:java:W#1 %")
public class XmlDatabaseCatalogWriter extends AbstractXmlWriter
{

	/**
	 * Generate the GET response for the REST API.
	 * 
	 * @param call The current rest call
	 * @param roles Databases and their roles
	 * @param flat True for flat database and role list, false if
	 * 			roles are nested inside a database entry.
	 * @throws IOException
	 */
	public void sendResponse(RestCall call, List<DatabaseAndRole> roles, boolean flat)
		throws IOException
	{
		try {
			TransformerHandler doc =
					prepareResponse(call, "application/x-oslc-disc-service-provider-catalog+xml");
			
			doc.startDocument();

			// The prefixes are declared before the root element starts, so in SAX they bind on
			// that element and hold for the whole document.
			doc.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
			doc.startPrefixMapping("dc", "http://purl.org/dc/terms/");
			doc.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog",
			             createSingleAttribute(doc, "rdf:about", call.getBaseRequestURI()));
			
			startElement(doc, "http://purl.org/dc/terms/", "dc:title");
			characters(doc, PTUtility.getSystemData().getResourceString("databaseCatalogTitle"));
			endElement(doc, "dc:title");
			
			// Roles are expanded only in the flat layout. For example, two databases with three
			// and two web roles give five entries when flat is true, and two entries when it is
			// false. An empty list still writes the root and its title.
			for (DatabaseAndRole db: roles) {
				if (flat) {
					for (String role : db.getWebRolesList()) {
						databaseAndRoleProviderCatalog(doc, call, db, role);
					}
				} else {
					databaseCatalog(doc, call, db);
				}
			}
			
			endElement(doc, "ServiceProviderCatalog");

			doc.endDocument();
		}
		catch (Exception e) {
			// Any failure here is handed to the inherited fail method, including SAX errors from
			// the helpers and exceptions other than the GUID lookup failure that the helpers
			// catch.
			fail(call, e);
		}
	}

	private void databaseAndRoleProviderCatalog(TransformerHandler doc, RestCall call,
					DatabaseAndRole db, String role) throws SAXException
	{
		String roleUrl;
		
		// The URL is computed before any element is opened, so the early return on a missing GUID
		// leaves no half-written entry in the document.
		try {
			roleUrl = RestUrls.forRole(db.getDatabaseName(), role).toString();
		} catch (ChangeRuntimeException e) {
			// Skip databases without a GUID.
			log.warn(e.getMessage());
			return;
		}
		
		startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "entry");
		{
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");

			startElement(doc, "http://purl.org/dc/terms/", "dc:title");
			// The title uses the alias, while the URL above is built from getDatabaseName. An
			// alias "prod" with role "Admin" gives the title "prod - Admin".
			characters(doc, db.getDatabaseAlias() + " - " + role);
			endElement(doc, "dc:title");

			// Every entry's details link points to the same place: the server context URL joined
			// with "user".
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "details",
						 createSingleAttribute
						 	(doc, "rdf:resource",
			                 PTUtility.joinUrl(call.getServerContextUrl(), "user").toString()));
			endElement(doc, "details");
					
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "services",
			             createSingleAttribute
			             	(doc, "rdf:resource",
			                 roleUrl));
			endElement(doc, "services");
			
			endElement(doc, "ServiceProvider");
		}
		endElement(doc, "entry");
	}
	
	/**
	 * Writes one nested ServiceProviderCatalog entry for a database, with the database URL as its
	 * rdf:about. It has a title and a details link but no services element, and it does not list
	 * the roles.
	 */
	private void databaseCatalog(TransformerHandler doc, RestCall call, DatabaseAndRole db)
			throws SAXException
	{
		String dbUrl;

		try {
			dbUrl = RestUrls.forDatabase(db.getDatabaseName()).toString();
		} catch (ChangeRuntimeException e) {
			// Skip databases without a GUID.
			log.warn(e.getMessage());
			return;
		}

		startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "entry");
		{
			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog",
						 createSingleAttribute(doc, "rdf:about", dbUrl));

			startElement(doc, "http://purl.org/dc/terms/", "dc:title");
			characters(doc, db.getDatabaseAlias());
			endElement(doc, "dc:title");

			startElement(doc, "http://open-services.net/xmlns/discovery/1.0/", "details",
						 createSingleAttribute
							(doc, "rdf:resource",
							 PTUtility.joinUrl(call.getServerContextUrl(), "user").toString()));
			endElement(doc, "details");
			
			endElement(doc, "ServiceProviderCatalog");
		}
		endElement(doc, "entry");
	}
}
