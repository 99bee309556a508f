/*
 * RFC table type that maps string keys to time values. Parsing is delegated to Acc_MapTable,
 * configured with string keys and Acc_Time values. getValue unwraps each entry into a Java Map
 * from String to Date.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_MapTable;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Time;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.util.Factories;

import java.io.PushbackInputStream;
import java.util.Date;
import java.util.Map;

@Version("%full_filespec: AccStrTimeTable.java,1:java:W#1 %")
public class AccStrTimeTable extends Acc_MapTable<Acc_String, Acc_Time> implements RfcConstructor<AccStrTimeTable> {
	
	public static final RfcConstructor<AccStrTimeTable> SEED = new AccStrTimeTable();
	/**
	 * Relies on SEED being initialized above it, because static fields initialize in textual
	 * order.
	 */
	public static final RFCType<AccStrTimeTable> RFC_TYPE = RFCType.createTableType(Acc_String.getRfcType(),
			Acc_Time.getRfcType(), SEED);	
	
	public AccStrTimeTable() {
		super(Acc_String.getRfcType(), Acc_Time.getRfcType());
	}

	public RFCType<AccStrTimeTable> getType() {
		return RFC_TYPE;
	}

	/**
	 * Gives a fresh, empty table on each call.
	 */
	public AccStrTimeTable getUninitializedValue() {
		return new AccStrTimeTable();
	}

	public Class<AccStrTimeTable> getTargetClass() {
		return AccStrTimeTable.class;
	}

	/**
	 * The cast assumes the superclass returns an AccStrTimeTable; any other type would raise
	 * ClassCastException.
	 */
	public AccStrTimeTable createfromRFC(PushbackInputStream in) throws CcmIOException {
		return (AccStrTimeTable)super.createfromRFC(in);
	}
	
	
	/**
	 * Returns a new map on every call, so changes to it leave the table untouched; keys that
	 * unwrap to equal strings collapse, and the last one put wins.
	 */
	public Map<String, Date> getValue() {
		Map<String, Date> m = Factories.hashMap();
		for (Object o : keySet()) {
			Acc_String k = ((Acc_String) o);
			Acc_Time v = get(k);
			m.put(k.getValue(), v.getValue());
		}
		return m;
	}
}
