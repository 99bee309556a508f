/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.types.Acc_Binary;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Time;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The RFC wire format shared by the client library and the engine stand-in. All numbers are
 * big-endian (DataOutputStream).
 *
 * <p><b>Frame.</b> Every message on an RFC connection is one frame: int32 length, then that many
 * payload bytes. A connection carries calls one at a time: the caller sends a call frame and
 * waits for the reply frame.
 *
 * <p><b>Call payload.</b> UTF context (DataOutput.writeUTF), UTF function name, int32 argument
 * count, then per argument: its type descriptor and its slot; last, the descriptor of the return
 * type the caller expects.
 *
 * <p><b>Reply payload.</b> Byte 0 followed by the slot of the return value, or byte 1 followed by
 * a UTF error message (the caller raises CcmIOException with it).
 *
 * <p><b>Type descriptor.</b> One kind byte ({@link RFCType} constants): I integer, Z boolean,
 * S string, Y binary, T time, V void, C cvid, G generic; '{' int32 n and n descriptors
 * (composite); '[' element descriptor (array); '&lt;' key and value descriptors (table).
 *
 * <p><b>Slot.</b> A presence byte (0 = null, nothing follows; 1 = a value follows), then the
 * value. <b>Values:</b> integer int32; boolean one byte 0/1; string int32 byte length (-1 = null)
 * and UTF-8 bytes; binary int32 length (-1 = null) and the bytes; time int64 epoch milliseconds
 * (Long.MIN_VALUE = null);
 * void nothing; cvid int32; generic the descriptor of the wrapped value and its slot; composite
 * one slot per field in order; array int32 count (-1 = null) and one slot per element; table
 * int32 entry count and per entry the key slot and the value slot.
 *
 * <p>Besides the typed Acc_* classes, values can be read and written in a plain form driven by a
 * descriptor ({@link #readValue}, {@link #writeValue}): integer Integer, boolean Boolean, string
 * String, binary byte[], time Date, void null, cvid CV, generic the plain wrapped value,
 * composite Object[], array List, table Map (insertion order). Any Acc_Object is also accepted
 * when writing, and null for void writes the void value.
 */
public final class RfcWire {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private RfcWire() {
	}

	/**
	 * A decoded call.
	 */
	public static final class Call {
		public final String context;
		public final String function;
		public final RFCType[] argumentTypes;
		public final Object[] arguments;
		public final RFCType returnType;

		Call(String context, String function, RFCType[] argumentTypes, Object[] arguments, RFCType returnType) {
			this.context = context;
			this.function = function;
			this.argumentTypes = argumentTypes;
			this.arguments = arguments;
			this.returnType = returnType;
		}
	}

	// frames

	public static void writeFrame(OutputStream out, byte[] payload) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(payload.length);
		data.write(payload);
		data.flush();
	}

	/**
	 * The next frame's payload; EOFException when the peer closed the connection.
	 */
	public static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int length = data.readInt();
		if (length < 0) {
			throw new IOException("bad RFC frame length " + length);
		}
		byte[] payload = new byte[length];
		data.readFully(payload);
		return payload;
	}

	// calls and replies

	public static byte[] encodeCall(String context, String function, RFC_Argument[] args, RFCType returnType)
			throws CcmIOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(context);
			out.writeUTF(function);
			out.writeInt(args.length);
			for (RFC_Argument arg : args) {
				writeType(out, arg.getType());
				writeSlot(out, arg);
			}
			writeType(out, returnType);
		} catch (IOException e) {
			throw ioError(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Decodes a call. With seeds (one per argument), each argument is read by its seed; without
	 * (null), arguments come in the plain form of their descriptors.
	 */
	public static Call decodeCall(byte[] payload, RfcConstructor<?>[] seeds) throws CcmIOException {
		PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(payload));
		DataInputStream data = new DataInputStream(in);
		try {
			String context = data.readUTF();
			String function = data.readUTF();
			int count = data.readInt();
			if (seeds != null && seeds.length != count) {
				throw new CcmIllegalFormatException(context + ":" + function + " takes " + seeds.length
						+ " arguments, got " + count);
			}
			RFCType[] types = new RFCType[count];
			Object[] args = new Object[count];
			for (int i = 0; i < count; i++) {
				types[i] = readType(in);
				args[i] = seeds != null ? readSlot(in, seeds[i]) : readValue(in, types[i]);
			}
			return new Call(context, function, types, args, readType(in));
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	/**
	 * A success reply carrying value (an Acc_Object or the plain form of type).
	 */
	public static byte[] encodeReply(RFCType type, Object value) throws CcmIOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(0);
		writeValue(bytes, type, value);
		return bytes.toByteArray();
	}

	public static byte[] encodeError(String message) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(1);
			out.writeUTF(message == null ? "" : message);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a reply with the seed of type; an error reply raises CcmIOException with its message.
	 */
	public static Object decodeReply(byte[] payload, RFCType type) throws CcmIOException {
		PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(payload));
		try {
			int status = in.read();
			if (status == 1) {
				throw new CcmIOException(new DataInputStream(in).readUTF());
			}
			if (status != 0) {
				throw new CcmIllegalFormatException("bad RFC reply status " + status);
			}
			return readSlot(in, type.getSeed());
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	// type descriptors

	public static void writeType(OutputStream out, RFCType type) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.write(type.getKind());
		RFCType[] parts = type.getParts();
		if (type.getKind() == RFCType.COMPOSITE) {
			data.writeInt(parts.length);
		}
		for (RFCType part : parts) {
			writeType(out, part);
		}
	}

	public static RFCType readType(InputStream in) throws IOException, CcmIllegalFormatException {
		DataInputStream data = new DataInputStream(in);
		char kind = (char) data.readUnsignedByte();
		switch (kind) {
		case RFCType.COMPOSITE:
			int n = data.readInt();
			RFCType[] fields = new RFCType[n];
			for (int i = 0; i < n; i++) {
				fields[i] = readType(in);
			}
			return RFCType.createCompType(fields, null);
		case RFCType.ARRAY:
			return RFCType.createArrayType(readType(in), null);
		case RFCType.TABLE:
			RFCType key = readType(in);
			return RFCType.createTableType(key, readType(in), null);
		default:
			return basicType(kind);
		}
	}

	/**
	 * The library's type of a basic kind, with its seed.
	 */
	public static RFCType basicType(char kind) throws CcmIllegalFormatException {
		switch (kind) {
		case RFCType.INTEGER:
			return Acc_Integer.getRfcType();
		case RFCType.BOOLEAN:
			return Acc_Boolean.getRfcType();
		case RFCType.STRING:
			return Acc_String.getRfcType();
		case RFCType.BINARY:
			return Acc_Binary.getRfcType();
		case RFCType.TIME:
			return Acc_Time.getRfcType();
		case RFCType.VOID:
			return Acc_Void.getRfcType();
		case RFCType.CVID:
			return CV.getRfcType();
		case RFCType.GENERIC:
			return Acc_Generic.getRfcType();
		default:
			throw new CcmIllegalFormatException("unknown RFC type kind '" + kind + "'");
		}
	}

	// slots of typed values

	public static void writeSlot(OutputStream out, RFC_Argument value) throws CcmIOException {
		try {
			out.write(value == null ? 0 : 1);
		} catch (IOException e) {
			throw ioError(e);
		}
		if (value != null) {
			value.writetoRFC(out);
		}
	}

	public static <T> T readSlot(PushbackInputStream in, RfcConstructor<T> seed) throws CcmIOException {
		int present;
		try {
			present = in.read();
		} catch (IOException e) {
			throw ioError(e);
		}
		if (present < 0) {
			throw new CcmIOException("unexpected end of RFC data");
		}
		if (present == 0) {
			return null;
		}
		if (seed == null) {
			throw new CcmIllegalFormatException("no seed to read an RFC value");
		}
		return seed.createfromRFC(in);
	}

	// plain values

	/**
	 * Writes the slot of value (an Acc_Object, or the plain form of type).
	 */
	public static void writeValue(OutputStream out, RFCType type, Object value) throws CcmIOException {
		if (value == null && type.getKind() == RFCType.VOID) {
			value = Acc_Void.INSTANCE;
		}
		if (value == null || value instanceof RFC_Argument) {
			writeSlot(out, (RFC_Argument) value);
			return;
		}
		try {
			DataOutputStream data = new DataOutputStream(out);
			data.write(1);
			RFCType[] parts = type.getParts();
			switch (type.getKind()) {
			case RFCType.COMPOSITE:
				Object[] fields = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
				for (int i = 0; i < parts.length; i++) {
					writeValue(out, parts[i], fields[i]);
				}
				return;
			case RFCType.ARRAY:
				Object[] elements = value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value;
				data.writeInt(elements.length);
				for (Object element : elements) {
					writeValue(out, parts[0], element);
				}
				return;
			case RFCType.TABLE:
				Map<?, ?> map = (Map<?, ?>) value;
				data.writeInt(map.size());
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					writeValue(out, parts[0], entry.getKey());
					writeValue(out, parts[1], entry.getValue());
				}
				return;
			default:
				wrapBasic(type.getKind(), value).writetoRFC(out);
			}
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	/**
	 * Reads the slot of a value of type in its plain form.
	 */
	public static Object readValue(PushbackInputStream in, RFCType type) throws CcmIOException {
		try {
			DataInputStream data = new DataInputStream(in);
			if (data.readUnsignedByte() == 0) {
				return null;
			}
			RFCType[] parts = type.getParts();
			switch (type.getKind()) {
			case RFCType.COMPOSITE:
				Object[] fields = new Object[parts.length];
				for (int i = 0; i < parts.length; i++) {
					fields[i] = readValue(in, parts[i]);
				}
				return fields;
			case RFCType.ARRAY:
				int count = data.readInt();
				if (count < 0) {
					return null;
				}
				List<Object> elements = new ArrayList<Object>(count);
				for (int i = 0; i < count; i++) {
					elements.add(readValue(in, parts[0]));
				}
				return elements;
			case RFCType.TABLE:
				int size = data.readInt();
				Map<Object, Object> map = new LinkedHashMap<Object, Object>();
				for (int i = 0; i < size; i++) {
					Object key = readValue(in, parts[0]);
					map.put(key, readValue(in, parts[1]));
				}
				return map;
			case RFCType.GENERIC:
				return readValue(in, readType(in));
			default:
				return unwrapBasic(basicType(type.getKind()).getSeed().createfromRFC(in));
			}
		} catch (EOFException e) {
			throw new CcmIOException("unexpected end of RFC data", e);
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	private static Acc_Object wrapBasic(char kind, Object value) throws CcmIllegalFormatException {
		switch (kind) {
		case RFCType.INTEGER:
			return new Acc_Integer(((Number) value).intValue());
		case RFCType.BOOLEAN:
			return new Acc_Boolean((Boolean) value);
		case RFCType.STRING:
			return new Acc_String((String) value);
		case RFCType.BINARY:
			return new Acc_Binary((byte[]) value);
		case RFCType.TIME:
			return new Acc_Time((Date) value);
		case RFCType.CVID:
			return new CV(((Number) value).intValue());
		case RFCType.VOID:
			return Acc_Void.INSTANCE;
		default:
			throw new CcmIllegalFormatException("no plain form of RFC type kind '" + kind + "' for " + value);
		}
	}

	private static Object unwrapBasic(Object value) {
		if (value instanceof Acc_Integer) {
			return ((Acc_Integer) value).getValue();
		}
		if (value instanceof Acc_Boolean) {
			return ((Acc_Boolean) value).getValue();
		}
		if (value instanceof Acc_String) {
			return ((Acc_String) value).getValue();
		}
		if (value instanceof Acc_Binary) {
			return ((Acc_Binary) value).getValue();
		}
		if (value instanceof Acc_Time) {
			return ((Acc_Time) value).getValue();
		}
		if (value instanceof Acc_Void) {
			return null;
		}
		return value;
	}

	// basic value codec, used by the Acc_* classes

	public static void writeString(OutputStream out, String value) throws CcmIOException {
		writeBytes(out, value == null ? null : value.getBytes(UTF8));
	}

	public static String readString(InputStream in) throws CcmIOException {
		byte[] bytes = readBytes(in);
		return bytes == null ? null : new String(bytes, UTF8);
	}

	public static void writeBytes(OutputStream out, byte[] value) throws CcmIOException {
		try {
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(value == null ? -1 : value.length);
			if (value != null) {
				data.write(value);
			}
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static byte[] readBytes(InputStream in) throws CcmIOException {
		try {
			DataInputStream data = new DataInputStream(in);
			int length = data.readInt();
			if (length < 0) {
				return null;
			}
			byte[] bytes = new byte[length];
			data.readFully(bytes);
			return bytes;
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static void writeInt(OutputStream out, int value) throws CcmIOException {
		try {
			new DataOutputStream(out).writeInt(value);
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static int readInt(InputStream in) throws CcmIOException {
		try {
			return new DataInputStream(in).readInt();
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static void writeLong(OutputStream out, long value) throws CcmIOException {
		try {
			new DataOutputStream(out).writeLong(value);
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static long readLong(InputStream in) throws CcmIOException {
		try {
			return new DataInputStream(in).readLong();
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public static CcmIOException ioError(IOException e) {
		if (e instanceof EOFException) {
			return new CcmIOException("unexpected end of RFC data", e);
		}
		return new CcmIOException(e.getMessage(), e);
	}
}
