/*
 * Translates between FormData attribute sets and AccentEnvelope name/value objects, and builds the
 * FormData attribute lists that later envelope reads fill in. Writers emit a begin-object tag
 * line, one setName/setValue/writeLine step per attribute and an end-object tag line; readers loop
 * parseObjects() over objects and getData() over each object's entries. Several builders finish
 * with forceInGroupSecurityAttributes, which adds the object ACL attributes only when the system's
 * object ACL security setting is on. Most methods log failures and report them through a false,
 * null or empty return, while AttributeTemplateShow rethrows them as CcmApiException.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ObjectProcessSecurity {

	static final Logger log = Logger.getLogger(ObjectProcessSecurity.class);

	/**
	 * Writes every entry of attrValues as one envelope object; an empty table writes nothing and
	 * still returns true. Keys and values must be Strings, otherwise the cast throws, the error is
	 * logged and false is returned.
	 */
	public boolean SetData(AccentEnvelope objEnv, Hashtable attrValues) {
		try {
			Enumeration e = attrValues.keys();
			if (e.hasMoreElements()) {
				objEnv.writeBObjectTagLine();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					objEnv.setName(key);
					objEnv.setValue((String) attrValues.get(key));
					objEnv.writeLine();
				}
				objEnv.writeEObjectTagLine();
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

		return true;
	}

	/**
	 * Writes a single object whose only entry is named user; returns false if the envelope throws.
	 */
	public boolean SetData(AccentEnvelope objEnv, String user_name) {
		try {
			objEnv.writeBObjectTagLine();
			objEnv.setName("user");
			objEnv.setValue(user_name);
			objEnv.writeLine();
			objEnv.writeEObjectTagLine();
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

		return true;
	}

	/**
	 * Converts a FormData object to an AccentEnvelope object.  
	 *   
	 * @param attrs, the set of form data.
	 * @return	AccentEnvelope object.  Will be empty if no attrs passed in.
	 */
	public AccentEnvelope convertFormDataToAccentEnvelope(FormData attrs) {
		AccentEnvelope objEnv = new AccentEnvelope();
		// Collections.list drains the enumeration into a list so emptiness can be tested before
		// any tag line is written, which leaves an empty envelope for an empty FormData.
		List keysList = Collections.list(attrs.enumKeys());
		if (keysList.isEmpty()) {
			return objEnv;
		}
		// set b_object tag line.
		objEnv.writeBObjectTagLine();
		// loop over keys putting them into the AccentEnvelope object.
		for (String key : (List<String>) keysList) {
			// set attr name.
			objEnv.setName(key);
			// get FormAttribute object from FormData object matching key.
			FormAttribute attr = attrs.getAttribute(key);
			// set value for current attribute from the FormData object.
			objEnv.setValue(attr.getAccentJavaFormattedValue());
			// write the next line with the name/value to the AccentEnvelope object.
			objEnv.writeLine();
		}
		// writeEObjectTagLine
		objEnv.writeEObjectTagLine();

		return objEnv;
	}

	public FormData ParseObjects(Hashtable objectList, Hashtable params, PTError Error) {

		// ro becomes true only when SUB_IS_MODIFIABLE is present and equals "false" in any case;
		// it marks every attribute added below as read-only.
		boolean ro = false;

		if (params.get("SUB_IS_MODIFIABLE") == null)
			ro = false;
		else
			ro = ((String)params.get("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false");



		Enumeration e = objectList.keys();

		FormData rval = new FormData();

		// modify_time and cvid go first, and only when objectList has keys; cvid takes its value
		// from params when one is supplied. With an empty objectList only the forced-in ACL
		// attributes are returned.
		if (e.hasMoreElements()) {
			try {
				FormAttribute attr = new FormAttribute("modify_time",false);
				attr.setReadOnly(ro);
				rval.addAttribute(attr);

				if (params.get("cvid") != null) {
					attr = new FormAttribute("cvid", (String) params.get("cvid"),false);
					attr.setReadOnly(ro);
					rval.addAttribute(attr);
				} else {
					attr = new FormAttribute("cvid", false);
					attr.setReadOnly(ro);
					rval.addAttribute(attr);
				}
			} catch (Exception ex) {
				Error.setGeneralError("Attribute Name not Defined: cvid or modify_time or cvid");
				return null;
			}
		}

		// The enumeration has not been advanced yet, so this loop sees every key; control keys and
		// the already added cvid and modify_time are skipped so each name is added once.
		while (e.hasMoreElements()) {
			String keyName = (String) e.nextElement();
			if (keyName.compareTo("ALL_STRINGS") == 0)
				continue;
			if (keyName.compareTo("CCM_ONLOAD_DATA") == 0) 
				continue;				
			if (keyName.compareTo("SHOW_SECURITY") == 0)
				continue;
			if (keyName.compareTo("SUBMIT_SECURITY") == 0) 
				continue;				
			if (keyName.compareTo("COPY_SECURITY") == 0)
				continue;
			if (keyName.compareTo("TRANSITION_SECURITY") == 0) 
				continue;				
			if (keyName.compareTo("cvid") == 0)
				continue;
			if (keyName.compareTo("modify_time") == 0)
				continue;

			FormAttribute attr = new FormAttribute(keyName,false);
			attr.setReadOnly(ro);
			rval.addAttribute(attr);
		}

		forceInGroupSecurityAttributes(rval);

		return rval;

	}

	/**
	 * Only the first envelope object is read, because parseObjects is called once; a repeated name
	 * keeps its last value. Returns null when there is no object or reading fails.
	 */
	public Hashtable GetUserConfigData(AccentEnvelope objEnv) {
		Hashtable attrValues = new Hashtable();
		try {
			if (objEnv.parseObjects()) {
				while (objEnv.getData()) {
					attrValues.put(objEnv.getName(), objEnv.getValue());
				}
				return attrValues;
			}
		} catch (Exception e) {
			log.error(e);
		}

		log.info("Error in attribute data");
		return null;
	}

	/**
	 * Scans objects in order and returns the value of the first entry named cvid, or null when
	 * none is found or reading fails.
	 */
	public String GetCvid(AccentEnvelope objEnv) {
		try {
			while (objEnv.parseObjects()) {
				while (objEnv.getData()) {
					if (objEnv.getName().equals("cvid")) {
						return objEnv.getValue();
					}
				}
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return null;
		}

		return null;
	}

	public boolean GetObjects(AccentEnvelope objEnv, FormData rowData, int cols) {

        // Taken before rowData.reuse(), these names are used to flag the matching attributes in
        // each rebuilt row.
        Set forcedInAttrNames = rowData.getForcedInAttributeNames();

		rowData.reuse();

		FormAttribute attr;
		FormItem item;
		// cvid is not reset per object, so an object without a cvid entry is added under the
		// previous object's cvid, or under the empty string for the first object.
		String cvid = "";

		try {
			// Each envelope object becomes one FormItem keyed by its cvid; a read error returns
			// false, possibly after some rows were already added.
			while (objEnv.parseObjects()) {
				item = new FormItem();
				while (objEnv.getData()) {

					if (objEnv.getName().compareTo("cvid") == 0)
						cvid = objEnv.getValue();

					if (objEnv.getReadOnlySet()) {
						attr = new FormAttribute(objEnv.getName(), objEnv
										.getValue(cols), false, true, false);
					} else
						attr = new FormAttribute(objEnv.getName(), objEnv.getValue(cols), false);

					if (forcedInAttrNames.contains(objEnv.getName())) {
						 attr.setIsForcedInAttribute(true);
					}

					item.addAttribute(attr);
				}
				rowData.addItem(cvid, item);
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}
		return true;
	}

	/**
	 * Adds one attribute per name, skipping only CCM_PT_SYSTEM.
	 */
	public FormData ParseObjects(Enumeration attrNames) {
		FormData rval = new FormData();

		while (attrNames.hasMoreElements()) {
			String keyName = (String) attrNames.nextElement();

			if (keyName.equals("CCM_PT_SYSTEM"))
				continue;
			rval.addAttribute(new FormAttribute(keyName, false));
		}

		return rval;
	}

	/**
	 * The relation type picks the key attributes: types whose names end in PROBLEM get
	 * problem_number and cvid, those ending in TASK get task_number and cvid, those ending in
	 * OBJECT get cvid alone. An empty attributes table returns an empty FormData without checking
	 * the type, and an unknown type returns null with a general error.
	 */
	public FormData ParseObjects(int relationType, Hashtable attributes,
			PTError errors) {
		FormData rval = new FormData();

		Enumeration e = attributes.keys();

		if (e.hasMoreElements()) {
			try {
				switch (relationType) {
				case PTUtility.id_PROBLEM_PROBLEM:
				case PTUtility.id_TASK_PROBLEM:
				case PTUtility.id_OBJECT_PROBLEM:
					rval.addAttribute(new FormAttribute("problem_number",false));
					rval.addAttribute(new FormAttribute("cvid",false));
					break;
				case PTUtility.id_PROBLEM_TASK:
				case PTUtility.id_TASK_TASK:
				case PTUtility.id_OBJECT_TASK:
					rval.addAttribute(new FormAttribute("task_number",false));
					rval.addAttribute(new FormAttribute("cvid",false));
					break;
				case PTUtility.id_PROBLEM_OBJECT:
				case PTUtility.id_TASK_OBJECT:
				case PTUtility.id_OBJECT_OBJECT:
					rval.addAttribute(new FormAttribute("cvid",false));
					break;
				default:
					log.info("PTDBListBox: Invalid Relation Type");
					errors.appendMessage("Invalid Relation Type");
					errors.setGeneralError();
					return null;
				}
			} catch (Exception ex) {
				errors
						.appendMessage("Invalid Attribute Name: cvid, task_number, or problem_number");
				errors.setGeneralError();
				return null;
			}
		} else {
			return rval;
		}

		while (e.hasMoreElements()) {
			String keyName = (String) e.nextElement();

			// For REPORT_LINK_SHOW the configured value, not the key, names the attribute that is
			// added.
			if (keyName.compareTo("REPORT_LINK_SHOW") == 0)
			{
				FormAttribute new_attr = new FormAttribute((String) attributes.get(keyName),false);
				rval.addAttribute(new_attr);
				continue;
			}
			// These configuration keys are dropped; every other key becomes an attribute.
			if (keyName.equals("CCM_PROBLEM_PROBLEM"))
				continue;
			if (keyName.equals("CCM_PROBLEM_TASK"))
				continue;
			if (keyName.equals("CCM_PROBLEM_OBJECT"))
				continue;
			if (keyName.equals("CCM_TASK_PROBLEM"))
				continue;
			if (keyName.equals("CCM_TASK_TASK"))
				continue;
			if (keyName.equals("CCM_TASK_OBJECT"))
				continue;
			if (keyName.equals("CCM_OBJECT_PROBLEM"))
				continue;
			if (keyName.equals("CCM_OBJECT_TASK"))
				continue;
			if (keyName.equals("CCM_OBJECT_OBJECT"))
				continue;
			if (keyName.equals("ATTR_DELIMITER"))
				continue;
			if (keyName.equals("OBJECT_DELIMITER"))
				continue;
			if (keyName.equals("WINDOW_OPTIONS"))
				continue;
			if (keyName.equals("REPORT_DATE_FORMAT"))
				continue;
			if (keyName.equals("REPORT_IMAGE_PROMPT"))
				continue;
			if (keyName.equals("REPORT_TARGET_FRAME"))
				continue;
			if (keyName.equals("REPORT_ALLOW_MODIFY"))
				continue;
			if (keyName.equals("REPORT_VIEW_ATTACHMENT"))
				continue;
			if (keyName.equals("REPORT_MODIFY_POPUP"))
				continue;
			if (keyName.equals("TRUNCATE"))
				continue;

			rval.addAttribute(new FormAttribute(keyName,false));
		}

		return rval;
	}

	/**
	 * Merges envelope data into attr: a known name gets its value replaced, is marked not
	 * submitted and becomes read-only when the envelope flags it, and a read-only state set
	 * earlier is never cleared here; unknown names are added as new attributes. A read error
	 * returns false with the merge partly applied.
	 */
	public boolean GetData(AccentEnvelope objEnv, FormData attr, int CCMDataNumCVIDs) {

		try {
			while (objEnv.parseObjects()) {
				while (objEnv.getData()) {
					if (attr.hasAttribute(objEnv.getName())) {
						FormAttribute a = attr.getAttribute(objEnv.getName());
						if (objEnv.getReadOnlySet())
							a.setReadOnly();
						a.setIsSubmit(false);

						a.setValue(objEnv.getValue(CCMDataNumCVIDs));
					} else {
						if (objEnv.getReadOnlySet())
							attr.addAttribute(new FormAttribute(objEnv
											.getName(), objEnv
											.getValue(CCMDataNumCVIDs), false, true, false));
						else
							attr.addAttribute(new FormAttribute(objEnv
											.getName(), objEnv
											.getValue(CCMDataNumCVIDs),false));
					}
				}
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

		return true;
	}

	/**
	 * Puts the entries of all envelope objects into one new FormData; returns null on a read
	 * error.
	 */
	public FormData GetData(AccentEnvelope objEnv) {
		FormData attrs = null;
		try {
			attrs = new FormData();

			while (objEnv.parseObjects()) {
				while (objEnv.getData()) {
					if (objEnv.getReadOnlySet())
						attrs.addAttribute(new FormAttribute(objEnv.getName(),
									objEnv.getValue(), false,true, false));
					else
						attrs.addAttribute(new FormAttribute(objEnv.getName(), objEnv.getValue(), false));
				}
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return null;
		}

		return attrs;
	}

	/**
	 * Get object attributes.
	 * 
	 * @param serverAttributes - "|" separated attribute names
	 * @param cvid - cvid of object for security instances
	 */
	public FormData getObjectAttributes(String serverAttributes, String cvid) {
		FormData objectAttributes = new FormData();

		try {
			// For "status|owner" the result holds status, owner, then cvid and modify_time, then
			// any forced-in ACL attributes; pseudo attributes named in the list are skipped.
			Vector attributeNames = PTUtility.parseValues(serverAttributes, "|");
			
			int size = attributeNames.size();
			
			for (int i=0;i<size;i++)
			{
				String attrName = (String) attributeNames.elementAt(i);
				if (PTUtility.isPseudoAttribute(attrName)) continue;
				objectAttributes.addAttribute(new FormAttribute(attrName,false));
			}
			
			FormAttribute attribute = null;

			// add cvid attribute
			attribute = new FormAttribute("cvid",false);
			// cvid and modify_time are added read-only after the listed names, and only cvid gets
			// a value.
			attribute.setReadOnly();
			attribute.setValue( cvid );
			objectAttributes.addAttribute(attribute);

			// add modify_time attribute
			attribute = new FormAttribute("modify_time",false);
			attribute.setReadOnly();
			objectAttributes.addAttribute(attribute);
			
			forceInGroupSecurityAttributes(objectAttributes);
			
		} catch (Exception e) {
			log.info("ObjectProcessSecurity: getObjectAttributes: Failed to get object security.");
			log.error(e);

			return null;
		}

		return objectAttributes;
	}

	/**
	 * Lists the template's attribute names only when its load action is query_form; a null name
	 * yields an empty FormData, and so does any failure, rather than null.
	 */
	public FormData GetTemplateData(String template_name) {
		FormData attrs = null;

		try {
			attrs = new FormData();

			if (template_name != null) {
				ConfigEntry ce = PTUtility.getSystemData().GetTemplateEntry(
						template_name);
				if (ce.GetLoadAction().equals("query_form")) {
					int numAttrs = ce.SizeAttrs();
					for (int i = 0; i < numAttrs; i++) {
						String name = ce.GetAttrbyIndex(i).getName();
						attrs.addAttribute(new FormAttribute(name,false));
					}
				}
			}
		} catch (Exception e) {
			log.info("Error in template data");
			log.error(e);
			return new FormData();
		}

		return attrs;
	}

	/**
	 * Get object attributes for showing an attribute template.
	 * 
	 * @param attrs - holds the cvid of the object
	 * @param attribute_name
	 */
	public FormData AttributeTemplateShow(Hashtable attrs,String attribute_name) throws CcmApiException
	{
		try
		{
			// Builds cvid, valued from attrs, then the named attribute, then any forced-in ACL
			// attributes.
			FormData newAttrs = new FormData();

			FormAttribute new_attr = null;

			// get cvid
			new_attr = new FormAttribute("cvid",(String)attrs.get("cvid"),false);
			newAttrs.addAttribute(new_attr);

			// get attribute
			new_attr = new FormAttribute(attribute_name,false);
			newAttrs.addAttribute(new_attr);
			
			forceInGroupSecurityAttributes(newAttrs);

			return newAttrs;
		}
		catch (Exception e)
		{
			log.error(e);

			throw new CcmApiException("Failed to get attribute data.");
		}
	}

	public FormData GetAttachmentSizeData(String cvid) {
		FormData attrs = null;

		try {
			attrs = new FormData();

			// cvid carries the given value; attachment_size is added without one.
			attrs.addAttribute(new FormAttribute("cvid",cvid,false));
			attrs.addAttribute(new FormAttribute("attachment_size",false));

		} catch (Exception e) {
			log.info("Error in template data");
			log.error(e);
			return new FormData();
		}

		return attrs;
	}

	/**
	 * Get cvid and ACL based attribute names as a FormData object.
	 * 
	 * @return the formal data object containing the attribute names.
	 */
	public FormData getGroupSecurityAttributes() {
		FormData groupSecurityAttributes = new FormData();
		groupSecurityAttributes.addAttribute(new FormAttribute("cvid",false));
		// With object ACL security off the result holds cvid alone.
		forceInGroupSecurityAttributes(groupSecurityAttributes);
		return groupSecurityAttributes;
	}

	/**
	 * Force in the group security object ACL related attributes in the specified object attributes.
	 * 
	 * @param objectAttributes The object attributes
	 */
	public static void forceInGroupSecurityAttributes(FormData objectAttributes) {
		// Does nothing unless the object ACL security setting is on.
		if (!PTUtility.getSystemData().getObjectAclSecuritySetting())
			return;
		
		ArrayList aclAttributes =new ArrayList(ObjectAclParser.getInstance().getAclAttributes());
		
		for( int i = 0; i < aclAttributes.size(); i++ )
		{
			String attributeName = (String)aclAttributes.get( i );

			// Names already present are left as they are, so attributes the caller built, with
			// their values and flags, are not replaced.
			if( objectAttributes.hasAttribute( attributeName ) )
				continue;

			// Built with the three-argument constructor; when the attribute has no entry, the name
			// is only logged and left out.
			FormAttribute attribute = new FormAttribute( attributeName, false, true );

			if (attribute.getAttributeEntry() == null)
				log.info("Object ACL contains an attribute '" + attributeName + 
						"' that is not defined in the current lifecycle.");
			else
				objectAttributes.addAttribute(attribute);
		}
	}

}
