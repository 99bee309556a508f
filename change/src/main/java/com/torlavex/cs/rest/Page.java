package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a view over some subsection of results.
 */
@Version("%full_filespec: Page.java,4:java:W#1 %")
public class Page<T>
{
    private static final Logger log = Logger.getLogger(Page.class);
    private final PageInfo previous;
    private final PageInfo next;
    private final List<T> results;
    private final PageInfo pageInfo;
    private final int totalCount;
    
    private Page(List<T> results, PageInfo pageInfo, int totalCount, PageInfo previous, PageInfo next)
    {
        this.results = results;
        this.previous = previous;
        this.next = next;
        this.pageInfo = pageInfo;
        this.totalCount = totalCount;
    }

    /**
     * Returns an empty page with a previous and next of null.
     */
    public static <T> Page<T> emptyPage()
    {
        return new Page(Collections.EMPTY_LIST, new PageInfo(0, 0), 0, null, null);
    }
    
    /**
     * Constructs a view over the given list. Everything in this list will be considered as part
     * of the total count when computing previous and next pages. 
     * 
     * @param list  the list from which we must generate a page
     * @param page  desired page information
     * @return  a page from this list at the given page info; requested page size is guaranteed 
     * 		    to be the maximum size of result set.
     */
    public static <T> Page<T> getPage(List<T> list, PageInfo page)
    {
    	// Ensure that we start at a sensible location even if total size < requested start
    	//
        int start = Math.min(page.pageNumber() * page.pageSize(), list.size());

        // Now can easily compute the end in bounds
        //
        int end = Math.min(start + page.pageSize(), list.size());

        // Compute views into next/previous pages
        //
        PageInfo previous = start > 0 ? new PageInfo(page.pageSize(), page.pageNumber() - 1) : null;
        PageInfo next = end < list.size() ? new PageInfo(page.pageSize(), page.pageNumber() + 1) : null;
        
        return new Page<T>(list.subList(start, end), page, list.size(), previous, next);
    }

    /** 
     * Returns the one-based page number for this page (Users don't count from 0).
     */
    public int externalPageNumber()
    {
        return pageInfo.pageNumber()+1;
    }
    
    public int totalPages()
    {
        return (int) Math.ceil((float)totalCount / (float)pageInfo.pageSize());
    }
 
    public PageInfo previous()
    {
        return previous;
    }
    
    public PageInfo next()
    {
        return next;
    }

    public List<T> results()
    {
        return results;
    }
    
    public int totalCount()
    {
        return totalCount;
    }

    /**
     * Returns a page like this one but with the properties replaced by the given list.
     * This occurs, for example, in the case where we start with a set of CR names and then
     * &quot;expand&quot; each CR name into the corresponding ChangeRequest.
     */
    public <T2> Page<T2> swapResults(List<T2> properties)
    {
        if (properties.size() != results.size())
        {
            // Can happen if ACLs block some CRs from being expanded
            //
            log.debug("Final page size differs from original page size. Did ACLs remove some CRs?");
        }
        return new Page<T2>(properties, pageInfo, totalCount, previous, next);
    }
}
