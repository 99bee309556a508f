/*
 * Holds a target URI with an optional label and can be bound by JAXB through the no-argument
 * constructor, the setters and the annotated getters. isLocal checks whether the URL points into
 * this server's OSLC area by comparing its host, port, scheme and path with the server values from
 * PTUtility. equals and hashCode both use label and url and handle nulls.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Version("%full_filespec: Link.java,5.1.2:java:W#1 %")
@XmlRootElement
public class Link {

	private String label;
	private URI url;

	public Link(URI url, String label) {
		// This check runs only when assertions are enabled.
		assert url != null;
		// label can be null.

		this.url = url;
		this.label = label;
	}

	// create a blank link object so that it can be filled in by jaxb
	// don't use directly in the webservice
	private Link() {
		this.url = null;
		this.label = null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	@XmlElement
	public String getLabel() {
		return label;
	}

	@XmlElement
	public URI getUrl() {
		return url;
	}

	public String toString() {
		return label + " " + url.toString();
	}

	public boolean isLocal() {
		String host = url.getHost();
		// A URI with no host, such as a relative one, counts as local.
		if (host == null) {
			return true;
		}

		int urlPort = url.getPort();
		if (urlPort == -1) {
			if ("http".equalsIgnoreCase(url.getScheme())) {
				urlPort = 80;
			} else if ("https".equalsIgnoreCase(url.getScheme())) {
				urlPort = 443;
			}
		}

		// The scheme is compared case-sensitively here, and the path must begin with the context
		// root followed by "/oslc".
		return PTUtility.getServerPort() == urlPort
				&& PTUtility.getServerName().equals(host)
				&& PTUtility.getServerProtocol().equals(url.getScheme())
				&& url.getPath().startsWith(PTUtility.getContextRoot() + "/oslc");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		Link other = (Link) obj;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;

		return true;
	}
}
