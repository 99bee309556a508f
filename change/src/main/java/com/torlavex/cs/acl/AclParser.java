/*
 * Loads one XML ACL file into a list of Rule objects, a default grant flag and the distinct
 * attribute names the rules refer to. Each supported ID maps to a file name and a singleton
 * subclass, which the static helpers dispatch to. initialize reads the file, reads the default
 * mode, then parses the rule elements under the root; read or XML errors are logged and leave the
 * earlier state in place. Callers read the results through unmodifiable views.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AclParser
{
	static final Logger log = Logger.getLogger(AclParser.class);

	//
	// IDs for all the different ACL's that are supported.
	//
	public static final String ID_CHANGE_REQUESTS = "ChangeRequests";
	public static final String ID_TASKS = "Tasks";
	public static final String ID_OBJECTS = "Objects";

	// TAGS
	public static final String TAG_ACLS = "acl";
	public static final String TAG_ACL = "rule";
	public static final String TAG_ATTRIBUTES = "attributes";
	public static final String TAG_ATTRIBUTE = "attribute";
	public static final String TAG_NAME = "name";
	public static final String TAG_VALUE = "value";
	public static final String TAG_PERMISSION = "permission";
	public static final String TAG_MODE = "mode";
	public static final String TAG_GROUPS = "groups";
	public static final String TAG_GROUP = "group";
	public static final String TAG_DEFAULT_RULE = "defaultRule";
	public static final String TAG_ALL = "matchAll";

	// MODE VALUES
	public static final String GRANT = "grant";
	public static final String DENY = "deny";

	// PERMISSION VALUES
	public static final String READ = "read";
	public static final String WRITE = "write";
	public static final String READ_WRITE = "readwrite";

	/**
	 * Replaced as a whole by parseAclList rather than changed in place, so a view returned earlier
	 * by getAcls keeps showing the old rules.
	 */
	private List<Rule> acls = new ArrayList<Rule>();
	/**
	 * Distinct attribute names in first-seen order across all rules; addAclAttribute may append
	 * more after parsing.
	 */
	private List<String> aclAttributes = new ArrayList<String>();
	private boolean defaultGranting;
	/**
	 * A name relative to the ACL directory; readXmlFile prepends that directory.
	 */
	private String xmlFile;

	public AclParser(String file_)
	{
		xmlFile = file_;
	}

	/**
	 * The three static helpers accept the same three IDs; any other value, including null, raises
	 * IllegalArgumentException.
	 */
	public static String getFileForId(String aclId)
	{
		if (ID_CHANGE_REQUESTS.equals(aclId))
		{
			return "cr_acl.xml";
		}
		else if (ID_TASKS.equals(aclId))
		{
			return "task_acl.xml";
		}
		else if (ID_OBJECTS.equals(aclId))
		{
			return "object_acl.xml";
		}
		else
		{
			throw new IllegalArgumentException("unknown ACL ID: " + aclId);
		}
	}

	public static AclParser forId(String aclId)
	{
		if (ID_CHANGE_REQUESTS.equals(aclId))
		{
			return CrAclParser.getInstance();
		}
		else if (ID_TASKS.equals(aclId))
		{
			return TaskAclParser.getInstance();
		}
		else if (ID_OBJECTS.equals(aclId))
		{
			return ObjectAclParser.getInstance();
		}
		else
		{
			throw new IllegalArgumentException("unknown ACL ID: " + aclId);
		}
	}

	public static void reInitializeForId(String aclId)
	{
		if (ID_CHANGE_REQUESTS.equals(aclId))
		{
			CrAclParser.getInstance().reInitialize();
		}
		else if (ID_TASKS.equals(aclId))
		{
			TaskAclParser.getInstance().reInitialize();
		}
		else if (ID_OBJECTS.equals(aclId))
		{
			ObjectAclParser.getInstance().reInitialize();
		}
		else
		{
			throw new IllegalArgumentException("unknown ACL ID: " + aclId);
		}
	}

	public abstract String getDisplayName();

	public void initialize()
	{
		Document doc;
		String xmlDocument;
		try
		{
			xmlDocument = readXmlFile();

			// An empty file skips XML parsing entirely, so the rules, attributes and default from
			// an earlier load stay as they were.
			if (xmlDocument.length() == 0)
			{
				// an empty file defines no ACLs
				return;
			}
			doc = XmlMgrBase.loadDocument(xmlDocument);
		}
		catch (IOException ioex)
		{
			log.info("Error occurred while trying to read '" + xmlFile + "'. "
					+ ioex.getMessage());
			return;
		}
		catch (XmlException xe)
		{
			log.info("Invalid XML in file '" + xmlFile + "'. " + xe.getMessage());
			return;
		}

		// The document's first child node is taken as the root holding defaultRule and the rule
		// elements.
		Node docElem = doc.getFirstChild();
		Element defaultRuleElem = XmlMgrBase.getElementByTagName(docElem,
				TAG_DEFAULT_RULE);
		String mode = XmlMgrBase.getElementValue(defaultRuleElem, true);
		// The match ignores case, so GRANT or Grant also give a granting default; any other text,
		// for example "allow", gives a denying default.
		if (mode.equalsIgnoreCase(GRANT))
			defaultGranting = true;
		else
			// some accidental mis-spelling or otherwise untrusted value
			defaultGranting = false;

		NodeList aclList = XmlMgrBase.getChildElementsByTagName(docElem, TAG_ACL);
		if (aclList.getLength() < 0)
		{
			log.info("No ACLS are currently defined.");
			return;
		}
		parseAclList(aclList);
	}

	protected String readXmlFile() throws IOException
	{
		return PTUtility.loadFile(PTUtility.getAclDir() + xmlFile, "UTF-8");
	}

	/**
	 * Builds into temporary lists and assigns the fields only after every rule has been read, so a
	 * partially built list is never visible.
	 */
	private void parseAclList(NodeList rulelist)
	{
		ArrayList<Rule> tmpAcls = new ArrayList<Rule>();
		ArrayList<String> tmpAttis = new ArrayList<String>();
		for (int ii = 0; ii < rulelist.getLength(); ii++)
		{
			Node rule = rulelist.item(ii);

			ArrayList<Attribute> listOfAttributes = new ArrayList<Attribute>();
			// A matchAll element leaves the rule's attribute list empty, and that rule's
			// attributes are neither parsed nor recorded in aclAttributes.
			Element matchAll = XmlMgrBase.getElementByTagName(rule, TAG_ALL);
			if (matchAll == null)
			{
				Element attributesElem = XmlMgrBase.getElementByTagName(rule,
						TAG_ATTRIBUTES);
				if (attributesElem != null)
				{
					listOfAttributes = parseAttributes(XmlMgrBase
							.getChildElementsByTagName(attributesElem, TAG_ATTRIBUTE));

					// Keep track of the acl attribute names.
					for (int kk = 0; kk < listOfAttributes.size(); kk++)
					{
						String attrName = listOfAttributes.get(kk).getName();
						if (!tmpAttis.contains(attrName))
							tmpAttis.add(attrName);
					}

				}

			}

			Element modeElem = XmlMgrBase.getElementByTagName(rule, TAG_MODE);
			// Any mode other than grant, in any case, makes the rule a deny rule.
			boolean isGranting = XmlMgrBase.getElementValue(modeElem, true)
					.equalsIgnoreCase(GRANT);

			Element permissionElem = XmlMgrBase.getElementByTagName(rule, TAG_PERMISSION);
			String permission = XmlMgrBase.getElementValue(permissionElem, true);
			// Case-insensitive; "readwrite" sets both flags, while an unknown value leaves both
			// false, so the rule serves neither read nor write checks.
			boolean isReadable = permission.equalsIgnoreCase(READ)
					|| permission.equalsIgnoreCase(READ_WRITE);
			boolean isWritable = permission.equalsIgnoreCase(WRITE)
					|| permission.equalsIgnoreCase(READ_WRITE);

			Element groupsElem = XmlMgrBase.getElementByTagName(rule, TAG_GROUPS);
			NodeList groups = XmlMgrBase.getChildElementsByTagName(groupsElem, TAG_GROUP);
			ArrayList<String> listOfGroups = parseGroups(groups);
			// Rules keep the order of the document.
			tmpAcls.add(new Rule(listOfAttributes, listOfGroups, isGranting, isReadable, isWritable));
		}
		acls = new ArrayList<Rule>(tmpAcls);
		aclAttributes = new ArrayList<String>(tmpAttis);
	}

	/**
	 * Each attribute element gives one name/value pair, taken from its name and value children.
	 */
	private ArrayList<Attribute> parseAttributes(NodeList attributes)
	{
		ArrayList<Attribute> listOfAttributes = new ArrayList<Attribute>();
		for (int ii = 0; ii < attributes.getLength(); ii++)
		{
			Node item = attributes.item(ii);
			Element nameElem = XmlMgrBase.getElementByTagName(item, TAG_NAME);
			String name = XmlMgrBase.getElementValue(nameElem, true);
			Element valueElem = XmlMgrBase.getElementByTagName(item, TAG_VALUE);
			String value = XmlMgrBase.getElementValue(valueElem, true);
			listOfAttributes.add(new Attribute(name, value));
		}
		return listOfAttributes;
	}

	private ArrayList<String> parseGroups(NodeList groups)
	{
		ArrayList<String> listOfGroups = new ArrayList<String>();
		for (int ii = 0; ii < groups.getLength(); ii++)
		{
			Node n = groups.item(ii);
			listOfGroups.add(XmlMgrBase.getElementValue(n, true));
		}
		return listOfGroups;
	}

	/**
	 * @return Returns an unmodifiable version of the ACLs that have been
	 *         parsed.
	 */
	public List<Rule> getAcls()
	{
		return Collections.unmodifiableList(acls);
	}

	/**
	 * @return Returns an unmodifiable version of the Acl attribute's that have
	 *         been discovered within the xml ACL file for the class of ACL.
	 */
	public List<String> getAclAttributes()
	{
		return Collections.unmodifiableList(aclAttributes);
	}

	/**
	 * Appends in place, so views returned earlier by getAclAttributes show the new name; a name
	 * already present is ignored.
	 */
	public void addAclAttribute(String attName)
	{
		// only add unique items.
		if (! aclAttributes.contains(attName))
			aclAttributes.add(attName);
	}

	public boolean isDefaultGranting()
	{
		return defaultGranting;
	}
}
