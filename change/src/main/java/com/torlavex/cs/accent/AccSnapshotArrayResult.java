/*
 * Decodes an RFC composite of three fields (an error flag, an error message and an array of
 * snapshots) into an immutable Java object. createfromRFC reads the fields with matching seeds,
 * casts each one by position and builds a new instance. The seed order in createfromRFC matches
 * the field list in RFC_TYPE. The type can only be read: writetoRFC always throws.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

@Version("@(#) %full_filespec: AccSnapshotArrayResult.java,1:java:W#1 %")
public class AccSnapshotArrayResult extends Acc_Composite implements
		RfcConstructor<AccSnapshotArrayResult> {
	public static final String SCCS_ID = "@(#) %full_filespec: AccSnapshotArrayResult.java,1:java:W#1 %";
	private final boolean hasError;
	private final String error;
	private final AccSnapshot[] snapshots;

	/**
	 * Must be declared before RFC_TYPE, because static initializers run in order and RFC_TYPE
	 * captures this value.
	 */
	public static final AccSnapshotArrayResult SEED = new AccSnapshotArrayResult(false, null, null);
	public static final RFCType<AccSnapshotArrayResult> RFC_TYPE = RFCType.createCompType(
			new RFCType[] { Acc_Boolean.getRfcType(), Acc_String.getRfcType(), AccSnapshotArr.RFC_TYPE },
			SEED);

	public AccSnapshotArrayResult(boolean hasError, String error, AccSnapshot[] snapshots) {
		this.hasError = hasError;
		this.error = error;
		this.snapshots = snapshots;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccSnapshotArrayResult createfromRFC(PushbackInputStream in)
			throws CcmIOException, CcmIllegalFormatException {
		
		// The seed order must match the field order of RFC_TYPE, since the casts below index the
		// fields by position.
		Acc_Object[] fields = read(in,
				new RfcConstructor[] { Acc_Boolean.SEED, Acc_String.SEED, AccSnapshotArr.SEED } );
		
		boolean hasError = ((Acc_Boolean)(fields[0])).getValue();
		String error = ((Acc_String)(fields[1])).getValue();
		// The snapshots are the same array held by the decoded AccSnapshotArr, not a copy.
		AccSnapshot[] snapshots = ((AccSnapshotArr)(fields[2])).getElements();
		
		return new AccSnapshotArrayResult(hasError, error, snapshots);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFCType getType() {
		return RFC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writetoRFC(OutputStream out) throws CcmIOException {
		// Sending this result is not supported; any call throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public boolean hasError() {
		return hasError;
	}

	public String getError() {
		return error;
	}

	public AccSnapshot[] getSnapshots() {
		return snapshots;
	}

	@Override
	public Class<AccSnapshotArrayResult> getTargetClass() {
		return AccSnapshotArrayResult.class;
	}

	/**
	 * Returns null rather than an empty result.
	 */
	@Override
	public AccSnapshotArrayResult getUninitializedValue() {
		return null;
	}

}
