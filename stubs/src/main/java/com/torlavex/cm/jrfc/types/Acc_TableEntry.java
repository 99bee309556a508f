/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

/**
 * One key and value of a table.
 */
public class Acc_TableEntry<K, V> {
	private final K key;
	private final V value;

	public Acc_TableEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public String toString() {
		return key + "=" + value;
	}
}
