/*
 * Keeps a set of cvid strings for one report column and merges each new list into it, skipping
 * duplicates. It reports the set's size and a pipe-joined form.
 */
package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.List;

public class MatrixColumnTotal 
{
	private List<String> cvids; 
	
	public MatrixColumnTotal(List<String> cvids)
	{
		this.cvids = new ArrayList<String>();
		copyCvids(cvids);
	}
	
	public int getTotal()
	{
		return this.cvids.size();
	}
	
	public String getCvidListAsString()
	{
		StringBuilder cvidStr = new StringBuilder(this.cvids.size() * 7);
		int listSize = this.cvids.size();
		
		for (int i = 0; i < listSize; i++)
		{
			cvidStr.append(this.cvids.get(i));
			
			if ((i+1) < listSize)
				cvidStr.append("|");
		}
		
		return cvidStr.toString();
	}
	
	public void update(List<String> cvids)
	{
		copyCvids(cvids);
	}
	
	/**
	 * Preserves first-seen order. For example, [a, b] merged with [b, c] gives [a, b, c] and a
	 * total of 3.
	 */
	private void copyCvids(List<String> cvids)
	{
		for (String cvid : cvids)
		{
			if (!this.cvids.contains(cvid))
				this.cvids.add(cvid);
		}
	}
}
