/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.utils.PropertyFilter;

/**
 * The container of a query's results; the filter, when given, selects what is written of it.
 */
public class QueryResults extends GenericRestResource {
	private final PropertyFilter filter;

	public QueryResults(String name, String uri, String type, PropertyFilter filter) {
		super(name, uri, type, null);
		this.filter = filter;
	}

	public PropertyFilter getFilter() {
		return filter;
	}
}
