/*
 * Reads and writes flat XML files whose root element holds simple text elements. readXML pulls the
 * text of the chosen elements by name. saveXML writes a map back with two reserved keys: "root"
 * names the root element, and "comments" becomes a leading XML comment.
 */
package com.torlavex.cs.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Library class for reading and writing XML
 */
public class XMLService {
	
	static final Logger log = Logger.getLogger(XMLService.class);

	/**
	 * Reads the text of the given elements from an XML file.
	 * @param XMLFileName file to read
	 * @param tagList names of the elements to read
	 * @return map from element name to its text, empty when the element has none
	 * @throws IOException 
	 * @throws XMLStreamException 
	 */
	public static Map<String, String> readXML(String XMLFileName, List<String> tagList) throws IOException, XMLStreamException {
		String XML = IoUtils.readFile(XMLFileName, "UTF-8");
		StringBuilder buf = new StringBuilder(XML);
		
		Map<String, String> map = new HashMap<String, String>();
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing merges adjacent text and CDATA into one event, so the single text event read
		// next is the element's whole content.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader parser = factory.createXMLStreamReader(new ByteArrayInputStream(buf.toString().getBytes("UTF-8")));
		while(parser.hasNext()) {
			if(parser.isStartElement()) {
				String name = parser.getLocalName();
				if(tagList.contains(name)) {
					// Looks only at the event right after the start tag. <a/> or <a><b/></a> maps
					// to an empty string, whitespace before a child is stored as the text, and a
					// repeated name keeps its last value.
					parser.next();
					if(parser.isCharacters()) {
						map.put(name, parser.getText());
					} else {
						map.put(name, "");
					}
				}
			}
			parser.next();
		}
		return map;
	}
	
	public static void saveXML(String fileName, Map<String, String> map) throws XMLStreamException {
		XMLStreamWriter writer = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
		} catch (FileNotFoundException e) {
			log.error("Failure while writing '" + fileName + "'.", e);
			// Wrapping the open failure lets callers handle a single exception type.
			throw new XMLStreamException(e);
		}
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		writer = factory.createXMLStreamWriter(fos, "UTF-8");
		try {

			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeCharacters("\n");
			
			if(map.get("comments") != null) {
				writer.writeComment(map.get("comments"));
				writer.writeCharacters("\n");
			}
			writer.writeStartElement(map.get("root"));
			writer.writeCharacters("\n");
			
			// Every entry other than the two reserved keys becomes one indented child line, in the
			// map's key iteration order; an empty value writes an element with no text.
			for(String key :map.keySet()) {
				String value = map.get(key);
				if(key.equals("root") || key.equals("comments"))
					continue;
					
				writer.writeCharacters("    ");
				writer.writeStartElement(key);
				if(!value.equals(""))
					writer.writeCharacters(value);
				writer.writeEndElement();
				writer.writeCharacters("\n");
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();

		} finally {
			// Closing an XMLStreamWriter does not close its underlying stream, so the file stream
			// is closed separately.
			if(writer != null)
				writer.close();
			IOUtils.closeQuietly(fos);
		}
	}
}
