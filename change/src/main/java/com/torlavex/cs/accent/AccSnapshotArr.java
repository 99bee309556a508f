/*
 * Wraps an array of AccSnapshot values as an RFC array type so it can be read from and written to
 * an RFC stream, and builds such arrays from Java Snapshot collections. SEED, which holds no
 * elements, is the constructor handed to RFCType.createArrayType. Its createfromRFC reads the
 * elements with AccSnapshot.SEED and wraps them in a new instance. fromJava converts each Snapshot
 * field by field and flattens its custom attributes into three-string arrays.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.util.Generic;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Represents an array of accent snapshots.
 * 
 */
public class AccSnapshotArr extends Acc_Array implements
		RfcConstructor<AccSnapshotArr> {
	public static final String SCCS_ID = "@(#) %full_filespec: AccSnapshotArr.java,7:java:W#1 %";
	
	/**
	 * The seed static instance
	 */
	public static final RfcConstructor<AccSnapshotArr> SEED = new AccSnapshotArr(null);
	/**
	 * The type of this instance
	 */
	public static final RFCType<AccSnapshotArr> RFC_TYPE = RFCType
			.createArrayType(AccSnapshot.RFC_TYPE, SEED);

	/**
	 * The array is kept by reference, not copied, so later changes to the caller's array show
	 * through getElements and writetoRFC.
	 */
	private final AccSnapshot[] elements;

	/**
	 * Create a new instance from a raw array of AccSnapshot
	 */
	public AccSnapshotArr(AccSnapshot[] accSnapshots) {
		super(AccSnapshot.RFC_TYPE);
		this.elements = accSnapshots;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccSnapshot[] getElements() {
		return elements;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccSnapshotArr createfromRFC(PushbackInputStream in)
			throws CcmIOException, CcmIllegalFormatException {
		// Consumes one array from the stream, using AccSnapshot.SEED to build each element.
		return new AccSnapshotArr(read(in, AccSnapshot.SEED));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, elements);
	}

	@Override
	public Class<AccSnapshotArr> getTargetClass() {
		return AccSnapshotArr.class;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RFCType getType() {
		return RFC_TYPE;
	}

	/**
	 * The array is sized from size() and filled by one pass of the iterator, so an empty
	 * collection yields an empty array.
	 */
	public static AccSnapshotArr fromJava(Collection<Snapshot> snapshots) {
		Iterator<Snapshot> snps = snapshots.iterator();
		AccSnapshot[] elements = new AccSnapshot[ snapshots.size() ];
		
		for(int i = 0; i < elements.length; i++) {
			Snapshot s = snps.next();
			List<String> clids = s.getTaskClusterIds();
			String[] taskClusterIds = clids.toArray(new String[clids.size()]);
			// Arguments are positional and must keep the order of the AccSnapshot constructor's
			// parameters.
			elements[i] = new AccSnapshot(s.isDeleted(), s.getCreatedIn(), s.getProblemNumber(), s.getCentralCvid(), s.getModifiableIn(), 
					s.getClusterId(), s.getOwner(), s.getModifiyTime(), s.getCrstatus(), s.getRelease(), toAccStringArrayArray(s.getCustomAttributes()), taskClusterIds);
		}
		return new AccSnapshotArr(elements);
	}
	
	/**
	 * Each attribute becomes one three-string array in the order name, attype, ascii value; for
	 * example, two attributes give a result of length 2, each entry holding 3 strings.
	 */
	private static Acc_StringArray[] toAccStringArrayArray(List<Snapshot.AsciiAttribute>  custAtrs) {
		List<Acc_StringArray> list = Generic.arrayList(custAtrs.size());
		
		for(Snapshot.AsciiAttribute attr: custAtrs) {
			list.add(new Acc_StringArray( new String[] { attr.getName(), attr.getAttype(), attr.getAsciiValue() }));
		}
		return list.toArray(new Acc_StringArray[list.size()]);
	}
	
	/**
	 * No default instance is supplied; callers get null.
	 */
	@Override
	public AccSnapshotArr getUninitializedValue() {
		return null;
	}
}
