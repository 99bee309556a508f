/*
 * Serializable request pairing a database name with its listbox requests. The constructors and
 * getListboxes copy the list, so no caller holds the internal list; addListboxRequest appends to
 * it in place.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseListboxRequest implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String database;
	private List<ListboxRequestInfo> listboxes;

	/**
	 * Leaves the database null with an empty list.
	 */
	protected DatabaseListboxRequest()
	{
		listboxes = new ArrayList<ListboxRequestInfo>();
	}

	public DatabaseListboxRequest(String database)
	{
		this.database = database;
		listboxes = new ArrayList<ListboxRequestInfo>();
	}

	public DatabaseListboxRequest(String database,
			List<ListboxRequestInfo> listboxes)
	{
		this.database = database;
		this.listboxes = new ArrayList<ListboxRequestInfo>(listboxes);
	}

	public String getDatabase()
	{
		return database;
	}
	
	public List<ListboxRequestInfo> getListboxes()
	{
		return new ArrayList<ListboxRequestInfo>(listboxes);
	}

	public void addListboxRequest(ListboxRequestInfo listboxRequest)
	{
		listboxes.add(listboxRequest);
	}

	/**
	 * Each ListboxRequestInfo prints only its name, e.g. "db [a, b]".
	 */
	public String toString()
	{
		return database + " " + listboxes;
	}

}
