/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.DateUtils;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the OSLC Core 2.0 query parameters oslc.where, oslc.searchTerms and oslc.orderBy.
 * A syntax error is a 400.
 */
public class OslcCoreQueryParser implements OslcQueryParser {

	/**
	 * compound_term ::= simple_term (" and " simple_term)*;
	 * simple_term ::= identifier op value | identifier " in " "[" value ("," value)* "]" |
	 * identifier "{" compound_term "}".
	 */
	public QueryNode parseWhere(String where) throws RestException {
		Scanner s = new Scanner(where);
		try {
			QueryNode node = s.compoundTerm();
			s.skipSpaces();
			if (!s.atEnd()) {
				throw s.error("unexpected text");
			}
			return node;
		} catch (OslcSyntaxException e) {
			throw new RestException(400, e.getMessage(), e);
		}
	}

	/**
	 * search_terms ::= string ("," string)*
	 */
	public List<String> parseSearchTerms(String searchTerms) throws RestException {
		Scanner s = new Scanner(searchTerms);
		try {
			List<String> terms = new ArrayList<String>();
			do {
				s.skipSpaces();
				terms.add(s.string());
				s.skipSpaces();
			} while (s.accept(","));
			if (!s.atEnd()) {
				throw s.error("expected ','");
			}
			return terms;
		} catch (OslcSyntaxException e) {
			throw new RestException(400, e.getMessage(), e);
		}
	}

	/**
	 * sort_terms ::= sort_term ("," sort_term)*; sort_term ::= ("+"|"-") identifier |
	 * identifier "{" sort_terms "}"
	 */
	public List<SortProperty> parseOrderBy(String orderBy) throws RestException {
		Scanner s = new Scanner(orderBy);
		try {
			List<SortProperty> result = new ArrayList<SortProperty>();
			s.sortTerms(Collections.<String>emptyList(), result);
			s.skipSpaces();
			if (!s.atEnd()) {
				throw s.error("unexpected text");
			}
			return result;
		} catch (OslcSyntaxException e) {
			throw new RestException(400, e.getMessage(), e);
		}
	}

	private static class Scanner {
		private final String text;
		private int pos;

		Scanner(String text) {
			this.text = text;
		}

		OslcSyntaxException error(String what) {
			return new OslcSyntaxException("Invalid OSLC query at position " + pos + " (" + what + "): " + text);
		}

		boolean atEnd() {
			return pos >= text.length();
		}

		void skipSpaces() {
			while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		boolean accept(String token) {
			if (text.startsWith(token, pos)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		void expect(String token) {
			if (!accept(token)) {
				throw error("expected '" + token + "'");
			}
		}

		String identifier() {
			skipSpaces();
			int start = pos;
			if (accept("*")) {
				return "*";
			}
			while (!atEnd() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.:".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
			}
			if (start == pos) {
				throw error("expected a property name");
			}
			return text.substring(start, pos);
		}

		QueryNode compoundTerm() {
			List<QueryNode> terms = new ArrayList<QueryNode>();
			terms.add(simpleTerm());
			while (true) {
				int mark = pos;
				skipSpaces();
				if (accept("and") && !atEnd() && Character.isWhitespace(text.charAt(pos))) {
					terms.add(simpleTerm());
				} else {
					pos = mark;
					break;
				}
			}
			return terms.size() == 1 ? terms.get(0) : new QueryNode(QueryNode.Kind.AND, null, null, null, terms);
		}

		QueryNode simpleTerm() {
			String property = identifier();
			skipSpaces();
			if (accept("{")) {
				QueryNode nested = compoundTerm();
				skipSpaces();
				expect("}");
				return new QueryNode(QueryNode.Kind.SCOPED, property, null, null, Collections.singletonList(nested));
			}
			for (String op : new String[] { "!=", "<=", ">=", "=", "<", ">" }) {
				if (accept(op)) {
					skipSpaces();
					return new QueryNode(QueryNode.Kind.COMPARISON, property, op, Collections.singletonList(value()), null);
				}
			}
			if (accept("in")) {
				skipSpaces();
				expect("[");
				List<Object> values = new ArrayList<Object>();
				do {
					skipSpaces();
					values.add(value());
					skipSpaces();
				} while (accept(","));
				expect("]");
				return new QueryNode(QueryNode.Kind.IN, property, "in", values, null);
			}
			throw error("expected an operator");
		}

		Object value() {
			if (accept("<")) {
				int end = text.indexOf('>', pos);
				if (end < 0) {
					throw error("unterminated URI");
				}
				String uri = text.substring(pos, end);
				pos = end + 1;
				try {
					return new URI(uri);
				} catch (URISyntaxException e) {
					throw error("bad URI");
				}
			}
			if (!atEnd() && text.charAt(pos) == '"') {
				String literal = string();
				if (accept("^^")) {
					return typed(literal, identifier());
				}
				if (accept("@")) {
					identifier();
				}
				return literal;
			}
			if (accept("true")) {
				return Boolean.TRUE;
			}
			if (accept("false")) {
				return Boolean.FALSE;
			}
			int start = pos;
			if (!atEnd() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
				pos++;
			}
			while (!atEnd() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			String number = text.substring(start, pos);
			try {
				return number.indexOf('.') < 0 ? (Object) Long.valueOf(number) : new BigDecimal(number);
			} catch (NumberFormatException e) {
				pos = start;
				throw error("expected a value");
			}
		}

		private Object typed(String literal, String datatype) {
			String local = datatype.substring(datatype.indexOf(':') + 1);
			try {
				if (local.equals("dateTime") || local.equals("date")) {
					return DateUtils.fromAnyXsdDateOrTime(literal);
				}
				if (local.equals("integer") || local.equals("int") || local.equals("long")) {
					return Long.valueOf(literal.trim());
				}
				if (local.equals("decimal") || local.equals("double") || local.equals("float")) {
					return new BigDecimal(literal.trim());
				}
			} catch (NumberFormatException e) {
				throw error("bad " + datatype + " literal");
			}
			if (local.equals("boolean")) {
				return Boolean.valueOf(literal.trim());
			}
			return literal;
		}

		String string() {
			expect("\"");
			StringBuilder b = new StringBuilder();
			while (!atEnd() && text.charAt(pos) != '"') {
				char c = text.charAt(pos++);
				if (c == '\\' && !atEnd()) {
					c = text.charAt(pos++);
				}
				b.append(c);
			}
			expect("\"");
			return b.toString();
		}

		void sortTerms(List<String> outer, List<SortProperty> result) {
			do {
				skipSpaces();
				SortProperty.Order order = null;
				if (accept("+")) {
					order = SortProperty.Order.ASCENDING;
				} else if (accept("-")) {
					order = SortProperty.Order.DESCENDING;
				}
				String property = identifier();
				List<String> path = new ArrayList<String>(outer);
				path.add(property);
				skipSpaces();
				if (order == null) {
					expect("{");
					sortTerms(path, result);
					skipSpaces();
					expect("}");
				} else {
					result.add(new SortProperty(path, order));
				}
				skipSpaces();
			} while (accept(","));
		}
	}
}
