/* Stand-in for the OSLC library the project was built against; it lives here because it reads the project's query date format. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.QueryBuilder;
import com.ibm.rational.oslc2.queryparser.QueryNode;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns a parsed oslc.where clause into a CM query condition, with the value rules of
 * SynergyQueryGen: strings are quoted, dates become time("...") in the query date format,
 * booleans TRUE/FALSE, numbers stay as they are.
 */
public class OslcToSynergyQueryGenerator {

	/**
	 * Terms are joined with "and"; "p in [a, b]" becomes "(p=a or p=b)". Nested (scoped) terms
	 * have no CM query form and give a 400.
	 */
	public static String generate(QueryNode node, OslcToSynergyQueryConverter converter) throws RestException {
		switch (node.getKind()) {
		case AND:
			DefaultQueryBuilder and = new DefaultQueryBuilder();
			for (QueryNode child : node.getChildren()) {
				if (and.toString().length() > 0) {
					and.append(" and ");
				}
				and.append(generate(child, converter));
			}
			return and.toString();
		case COMPARISON:
			return converter.visitComparison(node.getProperty(), node.getOperator(), node.getValue()).toString();
		case IN:
			DefaultQueryBuilder in = new DefaultQueryBuilder();
			in.append("(");
			for (Object value : node.getValues()) {
				if (in.toString().length() > 1) {
					in.append(" or ");
				}
				in.append(converter.visitComparison(node.getProperty(), "=", value));
			}
			return in.append(")").toString();
		default:
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Nested query terms are not supported: " + node);
		}
	}

	/**
	 * Writes one comparison; subclasses handle the properties that need more than that.
	 */
	public static class OslcToSynergyQueryConverter {

		public OslcToSynergyQueryConverter() {
		}

		/**
		 * Whether the CM attribute holds a date, so that string values are read as dates.
		 */
		protected boolean isDateAttribute(String attribute) {
			return false;
		}

		/**
		 * The CM attribute name of an OSLC property; by default the name without its prefix.
		 */
		protected String renamePropertyForSynergy(String property) {
			return property.substring(property.indexOf(':') + 1);
		}

		public QueryBuilder visitComparison(String property, String op, Object value) {
			String attribute = renamePropertyForSynergy(property);
			DefaultQueryBuilder q = new DefaultQueryBuilder();
			q.append(attribute).append(op);
			if (value instanceof String && isDateAttribute(attribute)) {
				value = DateUtils.fromAnyXsdDateOrTime((String) value);
			}
			if (value instanceof Date) {
				String format = PTUtility.getSystemData().GetQueryDateFormat();
				q.append("time(\"").append(new SimpleDateFormat(format).format((Date) value)).append("\")");
			} else if (value instanceof Boolean) {
				q.append(((Boolean) value).booleanValue() ? "TRUE" : "FALSE");
			} else if (value instanceof Number) {
				q.append(value.toString());
			} else if (value instanceof URI) {
				q.append(quote(value.toString()));
			} else {
				q.append(quote(String.valueOf(value)));
			}
			return q;
		}

		/**
		 * Double quotes, or single quotes (with ' doubled) for text that holds a double quote.
		 */
		private static String quote(String s) {
			if (s.indexOf('"') < 0) {
				return "\"" + s + "\"";
			}
			return "'" + s.replace("'", "''") + "'";
		}
	}
}
