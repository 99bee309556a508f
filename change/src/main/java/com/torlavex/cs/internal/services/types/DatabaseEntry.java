package com.torlavex.cs.internal.services.types;

import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorConstants.ErrorStatus;

import java.io.Serializable;
import java.text.Collator;

/**
 * This class is a data structure that stores data about individual databases. <br>
 */
public class DatabaseEntry implements Serializable, Comparable<DatabaseEntry>
{

	/** Serial version UID. */
	private static final long serialVersionUID = -2867016015712934687L;

	/** <code>true</code> if database is enabled.<br> */
	private volatile boolean enabled;

	/**
	 * Real name for the database. This name is case sensitive. This is
	 * effectively the key for the setting.<br>
	 */
	private final String name;
	/**
	 * Display name used by compareTo. It must be non-null on both entries before they are compared
	 * or sorted.
	 */
	private volatile String label;

	/** <code>true</code> if the database is invalid. */
	private volatile boolean invalid;

	/**
	 * User specified description of the database. <br>
	 */
	private volatile String description;

	private volatile String errorMessage;

	/** dbid of database. */
	private volatile String dbid;

	private volatile String dcmDelimiter;

	/**
	 * The GUID of the database. <br>
	 */
	private String databaseGuid;

	/**
	 * Connection status of the database.
	 */
	private volatile ErrorConstants.ErrorStatus status = ErrorStatus.AVAILABLE;

	/** Stores previous status. Used by the retry operations */
	private volatile ErrorStatus previousStatus;

	/**
	 * Creates a new DatabaseEntry. <br>
	 * 
	 * @param name
	 *            The name of the database
	 */
	public DatabaseEntry(String name)
	{
		this.name = name;
	}

	/**
	 * @return Returns the description. <br>
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description. <br>
	 * 
	 * @param description
	 *            The description to set.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return Returns true if enabled. <br>
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets enabled. <br>
	 * 
	 * @param enabled
	 *            True to enable the database.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * @return Returns the name that will be displayed for this database. <br>
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Sets the name that will be used to label this database. <br>
	 * 
	 * @param label
	 *            The name to set.
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * @return Returns the real name of the database. This name is case
	 *         sensitive. <br>
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * unique id of database. <br>
	 * 
	 * @return Returns the dbid.
	 */
	public String getDbid()
	{
		return dbid;
	}

	/**
	 * Sets the dbid; an empty string is stored as <code>null</code>.
	 * 
	 * @param dbid
	 *            The dbid to set. <br>
	 */
	public void setDbid(String dbid)
	{
		if (dbid != null && dbid.length() == 0)
			this.dbid = null;
		else
			this.dbid = dbid;

	}

	public String getLastSessionError()
	{
		return errorMessage;
	}

	public void setLastSessionError(String error)
	{
		this.errorMessage = error;
	}

	/**
	 * Equals on database name! <br>
	 */
	public boolean equals(Object obj)
	{
		// Equality and hashCode use only the case-sensitive name, so entries that differ in label,
		// status or flags are equal. The name must not be null.
		if (obj instanceof DatabaseEntry == false)
			return false;

		return name.equals(((DatabaseEntry)obj).name);
	}

	public int hashCode()
	{
		return name.hashCode();

	}

	public String getDcmDelimiter()
	{
		return dcmDelimiter;
	}

	public void setDcmDelimiter(String dcmDelimiter)
	{
		this.dcmDelimiter = dcmDelimiter;
	}

	public String getLocalizedStatus()
	{
		return status.getLocalizedStatus();
	}

	public ErrorStatus getStatus()
	{
		return status;
	}

	public void setStatus(ErrorStatus status)
	{
		this.status = status;
	}

	public boolean isInvalid()
	{
		return invalid;
	}

	public void setInvalid(boolean invalid)
	{
		this.invalid = invalid;
	}

	/**
	 * Stores current status so we can revert
	 */
	public void keepCurrentStatus()
	{
		previousStatus = status;
	}

	public boolean isOnline()
	{
		// An entry is online only when it is enabled, not marked invalid, and its status reports
		// online. Any one of these blocks it.
		return enabled && !invalid && status.isOnline();
	}

	/**
	 * Sets the status with the previous value stored
	 */
	public void resetStatus()
	{
		// previousStatus is read once into a local, so the check and the assignment see the same
		// value. Without a kept status this does nothing. After a restore the kept value is
		// cleared, so a second call changes nothing.
		ErrorStatus previous = previousStatus;
		if (previous != null)
		{
			status = previous;
			previousStatus = null;
		}
	}

	public String getDatabaseGuid()
	{
		return databaseGuid;
	}

	public void setDatabaseGuid(String guid)
	{
		this.databaseGuid = guid;
	}

	/**
	 * Returns the database name.
	 */
	public String toString()
	{
		// Disabled entries get a suffix. For example, the name "prod" gives "prod (off)".
		return name + (enabled ? "" : " (off)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Does a locale correct compare of the labels.
	 */
	public int compareTo(DatabaseEntry entry)
	{
		// The default locale's collator is used. PRIMARY strength ignores case and accents, so
		// "abc" and "ABC" compare as 0. Ordering therefore need not agree with equals, which uses
		// the name.
		Collator ci = Collator.getInstance();
		ci.setStrength(Collator.PRIMARY);
		return ci.compare(label, entry.label);
	}

}
