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
import com.torlavex.cs.util.PTUtility;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A CentralRemoteDatabaseInfo object encapsulates the cluster guid, server name, and 'is_central_cr_database' fields of some database.
 */
@Version("%full_filespec: CentralRemoteDatabaseInfo.java,2:java:W#1 %")
public class CentralRemoteDatabaseInfo extends Acc_Composite implements RfcConstructor<CentralRemoteDatabaseInfo>
{
	/**
	 * Cluster guid
	 */
	public Acc_String cluster_guid;

	/**
	 * Server name
	 */
	public Acc_String server_name;

	/**
	 * Whether the database associated with the predecessor fields is a central CCM Remote database
	 */
	public Acc_Boolean is_central_cr_database;

	public static final CentralRemoteDatabaseInfo SEED = new CentralRemoteDatabaseInfo();

    /**
     * The wire layout is two strings and then a boolean. It must stay in the same order as
     * writetoRFC and readfromRFC.
     */
    public static final RFCType<CentralRemoteDatabaseInfo> RFC_TYPE =
        RFCType.createCompType(new RFCType[] { Acc_String.getRfcType(), Acc_String.getRfcType(), Acc_Boolean.getRfcType() }, SEED);

	/**
	 * Copy constructor
	 *
	 * @param other
	 *           CentralRemoteDatabaseInfo to be copied
	 */
	public CentralRemoteDatabaseInfo(CentralRemoteDatabaseInfo other)
	{
		// This is a shallow copy. Both instances share the same Acc_String and Acc_Boolean
		// objects.
		this.cluster_guid = other.cluster_guid;
		this.server_name = other.server_name;
		this.is_central_cr_database = other.is_central_cr_database;
	}

	/**
	 * Constructor
	 *
	 * @param cluster_guid
	 *           CentralRemoteDatabaseInfo cluster guid
	 * @param server_name
	 *           CentralRemoteDatabaseInfo server name
	 * @param is_central_cr_database
	 *           CentralRemoteDatabaseInfo 'is_central_cr_database' field
	 */
	public CentralRemoteDatabaseInfo(Acc_String cluster_guid, Acc_String server_name, Acc_Boolean is_central_cr_database)
	{
		this.cluster_guid = cluster_guid;
		this.server_name = server_name;
		this.is_central_cr_database = is_central_cr_database;
	}

	/**
	 * Used for SEED and the factory methods. All fields stay null until readfromRFC runs.
	 */
	private CentralRemoteDatabaseInfo()
	{
	}

	public RFCType getType()
	{
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException
	{
		// The field order must match RFC_TYPE and readfromRFC.
		write(out, new Acc_Object[] { cluster_guid, server_name, is_central_cr_database });
	}

	public void readfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException
	{
		// The casts below depend on this seed order. Changing one without the other misreads the
		// stream.
		Acc_Object[] values = read(in, new RfcConstructor[] {
            Acc_String.SEED, Acc_String.SEED, Acc_Boolean.SEED });
		this.cluster_guid = (Acc_String) values[0];
		this.server_name = (Acc_String) values[1];
		this.is_central_cr_database = (Acc_Boolean) values[2];
	}

	/**
	 * Factory method: creates a new instance and reads its fields from the stream.
	 */
	@Override
	public CentralRemoteDatabaseInfo createfromRFC(PushbackInputStream in) throws CcmIOException,
			CcmIllegalFormatException
	{
		CentralRemoteDatabaseInfo newObj = new CentralRemoteDatabaseInfo();
		newObj.readfromRFC(in);
		return newObj;
	}

	/**
	 * returns the string representation of this CentralRemoteDatabaseInfo object.
	 *
	 * @return a <code>String</code> representation of this CentralRemoteDatabaseInfo object.
	 */
	@Override
	public String toString()
	{
		// Each field is followed by a line separator. Any null field throws NullPointerException,
		// for example on an uninitialized instance that was never read.
		StringBuilder s = new StringBuilder("");
		s.append(this.cluster_guid.toString() + PTUtility.Line_Separator);
		s.append(this.server_name.toString() + PTUtility.Line_Separator);
		s.append(this.is_central_cr_database.toString() + PTUtility.Line_Separator);
		return s.toString();
	}

	public Class<CentralRemoteDatabaseInfo> getTargetClass()
	{
		return CentralRemoteDatabaseInfo.class;
	}

	@Override
	public CentralRemoteDatabaseInfo getUninitializedValue()
	{
		// The fields are null until readfromRFC fills them.
		return new CentralRemoteDatabaseInfo();
	}

}
