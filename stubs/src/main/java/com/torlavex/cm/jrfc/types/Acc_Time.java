/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Date;

/**
 * An RFC time value (codec in {@link RfcWire}).
 */
public class Acc_Time extends Acc_Object implements RfcConstructor<Acc_Time> {
	public static final RfcConstructor<Acc_Time> SEED = new Acc_Time();
	private static final RFCType<Acc_Time> RFC_TYPE = RFCType.createBasicType(RFCType.TIME, SEED);

	private final Date value;

	private Acc_Time() {
		this.value = null;
	}

	public Acc_Time(Date value) {
		this.value = value;
	}

	private static Date readTime(PushbackInputStream in) throws CcmIOException {
		long time = RfcWire.readLong(in);
		return time == Long.MIN_VALUE ? null : new Date(time);
	}

	public static RFCType<Acc_Time> getRfcType() {
		return RFC_TYPE;
	}

	public Date getValue() {
		return value;
	}

	public RFCType<Acc_Time> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeLong(out, value == null ? Long.MIN_VALUE : value.getTime());
	}

	public Acc_Time createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new Acc_Time(readTime(in));
	}

	public Class<Acc_Time> getTargetClass() {
		return Acc_Time.class;
	}

	public Acc_Time getUninitializedValue() {
		return new Acc_Time();
	}

	public boolean equals(Object o) {
		return o instanceof Acc_Time && (value == null ? ((Acc_Time) o).value == null : value.equals(((Acc_Time) o).value));
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
