/*
 * Holds browsable-query assignments in two lists, one for users and one for groups, where each
 * entry pairs a user or group name with a list of query names, plus a timestamp. Instances are
 * built empty, from lists, from a JSON object, as a deep copy of another instance, or from XML.
 * toXml writes the same element shape that parseXml reads back. Parsing shares one StAX reader:
 * parseXml finds the users and groups sections and hands the reader to parseUsers and parseGroups.
 * Those call parseAssignment for each entry, and each step leaves the reader on its own closing
 * tag for the caller to step past.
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

public class BrowsableQueryAssignments {

    /**
     * These element names are shared by toXml and the parsers, so renaming one changes the XML
     * format in both directions; NAME is also the JSON key for an entry's name.
     */
    private static String BROWSABLE_QUERY_ASSIGNMENTS = "browsableQueryAssignments";

    private static String USERS = "users";

    private static String USER = "user";
    
    private static String NAME = "name";

    private static String GROUPS = "groups";

    private static String GROUP = "group";

    private static String BROWSE_QUERY = "browseQuery";

    private List<BrowsableQueriesAssignment> userAssignments = new ArrayList<BrowsableQueriesAssignment>();

    private List<BrowsableQueriesAssignment> groupAssignments = new ArrayList<BrowsableQueriesAssignment>();

    /**
     * Long.MIN_VALUE marks a timestamp that was never set; the JSON constructor leaves it at this
     * value.
     */
    private long timeStamp = Long.MIN_VALUE;

    public BrowsableQueryAssignments() {
        userAssignments = new ArrayList<BrowsableQueriesAssignment>();
        groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
        timeStamp = Long.MIN_VALUE;
    }

    /**
     * The lists are shallow-copied, so later changes to the caller's lists do not reach this
     * object, but the assignment objects themselves are shared.
     */
    public BrowsableQueryAssignments( List<BrowsableQueriesAssignment> userAssignmentnts, List<BrowsableQueriesAssignment> groupAssignmentnts, long timeStamps) {
        userAssignments = new ArrayList<BrowsableQueriesAssignment>(userAssignmentnts);
        groupAssignments = new ArrayList<BrowsableQueriesAssignment>(groupAssignmentnts);
        timeStamp = timeStamps;
    }

    /**
     * Expects both a "users" and a "groups" array; if either key is absent, get returns null and
     * the iterator call throws NullPointerException. Each entry needs a "name" and a
     * "browsableQueries" array of strings; any other element type fails the String cast.
     */
    public BrowsableQueryAssignments(JSONObject bqa) {
        JSONArray userArray = (JSONArray)bqa.get(USERS);
        JSONArray groupArray = (JSONArray) bqa.get(GROUPS);
 
        for (Iterator it = userArray.iterator(); it.hasNext();) {
            JSONObject bqausr = (JSONObject) it.next();
            JSONArray browsableQueries = (JSONArray) bqausr.get("browsableQueries");

            List<String> queries = new ArrayList<String>();
            for (Iterator it2 = browsableQueries.iterator(); it2.hasNext(); ) {
                String query = (String) it2.next();
                queries.add(query);
            }
            String name = (String) bqausr.get(NAME);
            
            userAssignments.add( new BrowsableQueriesAssignment(name, queries));
        }
            
        for (Iterator it = groupArray.iterator(); it.hasNext();) {
            JSONObject bqausr = (JSONObject) it.next();
            JSONArray browsableQueries = (JSONArray) bqausr.get("browsableQueries");

            List<String> queries = new ArrayList<String>();
            for (Iterator it2 = browsableQueries.iterator(); it2.hasNext(); ) {
                String query = (String) it2.next();
                queries.add(query);
            }
            String name = (String) bqausr.get(NAME);
            
            groupAssignments.add( new BrowsableQueriesAssignment(name, queries));
        }
    }
    
    /**
     * Unlike the list constructor, this makes a deep copy: each assignment is rebuilt through the
     * BrowsableQueriesAssignment copy constructor, so changing the copy leaves bqas untouched.
     */
    public BrowsableQueryAssignments( BrowsableQueryAssignments bqas) {
        this.timeStamp = bqas.getTimeStamp();
        List<BrowsableQueriesAssignment> userList = bqas.getUserAssignments();
        userAssignments = new ArrayList<BrowsableQueriesAssignment>();
        for (int i = 0; i < userList.size(); i++) {
            userAssignments.add(new BrowsableQueriesAssignment(userList.get(i)));
        }
        List<BrowsableQueriesAssignment> groupList = bqas.getGroupAssignments();
        groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
        for (int i = 0; i < groupList.size(); i++) {
            groupAssignments.add(new BrowsableQueriesAssignment(groupList
                    .get(i)));
        }
    }

    /**
     * A null string yields empty lists with the given timestamp. Otherwise parseXml fills or
     * replaces the lists, and an XMLStreamException leaves the object unbuilt.
     */
    public BrowsableQueryAssignments(String s, long timeStamp)
            throws XMLStreamException, UnsupportedEncodingException {
        userAssignments = new ArrayList<BrowsableQueriesAssignment>();
        groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
        if (s != null)
            parseXml(s);
        this.timeStamp = timeStamp;
    }
    
    public List<BrowsableQueriesAssignment> getUserAssignments() {
        // Returns a shallow copy, so callers can reorder or resize it without affecting this
        // object.
        return new ArrayList<BrowsableQueriesAssignment>( userAssignments);
    }

    public List<BrowsableQueriesAssignment> getGroupAssignments() {
        return new ArrayList<BrowsableQueriesAssignment>( groupAssignments);
    }

    public long getTimeStamp() {
        // The boxed Long is unboxed straight back to long, so the result equals the field.
        return new Long(timeStamp);
    }

    /**
     * For one user u1 with query q1, the output is
     * <browsableQueryAssignments><users><user><name>u1</name><browseQuery><name>q1</name></browseQuery></user></users><groups></groups></browsableQueryAssignments>.
     * No whitespace is written between tags, which parseAssignment relies on. The writer is closed
     * in the finally block even when writing fails.
     */
    public String toXml() throws XMLStreamException {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        StringWriter stringWriter = new StringWriter();
        XMLStreamWriter xsw = xof.createXMLStreamWriter(stringWriter);
        try
        {
            // The prolog declares UTF-8, which matches the bytes parseXml produces from the string
            // before reading.
            xsw.writeStartDocument("UTF-8", "1.0");
            xsw.writeStartElement(BROWSABLE_QUERY_ASSIGNMENTS);

            xsw.writeStartElement(USERS);
            for (BrowsableQueriesAssignment bqa : userAssignments) {
                xsw.writeStartElement(USER);
                xsw.writeStartElement(NAME);
                xsw.writeCharacters(bqa.getName());
                xsw.writeEndElement();
                for (String query : bqa.getBrowsableQueries()) {
                    xsw.writeStartElement(BROWSE_QUERY);
                    xsw.writeStartElement(NAME);
                    xsw.writeCharacters(query);
                    xsw.writeEndElement();
                    xsw.writeEndElement();
                }
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            xsw.writeStartElement(GROUPS);
            for (BrowsableQueriesAssignment bqa : groupAssignments) {
                xsw.writeStartElement(GROUP);
                xsw.writeStartElement(NAME);
                xsw.writeCharacters(bqa.getName());
                xsw.writeEndElement();
                for (String query : bqa.getBrowsableQueries()) {
                    xsw.writeStartElement(BROWSE_QUERY);
                    xsw.writeStartElement(NAME);
                    xsw.writeCharacters(query);
                    xsw.writeEndElement();
                    xsw.writeEndElement();
                }
                xsw.writeEndElement();
            }
            xsw.writeEndElement();

            xsw.writeEndElement(); //BROWSABLE_QUERY_ASSIGNMENTS
            xsw.writeEndDocument();
            xsw.flush();
            return stringWriter.toString();
        }
        finally
        {
            if (xsw != null)
                xsw.close();
        }
    }

    private void parseXml(String xmlString) throws XMLStreamException,
            UnsupportedEncodingException {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Coalescing delivers each text node as a single CHARACTERS event. Without it, getText in
        // parseAssignment could return only part of a name, for example text split around an
        // entity.
        xif.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // Do not resolve external entities
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        StringBuilder sb = new StringBuilder(xmlString);
        // The string is encoded as UTF-8 so the reader decodes it as the prolog declares.
        ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString()
                .getBytes("UTF-8"));
        XMLStreamReader xsr = xif.createXMLStreamReader(bis);
        // Scans the whole document for users and groups start tags. After a sub-parser returns on
        // its end tag, the next call at the bottom of the loop steps past it.
        while (xsr.hasNext()) {
            if (xsr.isStartElement()) {
                String elementName = xsr.getLocalName();
                if (elementName.equals(USERS)) {
                    // Steps past the users start tag so parseUsers begins inside the section.
                    xsr.next();
                    parseUsers(xsr);
                }
                else if (elementName.equals(GROUPS)) {
                    xsr.next();
                    parseGroups(xsr);
                }
            }
            xsr.next();
        }
        // Errors from closing the byte stream are ignored; the data has already been read by then.
        try {
            bis.close();
        }
        catch (Exception e) {}
        xsr.close();
    }

    private void parseUsers(XMLStreamReader xsr) throws XMLStreamException {
        // Resets the list, so a second users section would replace the entries from the first
        // rather than add to them.
        userAssignments = new ArrayList<BrowsableQueriesAssignment>();
        while (xsr.hasNext()) {
            if (xsr.isStartElement()) {
                String elementName = xsr.getLocalName();
                if (elementName.equals(USER)) {
                    xsr.next();
                    BrowsableQueriesAssignment bqa = parseAssignment(xsr);
                    userAssignments.add(bqa);
                }
            }
            else if (xsr.isEndElement()) {
                String elementName = xsr.getLocalName();
                // Stops on </users> without advancing, leaving that end tag for parseXml to step
                // over.
                if (elementName.equals(USERS))
                    break;
            }
            xsr.next();
        }
    }

    private void parseGroups(XMLStreamReader xsr) throws XMLStreamException {
        groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
        while (xsr.hasNext()) {
            if (xsr.isStartElement()) {
                String elementName = xsr.getLocalName();
                if (elementName.equals(GROUP)) {
                    xsr.next();
                    BrowsableQueriesAssignment bqa = parseAssignment(xsr);
                    groupAssignments.add(bqa);
                }
            }
            else if (xsr.isEndElement()) {
                String elementName = xsr.getLocalName();
                // Stops on </groups> without advancing, leaving that end tag for parseXml to step
                // over.
                if (elementName.equals(GROUPS))
                    break;
            }
            xsr.next();
        }
    }

    /**
     * Reads one user or group entry. A name element sets the entry name, and a browseQuery element
     * adds the text of its inner name element. Reading stops at the end tag of user or group,
     * which is why one method serves both lists. The inner name tag must directly follow the
     * browseQuery start tag, as toXml writes it; otherwise the inner name is read as the entry
     * name.
     */
    private BrowsableQueriesAssignment parseAssignment(XMLStreamReader xsr)
            throws XMLStreamException {
        String userOrGroupName = "";
        List<String> browsableQueries = new ArrayList<String>();
        while (xsr.hasNext()) {
            if (xsr.isStartElement()) {
                String elementName = xsr.getLocalName();
                if (elementName.equals(NAME)) {
                    xsr.next();
                    // An empty name element is followed directly by its end tag, not characters,
                    // so the name stays "".
                    if (xsr.isCharacters())
                        userOrGroupName = xsr.getText();
                }
                else if (elementName.equals(BROWSE_QUERY)) {
                    xsr.next();
                    if (xsr.isStartElement()) {
                        elementName = xsr.getLocalName();
                        if (elementName.equals(NAME)) {
                            xsr.next();
                            if (xsr.isCharacters())
                                browsableQueries.add(xsr.getText());
                        }
                    }
                }
            }
            else if (xsr.isEndElement()) {
                String elementName = xsr.getLocalName();
                // End tags of name and browseQuery fall through here; only the end of the
                // enclosing entry finishes it.
                if (elementName.equals(USER) || elementName.equals(GROUP))
                    break;
            }
            xsr.next();
        }
        return new BrowsableQueriesAssignment(userOrGroupName,
                browsableQueries);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints user entries and then group entries in the same form: the name, a "Browsable
        // Queries" line, then each query indented by two spaces.
        sb.append("Browsable Query Assignments" + PTUtility.Line_Separator);
        for (int i = 0; i < userAssignments.size(); i++) {
            BrowsableQueriesAssignment bqa = userAssignments.get(i);
            sb.append(bqa.getName() + PTUtility.Line_Separator);
            List<String> queries = bqa.getBrowsableQueries();
            sb.append("Browsable Queries" + PTUtility.Line_Separator);
            for (int j = 0; j < queries.size(); j++) {
                sb.append("  " + queries.get(j) + PTUtility.Line_Separator);
            }
        }
        for (int i = 0; i < groupAssignments.size(); i++) {
            BrowsableQueriesAssignment bqa = groupAssignments.get(i);
            sb.append(bqa.getName() + PTUtility.Line_Separator);
            List<String> queries = bqa.getBrowsableQueries();
            sb.append("Browsable Queries" + PTUtility.Line_Separator);
            for (int j = 0; j < queries.size(); j++) {
                sb.append("  " + queries.get(j) + PTUtility.Line_Separator);
            }
        }
        return sb.toString();
    }
}
