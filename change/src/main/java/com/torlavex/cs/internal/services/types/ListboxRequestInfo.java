/*
 * Serializable pair naming a listbox and the database attribute it is bound to.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

public final class ListboxRequestInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String listboxName;
	private String databaseAttribute;

	/**
	 * Leaves both fields null.
	 */
	protected ListboxRequestInfo()
	{
	}

	public ListboxRequestInfo(String listboxName, String databaseAttribute)
	{
		this.listboxName = listboxName;
		this.databaseAttribute = databaseAttribute;
	}

	public String getDatabaseAttribute()
	{
		return databaseAttribute;
	}

	public String getListboxName()
	{
		return listboxName;
	}

	/**
	 * The database attribute is left out of this text.
	 */
	public String toString()
	{
		return listboxName;
	}
}
