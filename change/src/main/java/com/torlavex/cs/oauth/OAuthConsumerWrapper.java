package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.oauth.OAuthConsumer;

/**
 * XML (un)marshal wrapper for an OAuth consumer of this server, holding its consumer key,
 * consumer secret and display name. Instances of this class are mutable.
 */
@Version("%full_filespec: OAuthConsumerWrapper.java,5:java:W#1 %")
@XmlRootElement(name = "oauth-consumer")
public class OAuthConsumerWrapper implements Comparable<OAuthConsumerWrapper> {
	private String consumerKey;
	private String consumerSecret;

	/**
	 * Description of this consumer; may be <code>null</code>.
	 */
	private String displayName;

	/**
	 * Only key and secret are copied. The consumer's service provider and properties are not kept.
	 */
	public OAuthConsumerWrapper(OAuthConsumer consumer, String displayName) {
		this.consumerKey = consumer.consumerKey;
		this.consumerSecret = consumer.consumerSecret;
		this.displayName = displayName;
	}

	public OAuthConsumerWrapper(String displayName, String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.displayName = displayName;
	}

	/**
	 * Empty constructor for (un)marshalling.
	 */
	public OAuthConsumerWrapper() {
	}

	@XmlElement(name = "key")
	public String getConsumerKey() {
		return consumerKey;
	}

	/** Setter for consumerKey. */
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	/**
	 * The secret is marshalled through EncryptionAdapter.
	 */
	@XmlElement(name = "secret")
	@XmlJavaTypeAdapter(value = EncryptionAdapter.class)
	public String getConsumerSecret() {
		return consumerSecret;
	}

	/** Setter for consumerSecret. */
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	@XmlElement(name = "name")
	public String getDisplayName() {
		// Falls back to the key, so the "name" element holds the key when no name is set; reading
		// it back sets displayName to that key.
		return displayName == null ? consumerKey : displayName;
	}

	/** Setter for displayName. */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Exports the wrapper's data to a new OAuthConsumer with the consumer key, the consumer secret
	 * and the display name as the "xoauth_displayname" property.
	 * 
	 * @return new OAuthConsumer instance, logically equivalent to this wrapper
	 */
	public OAuthConsumer getOAuthConsumer() {
		OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
		// Uses the raw field, so the property may be null.
		consumer.setProperty("xoauth_displayname", displayName);
		return consumer;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers the same raw fields as equals.
		result = prime * result + ((consumerKey == null) ? 0 : consumerKey.hashCode());
		result = prime * result + ((consumerSecret == null) ? 0 : consumerSecret.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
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
		OAuthConsumerWrapper other = (OAuthConsumerWrapper) obj;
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
		// Compares the raw field, so a wrapper with no name differs from one explicitly named
		// after its key.
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		return true;
	}

	/**
	 * Sorts by display name ignoring case; consumers without a display name come first, sorted by
	 * consumer key.
	 */
	@Override
	public int compareTo(OAuthConsumerWrapper other) {
		// Uses the raw field. Names that differ only in case compare as 0 while equals is false.
		if (displayName == null) {
			if (other.displayName == null)
				return consumerKey.compareToIgnoreCase(other.consumerKey);
			return -1;
		}
		if (other.displayName == null) {
			return 1;
		}

		return displayName.compareToIgnoreCase(other.displayName);
	}

	@Override
	public String toString() {
		// The name, or the key when no name is set.
		return getDisplayName();
	}
}
