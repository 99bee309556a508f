/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed oslc.where clause:
 * AND (children are the terms), COMPARISON (property, operator, one value),
 * IN (property, values) or SCOPED (property, one child for the nested clause).
 * Values are String, Boolean, Long, java.math.BigDecimal, java.util.Date (typed xsd:dateTime
 * literals) or java.net.URI.
 */
public class QueryNode {
	public enum Kind {
		AND, COMPARISON, IN, SCOPED
	}

	private final Kind kind;
	private final String property;
	private final String operator;
	private final List<Object> values;
	private final List<QueryNode> children;

	QueryNode(Kind kind, String property, String operator, List<Object> values, List<QueryNode> children) {
		this.kind = kind;
		this.property = property;
		this.operator = operator;
		this.values = values == null ? Collections.emptyList() : values;
		this.children = children == null ? Collections.<QueryNode>emptyList() : children;
	}

	public Kind getKind() {
		return kind;
	}

	public String getProperty() {
		return property;
	}

	/**
	 * One of = != &lt; &gt; &lt;= &gt;= for a comparison, "in" for IN.
	 */
	public String getOperator() {
		return operator;
	}

	public List<Object> getValues() {
		return values;
	}

	public Object getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	public List<QueryNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		switch (kind) {
		case AND:
			StringBuilder b = new StringBuilder();
			for (QueryNode c : children) {
				b.append(b.length() == 0 ? "" : " and ").append(c);
			}
			return b.toString();
		case SCOPED:
			return property + "{" + children.get(0) + "}";
		default:
			return property + " " + operator + " " + values;
		}
	}
}
