/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

import java.util.List;

/**
 * One oslc.orderBy term: the property path (outer to inner, e.g. [dcterms:creator, foaf:name])
 * and the direction.
 */
public class SortProperty {
	public enum Order {
		ASCENDING, DESCENDING
	}

	private final List<String> property;
	private final Order order;

	public SortProperty(List<String> property, Order order) {
		this.property = property;
		this.order = order;
	}

	public List<String> getProperty() {
		return property;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public String toString() {
		return (order == Order.DESCENDING ? "-" : "+") + property;
	}
}
