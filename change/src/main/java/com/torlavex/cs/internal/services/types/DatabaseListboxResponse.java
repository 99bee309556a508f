/*
 * Serializable response pairing a database name with listbox results, mirroring
 * DatabaseListboxRequest. Lists are copied on construction and on getListboxes, while
 * addListboxResponse appends to the held list.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseListboxResponse implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String database;
	private List<ListboxResponseInfo> listboxes;

	/**
	 * Leaves the database null with an empty list.
	 */
	protected DatabaseListboxResponse()
	{
		listboxes = new ArrayList<ListboxResponseInfo>();
	}

	public DatabaseListboxResponse(String database,
			List<ListboxResponseInfo> listboxes)
	{
		this.database = database;
		this.listboxes = new ArrayList<ListboxResponseInfo>(listboxes);
	}

	public DatabaseListboxResponse(String database)
	{
		this.database = database;
		listboxes = new ArrayList<ListboxResponseInfo>();
	}

	public void addListboxResponse(ListboxResponseInfo info)
	{
		listboxes.add(info);
	}

	public String getDatabase()
	{
		return database;
	}

	public List<ListboxResponseInfo> getListboxes()
	{
		return new ArrayList<ListboxResponseInfo>(listboxes);
	}

	/**
	 * Each entry prints as "name: [values]".
	 */
	public String toString()
	{
		return database + " " + listboxes;
	}

}
