/*
 * Answers a request with a service provider catalog for one database, listing one service provider
 * per web role of the DatabaseAndRole. sendResponse declares the discovery namespace as default
 * plus the dc and rdf prefixes, then writes the catalog element and its title. It calls
 * roleServiceProvider for each role in list order. Any exception raised while writing is handed to
 * fail with the call instead of propagating.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlRoleCatalogWriter.java,8:java:W#1 %")
public class XmlRoleCatalogWriter extends AbstractXmlWriter {
    public void sendResponse(RestCall restCall, DatabaseAndRole dar) throws IOException {
        try {
            final String CONTENT_TYPE = "application/x-oslc-disc-service-provider-catalog+xml";
            TransformerHandler th = prepareResponse(restCall, CONTENT_TYPE);
            
            th.startDocument();
            th.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
            th.startPrefixMapping("dc", "http://purl.org/dc/terms/");
            th.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            
            AttributesImpl attrs = createSingleAttribute(th, "rdf:about", restCall.getBaseRequestURI());
            
            startElement(th, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog", attrs);

            startElement(th, "http://purl.org/dc/terms/", "dc:title");
            characters(th, PTUtility.getSystemData().getResourceString("roleCatalogTitle"));
            endElement(th, "dc:title");
            
            for (String role : dar.getWebRolesList()) {
                // The ReportBuilder context is left out of the catalog
                if ("ReportBuilder".equals(role)) {
                    continue;
                }
                // A role list holding only ReportBuilder yields a catalog with a title and no
                // entries.
                roleServiceProvider(th, restCall, dar.getDatabaseName(), role);
            }
            
            endElement(th, "ServiceProviderCatalog");
            
            th.endDocument();
            
            
        } catch (Exception e) {
            fail(restCall, e);
        }
        
    }
    
    /**
     * Each role becomes an entry wrapping a ServiceProvider with a title, a details link and a
     * services link. The title is the roleXInDatabaseX resource string filled with the role name
     * and the database label, which is looked up again for every role. The details link points at
     * the user resource under the server context URL and is the same for each role, while the
     * services link points at the role's own URL from RestUrls.forRole.
     */
    private void roleServiceProvider(TransformerHandler th, RestCall restInfo, String dbName, String roleName) throws SAXException {
        startElement(th, "http://open-services.net/xmlns/discovery/1.0/", "entry");
        
        startElement(th, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
        
        startElement(th, "http://purl.org/dc/terms/", "dc:title");
        String dbLabel = ServiceLocator.databaseInfoProvider().getDatabase(dbName).getLabel();
        String title = PTUtility.getStringProvider().getResourceString("roleXInDatabaseX", roleName, dbLabel);
        characters(th, title);
        endElement(th, "dc:title");
        
        String currentUserURL = PTUtility.joinUrl(restInfo.getServerContextUrl(), "user").toString();
        AttributesImpl attrs = createSingleAttribute(th, "rdf:resource", currentUserURL);
        startElement(th, "http://open-services.net/xmlns/discovery/1.0/", "details", attrs);
        endElement(th, "details");
        
        attrs = createSingleAttribute(th, "rdf:resource", RestUrls.forRole(dbName, roleName).toString());
        startElement(th, "http://open-services.net/xmlns/discovery/1.0/", "services", attrs);
        endElement(th, "services");
        
        endElement(th, "ServiceProvider");
        
        endElement(th, "entry");
    }
}
