package com.torlavex.cs;

import com.torlavex.cs.util.NodeListImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds one document for the instance methods. Overloads without a Document argument, and
 * SetAttributeNodeValue, use getDocument(), so a document must be set or loaded first. The static
 * helpers do not use it.
 */
public class XmlMgrBase {
	/**
	 * Logger used by this class
	 */
	static final Logger log = Logger.getLogger(XmlMgrBase.class);

	/**
	 * Root document node for xml
	 */
	private Document rootDocument = null;

	/**
	 * constructor
	 */
	public XmlMgrBase() {
		rootDocument = null;
	}
	
	
	// --------------------------------------- Start: Static Functions ----------------------------------
	
	/**
	 * Turns off resolving of external entities and external DTDs on the factory.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) throws ParserConfigurationException {
		// Without these features the parser would read files or URLs named in a DOCTYPE or entity
		// declaration. A parser that lacks a feature throws ParserConfigurationException, which
		// the callers wrap in XmlException.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
     // --- Parse XML and load document -----
	public static Document loadDocument(File f) throws XmlException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// Features have to be set on the factory before newDocumentBuilder, because a builder
			// keeps the settings it was created with.
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(f);
		} catch (SAXException e) {
			throw new XmlException("Failed to load XML from file", e);	
		} catch (ParserConfigurationException e) {
			throw new XmlException("Failed to load XML from file", e);	
		}
	}
	
	public static Document loadDocument(String xml) throws XmlException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// The XML is read as characters, so an encoding named in its declaration is not used to
		// decode it.
		InputSource inputSource = new InputSource(new StringReader(xml));

		try {
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
	
			return builder.parse(inputSource);
		} catch (Exception e) {
			// Catching Exception also covers IOException, so this overload and the stream
			// overloads throw only XmlException. The File overload lets IOException through.
			throw new XmlException("Failed to load XML string", e);	
		} 
	}
	
	public static Document loadDocument(InputStream is) throws XmlException {
		// Namespace awareness is off by default. getFirstElementByTagNameNS needs a document
		// loaded with loadDocumentNamespaceAware(is, true) to find anything.
		return loadDocumentNamespaceAware(is, false);
	}
	
	public static Document loadDocumentNamespaceAware(InputStream is, boolean namespaceAware) throws XmlException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(is);
		} catch (Exception e) {
			throw new XmlException("Failed to load XML string", e);	
		} 
	}

	/**
	 * Finds the first descendant element of the specified node with the given tag name.
	 * Search is done depth first.
	 * <p/>
	 * If none is found then <code>null</code> is returned.
	 *  
	 * @param node Parent node
	 * @param tagName Tag name of element to select
	 * @return first matching child node, or <code>null</code> if not found 
	 */
	public static Element getElementByTagName(Node node, String tagName) {
		NodeList list = node.getChildNodes();
		int n = list.getLength();
		for ( int i=0; i < n; i++ ) {
			Node child = list.item(i);
			// This is a pre-order search. Each child element is tested before its own subtree, and
			// the whole subtree is searched before the next sibling. The node passed in is never a
			// match itself.
			if(child.getNodeType()==Node.ELEMENT_NODE){
				if (child.getNodeName().equals(tagName)) {
					return (Element) child;
				}
	
				Element elt = getElementByTagName(child, tagName);
				if ( elt != null ) {
					return elt;
				}	
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first direct descendant of the specified node with the given name. If
	 * none is found then <code>null</code> is returned.
	 * 
	 * @param node Parent node
	 * @param name Tag name of the expected element
	 * @return child element, or <code>null</code> if no child element was found
	 */
	public static Element getChildElementByTagName(Node node, String name) {
		NodeList children = node.getChildNodes();
		int size = children.getLength();

		for (int i=0; i<size; i++) {
			Node child = children.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE &&
			    child.getNodeName().equals(name)) {
				return (Element) child;
			}
		}

		return null;
	}

	public static String getChildElementValue(Node node, String name) {
		Element child = getChildElementByTagName(node, name);
		if (child == null) {
			return null;
		} else {
			String value = getElementValue(child);
			// An absent child gives null. A child that is present but has no single text child
			// gives "", for example <a/> or <a><b/></a>.
			if (null == value) {
				value = "";
			}
			return value;
		}
	}
	
	public static NodeList getChildElementsByTagName(Node node, String name) {
		NodeListImpl children = new NodeListImpl();
		
		NodeList real_children = node.getChildNodes();
		int size = real_children.getLength();
		for (int i=0; i<size; i++) {
			Node child = real_children.item(i);
		
			if (child.getNodeType() == Node.ELEMENT_NODE && 
			    (name.equals("*") || child.getNodeName().equals(name))) {
				children.appendNode(child);
			}
		}

		return children;
	}
	

	/**
	 * Returns the value of an XML node. The value is only returned if the
	 * node itself is an ELEMENT_NODE and its only child is a text node.
	 * 
	 * @param node Node to read value for
	 * @param trimmed <code>true</code> to trim the returned value
	 * @return value, or <code>null</code> if a value could not be read
	 */
	public static String getElementValue(Node node, boolean trimmed) {
		if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
			// Make sure we get the value even if broken into multiple text nodes
			node.normalize();
			
			// normalize above has changed the caller's tree. Only a single text child counts:
			// <a>x<!--c-->y</a> and <a><![CDATA[x]]></a> both give null.
			NodeList list = node.getChildNodes();
			if (list.getLength() == 1) {
				Node child = list.item(0);
				if (child.getNodeType() == Node.TEXT_NODE) {
					String value = child.getNodeValue();
					return trimmed ? value.trim() : value;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the value of an XML node. The value is only returned if the
	 * node itself is an ELEMENT_NODE and its only child is a text node.
	 * 
	 * @param node Node to read value for
	 * @return value, or <code>null</code> if a value could not be read
	 */
	public static final String getElementValue(Node node) {
		return getElementValue(node, false);
	}
	

	//----------------- XML file functions -----------------------------
	/**
	 * Generate XML code for element containing simple value. If value is
	 * <code>null</code> or empty then a empty tag will be generated.
	 * 
	 * @param element name of element, i.e tag name
	 * @param value Value to include between the tags
	 * @param encode <code>true</code> to XML encode value. You usually
	 *        want to encode but there are rare exceptions
	 * @param escape option passed on to PTUtility.xmlEncode
	 * @return XML containing simple element tags
	 */
	public static final String makeSimpleElement(String element, String value, boolean encode, boolean escape) {
		// A null or empty value gives a self-closing tag, for example ("name", "") gives
		// "<name/>". The element name is never encoded.
		if(value == null || value.length() == 0 ) {
			return "<" + element + "/>";
		} else {
			return makeBeginTag(element) +
			       (encode ? PTUtility.xmlEncode(value, escape) : value) +
			       makeEndTag(element);
		}
	}
	
	/**
	 * Returns a begin tag for the specified element. I.e. "<element>"
	 * 
	 * @param element Element to create start tag for
	 * @return begin tag
	 */
	public static final String makeBeginTag(String element) {
		return "<" + element + ">";
	}
	
	/**
	 * Returns an end tag for the specified element. I.e. "</element>"
	 * 
	 * @param element Element to create end tag for
	 * @return end tag
	 */
	public static final String makeEndTag(String element) {
		return "</" + element + ">";
	}

	 
	public static String toString(Node node) {
		return toString(node, null);
	}
	

   public static String toString(Node node, String sEncoding)
    {
        StringWriter writer = new StringWriter();

        // The result is a String, so the encoding only sets what the XML declaration names.
        // Transformer errors are logged, not thrown, and whatever was written so far is returned,
        // possibly "".
        if (sEncoding == null)
            sEncoding = "UTF-8";

        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty("encoding", sEncoding);
            DOMSource domInput = new DOMSource(node);            
            StreamResult stringOutput = new StreamResult(writer);
            transformer.transform(domInput, stringOutput);
        }
        catch (TransformerConfigurationException tce)
        {
            log.error(tce);
        }
        catch (TransformerException te)
        {
            log.error(te);
        }
        
        return writer.toString();
    }

    /**
	 * Writes an XML string to a file using UTF-8
	 * 
	 * @param xml XML document source
	 * @param filename filename of XML file to write to
	 */
    public static void writeDocument(String xml, String filename) throws FileNotFoundException, IOException {
        // The bytes are always UTF-8, whatever encoding the xml string declares. An existing file
        // is overwritten.
        OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(filename), "UTF-8" );

        try {
            writer.write(xml);
        } finally {
            writer.close();
        }
    }
    
    public static Node cloneOrImportNode(Document doc, Node node, boolean bFlag) {
		Node newNode = null;
		// A node from another document cannot be appended here, since DOM rejects it with
		// WRONG_DOCUMENT_ERR, so it is imported instead. Both paths give a detached copy and leave
		// the original in place. bFlag selects a deep copy.
		if ( node.getOwnerDocument() == doc ) {
			newNode = node.cloneNode(bFlag);		
		} else {
			newNode = doc.importNode(node, bFlag);
		}
		return newNode;
	}

	
	// --------------------------------------- End: Static Functions ----------------------------------
	
	/**
	 * Returns the String representation of the XML version tag.
	 * @return String
	 */

	public static String GetXMLVersion() {
		// Declares UTF-8, which matches what both writeDocument methods write.
		return "<?xml version='1.0' encoding='UTF-8'?>";
	}

	/* ------------------------------- setDocument -----------------------------
	 * Description : This method sets the passed document object as the rootDocument.
	 */
	public void setDocument ( Document doc )
	{
		rootDocument = doc;
	}
	
	/* ------------------------------- getDocument -----------------------------
	 * Description : This method returns the document object set for this class.
	 */
	public Document getDocument ()
	{
		return rootDocument;
	}
 

	 /* ----------------------------- Function LoadXMLDocument -------------------------------
	 * Loads the XML file into the root document.
	 * Returns the document, or null after setting a general error if it cannot be loaded.
	 */
	public Document LoadXMLDocument(File file, PTError error) {
		try {
			// rootDocument is replaced only on success. A failed load keeps the previous document,
			// and the cause is not passed on to error.
			rootDocument = loadDocument(file);
		} catch (Exception ex) {
			error.setGeneralError("XML File cannot be Loaded");
			return null;
		}
		return rootDocument;
	}

	/**
	 * Loads an XML document from a String instead of a file.
	 * 
	 * @param xml XML content to parse
	 * @return the loaded document, or <code>null</code> if it could not be parsed
	 */
	public Document LoadXMLDocument(String xml, PTError error) {
		try {
			rootDocument = loadDocument(xml);
		} catch (Exception ex) {
			error.setGeneralError("XML Content cannot be Parsed");
			return null;
		}
		return rootDocument;
	}


	/**
	 * Dumps the XML document contents into a string
	 * 
	 * @return XML string
	 */
	@Override
	public String toString() {
		return toString(getDocument());
	}
	
	public String toString(String sEncoding) {
		return toString(getDocument(),sEncoding);
	}
	
	

	public void writeDocument(Document xmlDoc, String outfilename) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer trans;

		try {
			trans = factory.newTransformer();
			// Configuration errors are logged and swallowed, while a TransformerException from
			// transform reaches the caller.
			trans.setOutputProperty("encoding","UTF-8");
			DOMSource domInput = new DOMSource(xmlDoc);
			StreamResult fileResult = new StreamResult(new File(outfilename));
			trans.transform(domInput, fileResult);
		} catch (TransformerConfigurationException tce) {
			log.error(tce);
		} 
	}

	/**
	 * Checks if the string contains all white space characters, i.e. str.trim().length == 0 w/o
	 * the overhead of creating a new string
	 * @param str String to test whitespace for
	 * 
	 * @return true if str contains only whitespace, false otherwise
	 */
	private static boolean isWhiteSpace(String str) {
		// null and "" both count as white space, so blank-text checks treat missing text and empty
		// text alike.
		if (str == null)  {
			return true;
		}
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
  		if ((Character.isWhitespace(str.charAt(i)) == false)) {
  			return false;
  		}
		}
    return true;
	}
	
	public Node cloneOrImportNode(Node node, boolean bFlag) {
		return cloneOrImportNode(getDocument(), node, bFlag);
	}
	
	
	/************************************************  createNodeAttribute   *****************************************************
	 * Appends a copy of the given node, or a new empty element with the given name, to the element node
	 */
	public void createNodeAttribute(Document doc, Node elementNode, Node fromNode, String Attribute) {
		Text newline = doc.createTextNode("\n");
		Text tabwhitespace = doc.createTextNode("\t");
		Node newNode = null;
		// Each child is preceded by "\n\t" so the serialized output puts it on its own indented
		// line.
		elementNode.appendChild(newline);
		elementNode.appendChild(tabwhitespace);
		if (fromNode == null) {
			// The placeholder element gets an empty text child rather than none.
			newNode = doc.createElement(Attribute);
			newNode.appendChild(doc.createTextNode(""));
			elementNode.appendChild(newNode);
		} else {
			// A deep copy is appended, so fromNode stays where it was.
			elementNode.appendChild(cloneOrImportNode(doc, fromNode, true));
		}
	}

	public void createNodeAttribute(Node elementNode, Node fromNode, String Attribute) {
		createNodeAttribute(getDocument(), elementNode, fromNode, Attribute);
	}
		

	/************************************************  createNodeAttributeValue   *****************************************************
	 * Appends a new element with the given name and text value to the element node
	 */
	public void createNodeAttributeValue(Document doc, Node elementNode, String Attribute, String Value) {
		Text newline = doc.createTextNode("\n");
		Text tabwhitespace = doc.createTextNode("\t");
		Node newNode = doc.createElement(Attribute);
		newNode.appendChild(doc.createTextNode(Value));
		elementNode.appendChild(newline);
		elementNode.appendChild(tabwhitespace);
		elementNode.appendChild(newNode);
	}

	public void createNodeAttributeValue(Node elementNode, String Attribute, String Value) {
		createNodeAttributeValue(getDocument(), elementNode, Attribute, Value);
	}
	
	
	/************************************************  createNodeObject   *****************************************************
	 * Appends the given node, or a new element with the given name if none is given,
	 * to the element node and returns the appended node.
	 */
	public Node createNodeObject(Document doc, Node elementNode, Node fromNode, String Object) {
		Text newLine = doc.createTextNode("\n");
		Node newNode = null;
		if (fromNode == null) {
			newNode = doc.createElement(Object);
		} else {
			// fromNode is appended itself, not a copy, so it moves from any current parent and
			// must already belong to doc.
			newNode = fromNode;
		}
		// Only a newline is written before the object. Attribute children added with the helpers
		// above get a newline and a tab.
		elementNode.appendChild(newLine);
		elementNode.appendChild(newNode);
		return newNode;
	}

	public Node createNodeObject(Node elementNode, Node fromNode, String Object) {
		return createNodeObject(getDocument(), elementNode, fromNode, Object);
	}
	
	



	public String getNodeAttribute(Node docNode, String nodeName, String nodeValue) {
		// The search starts at docNode's first child and runs over its siblings and their
		// subtrees, so docNode itself is never matched. Returns "" when no element qualifies.
		Node nodeExist = GetFirstAttributeNodeByName(docNode.getFirstChild(), nodeName, nodeValue);
		if (nodeExist == null) {
			return "";
		}
		return GetAttributeNodeValue(nodeExist);
	}
	
	
	public boolean setNodeAttribute(Node docNode, String nodeName, String nodeValue, String newValue) {
		Node nodeExist = GetFirstAttributeNodeByName(docNode.getFirstChild(), nodeName, nodeValue);
		if (nodeExist == null) {
			return false;
		}
		return SetAttributeNodeValue(nodeExist, newValue);
	}

	
	/************************************************  GetFirstObjectNodeByName   *****************************************************
	 * Retrieve the first element Node by the given Name
	 */
	public static Node GetFirstObjectNodeByName(Node tempNode, String NodeName, String ObjectType) {
		// Searches tempNode, then its subtree, then its following siblings and their subtrees, in
		// pre-order.
		Node tmpNd = null;
		Node Nd = null;
		//Loop to visit all child nodes of the root node passed to the
		// function
		while (tempNode != null) {			
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				if (tempNode.getNodeName().equals(NodeName)) {
					Nd = tempNode;
					break;
				}
				//Checks if the tempNode has chid elements
				if (tempNode.hasChildNodes()) {
					//Finding the first matching node recursively by passing the child nodes
					tmpNd = GetFirstObjectNodeByName(tempNode.getFirstChild(), NodeName, ObjectType);
					//Once a node is found no more loop is required
					if (tmpNd != null) {
						Nd = tmpNd;
						break;
					}
				}
			}
			tempNode = tempNode.getNextSibling();
		}
		return Nd;
	}
	
