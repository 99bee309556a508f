package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Builds JavaScript assignment text for the CR_PROCESS_DATA.CR_PROCESS[3] security tables from XML
 * nodes. Each Get...SecurityData method returns that text, or null after putting a message in the
 * PTError.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {

	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	// SECURITY DATA
	private String GetRoleSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		// Emits one JS array per ROLE_SECURITY entry, with slot [0] holding the NAME and slot [1]
		// the serialized attribute list. Returns null with the error set as soon as one entry
		// lacks children or a NAME, so the partial text is dropped.
		try {

		String failMsg = null;
		Node roleSecurityNode, securityNode, tempNode;
		String roleName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		// The path puts branchType before updateLevel, unlike the parameter order. With roleType
		// 1, updateLevel 2, branchType 3 and processId 4, this header reads
		// CR_PROCESS_DATA.CR_PROCESS[3][1][3][2][4] = new Array(); and every entry line below must
		// keep the same order.
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //ROLE_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		// An empty root still yields the header line, so callers get an empty JS array rather than
		// null.
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		roleSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ROLE_SECURITY", scope);
		while (roleSecurityNode != null) {
			if (roleSecurityNode.hasChildNodes() == false) {
				failMsg = "ROLE_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = roleSecurityNode.getFirstChild();
			// NAME is read from the entry's first child, while the attribute list below is
			// gathered from the entry node itself.
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "ROLE_SECURITY");
			if (tempNode == null) {
				failMsg = "ROLE_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			// index counts only entries that were written. An invalid entry returns early, so the
			// emitted indices run 0, 1, 2 without gaps.
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //ROLE_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			roleName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			JSONArray list = GetSecurityAttributeData(false,roleSecurityNode, "ROLE_SECURITY");
			sbf.append(" // Role security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			// serialize writes the list as a JSON array literal, which is also a JS array literal,
			// for example [["A"],["B"]] for two attributes.
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			index++;
			roleSecurityNode = GetNextObjectNodeByName(roleSecurityNode, "ROLE_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			// Any exception thrown while walking the nodes, including from the lookup helpers, is
			// reported under this one generic message.
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}
	}
	
	/**
	 * Same layout as the role variant, over USER_SECURITY entries: [0] is NAME and [1] is the
	 * attribute list.
	 */
	private String GetUserSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		try {
		String failMsg = null;
		Node userSecurityNode, securityNode, tempNode;
		String userName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //USER_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		userSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "USER_SECURITY", scope);
		while (userSecurityNode != null) {
			if (userSecurityNode.hasChildNodes() == false) {
				failMsg = "USER_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = userSecurityNode.getFirstChild();
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "USER_SECURITY");
			if (tempNode == null) {
				failMsg = "USER_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //USER_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			userName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(userName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			JSONArray list = GetSecurityAttributeData(false,userSecurityNode, "USER_SECURITY");
			sbf.append(" // User security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			index++;
			userSecurityNode = GetNextObjectNodeByName(userSecurityNode, "USER_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}

	}
	
	/**
	 * Same as the role variant, plus a slot [2] holding the ROLE of each ATTR_SECURITY entry.
	 */
	private String GetAttrSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		try {
		String failMsg = null;
		Node attrSecurityNode, securityNode, tempNode;
		String attrName;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //ATTR_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		attrSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTR_SECURITY", scope);
		while (attrSecurityNode != null) {
			if (attrSecurityNode.hasChildNodes() == false) {
				failMsg = "ATTR_SECURITY is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}

			securityNode = attrSecurityNode.getFirstChild();
			tempNode = GetFirstAttributeNodeByName(securityNode, "NAME", "ATTR_SECURITY");
			if (tempNode == null) {
				failMsg = "ATTR_SECURITY:NAME is Invalid";
				log.info(failMsg);
				error.setGeneralError(failMsg);
				return null;
			}
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //ATTR_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// NAME
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			attrName = GetAttributeNodeValue(tempNode);
			sbf.append(StringUtils.valueToJSString(attrName));						
			sbf.append("; //NAME");
			sbf.append(PTUtility.Line_Separator);
			
			JSONArray list = GetSecurityAttributeData(false, attrSecurityNode, "ATTR_SECURITY");
			sbf.append(" // Attribute security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			// ATTRIBUTE ENTRIES
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);

			// ROLE
			String roleName;
			// ROLE is optional here. A missing node is passed on as null instead of failing the
			// entry.
			Node roleNode = GetFirstAttributeNodeByName(securityNode, "ROLE", "ATTR_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[2]");
			sbf.append(" = ");
			roleName = roleNode == null? null : GetAttributeNodeValue(roleNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //ROLE");
			sbf.append(PTUtility.Line_Separator);
			
			index++;
			attrSecurityNode = GetNextObjectNodeByName(attrSecurityNode, "ATTR_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}

	}
	
	/**
	 * The slot layout differs from the other three: [0] is the attribute list with name/value
	 * pairs, [1] is ROLE and [2] is EQUALITY. Entries are not checked for children or a NAME, so
	 * null comes back only through the catch.
	 */
	private String GetBranchSecurityData(int roleType, int updateLevel,
			int branchType, int processId, Node rootNode, String scope, PTError error) {

		try {
		Node branchSecurityNode, roleNode, equalityNode;
		
		StringBuilder sbf = new StringBuilder(128);
		sbf.append("CR_PROCESS_DATA");
		sbf.append(".");
		sbf.append("CR_PROCESS");
		sbf.append("[3]");
		sbf.append("[" + roleType + "]");
		sbf.append("[" + branchType + "]");
		sbf.append("[" + updateLevel + "]");
		sbf.append("[" + processId + "]");
		sbf.append(" = new Array(); //BRANCH_SECURITY ENTRIES");
		sbf.append(PTUtility.Line_Separator);
		
		if (rootNode.hasChildNodes() == false)
			return sbf.toString();

		int index = 0;
		branchSecurityNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "BRANCH_SECURITY", scope);
		while (branchSecurityNode != null) {
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append(" = new Array(); //BRANCH_SECURITY");
			sbf.append(PTUtility.Line_Separator);

			// ATTRIBUTE ENTRIES
			JSONArray list = GetSecurityAttributeData(true, branchSecurityNode, "BRANCH_SECURITY");
			sbf.append(" // Branch security attribute entries");
			sbf.append(PTUtility.Line_Separator);
			
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[0]");
			sbf.append(" = ");
			sbf.append(list.serialize());
			sbf.append(";");
			sbf.append(PTUtility.Line_Separator);
			
			// ROLE
			String roleName;
			roleNode = GetFirstAttributeNodeByName(branchSecurityNode.getFirstChild(), "ROLE", "BRANCH_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[1]");
			sbf.append(" = ");
			roleName = roleNode == null? null : GetAttributeNodeValue(roleNode);
			sbf.append(StringUtils.valueToJSString(roleName));						
			sbf.append("; //ROLE");
			sbf.append(PTUtility.Line_Separator);
			
			// EQUALITY
			String equality;
			equalityNode = GetFirstAttributeNodeByName(branchSecurityNode.getFirstChild(), "EQUALITY", "BRANCH_SECURITY");
			sbf.append("CR_PROCESS_DATA");
			sbf.append(".");
			sbf.append("CR_PROCESS");
			sbf.append("[3]");
			sbf.append("[" + roleType + "]");
			sbf.append("[" + branchType + "]");
			sbf.append("[" + updateLevel + "]");
			sbf.append("[" + processId + "]");
			sbf.append("[" + index + "]");
			sbf.append("[2]");
			sbf.append(" = ");
			equality = GetAttributeNodeValue(equalityNode);
			sbf.append(StringUtils.valueToJSString(equality));						
			sbf.append("; //EQUALITY");
			sbf.append(PTUtility.Line_Separator);
			
			index++;
			branchSecurityNode = GetNextObjectNodeByName(branchSecurityNode, "BRANCH_SECURITY");
		}
		
		return sbf.toString();
		
		} catch (Exception e) {
			String failMsg = "XML File cannot be Parsed";
			log.info(failMsg);
			error.setGeneralError(failMsg);
			return null;
		}
	}

	// Each entry is [name], or [name, value] for branch security.
	private JSONArray GetSecurityAttributeData(boolean isBranch, Node rootNode, String scope) {

		Node attributeNode;

		// Invalid attribute entries are skipped with a warning rather than failing the caller. The
		// list can therefore be shorter than the number of ATTRIBUTE nodes, down to empty.
		JSONArray list = new JSONArray();

		if (rootNode.hasChildNodes() == false) {
			return list;
		}
		
		int index = 0;
		if (isBranch)
			attributeNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTRIBUTE", scope);
		else
			attributeNode = GetFirstObjectNodeByName(rootNode.getFirstChild(), "ATTRIBUTE", scope);

		while (attributeNode != null) {
			if (attributeNode.hasChildNodes() == false) {
				log.warn("Attribute entry is invalid");
				// Each skip must move to the next ATTRIBUTE node before continue, or the loop
				// would revisit the same node forever.
				attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
				index++;
				continue;
			}
			
			String name = getChildElementValue(attributeNode, "NAME");
			// An empty NAME is rejected just like a missing one.
			if (name == null || name.equals("")) {
				log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
				attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
				index++;
				continue;
			}
			JSONArray item = new JSONArray();
			item.add(name);
			
			if (isBranch) {
				String value = getChildElementValue(attributeNode, "VALUE");
				// Only a missing VALUE drops the entry; an empty string is kept.
				if (value == null) {
					log.warn("Attribute entry ATTRIBUTE/NAME is invalid");
					attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
					index++;
					continue;
				}
				item.add(value);
				list.add(item);
			} else
				list.add(item);

			attributeNode = GetNextObjectNodeByName(attributeNode, "ATTRIBUTE");
			index++;
		}

		return list;
	}

}
