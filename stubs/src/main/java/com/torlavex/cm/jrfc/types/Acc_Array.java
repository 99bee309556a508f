/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Array;

/**
 * An array of values of one type: on the wire int32 count (-1 = null), then one slot per element.
 */
public abstract class Acc_Array<E extends Acc_Object> extends Acc_Object {
	private final RFCType elementType;

	public Acc_Array(RFCType elementType) {
		this.elementType = elementType;
	}

	public RFCType getElementType() {
		return elementType;
	}

	public abstract E[] getElements();

	/**
	 * Reads an array whose elements the seed reads. The array's class is the seed's target class.
	 * Static, so that subclasses of the raw type get the element type too.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T[] read(PushbackInputStream in, RfcConstructor<T> seed) throws CcmIOException {
		int count = RfcWire.readInt(in);
		if (count < 0) {
			return null;
		}
		Class<?> elementClass = seed instanceof Acc_Object ? ((Acc_Object) seed).getTargetClass() : Acc_Object.class;
		T[] elements = (T[]) Array.newInstance(elementClass, count);
		for (int i = 0; i < count; i++) {
			elements[i] = RfcWire.readSlot(in, seed);
		}
		return elements;
	}

	protected void write(OutputStream out, Acc_Object[] elements) throws CcmIOException {
		writeElements(out, elements);
	}

	static void writeElements(OutputStream out, Acc_Object[] elements) throws CcmIOException {
		if (elements == null) {
			RfcWire.writeInt(out, -1);
			return;
		}
		RfcWire.writeInt(out, elements.length);
		for (Acc_Object element : elements) {
			RfcWire.writeSlot(out, element);
		}
	}

	public String toString() {
		E[] elements = getElements();
		if (elements == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (E element : elements) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(element);
		}
		return sb.toString();
	}
}
