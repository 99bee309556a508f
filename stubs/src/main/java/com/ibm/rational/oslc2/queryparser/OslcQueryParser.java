/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

import com.ibm.rational.oslc2.exceptions.RestException;

import java.util.List;

public interface OslcQueryParser {
	QueryNode parseWhere(String where) throws RestException;

	List<String> parseSearchTerms(String searchTerms) throws RestException;

	List<SortProperty> parseOrderBy(String orderBy) throws RestException;
}
