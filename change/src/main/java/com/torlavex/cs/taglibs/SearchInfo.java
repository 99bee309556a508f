package com.torlavex.cs.taglibs;

import com.torlavex.cs.search.SearchIndexInformation;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Taglib that prints to the page certain information about the search.
 */

public class SearchInfo extends TagSupport {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defines information the tag will support
	 * <p>
	 * Possible Values:<br>
	 * 	CURRENT_DATABASE : Name of the database that is currently being indexed.
	 *  	Returns {@link #var} <code>[String]</code><br>
	 *  IS_SEARCH_OWNER : Returns true if this search manager is the owner of the search database.<br>
	 *  	Returns {@link #var} <code>[Boolean]</code><br>
	 *  LAST_INDEX_TIME : Date and time of the last Index to occur.<br>
	 *  	Returns either a resource string '[value]%never' or the date of last index.<br>
	 *  	Returns {@link #var} <code>[String]</code><br>
	 *  NEXT_INDEX_TIME : Date and time of the next Index to occur.<br>
	 *  	Returns either the resource string 'searchCurrentlyIndexing' while indexing, or a resource string '[value]%notApplicable' if no next index time is known.<br>
	 *  	Returns {@link #var} <code>[String]</code><br>
	 *  SEARCH_OWNER_URL : The complete webUrl of the search owner<br>
	 *  	Returns {@link #var} <code>{@link String}</code><br>
	 *  STATUS : Status of the indexer manager, either ready or busy<br>
	 *  	Returns {@link #var} <code>{@link String}</code><br>
	 *  	Return Values:<br>
	 *  		Resource Strings Used:<br>
	 *  	    searchBusy<br>
	 *   	    searchIdle<br>
	 *  DATABASE_INFO : All database infos of the search index information.
	 *  	Returns {@link #var}<br>
	 *  	Return Values:<br>
	 *  		SEE Also {@link SearchIndexInformation}
	 */
	private String value;
	/**
	 * Varaible to return tag. Not necessary if only strings are being returned.
	 * 
	 * Optional value.<br>
	 */
	private String var;
	/**
	 * Escape special (non-alphabet) characters<br>
	 * Default is false; special characters are not escaped 
	 * <p>
	 * Optional value.<br>
	 */
	private boolean escape = false;
	
	/**
	 * The value attribute must spell one of these names exactly, because valueOf below is
	 * case-sensitive and no case conversion is done.
	 */
	enum SearchProperties{LAST_INDEX_TIME, NEXT_INDEX_TIME, STATUS, CURRENT_DATABASE, IS_SEARCH_OWNER, SEARCH_OWNER_URL, DATABASE_INFO};
	/**
	 * Start Tag for handling the '&ltsys:searchinfo&gt' 
	 */
	public int doStartTag() throws JspException {
		// An unknown or null value throws here, before anything is written to the page.
		SearchProperties prop = SearchProperties.valueOf(value);
		SearchIndexerThread sMgr = PTUtility.getSessionTable().getSearchMgr();
		SearchIndexInformation searchInfo = sMgr.getSearchIndexInformation();
		Date date;
		long time;
		switch(prop){			
		
			case LAST_INDEX_TIME:
				
				time = searchInfo.getLastIndexCompleteTime();				
				// A time of 0 means no indexing has completed yet. It shows the "never" resource
				// string instead of a date at the epoch.
				if(time==0){
					// there has never been an indexing, so return never resource string
					handleDataOutput(PTUtility.getSystemData().getResourceString("never"), true);
				}
				else{
					date = new Date(time);
					// use defined date format to display last indexing time
					handleDataOutput(DateUtils.formatDate(date, "yyyy/MM/dd HH:mm:ss"), true);
				}				
				break;
				
			case NEXT_INDEX_TIME:
				
				// While indexing runs, the busy text is shown and any stored next time is not
				// read.
				if(sMgr.getBusyIndexing()){	
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchCurrentlyIndexing"), true);
				}
				else{
					time = searchInfo.getNextIndexTime();
					if(time==0){//future index time not yet, or will never be calculated
						handleDataOutput(PTUtility.getSystemData().getResourceString("notApplicable"), true);
					}else{
						date = new Date(time);
						// use defined date format to display next indexing time
						handleDataOutput(DateUtils.formatDate(date, "yyyy/MM/dd HH:mm:ss"), true);
					}
				}				
				break;
				
			case STATUS:
				
				if(sMgr.getBusyIndexing()){
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchBusy"), true);
				}
				else{
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchIdle"), true);
				}				
				break;
				
			case CURRENT_DATABASE:	
				
				handleDataOutput(sMgr.getCurrentDatabaseBeingIndexed(), true);
				break;
			
			case IS_SEARCH_OWNER:
				
				// A Boolean is never printed, so this value needs var set, or the tag throws.
				handleDataOutput(sMgr.isSearchOwner(), false);
				break;
			
			case SEARCH_OWNER_URL:
				
				handleDataOutput(sMgr.getSearchOwnerUrl(), true);
				break;
				
			case DATABASE_INFO:
					
				// The collection goes to the variable only. Without var the tag throws.
				handleDataOutput(searchInfo.getAllDatabaseInfos(), false);
				break;

			default:
				break;
		}
		// This tag never evaluates a body.
		return SKIP_BODY;
	}
	
	/**
	 * Puts the value into the variable, or prints it to the page if it is a String value
	 * and no variable is given.
	 * @param value
	 * 		Value to output
	 * @param escapeValue
	 * 		true if the value is a String
	 */
	private void handleDataOutput(Object value, boolean escapeValue) throws JspTagException
	{
		// handle the basic case of printing the output on the page itself
		if (escapeValue)
		{
			// Callers pass true only with String values.
			String aValue = (String) value;
			
			// HTML encoding applies to both the printed text and the page attribute.
			if (escape)
				aValue = StringUtils.encodeString(aValue, "HTML");
			
			if (var == null) {
				try {
					pageContext.getOut().print(aValue);
				} catch(IOException ioe) {
					throw new JspTagException(ioe.getMessage());
				}
			} else {
				// The value is stored in page scope only.
				pageContext.setAttribute(var, aValue);
			}
		}
		else
		{
			// non-string values can only be returned through a variable
			if (var == null)
			{
				throw new JspTagException("Non-string return values must specify");
			}

			pageContext.setAttribute(var, value);
		}
	}
	
	/**
	 * @param escape
	 * 		the escape to set
	 */
	public void setEscape(String escape) {
		// Only "true", in any case, sets the flag. Any other text, or null, gives false.
		this.escape = Boolean.valueOf(escape);
	}

	/**
	 * @param value 
	 * 		User defined property
	 * 		<br>Calls to get the "value" attributes
	 */
	public void setValue(String value) {
		this.value = value;
	}	
	/**
	 * @param var
	 * 		User defined varaible to put the value into		
	 */
	public void setVar(String var) {
		this.var = var;
	}
}
