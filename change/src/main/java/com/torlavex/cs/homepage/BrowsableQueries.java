/*
 * Holds a list of browsable queries, a configuration file and a time stamp, and converts them to
 * and from an XML string. Instances are built from given objects, from another instance, from
 * stored XML, or from a JSON result array. The XML path walks one StAX reader through parseXml,
 * parseQueries and parseQuery, and each method advances the shared reader until its own closing
 * element. Getters hand out copies, and toXml writes the layout that parseXml reads back; the time
 * stamp is kept outside the XML.
 */
package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Browsable view configuration: a list of queries and a config file.
 */
public class BrowsableQueries {
	private static final String BROWSABLE_QUERIES = "browsableQueries";
	
	private static final String QUERIES = "queries";
	private static final String QUERY = "query";
	
	private static final String NAME = "name";
	private static final String CONFIG_TYPE = "configType";
	private static final String CONFIG_FILE = "configFile";
	private static final String ADMIN_DEFINED = "adminDefined";
	
	private List<BrowsableQuery> browsableQueries = new ArrayList<BrowsableQuery>();
	private ConfigFile configFile;
	/**
	 * Stays at Long.MIN_VALUE for the no-argument and JSON constructors.
	 */
	private long timeStamp = Long.MIN_VALUE;
	
	public BrowsableQueries(List<BrowsableQuery> browsableQueries, ConfigFile configFile, long timeStamp) {
		
		this.timeStamp = timeStamp;
		// Copies the config file through its delimited-string form, so later changes to the
		// argument do not reach this instance.
		this.configFile = new ConfigFile(configFile.getConfigFileType(), configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
		this.browsableQueries = new ArrayList<BrowsableQuery>();
		for (BrowsableQuery query : browsableQueries) {
			this.browsableQueries.add(new BrowsableQuery(query));
		}
		Collections.sort(this.browsableQueries);
	}
	
	public BrowsableQueries(BrowsableQueries toCopy) {
		
		timeStamp = toCopy.getTimeStamp();
		// Both getters return fresh copies, so this instance shares no list or config file with
		// the source. A source without a config file gains a default one during this call.
		configFile = toCopy.getConfigFile();
		browsableQueries = toCopy.getBrowsableQueries();
	}
	
	public BrowsableQueries() {
		
	}
	
	public BrowsableQueries(String xml, long timeStamp) throws XMLStreamException, UnsupportedEncodingException {
				
		if (xml != null) {
			parseXml(xml);
		}
		this.timeStamp = timeStamp;
	}
	
	public BrowsableQueries(JSONArray rs, boolean adminDefined) {
		
		for (Iterator rsIter = rs.iterator(); rsIter.hasNext();) {
			JSONObject obj = (JSONObject)rsIter.next();

			String name = (String)obj.get("name");
			// configType arrives as a string, so non-numeric text throws NumberFormatException.
			// The list is not sorted here and keeps the array's order.
			int configType = Integer.parseInt((String) obj.get("configType"));
			BrowsableQuery browsableQuery = new BrowsableQuery(name, configType, adminDefined);
			browsableQueries.add(browsableQuery);
		}
	}

	public List<BrowsableQuery> getBrowsableQueries() {
		
		// Each call builds a new sorted list of copies, so callers cannot change this instance
		// through it.
		List<BrowsableQuery> browsableQueriesCopy = new ArrayList<BrowsableQuery>();
		for (BrowsableQuery query : browsableQueries) {
			browsableQueriesCopy.add(new BrowsableQuery(query));
		}
		Collections.sort(browsableQueriesCopy);
		return browsableQueriesCopy;
	}
	
	public BrowsableQuery getBrowsableQuery(String name) throws UnknownBrowsableQueryException {
		
		for (BrowsableQuery query : browsableQueries) {
			if (query.getName().equalsIgnoreCase(name)) {
				// Returns the stored instance itself, not a copy; the first case-insensitive match
				// wins.
				return query;
			}
		}
		throw new UnknownBrowsableQueryException(
					PTUtility.getSystemData().getResourceString("unknownBrowsableQueryX", name));
	}

	public ConfigFile getConfigFile() {
		
		// Lazily stores a default config file, so the field is no longer null after this call.
		if (configFile == null) {
			configFile = new ConfigFile();
		}
		return new ConfigFile(configFile.getConfigFileType(), configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));	
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
		
		XMLInputFactory input = XMLInputFactory.newInstance();
		// Coalescing delivers each element's text as one characters event, which the single
		// getText calls below depend on.
		input.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// No DTDs or external entities in stored configuration
		input.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		input.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader streamReader = null;
		StringBuilder scratch = null;
		ByteArrayInputStream bais = null;
		
		scratch = new StringBuilder(xml);
		bais = new ByteArrayInputStream(scratch.toString().getBytes("UTF-8"));
		streamReader = input.createXMLStreamReader(bais);
		
		// Tests the current event before advancing, so the first pass sees the document start. The
		// loop jumps ahead wherever parseQueries consumes the queries block.
		while(streamReader.hasNext()) {
			if (streamReader.isStartElement()) {
				String name = streamReader.getLocalName();
				if (name.equals(QUERIES)) {
					streamReader.next();
					parseQueries(streamReader);
				}
				else if (name.equals(CONFIG_FILE)) {
					streamReader.next();
					if (streamReader.isCharacters()) {
						// An empty configFile element is followed directly by its end element, so
						// the field keeps its earlier value. Type 6 is fixed for every parsed
						// file.
						configFile = new ConfigFile(6, streamReader.getText());
					}
				}
			}
			streamReader.next();	
		}
		try {	
			bais.close();
		} catch (Exception e) {
			// do nothing
		}
		streamReader.close();
	}
	
