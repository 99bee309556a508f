/*
 * Translates a parsed simple query into the backend's query text. generate walks the query's nodes
 * and joins one comparison per Term with " and ". appendSynergyTerm renames each property with
 * RenameProperties.V1.toSynergy, and primitiveValue normalizes each value. An In term becomes a
 * parenthesized chain of equality tests joined with " or ". Values are classified by their shape:
 * quoted strings (rewritten as a time(...) expression when the process types the attribute as date
 * or time), true/false, angle-bracketed URIs and digit strings. Any other value raises
 * InvalidQuerySyntax.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.query.ast.In;
import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.cm.rest.query.impl.SimpleQueryParser;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.PTUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

@Version("%full_filespec: SynergyQueryGen.java,9:java:W#1 %")
public class SynergyQueryGen {

	String parseAndGenerate(String query, CrProcess process) {
		return generate(SimpleQueryParser.parse(query), process);
	}

	public String generate(Query query, CrProcess process) {
		// The capacity of 32 characters per node is only a sizing hint; the builder grows as
		// needed.
		StringBuilder result= new StringBuilder(query.size() * 32); 
		for(Node node: query) {
			if(node instanceof Term) {
				// separatorStart is kept so that a term that appends nothing, such as an In with
				// no values, can take back its " and ". Example: after "a=1" the builder is 3
				// long; " and " makes it 8; an empty In leaves it at 8, so it is cut back to 3.
				int separatorStart = result.length();
				if(result.length() != 0) result.append(" and ");
				int termStart = result.length();
				Term aTerm = (Term)node;
				appendSynergyTerm(aTerm, result, process);
				if(result.length() == termStart) result.setLength(separatorStart);
			} else {
				// Any node that is not a Term rejects the whole query, and the text built so far
				// is discarded.
				throw new InvalidQuerySyntax("Unknown Simple Query term: " + node);
			}
		}
		return result.toString();
	}

	/**
	 * The property name is renamed to its Synergy attribute name. The operator text is copied
	 * verbatim between name and value.
	 */
	private void appendSynergyTerm(Term theTerm, StringBuilder query, CrProcess process) {
		// Only the emitted name is renamed; primitiveValue receives the original property name,
		// and that is the name it uses for the date-type lookup.
		String syAttrName= RenameProperties.V1.toSynergy(theTerm.getPropertyName());
		String v1value = theTerm.getValue();
		switch(theTerm.getOperatorKind()) {
		case Equal:
		case NotEqual:
		case GreaterThan:
		case GreaterThanOrEqual:
		case LessThan:
		case LessThanOrEqual:
			// Example: a term with property p, operator ">" and value 3 emits the renamed p, then
			// ">", then "3", with no spaces added.
			query.
			append(syAttrName).
			append(theTerm.getOperator()).
			append(primitiveValue(theTerm.getPropertyName(), v1value, process));
			break;
		case In:
			appendSynergyIn((In)theTerm, query, process);
			break;
		default:
			throw new InvalidQuerySyntax("Unknown query operator: " + theTerm.getOperator());
		}
	}

	/**
	 * Example: values "a" and "b" give (n="a" or n="b"), where n is the renamed name. An empty
	 * value list returns before anything is appended, and generate relies on that to drop its
	 * separator.
	 */
	private void appendSynergyIn(In theTerm, StringBuilder result, CrProcess process) {
		boolean firstValue = true;
		if(theTerm.getValues().isEmpty()) return;
		result.append("(");
		for(String value : theTerm.getValues()) {
			if(firstValue) {
				firstValue= false;
			} else {
				result.append(" or ");
			}
			result.
			append(RenameProperties.V1.toSynergy(theTerm.getPropertyName())).
			append("=").
			append(primitiveValue(theTerm.getPropertyName(), value, process));
		}
		result.append(")");
	}

	/**
	 * Matches unsigned decimal digits only, so "-5" or "1.5" fall through to the malformed-value
	 * error.
	 */
	private static final Pattern INTEGER_RE= Pattern.compile("\\p{Digit}+");

	private static boolean isDateAttribute(String theAttributeName, CrProcess process)
	{
		AttributeDefinition theAttribute= process.getAttributeDef(theAttributeName);
		String atype= theAttribute.getType();
		return "date".equals(atype) || "time".equals(atype);
	}

	/**
	 * A new SimpleDateFormat is built on every call because that class is not thread-safe, and the
	 * pattern is read from system data each time.
	 */
	DateFormat getQueryDateFormat() {
		return new SimpleDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
	}

	private String primitiveValue(String thePropertyName, String theValue, CrProcess process) {
		// The surrounding quotes are stripped only for the UTC parse; a quoted value of any other
		// attribute type is returned with its quotes intact.
		if(theValue.startsWith("\"") && theValue.endsWith("\"")) {
			if(isDateAttribute(thePropertyName, process)) {
				try {
					// Synergy date values are in local time zone, we need to convert from UTC to local time zone.
					Date date= DateUtils.fromUtc(theValue.substring(1, theValue.length() - 1));
					return "time(\"" + getQueryDateFormat().format(date) + "\")";
				} catch (ParseException e) {
					// A quoted date that does not parse is reported with a localized message
					// instead of InvalidQuerySyntax.
					throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("dateXNotIso"));
				}
			}
			return theValue;
		} else if(theValue.equals("true"))
			return "TRUE";
		else if(theValue.equals("false"))
			return "FALSE";
		else if(theValue.startsWith("<") && theValue.endsWith(">")) {
			// An angle-bracketed value is parsed as a URI and emitted through extractUrlValue.
			// When parsing fails, control drops through to the malformed-value error below.
			try {
				String uri = theValue.substring(1, theValue.length() - 1);
				return extractUrlValue(new URI(uri));
			} catch (URISyntaxException e) {
				//not a valid URL/URI
			}
		} else if(INTEGER_RE.matcher(theValue).matches()) {
			return theValue;
		}
		// Reached by every value that fits none of the shapes above and by every bracketed value
		// that is not a valid URI.
		throw new InvalidQuerySyntax(PTUtility.getSystemData().getResourceString("malformedQueryValueX", theValue));
	}

	private static String extractUrlValue(URI uri) {
		//TODO: extract argument value if RestURL
		return uri.toString();
	}
}
