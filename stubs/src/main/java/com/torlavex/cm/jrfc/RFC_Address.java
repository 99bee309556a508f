/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIllegalAddressException;

/**
 * The TCP address of an RFC end point, written "host:port".
 */
public class RFC_Address {
	private final String host;
	private final int port;

	public RFC_Address(String address) throws CcmIllegalAddressException {
		String text = address == null ? "" : address.trim();
		int colon = text.lastIndexOf(':');
		if (colon <= 0 || colon == text.length() - 1) {
			throw new CcmIllegalAddressException("Not an RFC address (host:port): " + address);
		}
		try {
			port = Integer.parseInt(text.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new CcmIllegalAddressException("Not an RFC address (host:port): " + address);
		}
		if (port <= 0 || port > 65535) {
			throw new CcmIllegalAddressException("Port out of range in RFC address: " + address);
		}
		host = text.substring(0, colon);
	}

	public RFC_Address(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean equals(Object o) {
		return o instanceof RFC_Address && ((RFC_Address) o).host.equals(host) && ((RFC_Address) o).port == port;
	}

	public int hashCode() {
		return host.hashCode() * 31 + port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
