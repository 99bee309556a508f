/*
 * Holds one CR's state as of a single sync event: its identifiers, the built-in attribute values,
 * the custom attributes as name/type/value triples, and a list of task cluster ids. Every field is
 * final and set once by the constructor, then read through getters. The two lists and the Date are
 * stored as the references passed in, not copies. equals and hashCode cover every field, including
 * the sync event id, so two snapshots of the same CR taken at different events are never equal.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Version( "@(#) %full_filespec: Snapshot.java,12:java:W#1 %" )
public class Snapshot implements Serializable
{
	/**
	 * Fixed stream version; a serialized snapshot can only be read back by a class declaring the
	 * same value.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * SnapshotPusher stores this value plus one as the next event id to request, so it sets how
	 * far syncing advances.
	 */
	private final long syncEventId;
	private final String crid;
	private final int centralCvid;
	private final boolean deleted;
	private final String createdIn;
	private final String problemNumber;
	private final String modifiableIn;
	private final String clusterId;
	private final String owner;
	/**
	 * Kept under the spelling used by its getter; the Date is mutable and shared with whoever
	 * passed it in.
	 */
	private final Date modifiyTime;
	private final String crstatus;
	private final String release;
	/**
	 * Held by reference and included in equals and hashCode, so changing the list after this
	 * snapshot is put in a hashed collection breaks lookups.
	 */
	private final List<AsciiAttribute> customAttributes;
	private final List<String> taskClusterIds;
	
	/** Names of all built-in attributes. */
	public static final Set<String> BUILT_IN = 
		Generic.hashSet( Arrays.asList( new String[] { 
			"problem_number"
			, "created_in"
			, "modifiable_in"
			, "cluster_id"
			, "owner"
			, "modify_time"
			, "crstatus"
			, "release"
		} ) );

	/**
	 * Stores each argument as given, with no null checks; equals and hashCode treat null fields as
	 * a distinct value.
	 */
	public Snapshot( long syncEventId
		, String crid
		, int centralCvid	
		, boolean deleted	
		, String createdIn	
		, String problemNumber	
		, String modifiableIn	
		, String clusterId	
		, String owner	
		, Date modifiyTime	
		, String crstatus
		, String release
		, List<AsciiAttribute> customAttributes
		, List<String> taskClusterIds )
	{
		this.syncEventId = syncEventId;
		this.crid = crid;
		this.centralCvid = centralCvid;
		this.deleted = deleted;
		this.createdIn = createdIn;
		this.problemNumber = problemNumber;
		this.modifiableIn = modifiableIn;
		this.clusterId = clusterId;
		this.owner = owner;
		this.modifiyTime = modifiyTime;
		this.crstatus = crstatus;
		this.release = release;
		this.customAttributes = customAttributes;
		this.taskClusterIds = taskClusterIds;
	}

	public long getSyncEventId()
	{
		return syncEventId;
	}
	
	public String getCrid()
	{
		return crid;
	}
	
	public boolean isDeleted()
	{
		return deleted;
	}
	
	public String getCrstatus()
	{
		return crstatus;
	}
	
	public String getCreatedIn()
	{
		return createdIn;
	}
	
	public String getProblemNumber()
	{
		return problemNumber;
	}
	
	public String getModifiableIn()
	{
		return modifiableIn;
	}
	
	public String getClusterId()
	{
		return clusterId;
	}

	public String getOwner()
	{
		return owner;
	}

	/**
	 * Returns the stored Date itself, so a caller that modifies it also changes this snapshot's
	 * equality and hash.
	 */
	public Date getModifiyTime()
	{
		return modifiyTime;
	}
	
	public String getRelease()
	{
		return release;
	}
	
	public int getCentralCvid()
	{
		return centralCvid;
	}
	
	/**
	 * Returns the stored list, not a copy or read-only view.
	 */
	public List<AsciiAttribute> getCustomAttributes()
	{
		return customAttributes;
	}

	public List<String> getTaskClusterIds()
	{
		return taskClusterIds;
	}
	
	@Override
	public String toString()
	{
		// Shows only the CR id, which may be null, so log lines name the CR without its other
		// attributes.
		return crid;
	}
	
	@Override
	public int hashCode()
	{
		// Folds each field with multiplier 31, counting null as 0 and the boolean as 1231 or 1237,
		// in the same field order that equals checks.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((taskClusterIds == null) ? 0 : taskClusterIds.hashCode());
		result = prime * result + centralCvid;
		result = prime * result
				+ ((clusterId == null) ? 0 : clusterId.hashCode());
		result = prime * result
				+ ((createdIn == null) ? 0 : createdIn.hashCode());
		result = prime * result + ((crid == null) ? 0 : crid.hashCode());
		result = prime * result + ((crstatus == null) ? 0 : crstatus.hashCode());
		result = prime * result
				+ ((customAttributes == null) ? 0 : customAttributes.hashCode());
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result
				+ ((modifiableIn == null) ? 0 : modifiableIn.hashCode());
		result = prime * result
				+ ((modifiyTime == null) ? 0 : modifiyTime.hashCode());
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result
				+ ((problemNumber == null) ? 0 : problemNumber.hashCode());
		result = prime * result + ((release == null) ? 0 : release.hashCode());
		// Folds the long's high and low halves together: for syncEventId 4294967298 (0x100000002),
		// the value shifted right by 32 is 1, XOR gives 0x100000003, and the int cast keeps 3.
		result = prime * result + (int) (syncEventId ^ (syncEventId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a Snapshot, which keeps
		// equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		final Snapshot other = (Snapshot) obj;
		if (taskClusterIds == null)
		{
			if (other.taskClusterIds != null)
				return false;
		}
		else if (!taskClusterIds.equals(other.taskClusterIds))
			return false;
		// Any field added to the class must be checked here and folded into hashCode, or equal
		// snapshots could hash differently.
		if (centralCvid != other.centralCvid)
			return false;
		if (clusterId == null)
		{
			if (other.clusterId != null)
				return false;
		}
		else if (!clusterId.equals(other.clusterId))
			return false;
		if (createdIn == null)
		{
			if (other.createdIn != null)
				return false;
		}
		else if (!createdIn.equals(other.createdIn))
			return false;
		if (crid == null)
		{
			if (other.crid != null)
				return false;
		}
		else if (!crid.equals(other.crid))
			return false;
		if (crstatus == null)
		{
			if (other.crstatus != null)
				return false;
		}
		else if (!crstatus.equals(other.crstatus))
			return false;
		if (customAttributes == null)
		{
			if (other.customAttributes != null)
				return false;
		}
		else if (!customAttributes.equals(other.customAttributes))
			return false;
		if (deleted != other.deleted)
			return false;
		if (modifiableIn == null)
		{
			if (other.modifiableIn != null)
				return false;
		}
		else if (!modifiableIn.equals(other.modifiableIn))
			return false;
		// Date.equals compares millisecond instants, so times that differ by one millisecond make
		// the snapshots unequal.
		if (modifiyTime == null)
		{
			if (other.modifiyTime != null)
				return false;
		}
		else if (!modifiyTime.equals(other.modifiyTime))
			return false;
		if (owner == null)
		{
			if (other.owner != null)
				return false;
		}
		else if (!owner.equals(other.owner))
			return false;
		if (problemNumber == null)
		{
			if (other.problemNumber != null)
				return false;
		}
		else if (!problemNumber.equals(other.problemNumber))
			return false;
		if (release == null)
		{
			if (other.release != null)
				return false;
		}
		else if (!release.equals(other.release))
			return false;
		// Checked last, so snapshots that match in every attribute but come from different events
		// are still unequal.
		if (syncEventId != other.syncEventId)
			return false;
		return true;
	}

	/**
	 * One custom attribute as name, type and value text, with equality and hash over all three and
	 * toString giving only the name.
	 */
	public static class AsciiAttribute implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private final String name;
		private final String attype;
		private final String asciiValue;
		
		public AsciiAttribute( String name, String attype, String asciiValue )
		{
			this.name = name;
			this.attype = attype;
			this.asciiValue = asciiValue;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getAttype()
		{
			return attype;
		}

		public String getAsciiValue()
		{
			return asciiValue;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Same 31-multiplier fold as the outer class, over value, type and name, with null
			// counting as 0.
			result = prime * result
					+ ((asciiValue == null) ? 0 : asciiValue.hashCode());
			result = prime * result + ((attype == null) ? 0 : attype.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final AsciiAttribute other = (AsciiAttribute) obj;
			if (asciiValue == null)
			{
				if (other.asciiValue != null)
					return false;
			}
			else if (!asciiValue.equals(other.asciiValue))
				return false;
			if (attype == null)
			{
				if (other.attype != null)
					return false;
			}
			else if (!attype.equals(other.attype))
				return false;
			if (name == null)
			{
				if (other.name != null)
					return false;
			}
			else if (!name.equals(other.name))
				return false;
			return true;
		}
	}
}
