package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.lifecycle.icon.RelationshipIcons;
import com.torlavex.cs.lifecycle.icon.UniqueIconPicker;
import com.torlavex.cs.util.PTError;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Reads roles and source attribute definitions from process XML nodes through the lookup helpers
 * of XmlMgrBase.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator{
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	/**
	 * The role name is the value of the first NAME attribute among the children of the given ROLE
	 * node.
	 */
	private String GetRoleName(Node rootArNd){
		return GetAttributeNodeValue(GetFirstAttributeNodeByName(rootArNd.getFirstChild(),"NAME", "ROLE"));
	}
	/**
	 * Get the Roles of the Process in the given XML file. It does not copy the
	 * roles. It only returns the roles.
	 * 
	 * @param rootNd
	 *            - Root node of XML
	 * @param err
	 *            - Error to be sent back to application if Any.
	 * @return Array of All Roles found in the XML file.
	 */
	private Node[] GetRoles(Node rootNd, PTError err) {
		try {
			Node arNd = null;
			int count = 0;
			if (!rootNd.hasChildNodes()) {
				return new Node[0];
			}
			// No WEB_ROLES section yields an empty array rather than null.
			Node sNd = GetFirstObjectNodeByName(rootNd.getFirstChild(),
					"WEB_ROLES", "CR_PROCESS");
			if (sNd == null) {
				return new Node[0];
			}
			Node cNd = GetFirstObjectNodeByName(sNd.getFirstChild(), "ROLE",
					"WEB_ROLES");
			// The first pass only counts ROLE siblings so the array can be sized exactly.
			while (cNd != null) {
				count++;
				cNd = GetNextObjectNodeByName(cNd, "ROLE");
			}
			// Allocate the data
			Node[] roles = new Node[count];
			// Reset so the second pass fills the array from index 0.
			count = 0;
			// This walk repeats the lookup that found sNd, so it visits the same ROLE nodes that
			// were counted.
			cNd = GetFirstObjectNodeByName(GetFirstObjectNodeByName(rootNd
					.getFirstChild(), "WEB_ROLES", "CR_PROCESS")
					.getFirstChild(), "ROLE", "WEB_ROLES");
			while (cNd != null) {
				roles[count] = cNd;
				cNd = GetNextObjectNodeByName(cNd, "ROLE");
				count++;
			}
			return roles;
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			err.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/**
	 * Get the Source Attributes for an Object that is being uploaded
	 * 
	 * @param rootNd
	 *            - Root node of XML
	 * @param schemaVersion
	 * @param err
	 *            - Error to be sent back to application if Any.
	 * @return Array of All Source Attributes found in the XML file.
	 */
	private JSONArray getAttributeDefinitions(Node rootNd, String schemaVersion, PTError err) {
		// A null root yields an empty array without setting err and without adding any default
		// rows.
		JSONArray array = new JSONArray();
		if(rootNd == null){
			return array;
		}
		UniqueIconPicker iconPicker = new UniqueIconPicker(RelationshipIcons.getNames());
		Node arNd = null;
		Node cNd = null;
		boolean addedNone = false;
		boolean addedModify_time = false;
		boolean addedModify_user = false;
		boolean addedHasAssociatedTask = false;
		boolean addedAssociatedCv = false;
		boolean addedHasAssociatedCv = false;
		// A root without children sets err and returns before any default rows are added.
		if (!rootNd.hasChildNodes()) {
			log.info("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
			err.setGeneralError("SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid");
			return array;
		}
		cNd = GetFirstObjectNodeByName(rootNd.getFirstChild(), "ATTRIBUTE",
				"SOURCE_ATTRIBUTES");
		int count = 0;
		
		// Each ATTRIBUTE becomes a 19-entry row whose order matches buildAttributeDefinition, so
		// slot positions must be changed in both places together.
		while (cNd != null) {
			JSONArray temp = new JSONArray();
			// An invalid attribute stops parsing: rows read so far are returned and none of the
			// default rows below are appended.
			if (!cNd.hasChildNodes()) {
				log.info("ATTRIBUTE is Invalid");
				err.setGeneralError("ATTRIBUTE is Invalid");
				return array;
			}
			// Name
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "NAME",
					"ATTRIBUTE");
			if (arNd == null) {
				log.info("ATTRIBUTE:NAME is Invalid");
				err.setGeneralError("ATTRIBUTE:NAME is Invalid");
				return array;
			}
			String name = GetAttributeNodeValue(arNd);
			final String attrName = name;
			temp.add(name);
			// Names are matched case-sensitively, so "None" or "MODIFY_TIME" still lets the
			// default row be added as well.
			if (name.compareTo("NONE") == 0)
				addedNone = true;
			if (name.compareTo("modify_time") == 0)
				addedModify_time = true;
			if (name.compareTo("modify_user") == 0)
				addedModify_user = true;
			if (name.compareTo("associated_cv") == 0)
				addedAssociatedCv = true;
			if (name.compareTo("has_associated_cv") == 0)
				addedHasAssociatedCv = true;
			if (name.compareTo("has_associated_task") == 0)
				addedHasAssociatedTask = true;
			// Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "TYPE",
					"ATTRIBUTE");
			if (arNd == null) {
				log.info("ATTRIBUTE:TYPE is Invalid");
				err.setGeneralError("ATTRIBUTE:TYPE is Invalid");
				return array;
			} else {
				name = GetAttributeNodeValue(arNd);
				temp.add(name);
			}
			// Web Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "WEB_TYPE",
					"ATTRIBUTE");
			// A missing WEB_TYPE is stored as null, unlike the other optional strings, which
			// become "".
			name = arNd == null ? null : GetAttributeNodeValue(arNd);
			final String webTypeName = name;
			temp.add(webTypeName);
			// Alias
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ALIAS",
					"ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Query Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"QUERY_ATTRIBUTE", "ATTRIBUTE");
			// QUERY_ATTRIBUTE is true only for "true" ignoring case; absent or any other value
			// gives false.
			boolean qryFlg = false;
			if (arNd == null) {
				qryFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				qryFlg = true;
			}
			temp.add(qryFlg);
			// Dependent Keys
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"DEPENDENT_ATTRS", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Report Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"REPORT_ATTRIBUTE", "ATTRIBUTE");
			// REPORT_ATTRIBUTE defaults to true when absent; any value other than "true" (ignoring
			// case) gives false.
			boolean repFlg = true;
			if (arNd == null) {
				repFlg = true;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				repFlg = true;
			} else {
				repFlg = false;
			}
			temp.add(repFlg);
			// Enum Values
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"LISTBOX_VALUES", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Enum Labels
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"LISTBOX_LABELS", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Post Trigers
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_TRIGGER", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Post trigers On Modify
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
			// POST_MODIFY_ONLY_TRIGGER also defaults to true when absent and is false for any
			// other value.
			boolean pmFlg = true;
			if (arNd == null) {
				pmFlg = true;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				pmFlg = true;
			} else {
				pmFlg = false;
			}
			temp.add(pmFlg);
			// User Preference Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"USER_PREF_ATTRIBUTE", "ATTRIBUTE");
			// USER_PREF_ATTRIBUTE follows the same rule: true only for "true" ignoring case.
			boolean prefFlg = false;
			if (arNd == null) {
				prefFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				prefFlg = true;
			} else {
				prefFlg = false;
			}
			temp.add(prefFlg);
			// Description
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"DESCRIPTION", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Trigger Attribute
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"TRIGGER_ATTRIBUTE", "ATTRIBUTE");
			boolean trigFlg = false;
			if (arNd == null) {
				trigFlg = false;
			} else if (GetAttributeNodeValue(arNd).compareToIgnoreCase("true") == 0) {
				trigFlg = true;
			} else {
				trigFlg = false;
			}
			temp.add(trigFlg);
			// Post Relation Trigger Type
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(),
					"POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			// Icon
			name = "";
			// Only CCM_RELATION attributes other than NONE carry an icon; every other row gets "".
			// A missing ICON takes the next one from the picker.
			if ("CCM_RELATION".equals(webTypeName) && !("NONE".equals(attrName))) {
				arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ICON", "ATTRIBUTE");
				if (arNd == null)
					name = iconPicker.nextIcon(attrName);
				else
					name = GetAttributeNodeValue(arNd);
			}
			temp.add(name);
			//Enabled In Browse Query
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "ENABLED_IN_BROWSE_QUERIES","ATTRIBUTE");
			// Absent means true; Boolean.valueOf gives false for any text other than "true"
			// ignoring case.
			boolean retObject = arNd == null ? true : Boolean.valueOf(GetAttributeNodeValue(arNd));
			temp.add(retObject);
			//pre trigger
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "PRE_TRIGGER", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			//pre relation trigger
			arNd = GetFirstAttributeNodeByName(cNd.getFirstChild(), "PRE_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
			name = arNd == null ? "" : GetAttributeNodeValue(arNd);
			temp.add(name);
			
			cNd = GetNextObjectNodeByName(cNd, "ATTRIBUTE");
			count++;
			array.add(temp);
		}
		
		// Defaults are appended only for names the XML did not define, after all parsed rows.
		if (!addedNone) {
			JSONArray temp = buildAttributeDefinition("NONE", "child","CCM_RELATION", "Copy", false,"", false,"", "","", true,false, "",false,"", "",false, "", "");
			array.add(temp);
		}
		if (!addedModify_time) {
			JSONArray temp = buildAttributeDefinition("modify_time", "time","CCM_DATE", "Last Modified Time", true,"",true, "", "","",true, false,"The time when the object was last modified.", false, "","", false, "", "");
			array.add(temp);
		}
		if (!addedModify_user) {
			JSONArray temp = buildAttributeDefinition("modify_user", "string","CCM_READONLY", "Last Modified User", true,"",true, "", "","",true, false,"The user who last modified the object.", false, "","", false, "", "");
			array.add(temp);
		}
		
		if ("5.3.1".equals(schemaVersion)) {
			// The 5.3.1 schema gets none of the relationship defaults below.
			return array;
		}
		
		// These defaults use the same picker as the loop, so their icons are requested after any
		// picked for parsed relations.
		if (!addedAssociatedCv) {
			JSONArray temp = buildAttributeDefinition("associated_cv", "child","CCM_RELATION", "Associated Objects", false,"",false,"", "","",true, false,"Relationship that displays the associated objects of the task.", false, "",iconPicker.nextIcon("associated_cv"),true, "", "");
			array.add(temp);
		}
		if (!addedHasAssociatedCv) {
			JSONArray temp = buildAttributeDefinition("has_associated_cv", "child","CCM_RELATION", "Tasks for Object", false,"",false, "", "","",true, false,"Relationship that displays the associated tasks of the object.", false, "",iconPicker.nextIcon("has_associated_cv"),true, "", "");
			array.add(temp);
		}
		if (!addedHasAssociatedTask) {
			JSONArray temp = buildAttributeDefinition("has_associated_task", "child","CCM_RELATION", "Associated CRs", false,"",false, "", "","",true, false,"Relationship that displays the associated CRs of a task.", false, "",iconPicker.nextIcon("has_associated_task"),true, "", "");
			array.add(temp);
		}
	
		return array;
	}
	
	/**
	 * Builds a row in the same slot order as the rows parsed in getAttributeDefinitions; the
	 * trailing comments give each parameter's index.
	 */
	private static JSONArray buildAttributeDefinition(
			String name, String type, 					//array[0-1]
			String webType, String alias, boolean queryAttr, //array[2-4] 
			String dependentKeys, boolean reportAttr, 	//array[5-6]
			String listBoxAttrs, String lableAttrs,  			//array[7-8]
			String postTriggerName, boolean postTriggerOnModify, //array[9-10]
			boolean userPreferenceAttr, 				//array[11]
			String description, 						//array[12]
			boolean isTriggerAttr, 						//array[13]
			String postRelationTrigger, 				//array[14]
			String icon, 								//array[15] 	
			boolean enabledInBrowseQueries, 			//array[16]
			String preTriggerName,						//array[17]
			String preRelationTrigger					//array[18]  
			){
		JSONArray array = new JSONArray();
		array.add(name); //0
		array.add(type);
		array.add(webType);
		array.add(alias);
		array.add(queryAttr); //4
		array.add(dependentKeys);
		array.add(reportAttr);
		array.add(listBoxAttrs);
		array.add(lableAttrs); 
		array.add(postTriggerName); //9
		array.add(postTriggerOnModify);
		array.add(userPreferenceAttr);
		array.add(description);
		array.add(isTriggerAttr);
		array.add(postRelationTrigger);
		array.add(icon);
		array.add(enabledInBrowseQueries);
		array.add(preTriggerName);
		array.add(preRelationTrigger);
		return array;
		
		
	}

}
