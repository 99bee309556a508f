package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.report.LastViewed;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Per user "last viewed" object list management.
 * 
 */
@Version(value = "%full_filespec: LdapLastViewedMgr.java,3:java:W#1 %")
public class LdapLastViewedMgr {
	private static final Logger LOG = Logger.getLogger(LdapLastViewedMgr.class);

	/**
	 * Retrieve the users last viewed list from LDAP.
	 * 
	 * @return null if this function fails to return any last viewed info.
	 * @throws DuplicateUserException 
	 * @throws NamingException 
	 */
	public static List<LastViewed> getLdapLastViewed(String userName) throws DuplicateUserException, NamingException, TdsChangeException {
		// Stays null when the attribute is absent or parsing fails, so callers cannot tell those
		// two cases apart from the return value.
		List<LastViewed> list = null;
		String[] attributes = new String[] {"scLastViewed"};
		Map objectAttribtes = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(userName), 
						"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",attributes);

		// A malformed document or a non-numeric cvid is logged here and yields null instead of a
		// partial list.
		try {
			String lastViewedXml = null;
			if (objectAttribtes.containsKey("scLastViewed")){
				lastViewedXml =(String) objectAttribtes.get("scLastViewed");
			}
			if (lastViewedXml!=null){
				list =parseLastViewedXml(lastViewedXml);
			}
		} catch (Exception e){
			LOG.error("Failed to parse users last viewed xml.", e);
		}