	private void parseQueries(XMLStreamReader streamReader) throws XMLStreamException {
		
		// Returns on </queries> and leaves that end element as the current event; parseXml then
		// steps past it.
		while (streamReader.hasNext()) {
			if (streamReader.isStartElement()) {
				String name2 = streamReader.getLocalName();
				if (name2.equals(QUERY)) {
					streamReader.next();
					browsableQueries.add(parseQuery(streamReader));
				}
			}
			else if (streamReader.isEndElement()) {
				String name2 = streamReader.getLocalName();
				if (name2.equals(QUERIES)) {
					return;
				}
			}
			streamReader.next();	
		}
	}
	
	private BrowsableQuery parseQuery(XMLStreamReader streamReader) throws XMLStreamException {

		String name = "";
		int configType = 6;
		boolean adminDefined = false;
		
		while (streamReader.hasNext()) {
			if (streamReader.isStartElement()) {
				String name2 = streamReader.getLocalName();
				if (name2.equals(BrowsableQueries.NAME)) {
					streamReader.next();
					if (streamReader.isCharacters()) {
						name = streamReader.getText();
					}
				}
				else if (name2.equals(BrowsableQueries.CONFIG_TYPE)) {
					streamReader.next();
					if (streamReader.isCharacters()) {
						// Integer.valueOf throws NumberFormatException for non-numeric text.
						configType = Integer.valueOf(streamReader.getText());
					}
				}
				else if (name2.equals(BrowsableQueries.ADMIN_DEFINED)) {
					streamReader.next();
					if (streamReader.isCharacters()) {
						// Only the text true, in any case, yields true; anything else gives false.
						adminDefined = Boolean.valueOf(streamReader.getText());
					}
				}
			}
			else if (streamReader.isEndElement()) {
				String name2 = streamReader.getLocalName();
				if (name2.equals(BrowsableQueries.QUERY)) {
					break;
				}
			}
			streamReader.next();	
		}
		return new BrowsableQuery(name, configType, adminDefined);
	}

	public String toXml() throws XMLStreamException {
		
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		StringWriter sw = new StringWriter();
		XMLStreamWriter writer = xof.createXMLStreamWriter(sw);
		try {
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement(BROWSABLE_QUERIES);

			writer.writeStartElement(QUERIES);
			// Writes queries in the list's current order. Example: a query named Open with type 3
			// that is admin-defined becomes
			// <query><name>Open</name><configType>3</configType><adminDefined>true</adminDefined></query>.
			for (BrowsableQuery query : browsableQueries) {
				writer.writeStartElement(QUERY);
				
				writer.writeStartElement(NAME);
				writer.writeCharacters(query.getName());
				writer.writeEndElement();
				
				writer.writeStartElement(CONFIG_TYPE);
				writer.writeCharacters(String.valueOf(query.getConfigType()));
				writer.writeEndElement();
				
				writer.writeStartElement(ADMIN_DEFINED);
				writer.writeCharacters(String.valueOf(query.getAdminDefined()));
				writer.writeEndElement();
				
				writer.writeEndElement();
			}
			writer.writeEndElement();
			
			writer.writeStartElement(CONFIG_FILE);
			// A null config file becomes an empty element, which parseXml reads back as null.
			if (configFile == null) {
				writer.writeCharacters("");
			}
			else {
				writer.writeCharacters(configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
			}
			writer.writeEndElement();
			
			writer.writeEndElement();
			writer.flush();

			return sw.toString();
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
