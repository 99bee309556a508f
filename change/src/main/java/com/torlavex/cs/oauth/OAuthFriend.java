package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class associates an application in a remote host with that host's location by the root
 * services URL. It also contains the consumer key and consumer secret used for requests to it.
 */
@Version("%full_filespec: OAuthFriend.java,8:java:W#1 %")
@XmlRootElement(name = "oauth-friend")
public class OAuthFriend {
	/** Namespace of the OAuth URLs in the root services document. */
	private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

	private static final Logger log = Logger.getLogger(OAuthFriend.class);

	/**
	 * URL of the other server's root services
	 * 
	 * @see #getRootServices()
	 * @see #setRootServices(String)
	 */
	private String rootServices;

	/**
	 * Display name of this remote
	 * 
	 * @see #getDisplayName()
	 * @see #setDisplayName(String)
	 */
	private String displayName;

	/**
	 * Consumer key used for requests to the remote.
	 * 
	 * @see #getConsumerKey()
	 * @see #setConsumerKey(String)
	 */
	private String consumerKey;

	/** The password used to send requests to the remote */
	private String consumerSecret;

	/** This is non-null after lazy calculation in {@link #asConsumer()}. */
	private volatile OAuthConsumer consumer;

	/** Empty constructor for (un)marshalling */
	public OAuthFriend() {
	}

	/**
	 * Constructor for new object
	 * 
	 * @param rootServices URL of the root services of the application to add as a friend
	 * @param displayName friendly name for this remote
	 * @param consumerKey the consumer key to use in requests to the friend
	 * @param consumerSecret the password for consumerKey
	 */
	public OAuthFriend(String rootServices, String displayName, String consumerKey,
			String consumerSecret) {
		// The URL is trimmed before it is checked and stored.
		ensureValidUrl(rootServices.trim());
		this.rootServices = rootServices.trim();
		// All four arguments must be non-null; trim throws NullPointerException otherwise.
		this.displayName = displayName.trim();
		this.consumerKey = consumerKey.trim();
		this.consumerSecret = consumerSecret.trim();
	}

	/**
	 * Checks whether a String represents a valid absolute URL
	 * 
	 * @param url URL to check
	 */
	private static void ensureValidUrl(String url) {
		try {
			// A relative reference such as "/rootservices" has no scheme and is rejected.
			if (!new URI(url).isAbsolute())
				throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
						"rootSerNotAbsURL")); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerNotValURL")); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the URL of the root services for this remote
	 * 
	 * @param rootServices Root services URL
	 */
	public void setRootServices(String rootServices) {
		this.rootServices = rootServices.trim();
	}

