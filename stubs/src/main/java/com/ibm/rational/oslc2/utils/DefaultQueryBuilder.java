/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.QueryBuilder;

/**
 * A query text built by appending.
 */
public class DefaultQueryBuilder implements QueryBuilder {
	private final StringBuilder text = new StringBuilder();

	public DefaultQueryBuilder append(String part) {
		text.append(part);
		return this;
	}

	public DefaultQueryBuilder append(QueryBuilder part) {
		text.append(part.toString());
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
