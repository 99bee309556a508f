package com.torlavex.cs.search;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 *  This class creates search results for CRs and tasks from the found documents.
 */
public class SearchResultsFactory
{
    static final Logger log = Logger.getLogger(SearchResultsFactory.class);

    private SearchResultsFactory()
    {
        // Private constructor.
    }

    /**
     * Creates a SearchResults instance using the configured CR and task search display attributes.
     * 
     * @param crDocs the CR docs
     * @param taskDocs the task docs
     * @param totalHits the total number of hits
     * @param searchWasLimited whether the search was limited
     * @return the search results
     */
    public static SearchResults getSearchResults(List<Document> crDocs, List<Document> taskDocs,
            int totalHits, boolean searchWasLimited)
    {
        SystemData systemData = PTUtility.getSystemData();
        // Copies the configured lists so the results do not share them with SystemData.
        return createSearchResults(crDocs, taskDocs, new ArrayList<String>(systemData.getCrSearchDisplayAttributes()),
                new ArrayList<String>(systemData.getTaskSearchDisplayAttributes()), systemData, totalHits, searchWasLimited);
    }
   
    /**
     * Create the search results payload
     * 
     * @param crDocs the CR docs
     * @param taskDocs the task docs
     * @param crDisplayAttributes the CR display attributes
     * @param taskDisplayAttributes the task display attributes
     * @param systemData the system data
     * @param totalHits the total number of hits
     * @param searchWasLimited whether the search was limited
     * @return the search results
     */
    private static SearchResults createSearchResults(List<Document> crDocs, List<Document> taskDocs,
            List<String> crDisplayAttributes, List<String> taskDisplayAttributes,
            SystemData systemData, int totalHits, boolean searchWasLimited)
    {
        List<SearchResultsItem> crsearchResults = new ArrayList<SearchResultsItem>();
        List<SearchResultsItem> taskSearchResults = new ArrayList<SearchResultsItem>();
        // Looked up once per call. Each label becomes the cvtype value for every CR or task item.
        String problemLabel = PTUtility.getSystemData().getResourceString("Problem_Identifier"); 
        String taskLabel = PTUtility.getSystemData().getResourceString("lbl00139"); 
        
        for (Document doc : crDocs) {
            crsearchResults.add(createSearchResultsItem(doc, crDisplayAttributes, problemLabel, systemData, false));
        }
        for (Document doc : taskDocs) {    
            taskSearchResults.add(createSearchResultsItem(doc, taskDisplayAttributes, taskLabel, systemData, true));
        }
     
        return new SearchResults(crsearchResults, crDisplayAttributes, taskSearchResults, taskDisplayAttributes, totalHits, searchWasLimited);   
    }

    private static SearchResultsItem createSearchResultsItem(Document aDoc, List<String> displayAttributes,
            String type, SystemData aSystemData, boolean isTask)
    {
    	String name = aDoc.get("path");
    	// Keeps the text after the last separator. For example, with "/", "db/x/42" gives "42".
    	// With no separator, lastIndexOf gives -1 and the whole path is kept. A document without
    	// "path" throws here.
    	name = name.substring(name.lastIndexOf(PTUtility.File_Separator) + 1);
    	String dbpath = aDoc.get("dbpath");
    	String centralCRDatabase = PTUtility.getSystemData().getCentralCrDatabase();
    	String dbAlias = aDoc.get("dbAlias");
    	String modifiableIn = aDoc.get("modifiable_in");

    	List<SearchResultsAttribute> resultAttributes = new ArrayList<SearchResultsAttribute>();
    	for (String attrName : displayAttributes) {
            AttributeEntry fse = aSystemData.getAttributeEntry(attrName);
            // An unknown attribute is logged and skipped, so the item can have fewer attributes
            // than the display list.
            if (fse == null) {
                log.error("The search display attributes contain an invalid attribute '" + attrName + "'.");
            } else {
                // Null when the field was indexed without being stored.
                String value = aDoc.get(attrName);
                String webType = fse.getWebType();
                                
                // These three attributes take computed values instead of the stored field.
                if ( attrName.equalsIgnoreCase("problem_number") || attrName.equalsIgnoreCase("task_number")) {
                    value = name;
                }else if (attrName.equalsIgnoreCase("cvtype")) {
                    value = type;
                }
                
                resultAttributes.add(new SearchResultsAttribute(attrName, value, webType));
            }
        }

    	// Always added last, whatever the display list holds. It is null if the document has no
    	// "score" field.
    	resultAttributes.add(new SearchResultsAttribute("score", aDoc.get("score"), "CCM_STRING"));

        // -1 when the document has no cvid field. A non-numeric value throws
        // NumberFormatException.
        int cvid = -1;
        String value2 = aDoc.get("cvid");
        if (value2 != null) {
            cvid = Integer.parseInt(value2);
        }

        // On a central server a task's target database becomes the central CR database, while
        // fromDBPath still holds the task's own dbpath. Otherwise both are dbpath.
        if (isTask && ServiceLocator.getServerTypeService().isCentralServer()){
            return new SearchResultsItem(cvid, resultAttributes, centralCRDatabase, dbpath, dbAlias, modifiableIn);
        } else {
            return new SearchResultsItem(cvid, resultAttributes, dbpath, dbpath, dbAlias, modifiableIn);
        }   
    }
}
