/*
 * Serializable result holding one listbox name and its values.
 */
package com.torlavex.cs.internal.services.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ListboxResponseInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String listboxName;
	private List<String> listboxValues;

	protected ListboxResponseInfo()
	{
		// Starts with an empty list, so the getters and toString work.
		listboxValues = new ArrayList<String>();
	}

	public ListboxResponseInfo(String listboxName, List<String> listboxValues)
	{
		this.listboxName = listboxName;
		// The values are copied here and again in getListboxValues, so callers never share the
		// held list; a null list throws NullPointerException.
		this.listboxValues = new ArrayList<String>(listboxValues);
	}

	public List<String> getListboxValues()
	{
		return new ArrayList<String>(listboxValues);
	}

	public String getListboxName()
	{
		return listboxName;
	}

	public String toString()
	{
		return listboxName + ": " + listboxValues;
	}
}
