/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration:
 * the answer of a TDSManager search, whose next() gives the library objects (TDSUser, TDSGroup, ...) directly.
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

public class TDSNamingEnumeration implements NamingEnumeration<Object> {

	private final Iterator<? extends Object> items;

	public TDSNamingEnumeration(List<? extends Object> items) {
		this.items = items.iterator();
	}

	public Object next() {
		return nextElement();
	}

	public boolean hasMore() {
		return items.hasNext();
	}

	public void close() {
	}

	public boolean hasMoreElements() {
		return items.hasNext();
	}

	public Object nextElement() {
		if (!items.hasNext()) {
			throw new NoSuchElementException();
		}
		return items.next();
	}
}
