/*
 * Discovers the change-management services that a remote OSLC provider offers and caches them as
 * OslcCmServiceByProvider entries. On first use, services() triggers two OAuth-signed GETs for the
 * stored user and friend. The first reads the root-services document to find the
 * oslc_cm:cmServiceProviders catalog URI. The second reads that catalog and turns its entry
 * elements into service name and URI pairs. The shared services list is only ever appended to, and
 * services() takes a non-empty list to mean loading has already been done.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.oauth.NoAccessTokenException;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Version("%full_filespec: OslcCmServiceProvider.java,3:java:W#1 %")
public class OslcCmServiceProvider {

    private String providerName = null;
    private String rootServiceUrl = null;
    private String cmServiceUri = null;
    private String OAuthServiceProvider = null;
    private UserInfo user = null;
    private OAuthFriend friend = null;
    /**
     * Created empty by both constructors and filled only by getServiceCatalogByThisProvider; its
     * emptiness is the sole "not yet loaded" signal used by services().
     */
    private List<OslcCmServiceByProvider> services = null;

    /**
     * Obtained from ServiceLocator when the instance is built; both discovery requests go through
     * it with the user and friend fields.
     */
    private OAuthHttpRequester request = ServiceLocator.oauthHttpRequester();

    private static final Logger log = Logger.getLogger(OslcCmServiceProvider.class);

    /**
     * Resolves the OAuth friend by a non-exact match on rootServiceUrl. A malformed URL leaves
     * friend null rather than failing construction, so the problem only shows when services are
     * fetched.
     */
    public OslcCmServiceProvider(String providerName, String rootServiceUrl,
            UserInfo user) {
        this.providerName = providerName;
        this.rootServiceUrl = rootServiceUrl;
        this.OAuthServiceProvider = null;
        this.cmServiceUri = null;
        this.user = user;
        services = new ArrayList<OslcCmServiceByProvider>();
       

        try {
			this.friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(new URI(rootServiceUrl));
		} catch (URISyntaxException e) {
			this.friend = null;
		}
    }

    /**
     * Package-private variant that takes the friend directly and skips the lookup.
     */
    OslcCmServiceProvider(String providerName, String rootServiceUrl,
            OAuthFriend friend, UserInfo user) {
        this.providerName = providerName;
        this.rootServiceUrl = rootServiceUrl;
        this.OAuthServiceProvider = null;
        this.cmServiceUri = null;
        this.user = user;
        this.friend = friend;
        services = new ArrayList<OslcCmServiceByProvider>();

    }

    /**
     * A provider whose catalog yields no entries leaves the list empty, so every later call
     * repeats both HTTP requests.
     */
    public List<OslcCmServiceByProvider> services() throws Exception {

        if (!services.isEmpty()) {
            return services;
        }

        prepareServices();
        return services;

    }

    /**
     * The order is fixed: the catalog URI must come from the root-services document before the
     * catalog can be read. NoAccessTokenException is rethrown without logging so callers can
     * handle a missing token on its own; other failures are logged and then rethrown.
     */
    public void prepareServices() throws Exception {
        try {
            getServiceCatalogByThisProvider(getCmServiceUri());
		}
		catch (NoAccessTokenException e) {
			throw e;
		}
		catch (Exception e){
		log.error(e.getMessage());	
		throw e;
		}
    }

    /**
     * Returns the rdf:resource attribute of the root's oslc_cm:cmServiceProviders child as a URI.
     * The element is matched by the literal prefixed name, not by namespace. Failures other than
     * NoAccessTokenException are logged and wrapped in a RuntimeException.
     */
    private URI getCmServiceUri() {
        Map<String, String> headers = new HashMap<String, String>();

        try {
            URI uri = new URI(rootServiceUrl);
            headers.put("Accept", "application/x-oslc-cm-change-request+xml");

            HttpResponseMessage responseMsg = request.doGetForFriend(user, friend, uri, headers);
            InputStream contentTxt = responseMsg.getBody();
            Document doc = XmlMgrBase.loadDocument(contentTxt);
            Element root = doc.getDocumentElement();
            Element node = XmlMgrBase.getChildElementByTagName(root, "oslc_cm:cmServiceProviders");
            String attb = node.getAttribute("rdf:resource");
            return new URI(attb);
        } catch (NoAccessTokenException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each top-level element of the catalog root is handled in one of two ways. If it is itself an
     * entry element, every child element of it becomes one service. Otherwise only its first entry
     * child becomes one service. In both cases a dc:title child supplies the name and a services
     * child's rdf:resource supplies the URI. Results are appended to the services field, and that
     * same list is returned.
     */
    private List<OslcCmServiceByProvider> getServiceCatalogByThisProvider(URI oAuthUrl) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();

        try {
            // Requesting OSLC service provider catalog
            headers.put("Accept", "application/xml,application/rdf+xml");
            headers.put("OSLC-Core-Version", "1.0");


            HttpResponseMessage responseMsg = request.doGetForFriend(user,
                    friend, oAuthUrl, headers);
            InputStream contentTxt = responseMsg.getBody();

            Document doc = XmlMgrBase.loadDocument(contentTxt);

            Element root = doc.getDocumentElement();
            Node firstChild = root.getFirstChild();

            // With xmlns:oslc_disc bound to the discovery namespace on the root, names become
            // "oslc_disc:entry" and "oslc_disc:services". If the prefix is null, the bare names
            // "entry" and "services" are used instead.
            String sp_nsPrefix = getNameSpacePrefix(doc, "http://open-services.net/xmlns/discovery/1.0/");
            String nodeName = null;
           
            while (firstChild != null) {
                // Skips text, comment and other non-element siblings, such as whitespace between
                // tags.
                if (firstChild.getNodeType() != Node.ELEMENT_NODE) {
                    firstChild = firstChild.getNextSibling();
                    continue;
                }

                nodeName = firstChild.getNodeName();
                if (createNodeNameWithPrefixIfAvailable(sp_nsPrefix, "entry").equalsIgnoreCase(nodeName)) {
                    // Each child element matched here yields its own service object, built from
                    // that child's nodes.
                    NodeList nodeList = XmlMgrBase.getChildElementsByTagName(firstChild, "*");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        NodeList ndContent = nodeList.item(i).getChildNodes();
                        OslcCmServiceByProvider cmServiceByProvider = new OslcCmServiceByProvider();

                        for (int j = 0; j < ndContent.getLength(); j++) {
                            if (ndContent.item(j).getNodeName().equalsIgnoreCase("dc:title")) {
                                cmServiceByProvider.setServiceName(XmlMgrBase.GetAttributeNodeValue(ndContent.item(j)));
                            } else if (createNodeNameWithPrefixIfAvailable(sp_nsPrefix, "services").equalsIgnoreCase(ndContent.item(j).getNodeName())) {
                                cmServiceByProvider.setServiceUri(ndContent.item(j).getAttributes().getNamedItem("rdf:resource").getNodeValue());
                            }
                        }

                        services.add(cmServiceByProvider);
                    }
                } else {
                    // For a wrapper element, only the first matching entry child is used; any
                    // further entries under the same wrapper are ignored.
                    String searchNodeName = createNodeNameWithPrefixIfAvailable(sp_nsPrefix, "entry");
                    NodeList nodeList = XmlMgrBase.getChildElementsByTagName(firstChild, searchNodeName);
                    if (nodeList.getLength() > 0) {
                        Node spNode = nodeList.item(0);
                        NodeList ndContent = spNode.getChildNodes();

                        OslcCmServiceByProvider cmServiceByProvider = new OslcCmServiceByProvider();

                        //found entry tag, proceed...
                        for (int i = 0; i < ndContent.getLength(); i++) {
                            if (ndContent.item(i).getNodeName().equalsIgnoreCase("dc:title")) {
                                cmServiceByProvider.setServiceName(XmlMgrBase.GetAttributeNodeValue(ndContent.item(i)));
                            } else if (createNodeNameWithPrefixIfAvailable(sp_nsPrefix, "services").equalsIgnoreCase(ndContent.item(i).getNodeName())) {
                                cmServiceByProvider.setServiceUri(ndContent.item(i).getAttributes().getNamedItem("rdf:resource").getNodeValue());
                            }
                        }

                        services.add(cmServiceByProvider);
                    }
                }
                firstChild = firstChild.getNextSibling();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        return services;
    }

    /**
     * Scans only the root element's attributes for one whose value equals nsUri, ignoring case,
     * and stops at the first match. For xmlns:oslc_disc it returns "oslc_disc". A default xmlns
     * declaration has no colon and gives null, as does no match at all.
     */
    private String getNameSpacePrefix(Document doc, String nsUri) {
        Node root = doc.getDocumentElement();
        String nsPrefix = null;
        NamedNodeMap namedNodeMap = root.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            String nsValue = namedNodeMap.item(i).getNodeValue();
            if (nsUri.equalsIgnoreCase(nsValue)) {
                
                // Attribute name has the form xmlns:prefix; take the part after the colon
                String nsName = namedNodeMap.item(i).getNodeName();
                
                if (nsName.indexOf(":") != -1) {
                    nsPrefix = nsName.substring(nsName.indexOf(":") + 1, nsName.length());
                }
                
                break;
            }
        }
        return nsPrefix;
    }

    /**
     * For example, ("oslc_disc", "entry") gives "oslc_disc:entry" and (null, "entry") gives
     * "entry".
     */
    private String createNodeNameWithPrefixIfAvailable(String prefixName, String nodeName) {
        if (prefixName != null) {
            return prefixName + ":" + nodeName;
        }
        return nodeName;
    }

}