	/**
	 * Looks only at siblings after tempNode and never descends into them.
	 */
	public static Node GetNextObjectNodeByName(Node tempNode, String NodeName) {
		Node Nd = null;
		
		//Loop to visit the following siblings of the node passed to the function
		while (tempNode != null) {
			tempNode = tempNode.getNextSibling();
			if (tempNode == null ) {
				break;
			}
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				if (tempNode.getNodeName().equals(NodeName)) {
					Nd = tempNode;
					break;
				}
			}
		}
		return Nd;
	}

	
	/************************************************  GetFirstAttributeNodeByName   *****************************************************
	 * Retrieve the first element by the given Name whose first child is non-blank text
	 */
	public static Node GetFirstAttributeNodeByName(Node tempNode, String NodeName, String StartRev) {
		Node tmpNd = null;
		Node Nd = null;
		Node childnd = null;
		int nodetype = 0;
		//Loop to visit all child nodes of the root node passed to the
		// function
		while (tempNode != null) {
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				// A matching element whose first child is blank or not text is skipped, and
				// because of the else-if its subtree is not searched either. For example, in <v>
				// <v>1</v></v> the inner v is never reached, and <v><!--c-->1</v> does not match
				// because only the first child is looked at.
				if (tempNode.getNodeName().equals(NodeName)) {
					childnd = tempNode.getFirstChild();
					if (null != childnd) {
						nodetype = childnd.getNodeType();
						if (nodetype == Node.TEXT_NODE) {

							if (!isWhiteSpace(childnd.getNodeValue()))
							{
								Nd = tempNode;
								break;
							}
						}
					}	
				}
				//Checks if the tempNode has chid elements
				else if (tempNode.hasChildNodes()) {
					//Finding the first matching node recursively by passing the child nodes
					tmpNd = GetFirstAttributeNodeByName(tempNode.getFirstChild(), NodeName, StartRev);
					//Once a node is found no more loop is required
					if (tmpNd != null) {
						Nd = tmpNd;
						break;
					}
				}
			}
			tempNode = tempNode.getNextSibling();
		}
		return Nd;
	}

	
	/************************************************  GetNextAttributeNodeByName   *****************************************************
	 * Retrieve the next element by the given Name whose first child is non-blank text
	 */
	public Node GetNextAttributeNodeByName(Node tempNode, String NodeName, String Attribute) {
		Node tmpNd = null;
		Node Nd = null;
		Node childnd = null;
		int nodetype = 0;
		//Loop to visit the following siblings of the node passed to the function
		while (tempNode != null) {
			// The walk moves before it tests, so the node passed in is never itself a match.
			tempNode = tempNode.getNextSibling();
			if (tempNode == null ) {
				break;
			}
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				if (tempNode.getNodeName().equals(NodeName)) {
					childnd = tempNode.getFirstChild();
					if (null != childnd) {
						nodetype = childnd.getNodeType();
						if (nodetype == Node.TEXT_NODE) {

							if (!isWhiteSpace(childnd.getNodeValue()))
							{
								Nd = tempNode;
								break;
							}	
						}
					}
				} else if (tempNode.hasChildNodes()) {
					//Finding the matching node recursively by passing the child nodes
 					tmpNd = GetFirstAttributeNodeByName(tempNode.getFirstChild(), NodeName, Attribute);
	 				//Once a node is found no more loop is required
					if (tmpNd != null) {
						Nd = tmpNd;
						break;
					}
				}
			}
			
		}
		return Nd;
	}
	


	/************************************************  GetAttributeNodeValue   *****************************************************
	 * Returns the concatenated non-blank text of the element's children
	 */
	public static String GetAttributeNodeValue(Node X) {
		if (X == null || X.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		NodeList childList = X.getChildNodes();
		
		// If the child list contains only one item, simply return
		if (childList.getLength() == 1) {
			return GetAttributeNodeValues(childList.item(0));
		}
		
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < childList.getLength(); i++) {
			String value = GetAttributeNodeValues(childList.item(i));
			if (value != null) {
				buffer.append(value);
			}
		}
		return buffer.toString();
	}

	
	/************************************************  GetAttributeNodeValues   *****************************************************
	 * Returns the value of a non-blank text node, otherwise null
	 */
	private static String GetAttributeNodeValues(Node X) {
		String value = null;
		if (X.getNodeType() == Node.TEXT_NODE) {
			String nodeVal = X.getNodeValue();
			if (!isWhiteSpace(nodeVal))
			{
				value = nodeVal;
				return value;
			}	
		}
		log.info("XmlMgrBase: GetAttributeNodeValues: XML File Attribute Value cannot be Parsed");
		return null;
	}

	/************************************* setAttributeNodeValue **************************************************************
	 * Replaces the non-blank text children of the element with the given value
	 **************************************************************************************************************************
	 */
	public boolean SetAttributeNodeValue(Node node, String attrValue) {
		if (node == null) {
			log.info("XmlMgrBase: SetAttributeNodeValue: XML node is null");
			return false;
		}
		try {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.hasChildNodes()) {
					Node currentNode = node.getFirstChild();
					Node newNode = null;
					int cnt = 0;
					while(currentNode != null) {
						if (currentNode.getNodeType() == Node.TEXT_NODE) {
							// Only non-blank text children are replaced. White space, comments and
							// child elements stay, and the new text goes after them.
							if (!isWhiteSpace(currentNode.getNodeValue()))
							{
								cnt++;
							}
						}
						currentNode = currentNode.getNextSibling();
					}
					
					if (cnt > 0) {
	 					// Matches are collected first and removed afterwards, because removing a
	 					// node while walking with getNextSibling would lose the place: a removed
	 					// node has no next sibling. For example, <v>old<!--c-->x</v> set to "new"
	 					// becomes <v><!--c-->new</v>.
	 					Node[] childNodesToDelete = new Node[cnt];
						int jCnt = 0;
						currentNode = node.getFirstChild();
						while(currentNode != null) {
							if (currentNode.getNodeType() == Node.TEXT_NODE) {
								if (!isWhiteSpace(currentNode.getNodeValue()))
								{
									childNodesToDelete[jCnt++] = currentNode;
								}
							}
							currentNode = currentNode.getNextSibling();
						}
						for (int jLoop = 0; jLoop < childNodesToDelete.length; jLoop++) {
							node.removeChild(childNodesToDelete[jLoop]);
						}
					}
					// The text node comes from getDocument(), so node must belong to the held
					// document. Otherwise DOM raises WRONG_DOCUMENT_ERR, which the catch below
					// turns into false, as it does when no document is set.
					newNode = getDocument().createTextNode(attrValue);
					node.appendChild(newNode);
					return true;
				}
				else
				{
					Node newNode = getDocument().createTextNode(attrValue);
					node.appendChild(newNode);
					return true;
				}
			}
			else
			{	
				log.info("XmlMgrBase: SetAttributeNodeValue: XML File Attribute Value cannot be Parsed");
				return false;
			}
		} catch (Exception ex) {
			log.info("Exception: XmlMgrBase: SetAttributeNodeValue: XML File Attribute Value cannot be Parsed", ex);
			return false;
		}
	}


	
   //************************************************************************************************************************
   // Function         : public void TreeWalk(Document InFile)
   // Purpose          : Logs the document tree and writes the document to a file in the temp directory.
   
	public void TreeWalk(Document InFile) {
		
		try {
			if ( InFile == null) {
				return;
			}
			// The document's first child may be a comment, processing instruction or doctype, but
			// siblings are walked, so the root element is still reached. Any failure, including
			// the write, is only logged.
			Node rootnd = InFile.getFirstChild();
			
			TreeWalk(rootnd, 0);
			
			TreeWalk(InFile.getFirstChild());
			// The same file name is used on every call, so each walk overwrites the previous dump.
			writeDocument(InFile, PTUtility.getTempDir() + "xml_file.xml");
			
		} catch (Exception ex) {
			log.info("XmlMgrBase: TreeWalk: Failed to Parse XML File");
		}
		
	}
	

   // *************************** Function          : public void TreeWalk(Node treeNode, int depth) **********
   // Purpose           : Logs element names and non-blank text values, indented by depth
   // In Parameters   : 1) treeNode   -- first node of the sibling list to walk
   // 							     2) depth


	public void TreeWalk(Node treeNode, int depth) {
		if(treeNode == null) return;
			
		//Loop to visit all top level nodes (Siblings) 
		while (treeNode != null) {
			if (treeNode.getNodeType() == Node.ELEMENT_NODE) {
				String indent = "";
				String tag_type = "> ";
				String tag_name = treeNode.getNodeName();
				// "# " marks an element whose first child is non-blank text, "> " any other
				// element, and "* " a text line. Indent is two spaces per level, so depth 2 logs "
				// # name".
				if (treeNode.hasChildNodes() && treeNode.getFirstChild().getNodeType() == Node.TEXT_NODE &&
					treeNode.getFirstChild().getChildNodes().getLength() == 0) {
					if (!isWhiteSpace(treeNode.getFirstChild().getNodeValue()))
					{
						tag_type = "# ";
					}					
				}
				
				for (int i = 0; i < depth; i++) {
					indent += "  ";
				}
				String output = indent + tag_type + tag_name;
				log.info(output);
			}
			if (treeNode.getNodeType() == Node.TEXT_NODE) {
				if (!isWhiteSpace(treeNode.getNodeValue()))
				{
					String indent = "";
					for (int i = 0; i < depth; i++) {
						indent += "  ";
					}
					String output = indent + "* " + treeNode.getNodeValue();
					log.info(output);
				}
			}
			if (treeNode.hasChildNodes()) {
				TreeWalk(treeNode.getFirstChild(), depth + 1);
			}
			treeNode = treeNode.getNextSibling();
		}
	}





	public void TreeWalk(Node treeNode) {
		if(treeNode == null) return;
			
		//Loop to visit all top level nodes (Siblings) 
		while (treeNode != null) {

			if (treeNode.getNodeType() == Node.ELEMENT_NODE) {
				log.info("ELEMENT_NODE: Name :" + treeNode.getNodeName());
				log.info("ELEMENT_NODE: Type :" + treeNode.getNodeType());
				log.info("ELEMENT_NODE: Value:" + treeNode.getNodeValue());
				// Attributes are reached only through getAttributes, because they are not child or
				// sibling nodes.
				NamedNodeMap attrs = treeNode.getAttributes(); 
				if (attrs != null) { 
					Node child = null; 
					int len = attrs.getLength(); 
					for (int i = 0; i < len; i++) { 
						child = attrs.item(i);
						log.info("ELEMENT_NODE: ATTRIBUTE_NODE: Name :" + child.getNodeName());
						log.info("ELEMENT_NODE: ATTRIBUTE_NODE: Type :" + child.getNodeType());
						log.info("ELEMENT_NODE: ATTRIBUTE_NODE: Value:" + child.getNodeValue());
					}
				} 
				
			}
			if (treeNode.getNodeType() == Node.TEXT_NODE) {
				if (!isWhiteSpace(treeNode.getNodeValue()))
				{
					log.info("TEXT_NODE: Name :"+ treeNode.getNodeName());
					log.info("TEXT_NODE: Type :"+ treeNode.getNodeType());
					log.info("TEXT_NODE: Value:"+ treeNode.getNodeValue());
				}
				
			}
			if (treeNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				log.info("ATTRIBUTE_NODE: Name :" + treeNode.getNodeName());
				log.info("ATTRIBUTE_NODE: Type :" + treeNode.getNodeType());
				log.info("ATTRIBUTE_NODE: Value:"+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.CDATA_SECTION_NODE) {
				log.info("CDATA_SECTION_NODE: Name :"+ treeNode.getNodeName());
				log.info("CDATA_SECTION_NODE: Type :"
						+ treeNode.getNodeType());
				log.info("CDATA_SECTION_NODE: Value:"
						+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
				log.info("ENTITY_REFERENCE_NODE: Name :"
						+ treeNode.getNodeName());
				log.info("ENTITY_REFERENCE_NODE: Type :" + treeNode.getNodeType());
				log.info("ENTITY_REFERENCE_NODE: Value:"
						+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.ENTITY_NODE) {
				log.info("ENTITY_NODE: Name :"+ treeNode.getNodeName());
				log.info("ENTITY_NODE: Type :" + treeNode.getNodeType());
				log.info("ENTITY_NODE: Value:"+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				log.info("PROCESSING_INSTRUCTION_NODE: Name :"
						+ treeNode.getNodeName());
				log.info("PROCESSING_INSTRUCTION_NODE: Type :"
						+ treeNode.getNodeType());
				log.info("PROCESSING_INSTRUCTION_NODE: Value:"
						+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.COMMENT_NODE) {
				log.info("COMMENT_NODE: Name :" + treeNode.getNodeName());
				log.info("COMMENT_NODE: Type :" + treeNode.getNodeType());
				log.info("COMMENT_NODE: Value:" + treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.DOCUMENT_NODE) {
				log.info("DOCUMENT_NODE: Name :" + treeNode.getNodeName());
				log.info("DOCUMENT_NODE: Type :" + treeNode.getNodeType());
				log.info("DOCUMENT_NODE: Value:" + treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
				log.info("DOCUMENT_TYPE_NODE: Name :"+ treeNode.getNodeName());
				log.info("DOCUMENT_TYPE_NODE: Type :" + treeNode.getNodeType());
				log.info("DOCUMENT_TYPE_NODE: Value:"+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
				log.info("DOCUMENT_FRAGMENT_NODE: Name :"+ treeNode.getNodeName());
				log.info("DOCUMENT_FRAGMENT_NODE: Type :"+ treeNode.getNodeType());
				log.info("DOCUMENT_FRAGMENT_NODE: Value:"+ treeNode.getNodeValue());
				
			}
			if (treeNode.getNodeType() == Node.NOTATION_NODE) {
				log.info("NOTATION_NODE: Name :" + treeNode.getNodeName());
				log.info("NOTATION_NODE: Type :" + treeNode.getNodeType());
				log.info("NOTATION_NODE: Value:" + treeNode.getNodeValue());
				
			}
			if (treeNode.hasChildNodes()) {
				TreeWalk(treeNode.getFirstChild());
			}
			treeNode = treeNode.getNextSibling();
		}
	}


	public static Element getFirstElementByTagNameNS(Element root, String nsUri, String name) {
		// Searches all descendants of root in document order, excluding root. Per DOM, "*" works
		// as a wildcard for nsUri and name.
		NodeList nodes = root.getElementsByTagNameNS(nsUri, name);
		if ( nodes.getLength() == 0 ) {
			return null;
		}
		
		return (Element) nodes.item(0);
	}
	
	public static Node[] nodeListToArray(NodeList nodeList) {
		// The copy does not change when the tree changes, unlike a live list from getChildNodes.
		// That lets callers remove or move the nodes while looping.
		Node[] nodeArray = new Node[nodeList.getLength()];
		for (int i = 0; i < nodeArray.length; i++) {
			nodeArray[i] = nodeList.item(i);
		}
		return nodeArray;
	}
	
	public static void main( String[] args){
	}

}
