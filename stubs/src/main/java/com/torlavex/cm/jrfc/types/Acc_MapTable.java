/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table of keys and values, kept in insertion order. On the wire int32 entry count, then per
 * entry the key slot and the value slot.
 */
public abstract class Acc_MapTable<K extends Acc_Object, V extends Acc_Object> extends Acc_Object {
	private final RFCType keyType;
	private final RFCType valueType;
	private final Map<K, V> contents = new LinkedHashMap<K, V>();

	public Acc_MapTable(RFCType keyType, RFCType valueType) {
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public Set<K> keySet() {
		return contents.keySet();
	}

	public V get(K key) {
		return contents.get(key);
	}

	public int size() {
		return contents.size();
	}

	public List<Acc_TableEntry> getContents() {
		List<Acc_TableEntry> entries = new ArrayList<Acc_TableEntry>(contents.size());
		for (Map.Entry<K, V> e : contents.entrySet()) {
			entries.add(new Acc_TableEntry<K, V>(e.getKey(), e.getValue()));
		}
		return entries;
	}

	@SuppressWarnings("unchecked")
	public void setContents(List<? extends Acc_TableEntry> entries) {
		contents.clear();
		for (Acc_TableEntry entry : entries) {
			contents.put((K) entry.getKey(), (V) entry.getValue());
		}
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeInt(out, contents.size());
		for (Map.Entry<K, V> e : contents.entrySet()) {
			RfcWire.writeSlot(out, e.getKey());
			RfcWire.writeSlot(out, e.getValue());
		}
	}

	/**
	 * Reads a table into a new instance made by getUninitializedValue.
	 */
	public Acc_MapTable<K, V> createfromRFC(PushbackInputStream in) throws CcmIOException {
		@SuppressWarnings("unchecked")
		Acc_MapTable<K, V> table = (Acc_MapTable<K, V>) getUninitializedValue();
		int size = RfcWire.readInt(in);
		List<Acc_TableEntry> entries = new ArrayList<Acc_TableEntry>(size);
		for (int i = 0; i < size; i++) {
			Object key = RfcWire.readSlot(in, keyType.getSeed());
			entries.add(new Acc_TableEntry<Object, Object>(key, RfcWire.readSlot(in, valueType.getSeed())));
		}
		table.setContents(entries);
		return table;
	}

	public String toString() {
		return contents.toString();
	}
}
