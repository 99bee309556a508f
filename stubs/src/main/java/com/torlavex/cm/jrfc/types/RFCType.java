/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.jrfc.RfcConstructor;

/**
 * The type of an RFC value: a basic kind, or a composite, array or table of other types. It
 * carries the seed that reads a value of this type; a type read from the wire has no seed.
 */
public final class RFCType<T> {
	public static final char INTEGER = 'I';
	public static final char BOOLEAN = 'Z';
	public static final char STRING = 'S';
	public static final char BINARY = 'Y';
	public static final char TIME = 'T';
	public static final char VOID = 'V';
	public static final char CVID = 'C';
	public static final char GENERIC = 'G';
	public static final char COMPOSITE = '{';
	public static final char ARRAY = '[';
	public static final char TABLE = '<';

	private final char kind;
	private final RFCType[] parts;
	private final RfcConstructor<?> seed;

	private RFCType(char kind, RFCType[] parts, RfcConstructor<?> seed) {
		this.kind = kind;
		this.parts = parts;
		this.seed = seed;
	}

	public static <T> RFCType<T> createBasicType(char kind, RfcConstructor<T> seed) {
		return new RFCType<T>(kind, new RFCType[0], seed);
	}

	public static <T> RFCType<T> createCompType(RFCType[] fields, RfcConstructor<?> seed) {
		return new RFCType<T>(COMPOSITE, fields.clone(), seed);
	}

	public static <T> RFCType<T> createArrayType(RFCType element, RfcConstructor<?> seed) {
		return new RFCType<T>(ARRAY, new RFCType[] { element }, seed);
	}

	public static <T> RFCType<T> createTableType(RFCType key, RFCType value, RfcConstructor<?> seed) {
		return new RFCType<T>(TABLE, new RFCType[] { key, value }, seed);
	}

	public char getKind() {
		return kind;
	}

	/**
	 * The field types of a composite, the element type of an array, key and value type of a table.
	 */
	public RFCType[] getParts() {
		return parts.clone();
	}

	@SuppressWarnings("unchecked")
	public RfcConstructor<T> getSeed() {
		return (RfcConstructor<T>) seed;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder().append(kind);
		if (kind == COMPOSITE || kind == TABLE || kind == ARRAY) {
			for (RFCType part : parts) {
				sb.append(part);
			}
			sb.append(kind == COMPOSITE ? '}' : kind == ARRAY ? ']' : '>');
		}
		return sb.toString();
	}
}
