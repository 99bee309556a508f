/*
 * A query is a list of nodes together with an optional sort property and a result limit. Both
 * settings start at their "unset" values and have plain accessors. getDistinctPropertyNames
 * collects the property names of the Term nodes in the list.
 */
package com.ibm.rational.cm.rest.query.ast;

import java.util.ArrayList;
import java.util.List;

public class Query extends ArrayList<Node> {
	private static final long serialVersionUID = 8567507489838703748L;

	/**
	 * A null sort property means no sort is set; it is the value a new query starts with.
	 */
	public static final String SORT_ORDER_UNSPECIFIED = null;
	/**
	 * The default limit is 0, which stands for no limit.
	 */
	public static final int LIMIT_UNLIMITED = 0;

	private String sortProperty;
	private int limit;

	public Query() {
		super();
		sortProperty = Query.SORT_ORDER_UNSPECIFIED;
		limit = Query.LIMIT_UNLIMITED;
	}

	public String getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Only a Term contributes its property name; any other Node yields an empty list, so its
	 * properties are left out.
	 */
	private List<String> distinctNames(Node node) {
		List<String> names = new ArrayList<>();
		if (node instanceof Term) {
			names.add(((Term) node).getPropertyName());
		}
		return names;
	}

	/**
	 * Each name is listed once, in the order of its first term.
	 */
	public List<String> getDistinctPropertyNames() {
		List<String> names = new ArrayList<>();
		for (Node node : this) {
			for (String name : distinctNames(node)) {
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	@Override
	public String toString() {
		String conjuncts = super.toString();
		// A new query holding one term prints as [status = "open"] /sort=null /limit=0.
		return String.format("%s /sort=%s /limit=%d", conjuncts, sortProperty,
				limit);
	}
}
