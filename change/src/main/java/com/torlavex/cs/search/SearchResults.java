/*
 * Carries one search's outcome: CR hits and task hits as result items, the attribute names shown
 * for each, the total hit count and whether the search was cut short. The constructor copies each
 * list, and the getters hand out read-only views.
 */
package com.torlavex.cs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResults
{
	List<SearchResultsItem> crSearchResults;
	List<String> crDisplayAttributes;
	List<SearchResultsItem> taskSearchResults;
	List<String> taskDisplayAttributes;
	/**
	 * Passed in separately, so it can differ from the CR and task counts, which come from the list
	 * sizes.
	 */
	int totalHits;
	/**
	 * Set by the caller to report that the result lists were limited.
	 */
	boolean searchWasLimited;

	SearchResults(List<SearchResultsItem> crSearchResults, List<String> crDisplayAttributes, List<SearchResultsItem> taskSearchResults, List<String> taskDisplayAttributes, int totalHits, boolean searchWasLimited)
	{
		this.crSearchResults = new ArrayList<SearchResultsItem>(crSearchResults);
		this.crDisplayAttributes = new ArrayList<String>(crDisplayAttributes);
		
        this.taskSearchResults = new ArrayList<SearchResultsItem>(taskSearchResults);
        this.taskDisplayAttributes = new ArrayList<String>(taskDisplayAttributes);
        
		this.totalHits = totalHits;
		this.searchWasLimited = searchWasLimited;
	}

	public List<SearchResultsItem> getCrSearchResultItems()
	{
		// Read-only view over the internal list; any attempt by a caller to change it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(this.crSearchResults);
	}
	
	public List<String> getCrDisplayAttributes()
	{
	    return Collections.unmodifiableList(this.crDisplayAttributes);
	}
	
    public List<SearchResultsItem> getTaskSearchResultItems()
    {
        return Collections.unmodifiableList(this.taskSearchResults);
    }
    
    public List<String> getTaskDisplayAttributes()
    {
        return Collections.unmodifiableList(this.taskDisplayAttributes);
    }

	public int getTotalCrsFound()
	{
		return this.crSearchResults.size();
	}
	
	public int getTotalTasksFound()
    {
        return this.taskSearchResults.size();
    }
	
	public int getTotalHitsFound()
	{
		return this.totalHits;
	}

	public boolean getSearchWasLimited()
	{
		return this.searchWasLimited;
	}
}
