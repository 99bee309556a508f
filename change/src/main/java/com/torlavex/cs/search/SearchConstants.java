package com.torlavex.cs.search;

/**
 * Constants used in search related classes
 */
public class SearchConstants {
	
	/**
	 * Field combining all attribute values
	 */
	public static final String ALL_ATTR_VALUES = "_all_attr_values";
	
	/**
	 * ID of the object in the document, created by the indexer; used for deleting an object 
	 * during indexing.
	 */
	public static final String PATH = "path";

    /**
     * Path to the database the object was found in.
     */
    public static final String DATABASE_PATH = "dbpath";

	/**
	 * Search for all objects
	 */
	public static final String ALL = "all";

	/**
	 * Search for problems
	 */
	public static final String PROBLEM = "problem";

	/**
	 * Search for tasks
	 */
	public static final String TASK = "task";
	
	/**
	 * Indicates that both tasks and CRs should be searched. 
	 */
	public static final String BOTH = "both";

	
	/**
	 * ID of an object, either problem_number or task_number
	 */
	public static final String DCMID = "DCMID";

	/**
	 * Score field
	 */
	public static final String SCORE = "score";

	
	/**
	 * ChangeSimilarity skips length normalization for ALL_ATTR_VALUES. SearchIndex deletes
	 * documents by the PATH and DATABASE_PATH terms, so their names must match what the indexer
	 * writes.
	 */
	private SearchConstants() {
		//don't create SearchConstants(); object(static constants)
	}
}
