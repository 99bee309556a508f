/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.ibm.rational.oslc2.resources.RestResource;

import java.util.Comparator;
import java.util.List;

/**
 * Orders resources by the values of the sort properties, the first term first. A property path
 * follows links down to the literal at its end; resources without the value come first in
 * ascending order.
 */
public class OrderByComparator implements Comparator<RestResource> {
	private final List<SortProperty> orderBy;

	public OrderByComparator(List<SortProperty> orderBy) {
		this.orderBy = orderBy;
	}

	public int compare(RestResource a, RestResource b) {
		for (SortProperty sp : orderBy) {
			int c = compareValues(value(a, sp.getProperty()), value(b, sp.getProperty()));
			if (c != 0) {
				return sp.getOrder() == SortProperty.Order.DESCENDING ? -c : c;
			}
		}
		return 0;
	}

	private static Object value(RestResource r, List<String> path) {
		for (int i = 0; r != null && i < path.size() - 1; i++) {
			LinkProperty link = r.getLink(path.get(i));
			r = link == null ? null : link.getRestResource();
		}
		if (r == null || path.isEmpty()) {
			return null;
		}
		String last = path.get(path.size() - 1);
		AttributeProperty<Object> attr = r.getAttribute(last);
		if (attr != null) {
			return attr.value();
		}
		LinkProperty link = r.getLink(last);
		return link == null || link.url() == null ? null : link.url().toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object x, Object y) {
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : -1) : 1;
		}
		if (x instanceof Number && y instanceof Number) {
			return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
		}
		if (x instanceof Comparable && x.getClass().isInstance(y)) {
			return ((Comparable) x).compareTo(y);
		}
		return x.toString().compareTo(y.toString());
	}
}
