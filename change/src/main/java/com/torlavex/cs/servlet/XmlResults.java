/*
 * Turns change requests, attribute collections, attribute definitions and task form data into XML
 * strings. Each method builds one tree with a fresh XmlBuilder, with value encoding on, and
 * returns its toString. writeAttributeElement is shared by the change-request and attribute
 * outputs. It writes one ATTRIBUTE element holding a NAME and a single typed value.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.lifecycle.AttributeDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

//
// make these functions more like XmlBuilder java beans
//		-- no param lists
//

public abstract class XmlResults {

	public static final String SCCS_ID =
		"@(#) %full_filespec: XmlResults.java,15:java:W#1 %";

	private static final Logger log = Logger.getLogger(XmlResults.class);
	
	public static String changeRequestsToXml(List<ChangeRequest> reqs, String[] attributes) {
		XmlBuilder xml = new XmlBuilder();
												  
		xml.beginElement("CHANGE_REQUESTS");
		for ( ChangeRequest cr : reqs ) {
			// TODO: Should not assume that the response will contain this attribute
			String cvid = requireAttribute(cr, "cvid").getStringValue();
			xml.beginElement("CHANGE_REQUEST")
			   .simpleElement("CRID", cr.getCrid())
			   .simpleElement("CVID", cvid)
			   .beginElement("ATTRIBUTES");
			
			// Requested names are written in array order. Names the request lacks are skipped, and
			// a name listed twice is written twice.
			for (String attrName : attributes) {
				Attribute cvAttr = cr.getAttribute(attrName);
				if (cvAttr != null) {
					writeAttributeElement(cvAttr, xml);
				}
			}
			
			// Closes ATTRIBUTES, then CHANGE_REQUEST.
			xml.endElement()
			   .endElement();
		}
		xml.endElement();
		return xml.toString();
	}

	private static Attribute requireAttribute(ChangeRequest cr, String attrName) {
		Attribute d = cr.getAttribute(attrName);
		if (null == d) {
			throw new IllegalArgumentException("internal error: missing required attribute: "+attrName);
		}
		return d;
	}
	
	public static String changeRequestsToXml(ChangeRequest[] reqs, String[] attributes) {		
		// Arrays.asList wraps the array as a list view, so this gives the same output as the list
		// overload.
		return changeRequestsToXml(Arrays.asList(reqs), attributes);
	}
	
	public static String attributesToXml(Collection<Attribute> attrs) {
		XmlBuilder B = new XmlBuilder();
		B.beginElement("ATTRIBUTES");
		for ( Attribute attr : attrs ) 
			writeAttributeElement(attr, B);
		B.endElement();
		return B.toString();
	}
	
	private static void writeAttributeElement(Attribute attr, XmlBuilder B) {
		B.beginElement("ATTRIBUTE") ;
		B.simpleElement("NAME", attr.getName());
		
		String val;
		Date dateVal;
		Boolean boolVal;
		// Only the first non-null of the string, date and boolean values is written, checked in
		// that order.
		if ( (val = attr.getStringValue()) != null ) {
			if (attr.getName().equals("problem_number")) {
				// Keeps only the trailing digits, so "PR#1234" becomes "1234". A value with no
				// trailing digits is kept as is.
				val = stripDcmPrefix(val);
			}
			B.simpleElement("STRING_VALUE", val);
		}
		else if ( (dateVal = attr.getDateValue()) != null ) {
			// Dates go out as milliseconds since the epoch; a Date one second after the epoch is
			// written as 1000.
			B.simpleElement("DATE_VALUE", String.valueOf(dateVal.getTime()));
		}
		else if ( (boolVal = attr.getBooleanValue()) != null ) {
			B.simpleElement("BOOLEAN_VALUE", boolVal.toString());
		}
		else {
			// With assertions disabled, this falls through to logging and a placeholder string
			// value, so the element still has a value child.
			assert false : "No value for attribute " + attr.getName();
			log.error("No value for attribute " + attr.getName());
			B.simpleElement("STRING_VALUE", "<void>");
		}
		B.endElement();
	}
	
	// TODO: Move this to client side
	private static final Pattern TRAILING_NUMBER_RE = Pattern.compile("(\\d+)$");
	private static String stripDcmPrefix(String val) {
		Matcher m = TRAILING_NUMBER_RE.matcher(val);
		return m.find()?m.group(1):val;
	}

	public static String attributeDefsToXml(List<AttributeDefinition> defs) {
		XmlBuilder B = new XmlBuilder();
		B.beginElement("ATTRIBUTE_DEFS");
		for ( AttributeDefinition def : defs ) {
			B.beginElement("ATTRIBUTE_DEF") ;
			B.simpleElement("NAME", def.getName());
			B.simpleElement("ALIAS", def.getAlias());
			B.endElement();
		}
		B.endElement();
		return B.toString();
	}
	
	public static String taskIdsToXml(FormData formData) {
		XmlBuilder B = new XmlBuilder();
		B.beginElement("TASKS");
		// The enumeration is copied into a list before iterating. Each item yields one TASK
		// element holding its task_number attribute value, in enumeration order.
		for ( Iterator it = Collections.list(formData.enumValues()).iterator(); it.hasNext(); ) {
			FormItem item = (FormItem) it.next();
			B.simpleElement("TASK", item.getAttribute("task_number").getValue());
		}
		B.endElement();
		
		return B.toString();
	}

}