	/**
	 * Sets the friendly name of the application
	 * 
	 * @param displayName friendly name to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName.trim();
	}

	/**
	 * Sets the consumer key to use in requests to the friend
	 * 
	 * @param consumerKey consumer key
	 */
	@XmlElement(name = "key")
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey.trim();
	}

	/**
	 * Sets the password to use in requests to the friend
	 */
	@XmlElement(name = "secret")
	@XmlJavaTypeAdapter(value = EncryptionAdapter.class)
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret.trim();
	}

	/**
	 * Returns the URL of the root services
	 * 
	 * @return URL of root services
	 */
	@XmlElement(name = "root-services")
	public String getRootServices() {
		return rootServices;
	}

	@XmlElement(name = "name")
	public String getDisplayName() {
		// Falls back to the host part of the root services URL, without scheme, port or path.
		return displayName != null ? displayName : URI.create(rootServices).getHost();
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	/**
	 * Returns an OAuthConsumer representing the OAuth data contained in this object. The OAuth URLs
	 * are read from the root services document on first use.
	 * 
	 * @return OAuthConsumer object containing the oauth data
	 */
	public OAuthConsumer asConsumer() {
		// Two threads may both fetch the document; the last assignment wins and each gets a
		// consumer built from the same fields.
		if (this.consumer != null)
			return this.consumer;
		OAuthServiceProvider serviceProvider = getOAuthUrlsFromRootServices(URI.create(rootServices));
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret,
				serviceProvider);
		this.consumer = consumer;
		return consumer;
	}

	public void validate() {
		// Forces the network fetch, so any problem with the root services surfaces as
		// ChangeRuntimeException.
		asConsumer();
	}

	/**
	 * @return the rdf:resource attribute of the first element with the given namespace and local
	 *         name, or <code>null</code> if there is no such element or the attribute is empty
	 */
	private static String getRdfResourceByTagNameNs(Element parent, String ns, String localName) {
		Element e = XmlMgrBase.getFirstElementByTagNameNS(parent, ns, localName);
		if (e == null)
			return null;
		// DOM returns an empty string for a missing attribute, so empty is treated as absent.
		String r = e.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
		if (r.isEmpty())
			return null;
		return r;
	}

	/**
	 * Extract the OAuth-related URLs from the root services document and return them encapsulated
	 * in a OAuthServiceProvider object
	 * 
	 * @param rootServices URL of the root services document
	 * @return Object with the OAuth-related URLs
	 * @throws ChangeRuntimeException if a anything prevents successfully retrieving the URLs
	 */
	private static OAuthServiceProvider getOAuthUrlsFromRootServices(URI rootServices) {
		GetMethod get = new GetMethod(rootServices.toString());
		// Prefers RDF/XML but accepts any type; the Content-Type check below decides.
		get.addRequestHeader("Accept", "application/rdf+xml, application/xml, */*");
		try {
		try {
			new HttpClient().executeMethod(get);
		} catch (SSLHandshakeException e) {
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"untrustedCertificate")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerNotAccess") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Checked before the general status test so a missing document gets its own message.
		if (get.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerNoDoc")); //$NON-NLS-1$
		}
		if (get.getStatusCode() != HttpURLConnection.HTTP_OK) {
			log.debug("Returned an error while reading root services: " + get.getStatusLine());
			try {
				// The body is only traced; a failure reading it must not replace the status error.
				log.trace(get.getResponseBodyAsString());
			} catch (IOException e) {
				// Ignored; the body is only logged.
			}
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerErrReading")); //$NON-NLS-1$
		}
		try {
			// Reject responses whose declared content type does not look like XML.
			Header contentType = get.getResponseHeader("Content-Type");
			// A missing header passes. "application/rdf+xml" passes, while "text/html" is
			// rejected.
			if (contentType != null && contentType.getValue().indexOf("xml") == -1) {
				log.debug("Root services Content-Type: " + contentType.getValue());
				throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
						"rootSerNotPropFormat")); //$NON-NLS-1$
			}
			// Namespace awareness is required because the URLs are looked up by the JFS namespace.
			Document doc = XmlMgrBase.loadDocumentNamespaceAware(get.getResponseBodyAsStream(),
					true);

			Element rdfRoot = doc.getDocumentElement();
			String oauthRequestTokenUrl = getRdfResourceByTagNameNs(rdfRoot, JFS,
					"oauthRequestTokenUrl");
			String oauthAuthorizationUrl = getRdfResourceByTagNameNs(rdfRoot, JFS,
					"oauthUserAuthorizationUrl");
			String oauthAccessTokenUrl = getRdfResourceByTagNameNs(rdfRoot, JFS,
					"oauthAccessTokenUrl");

			// All three URLs are required; any one missing rejects the document.
			if (oauthRequestTokenUrl == null || oauthAuthorizationUrl == null
					|| oauthAccessTokenUrl == null) {
				throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
						"rootSerMissinOAuthURL")); //$NON-NLS-1$
			}
			return new OAuthServiceProvider(oauthRequestTokenUrl, oauthAuthorizationUrl,
					oauthAccessTokenUrl);
		} catch (IOException e) {
			log.debug("Error reading root services.", e);
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerErrReadDoc") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ 
		} catch (XmlException e) {
			log.debug("Error reading root services.", e);
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
					"rootSerErrReadDoc") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		} finally {
			get.releaseConnection();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The cached consumer is excluded; only the four stored fields count.
		result = prime * result + ((consumerKey == null) ? 0 : consumerKey.hashCode());
		result = prime * result + ((consumerSecret == null) ? 0 : consumerSecret.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((rootServices == null) ? 0 : rootServices.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OAuthFriend other = (OAuthFriend) obj;
		if (consumerKey == null) {
			if (other.consumerKey != null)
				return false;
		} else if (!consumerKey.equals(other.consumerKey))
			return false;
		if (consumerSecret == null) {
			if (other.consumerSecret != null)
				return false;
		} else if (!consumerSecret.equals(other.consumerSecret))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (rootServices == null) {
			if (other.rootServices != null)
				return false;
		} else if (!rootServices.equals(other.rootServices))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The root services URL, not the display name.
		return rootServices;
	}
}