		return list;
	}

    public static  boolean setLdapLastViewed(String userName, String lastViewedXml){
    	String filter = LdapLastViewedMgr.getSynergyPersonExtFilter(userName);
    	
    	boolean success=false;
    	try {
			// Ensure that the Ext record has been created.
			if (!TDSService.doesObjectExist(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")){
				TDSService.createSynergyPersonExtEntry(userName);
			}
			
    		Hashtable attributes = new Hashtable();
    		// Unlike the home page attributes, no timestamp is stored alongside this one.
    		attributes.put("scLastViewed", lastViewedXml);

    		success = TDSService.setObjectAttribtes(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);
    		if (!success) {
    			LOG.info("Failed to update LDAP with users last viewed for user: "+userName);
    		}
    	} catch (Exception e){
    		LOG.error("Failed to save last viewed in LDAP.", e);
    	}
    	
    	return success;
    }

	private static String getSynergyPersonExtFilter(String userName){
		return "(cn=" + userName + "Ext)";
	}

	/**
	 * Create an XML serialization of the last viewed database objects.
	 * <lastViewed>
	 *   <database>
	 *     <path>database path</path>
	 *     <crs>  list of cvids</crs>
	 *     <tasks> list of cvids </tasks>
	 *   </database>
	 * </lastViewed>
	 */
	public static String toXml(List<LastViewed> toSerializeList) throws XMLStreamException{
		XMLOutputFactory ofactory = XMLOutputFactory.newInstance();
		StringWriter outputXML = new StringWriter();
		XMLStreamWriter xmlwriter = ofactory.createXMLStreamWriter(outputXML);

		try {
					
			// write header
			xmlwriter.writeStartDocument("UTF-8","1.0");

			// write out the topmost container
			xmlwriter.writeStartElement("lastViewed");
				// The element order path, crs, tasks matches what parseDatabase reads.
				// writeCharacters escapes markup characters in the database path.
				for (int idx=0; idx<toSerializeList.size();idx++){
					xmlwriter.writeStartElement("database");
						LastViewed lastViewed = toSerializeList.get(idx);
						xmlwriter.writeStartElement("path");
							xmlwriter.writeCharacters(lastViewed.getDatabasePath());
						xmlwriter.writeEndElement();
						xmlwriter.writeStartElement("crs");
							CV[] cvids = lastViewed.getCrCvids();
							for (int j=0;j<cvids.length;j++){
								xmlwriter.writeStartElement("cvid");
								// Only the numeric cvid is written, and parseList rebuilds each CV
								// from that number alone.
								xmlwriter.writeCharacters(String.valueOf(cvids[j].getCvid()));
								xmlwriter.writeEndElement();
							}
						xmlwriter.writeEndElement();
						xmlwriter.writeStartElement("tasks");
							cvids = lastViewed.getTaskCvids();
							for (int j=0;j<cvids.length;j++){
								xmlwriter.writeStartElement("cvid");
								xmlwriter.writeCharacters(String.valueOf(cvids[j].getCvid()));
								xmlwriter.writeEndElement();
							}
						xmlwriter.writeEndElement(); 
					xmlwriter.writeEndElement();
				}
			xmlwriter.writeEndElement();

			xmlwriter.writeEndDocument();
			xmlwriter.flush();
		} finally {
			// Closing an XMLStreamWriter does not close the underlying StringWriter, so its
			// content can still be read below.
			if (xmlwriter!=null) xmlwriter.close();
		}
		return outputXML.toString();
	}

	// Parse the LDAP returned content
	// <lastViewed>
	// 		<database>
	// 			<path>database path</path>
	// 			<crs>
	// 				<cvid>2263</cvid>
	// 				<cvid>2246</cvid>
	// 			</crs>
	// 			<tasks>
	// 				<cvid>1550</cvid>
	// 			</tasks>
	// 		</database>
	// </lastViewed>
	private static List<LastViewed> parseLastViewedXml(String lastViewedXML)
			throws XMLStreamException, UnsupportedEncodingException {
		
		XMLInputFactory ifactory = XMLInputFactory.newInstance();
	    // Coalescing delivers each text node as a single event, so one getText call returns the
	    // whole path or cvid even when it contains entity references.
	    ifactory.setProperty(XMLInputFactory.IS_COALESCING, true);
	    // The content is client supplied; do not process DTDs or external entities.
	    ifactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	    ifactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		StringBuilder content = new StringBuilder(lastViewedXML);

		String decodedContent = content.toString();

		// The string is encoded as UTF-8 for the byte-stream reader, the same encoding toXml
		// declares.
		ByteArrayInputStream is = new ByteArrayInputStream(decodedContent.getBytes("UTF-8"));  
		
		XMLStreamReader xmlreader = ifactory.createXMLStreamReader(is);
		
		List<LastViewed> lastViewedList = new ArrayList<LastViewed>();

		while (xmlreader.hasNext()) {
			// Each database element is handed to parseDatabase, which stops on its end tag. The
			// next() call below then steps past that tag.
			if (xmlreader.isStartElement() && xmlreader.getLocalName().equals("database")){
				xmlreader.next(); // advance to first element in database
				parseDatabase(xmlreader, lastViewedList);
			}

			xmlreader.next();
		}
		try { is.close(); } catch (Exception eat){};
		xmlreader.close();
		
		return lastViewedList;
	}

	/**
	 * Reads one database record up to its end tag and always adds exactly one entry. A missing
	 * path or list gives "" or an empty list.
	 */
	private static void parseDatabase(XMLStreamReader xmlreader, List<LastViewed> lastViewedList) throws XMLStreamException {
		String dbPath="";
		List<CV> crCvids=new ArrayList<CV>();
		List<CV> taskCvids=new ArrayList<CV>();
		
		while (xmlreader.hasNext()) {
			if (xmlreader.isStartElement()){
				String nodeName = xmlreader.getLocalName();
				if (nodeName.equals("path")){
					xmlreader.next(); // advance to character data
					// An empty path element goes straight to its end tag, which leaves dbPath as
					// "".
					if (xmlreader.isCharacters()) {
						dbPath = xmlreader.getText();
					}
				} else if (nodeName.equals("crs")){
					// For an empty crs element this lands on its end tag, so parseList returns an
					// empty list at once.
					xmlreader.next(); // advance to first element in group
					crCvids=parseList(xmlreader);
				} else if (nodeName.equals("tasks")){
					xmlreader.next(); // advance to first element in group
					taskCvids=parseList(xmlreader);
				}
			} else if (xmlreader.isEndElement() && xmlreader.getLocalName().equals("database")) {
				// exit at the end of the database record
				break;
			}
			xmlreader.next();
		}

		lastViewedList.add(new LastViewed(dbPath,crCvids,taskCvids));
	}

	/**
	 * Collects cvid values until the closing crs or tasks tag and ignores other elements. A
	 * non-numeric cvid throws NumberFormatException out of the parse.
	 */
	private static List<CV> parseList(XMLStreamReader xmlreader) throws XMLStreamException {
		List<CV> cvList = new ArrayList<CV>();
		while (xmlreader.hasNext()) {
			if (xmlreader.isStartElement()){
				if (xmlreader.getLocalName().equals("cvid")){
					xmlreader.next(); // advance to character data
					if (xmlreader.isCharacters()) {
						String cvid = xmlreader.getText();
						cvList.add(new CV(Integer.parseInt(cvid)));
					}
				}
			} else if (xmlreader.isEndElement()) {
				String nodeName = xmlreader.getLocalName();
				if (nodeName.equals("crs") || nodeName.equals("tasks")) {
					// exit at the end of the crs or tasks record
					break;
				}
			}
			xmlreader.next();
		}
		return cvList;
	}
}
