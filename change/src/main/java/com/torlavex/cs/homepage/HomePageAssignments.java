/*
 * Holds the user and group home page assignments with a timestamp and converts them to and from
 * XML. Instances come from plain lists, a JSON object with users and groups arrays, another
 * instance or an XML string, and toXml writes the layout that parseXml reads back. parseXml walks
 * one StAX reader through parseUsers, parseGroups and parseAssignment. Each of these advances the
 * shared reader and stops on its own closing element, so its caller resumes from there.
 */
package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class HomePageAssignments {
	private List<HomePageAssignment>	userAssignments = new ArrayList<HomePageAssignment>();
	private List<HomePageAssignment>	groupAssignments = new ArrayList<HomePageAssignment>();
	/**
	 * Stays Long.MIN_VALUE for the no-argument and JSON constructors, which never set it.
	 */
	private long						timeStamp = Long.MIN_VALUE;
	
	public HomePageAssignments()
	{
	}
	
	public HomePageAssignments(List<HomePageAssignment> userLst, List<HomePageAssignment> groupLst, long timeStamp)
	{
		this.userAssignments = new ArrayList<HomePageAssignment>(userLst);
		this.groupAssignments = new ArrayList<HomePageAssignment>(groupLst);
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Expects "users" and "groups" arrays whose objects carry "name", "defaultHomePage" and a
	 * "homePages" string array; the JSON key defaultHomePage differs from the XML element name
	 * default.
	 */
	public HomePageAssignments(JSONObject inObj)
	{
		JSONArray userArray = (JSONArray)inObj.get("users");
		JSONArray groupArray = (JSONArray)inObj.get("groups");
		
		Iterator iter = userArray.iterator();
		while (iter.hasNext())
		{
			JSONObject o = (JSONObject)iter.next();
			
			String name = (String)o.get("name");
			String defHomePage = (String)o.get("defaultHomePage");
			
			JSONArray homePages = (JSONArray)o.get("homePages");
			List<String> lst = new ArrayList<String>();
			Iterator iter1 = homePages.iterator();
			while(iter1.hasNext())
			{
				String s = (String)iter1.next();
				lst.add(s);
			}
			HomePageAssignment assigment = new HomePageAssignment(name, defHomePage, lst);
			userAssignments.add(assigment);
		}
		
		iter = groupArray.iterator();
		while (iter.hasNext())
		{
			JSONObject o = (JSONObject)iter.next();
			
			String name = (String)o.get("name");
			String defHomePage = (String)o.get("defaultHomePage");
			
			JSONArray homePages = (JSONArray)o.get("homePages");
			List<String> lst = new ArrayList<String>();
			Iterator iter1 = homePages.iterator();
			while(iter1.hasNext())
			{
				String s = (String)iter1.next();
				lst.add(s);
			}
			HomePageAssignment assigment = new HomePageAssignment(name, defHomePage, lst);
			groupAssignments.add(assigment);
		}
	}
	
	/**
	 * getUserAssignments and getGroupAssignments already return new lists, and each assignment is
	 * copied as well, so the new instance shares no list with the source.
	 */
	public HomePageAssignments(HomePageAssignments assignments)
	{
		timeStamp = assignments.getTimeStamp();
		
		List<HomePageAssignment> lst = assignments.getUserAssignments();
		for (int i = 0; i < lst.size(); i++)
			userAssignments.add(new HomePageAssignment(lst.get(i)));
		
		lst = assignments.getGroupAssignments();
		for (int i = 0; i < lst.size(); i++)
			groupAssignments.add(new HomePageAssignment(lst.get(i)));
	}
	
	// Create from a chunk of XML describing the assignment
	public HomePageAssignments(String xml, long timeStamp) throws XMLStreamException, UnsupportedEncodingException
	{
		// A null string leaves both lists empty but still sets the timestamp.
		if (xml != null)
			parseXml(xml);
		
		this.timeStamp = timeStamp;
	}
	
	public List<HomePageAssignment> getUserAssignments()
	{
		// Returns a new list, so adding or removing entries does not affect this object, though
		// the HomePageAssignment objects inside are shared.
		return new ArrayList<HomePageAssignment>(userAssignments);
	}
	
	public List<HomePageAssignment> getGroupAssignments()
	{
		return new ArrayList<HomePageAssignment>(groupAssignments);
	}
	
	public long getTimeStamp()
	{
		return new Long(timeStamp);
	}
	
	/**
	 * Writes a homePageAssignments root with users and groups sections, each entry holding name,
	 * default and one homePage element per page with a nested name. For a user u1 with default
	 * Main and page Ops the users section is
	 * <users><user><name>u1</name><default>Main</default><homePage><name>Ops</name></homePage></user></users>.
	 * No whitespace is written between elements, which parseAssignment relies on when reading
	 * homePage.
	 */
	public String toXml() throws XMLStreamException
	{
		XMLStreamWriter xtw = null;
		StringWriter sw = new StringWriter();
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		xtw = factory.createXMLStreamWriter(sw);

		try
		{
			xtw.writeStartDocument("UTF-8", "1.0");
	    
			xtw.writeStartElement("homePageAssignments");
			
			// Start the users
			xtw.writeStartElement("users");
			for (HomePageAssignment assignment : userAssignments)
			{
				xtw.writeStartElement("user");
				
				xtw.writeStartElement("name");
				// writeCharacters escapes markup characters, so names containing & or < still give
				// well-formed XML.
				xtw.writeCharacters(assignment.getName());
				xtw.writeEndElement();
								
				xtw.writeStartElement("default");
				xtw.writeCharacters(assignment.getDefaultHomePage());
				xtw.writeEndElement();
				
				List<String> homePages = assignment.getHomePages();
				for (String page : homePages)
				{
					xtw.writeStartElement("homePage");
					xtw.writeStartElement("name");
					xtw.writeCharacters(page);
					xtw.writeEndElement();
					xtw.writeEndElement();
				}
				
				xtw.writeEndElement();
			}
			xtw.writeEndElement();
			// End  the users
			
			// Start the groups
			xtw.writeStartElement("groups");
			for (HomePageAssignment assignment : groupAssignments)
			{
				xtw.writeStartElement("group");
				
				xtw.writeStartElement("name");
				xtw.writeCharacters(assignment.getName());
				xtw.writeEndElement();
								
				xtw.writeStartElement("default");
				xtw.writeCharacters(assignment.getDefaultHomePage());
				xtw.writeEndElement();
				
				List<String> homePages = assignment.getHomePages();
				for (String page : homePages)
				{
					xtw.writeStartElement("homePage");
					xtw.writeStartElement("name");
					xtw.writeCharacters(page);
					xtw.writeEndElement();
					xtw.writeEndElement();
				}
				
				xtw.writeEndElement();
			}
			xtw.writeEndElement();
			// End  the groups
			
			xtw.writeEndElement();
	
			xtw.writeEndDocument();		
			// Flushing before sw.toString() moves any output the stream writer still buffers into
			// the StringWriter.
			xtw.flush();
	
			return sw.toString();
		}
		finally
		{
			if (xtw != null)
				xtw.close();
		}
	}
	
	private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance(); 
        // Coalescing delivers each text node as one characters event, which parseAssignment needs
        // because it reads a single getText() after each start tag; without it, text split around
        // an entity such as &amp; could be cut short.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);   
        // Do not resolve DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        StringBuilder sb = new StringBuilder(xml);
        // The string is encoded as UTF-8 bytes, the encoding toXml declares.
        ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        XMLStreamReader xsr = factory.createXMLStreamReader(is);

        // Only users and groups start tags are acted on, and the root and anything else are
        // stepped over. The reader is moved past the start tag first, so the helper sees the
        // section's content and returns on its end tag, which the next() at the bottom then
        // passes. A second users or groups section replaces the first, since the helpers start new
        // lists.
        while (xsr.hasNext())
        {
	        if (xsr.isStartElement())
	        {
	            String element = xsr.getLocalName();
	            
	            // parse users
	            if (element.equals("users"))
	            {
	            	xsr.next();
	            	parseUsers(xsr);
	            }
	            else if (element.equals("groups"))
	            {
	            	xsr.next();
	            	parseGroups(xsr);
	            }
	        }
	        
	        xsr.next();
        }
        
        try
        {
        	is.close();
        }
        catch (Exception ex)
        {
        	
        }
        
        xsr.close();
	}
	
	private void parseUsers(XMLStreamReader xsr) throws XMLStreamException
	{
		userAssignments = new ArrayList<HomePageAssignment>();
			
		// Collects an assignment for each user element until the closing users tag; an empty
		// <users/> ends at once because its end event comes right after the start.
		while (xsr.hasNext())
		{
	        if (xsr.isStartElement())
	        {
	        	String element = xsr.getLocalName();
	        	
        		// A new user
	        	if (element.equals("user"))
	        	{
	        		xsr.next();
	        		HomePageAssignment assignment = parseAssignment(xsr);
	        		userAssignments.add(assignment);
	        	}
	        }
	        else if (xsr.isEndElement())
	        {
	        	String element = xsr.getLocalName();
	        	
	        	// end of the users
	        	if (element.equals("users"))
	        		break;
	        }
	        
	        xsr.next();
		}
	}

	private void parseGroups(XMLStreamReader xsr) throws XMLStreamException
	{
		groupAssignments = new ArrayList<HomePageAssignment>();
			
		while (xsr.hasNext())
		{
	        if (xsr.isStartElement())
	        {
	        	String element = xsr.getLocalName();
	        	
        		// A new group
	        	if (element.equals("group"))
	        	{
	        		xsr.next();
	        		HomePageAssignment assignment = parseAssignment(xsr);
	        		groupAssignments.add(assignment);
	        	}
	        }
	        else if (xsr.isEndElement())
	        {
	        	String element = xsr.getLocalName();
	        	
	        	// end of the groups
	        	if (element.equals("groups"))
	        		break;
	        }
	        
	        xsr.next();
		}
	}
	
	private HomePageAssignment parseAssignment(XMLStreamReader xsr) throws XMLStreamException
	{
		String name = "";
		String defHomePage = "";
		List<String> lst = new ArrayList<String>();
		
 		// Reads the entry's children until a user or group end tag, so the same method serves both
 		// sections; a missing or empty name or default comes back as "", since an empty element
 		// yields an end event instead of characters.
 		while (xsr.hasNext())
		{
	        if (xsr.isStartElement())
	        {
	        	String element = xsr.getLocalName();
	        	
	        	if (element.equals("name"))
	        	{
	        		xsr.next();
	        		if (xsr.isCharacters())
	        			name = xsr.getText();
	        	}
	        	else if (element.equals("default"))
	        	{
	        		xsr.next();
	        		if (xsr.isCharacters())
	        			defHomePage = xsr.getText();
	        	}
	        	else if (element.equals("homePage"))
	        	{
	        		xsr.next();
	        		// The page name is read only when the <name> start tag directly follows
	        		// <homePage>, as toXml writes it.
	        		if (xsr.isStartElement())
	        		{
	        			element = xsr.getLocalName();
	        			if (element.equals("name"))
	        			{
	        				xsr.next();
	        				if (xsr.isCharacters())
	        				{
	        					String page = xsr.getText();
	        					lst.add(page);
	        				}
	        			}
	        		}
	        	}
	        }
	        else if (xsr.isEndElement())
	        {
	        	String element = xsr.getLocalName();
	        	
	        	// end of the assignment
	        	if (element.equals("user") || element.equals("group"))
	        		break;
	        }
	        
	        xsr.next();
		}
 		
 		HomePageAssignment ret = new HomePageAssignment(name, defHomePage, lst);
 		
 		return ret;
	}
	
	/**
	 * Gives a plain-text dump, one value per line: each entry's name, its default page, a Home
	 * Pages heading and each page indented two spaces, users first and then groups, with no
	 * heading between them.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Home Page Assignments" + PTUtility.Line_Separator);
		
		for (int i = 0; i < userAssignments.size(); i++)
		{
			HomePageAssignment assignment = userAssignments.get(i);
			sb.append(assignment.getName() + PTUtility.Line_Separator);
			sb.append(assignment.getDefaultHomePage() + PTUtility.Line_Separator);
			List<String> lst = assignment.getHomePages();
			sb.append("Home Pages"  + PTUtility.Line_Separator);
			for (int j = 0; j < lst.size(); j++)
				sb.append("  " + lst.get(j) + PTUtility.Line_Separator);
		}
		
		for (int i = 0; i < groupAssignments.size(); i++)
		{
			HomePageAssignment assignment = groupAssignments.get(i);
			sb.append(assignment.getName() + PTUtility.Line_Separator);
			sb.append(assignment.getDefaultHomePage() + PTUtility.Line_Separator);
			List<String> lst = assignment.getHomePages();
			sb.append("Home Pages"  + PTUtility.Line_Separator);
			for (int j = 0; j < lst.size(); j++)
				sb.append("  " + lst.get(j) + PTUtility.Line_Separator);
		}
		
		return sb.toString();
	}
}
