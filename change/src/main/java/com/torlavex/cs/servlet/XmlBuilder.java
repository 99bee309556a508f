/*
 * Builds an XML document in memory through chained calls and serializes it to a stream, a writer
 * or a string. beginElement opens a child of the innermost open element and pushes it on a stack,
 * and endElement pops it. simpleElement adds a text-only leaf under the innermost open element
 * without pushing it. The DOM tree is kept whole, so every write or toString call serializes
 * everything added so far. Callers must balance their begin and end calls themselves.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

@Version("@(#) %full_filespec: XmlBuilder.java,3:java:W#1 %")
public class XmlBuilder {

	private final boolean asciiEncode;
	private final Document doc;
	/**
	 * Open elements, innermost last. Popping one only stops further children from going to it; the
	 * element stays in the tree.
	 */
	private final List<Element> stack = Generic.arrayList();
	private boolean addHeader = false;
	
	// todo: print nothing for empty elements
	
	public XmlBuilder() {
		// The no-argument form turns on value encoding in simpleElement.
		this(true);
	}
	
	public XmlBuilder(boolean asciiEncode) {
		this.asciiEncode = asciiEncode;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = builder.newDocument();
			doc.setXmlStandalone(true);
		}
		catch (ParserConfigurationException e) {
			throw new ChangeRuntimeException(e);
		}
	}
	
	public void addXmlHeader() {
		addHeader = true;
	}

	public XmlBuilder beginElement(String localName) {
		Element elem = doc.createElement(localName);
		// With nothing open, the element becomes the document root. The DOM allows only one root
		// element, so the document rejects a second top-level beginElement.
		if ( stack.isEmpty() )
			doc.appendChild(elem);
		else
			stack.get(stack.size()-1).appendChild(elem);
		stack.add(elem);
		return this;
	}

	public XmlBuilder endElement() {
		stack.remove(stack.size()-1);
		return this;
	}
	
	public XmlBuilder simpleElement(String localName, String value) {
		Element leaf = doc.createElement(localName);
		// When enabled, the value goes through PTUtility.xmlEncode before it becomes a text node.
		// The transformer still applies its own escaping on output.
		if ( asciiEncode )
			value = PTUtility.xmlEncode(value, true);
		Text text = doc.createTextNode(value);
		leaf.appendChild(text);
		// Needs an open element: with an empty stack, get(-1) throws IndexOutOfBoundsException.
		stack.get(stack.size() -1).appendChild(leaf);
		
		return this;
	}
	
	public void write(OutputStream out) {
		writeResult(new StreamResult(out));
	}

	public void write(Writer writer) {
		writeResult(new StreamResult(writer));
	}
	
	public void writeResult(Result result) {
		try {
			// Create a transformerFactory and try to set the
			// indent-number attribute to a value of 4.
			// If that attribute isn't supported by the implementation,
			// ignore it and just use the result as is.
			TransformerFactory transformerFactory =
				TransformerFactory.newInstance();
			try {
				transformerFactory.setAttribute
				("indent-number", new Integer(4));
			} catch (IllegalArgumentException e) {
				// Attribute not supported; keep the default indentation
			}

			Transformer transformer = transformerFactory.newTransformer();
			
			// The XML declaration is written only after addXmlHeader has been called.
			if (!addHeader)
			  transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);
		}
		catch (TransformerException e) {
			throw new ChangeRuntimeException(e);
		}
	}
	
	public String toString() {
		StringWriter wr = new StringWriter();
		// Each call serializes the whole document again.
		write(wr);
		return wr.toString();
	}

}
