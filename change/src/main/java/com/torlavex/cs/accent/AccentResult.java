/*
 * Decodes Accent function results that arrive on the RFC stream as three parts: a wrapped value,
 * an error flag and an error message. Each RFC_TYPE_* constant pairs a wrapped type's seed
 * constructor with its RFC type through generateRfcTypeForResult, which builds a value-less
 * instance as the prototype of a composite type with those three components. createfromRFC reads
 * the three parts in that same order and throws AccentException if the flag is set; otherwise it
 * returns a new instance holding the decoded value. Writing to RFC is not supported.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Representation of ACcent function results
 */
public class AccentResult<T extends Acc_Object> extends Acc_Composite implements
		RfcConstructor<AccentResult> {

	public static final String SCCS_ID = "@(#) %full_filespec: AccentResult.java,13:java:W#1 %";

	/**
	 * Each constant decodes a result whose first component is produced by the given seed, for
	 * example Acc_String.SEED for a string result.
	 */
	public static final RFCType<AccentResult<Acc_String>> RFC_TYPE_STRING = generateRfcTypeForResult(Acc_String.SEED,
			Acc_String.getRfcType());

	public static final RFCType<AccentResult<Acc_Boolean>> RFC_TYPE_BOOLEAN = generateRfcTypeForResult(
			Acc_Boolean.SEED, Acc_Boolean.getRfcType());

	public static final RFCType<AccentResult<CVArray>> RFC_TYPE_CV_ARRAY = generateRfcTypeForResult(CVArray.SEED,
			CVArray.RFC_TYPE);

	public static final RFCType<AccentResult<Acc_StringArray>> RFC_TYPE_STRING_ARRAY = generateRfcTypeForResult(
			Acc_StringArray.SEED, Acc_StringArray.RFC_TYPE);

	public static final RFCType<AccentResult<AccOpenFileArray>> RFC_TYPE_OPEN_FILE_ARRAY = generateRfcTypeForResult(
			AccOpenFileArray.SEED, AccOpenFileArray.RFC_TYPE);

	public static final RFCType<AccentResult<AccStrTimeTable>> RFC_TYPE_STRING_TIME_TABLE = generateRfcTypeForResult(
			AccStrTimeTable.SEED, AccStrTimeTable.RFC_TYPE);

	/**
	 * Null in the prototype instances that describe the type; set only in instances returned by
	 * createfromRFC.
	 */
	private final T value;
	private final RFCType<T> wrappedType;
	/**
	 * Kept so that every instance, including the decoded ones, can read another result of the same
	 * wrapped type.
	 */
	private final RfcConstructor<T> wrappedConstructor;

	public AccentResult(final T value, final RFCType<T> wrappedType, final RfcConstructor<T> wrappedConstructor) {
		this.value = value;
		this.wrappedConstructor = wrappedConstructor;
		this.wrappedType = wrappedType;
	}

	@Override
	public AccentResult createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {

		// The constructor order here must match the component order [wrappedType, boolean, string]
		// used in generateRfcTypeForResult and getType, or the fields would be decoded with the
		// wrong readers.
		Acc_Object[] returns = read(in, new RfcConstructor[] { wrappedConstructor, Acc_Boolean.SEED, Acc_String.SEED });

		// The cast holds because slot 0 is produced by wrappedConstructor, which constructs T.
		T returnValue = (T) returns[0];
		boolean hasError = ((Acc_Boolean) returns[1]).getValue();
		String errorMessage = ((Acc_String) returns[2]).getValue();
		// The check comes before the result is built, so a flagged call yields an exception and no
		// result object.
		throwOnError(hasError, errorMessage);
		return new AccentResult(returnValue, wrappedType, wrappedConstructor);
	}
	
	public T getWrappedValue() {
		return value;
	}
	
	private void throwOnError(final boolean hasError, final String message) {
    		if (hasError) {
    			throw new AccentException(message);
    		}
    	}
	
	public static <T extends Acc_Object> RFCType<AccentResult<T>> generateRfcTypeForResult(
			final RfcConstructor<T> constructor, final RFCType<T> wrappedType) {
		
		// The null value marks this instance as a type prototype, not a decoded result.
		AccentResult<T> uninitializedValue = new AccentResult<T>(null, wrappedType, constructor);
		return RFCType.createCompType(new RFCType[]{wrappedType, Acc_Boolean.getRfcType(), Acc_String.getRfcType()}, uninitializedValue);
	}
	
	/**
	 * A new prototype and composite type are built on each call instead of reusing a cached
	 * constant.
	 */
	public RFCType<AccentResult<T>> getType() {
		AccentResult<T> res = new AccentResult<T>(null, wrappedType, wrappedConstructor);
		return RFCType.createCompType(new RFCType[]{wrappedType, Acc_Boolean.getRfcType(), Acc_String.getRfcType()}, res);
	}

	/**
	 * Results are only ever received from Accent, so encoding them is rejected.
	 */
	public void writetoRFC(OutputStream out) throws CcmIOException {
		throw new UnsupportedOperationException("this class is only needed for Accent return values");
	}

	public Class<AccentResult> getTargetClass() {
		return AccentResult.class;
	}

	@Override
	public AccentResult getUninitializedValue() {
		return new AccentResult(null, wrappedType, wrappedConstructor);
	}
}
