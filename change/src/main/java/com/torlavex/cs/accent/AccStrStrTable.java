/*
 * RFC table type that maps string keys to string values. Parsing is delegated to Acc_MapTable,
 * which is configured with the string type for both key and value. getValue converts the table
 * into a plain Java Map.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_MapTable;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.util.Factories;

import java.io.PushbackInputStream;
import java.util.Map;

@Version("%full_filespec: AccStrStrTable.java,1:java:W#1 %")
public class AccStrStrTable extends
		Acc_MapTable<Acc_String, Acc_String> implements RfcConstructor<AccStrStrTable> {

	public static final RfcConstructor<AccStrStrTable> SEED = new AccStrStrTable();

	/**
	 * Relies on SEED being initialized above it.
	 */
	public static final RFCType<AccStrStrTable> RFC_TYPE = RFCType.createTableType(Acc_String.getRfcType(),
			Acc_String.getRfcType(), SEED);	
	public AccStrStrTable() {
		super(Acc_String.getRfcType(), Acc_String.getRfcType());
	}

	@Override
	public RFCType<AccStrStrTable> getType() {
		return RFC_TYPE;
	}

	/**
	 * Gives a fresh, empty table on each call.
	 */
	@Override
	public AccStrStrTable getUninitializedValue() {
		return new AccStrStrTable();
	}

	@Override
	public Class<AccStrStrTable> getTargetClass() {
		return AccStrStrTable.class;
	}

	@Override
	public AccStrStrTable createfromRFC(PushbackInputStream in) throws CcmIOException {
		// The cast assumes the superclass returns an AccStrStrTable; any other type would raise
		// ClassCastException.
		return (AccStrStrTable)super.createfromRFC(in);
	}

	/**
	 * Builds a new map on every call, so edits to it do not change the table; keys that unwrap to
	 * equal strings collapse, and the last one put wins.
	 */
	public Map<String, String> getValue() {
		Map<String, String> m = Factories.hashMap();
		for (Object o : keySet()) {
			Acc_String k = ((Acc_String) o);
			Acc_String v = get(k);
			m.put(k.getValue(), v.getValue());
		}
		return m;
	}

}
