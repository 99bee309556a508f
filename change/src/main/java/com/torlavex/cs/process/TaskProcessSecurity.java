/*
 * Builds FormData attribute templates that say which task attributes a request may show, modify,
 * submit or transition, and reads task values from AccentEnvelope streams back into such
 * templates. The attribute names come from one of four sources: template configuration,
 * csapi_cobject_data nodes in an XML request, request parameters filtered against the task source
 * attribute list, or the keys of a task hashtable. Several builders add a read-only "instance"
 * attribute when it is absent and finish with forceInGroupSecurityAttributes, which appends task
 * ACL attributes. convertFormDataToAccentEnvelope writes a template out; GetObjects and GetData
 * parse the reply. No instance state is kept; readOnlyStatusList is one static list built at class
 * load.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class TaskProcessSecurity {
    static final Logger log = Logger.getLogger(TaskProcessSecurity.class);
    /**
     * Filled once by getReadOnlyStatusList when the class loads; GetData matches the status value
     * against it with case-sensitive equals, so "Completed" does not lock the form.
     */
    static final List<String> readOnlyStatusList = getReadOnlyStatusList();

    /**
     * Turns the keys of a task hashtable into an attribute template; the values are ignored and
     * only the names are used. It returns null only when building the fixed attributes throws,
     * after recording a general error on the caller's PTError. Example: keys {status, cvid,
     * SHOW_SECURITY} with SUB_IS_MODIFIABLE "FALSE" give cvid, modify_time and status, all
     * read-only, plus instance. SHOW_SECURITY is skipped and cvid is not added twice.
     */
    public FormData ParseTasks(Hashtable tasks, Hashtable options, PTError error) {
        boolean isReadOnly = false;
        Enumeration keys = tasks.keys();
        FormData formdata = new FormData();
        
        // Only the text "false", in any case, makes the attributes read-only; a missing option or
        // any other value leaves them writable.
        if (options.get("SUB_IS_MODIFIABLE") != null) {
            isReadOnly = ((String)options.get("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false");
        }
        
        // With an empty task table the fixed cvid, modify_time and task_number attributes are
        // never added, so the result holds only instance and any forced ACL attributes.
        if (keys.hasMoreElements()) {
            try {
                // cvid and modify_time are added before the key loop, and the loop skips those
                // names so they appear only once.
                FormAttribute formattr = new FormAttribute("cvid", false);
                formattr.setReadOnly(isReadOnly);
                formdata.addAttribute(formattr);
                formattr = new FormAttribute("modify_time", false);
                formattr.setReadOnly(isReadOnly);
                formdata.addAttribute(formattr);
                // task_number is added only when the options supply it, and it carries that
                // option's value rather than the task table's.
                if (options.get("task_number") != null) {
                    formattr = new FormAttribute("task_number", (String)options.get("task_number"), false);
                    formattr.setReadOnly(isReadOnly);
                    formdata.addAttribute(formattr);
                }                
            } catch (Exception e) {
                // Any exception from the three fixed attributes ends the method here, so no
                // partial template is returned.
                error.setGeneralError("Attribute Name not Defined: cvid or modify_time or task_number");
                return null;
            }
            while (keys.hasMoreElements()) {
                String attrname = (String)keys.nextElement();
                // Control keys and the three names already added are skipped; every other key
                // becomes an attribute named after the key, with the shared read-only flag.
                if ( attrname.compareTo("ALL_STRINGS") == 0 || attrname.compareTo("CCM_ONLOAD_DATA") == 0 ||
                     attrname.compareTo("SHOW_SECURITY") == 0 || attrname.compareTo("SUBMIT_SECURITY") == 0 ||
                     attrname.compareTo("COPY_SECURITY") == 0 || attrname.compareTo("TRANSITION_SECURITY") == 0 ||
                     attrname.compareTo("task_number") == 0 || attrname.compareTo("cvid") == 0 || attrname.compareTo("modify_time") == 0)
                    continue;
                else {
                    FormAttribute formattr = new FormAttribute(attrname, false);
                    formattr.setReadOnly(isReadOnly);
                    formdata.addAttribute(formattr);
                }
            }
        }
        // A generated instance attribute is always read-only, even when the task is modifiable; an
        // instance key coming from the task table keeps the shared flag instead.
        if (!formdata.hasAttribute("instance")) {
        	FormAttribute formattr = new FormAttribute("instance", false);
        	formattr.setReadOnly();
            formdata.addAttribute(formattr);
        }
        // ACL attributes go in last, so any name already taken from the task keys is not added a
        // second time.
        forceInGroupSecurityAttributes(formdata);
        return formdata;
    }
    
    /**
     * Serializes every attribute of pFormData as one name/value line between a begin and an end
     * task tag line. An empty FormData returns an envelope with no tag lines written at all.
     */
    public AccentEnvelope convertFormDataToAccentEnvelope(FormData pFormData) {
    	AccentEnvelope accentEnvelope = new AccentEnvelope();
		// The keys are copied into a list so the emptiness check and the loop both use the same
		// snapshot of names.
		List<String> attrNameList = Collections.list(pFormData.enumKeys());
		if (attrNameList.isEmpty()) {
			return accentEnvelope;
		}
		
		accentEnvelope.writeBTaskTagLine();
	    
		String attrName;
		String attrValue;
		
		for (Iterator<String> iter = attrNameList.iterator(); iter.hasNext();) {
			attrName = iter.next();
			accentEnvelope.setName(attrName);
			// The value is taken in its accent-formatted form, not through getValue.
			attrValue = pFormData.getAttribute(attrName).getAccentJavaFormattedValue();
			accentEnvelope.setValue(attrValue);
			accentEnvelope.writeLine();
		}
		
		accentEnvelope.writeETaskTagLine();
		
		return accentEnvelope;
	}

    /**
     * Rebuilds pFormData as one FormItem for each task block in the envelope, keyed by that
     * block's task_number. The set of forced-in names is read before pFormData.reuse() runs. Each
     * parsed attribute whose name is in that set is then flagged as forced-in again. It returns
     * false on any parse error.
     */
    public boolean GetObjects(AccentEnvelope pAccentEnvelope, FormData pFormData, int pSplitIndex) {
    	Set<String> forcedInAttributeNames = pFormData.getForcedInAttributeNames();
    	pFormData.reuse();
    	
    	// task_num is declared outside the block loop. A block without a task_number line is
    	// therefore keyed with the previous block's number, or "" if it is the first.
    	String task_num = "";
    	
        try {
	        while (pAccentEnvelope.parseTasks()) {
	            FormItem item = new FormItem();
		        while (pAccentEnvelope.getData()) {
		            if (pAccentEnvelope.getName().compareTo("task_number") == 0) {
		                task_num = pAccentEnvelope.getValue();
		            }
		            FormAttribute formattr;
		            // The envelope's read-only mark on the current line selects the five-argument
		            // constructor; otherwise the plain constructor is used. pSplitIndex is passed
		            // to getValue unchanged in both cases.
		            if (pAccentEnvelope.getReadOnlySet())
		            	formattr = new FormAttribute(pAccentEnvelope.getName(), pAccentEnvelope.getValue(pSplitIndex), false, true, false);
		            else
		            	formattr = new FormAttribute(pAccentEnvelope.getName(), pAccentEnvelope.getValue(pSplitIndex), false);
		            
		            if (forcedInAttributeNames.contains(pAccentEnvelope.getName()))
		            	formattr.setIsForcedInAttribute(true);
		            
		            item.addAttribute(formattr);
		        }
		        // The item is stored after its whole block is read, so the key is the last
		        // task_number line seen up to the end of that block.
		        pFormData.addItem(task_num, item);
	        }
        } catch (Exception e) {
            // Items stored before the failure stay in pFormData, so on false the caller holds a
            // partly filled result.
            log.error("Error in attribute data", e);
           	return false;
        }
        return true;
    }

    /**
     * Merges envelope values into the attributes already in pFormData instead of building items. A
     * known name has its value replaced and its submit flag cleared, and it is made read-only when
     * the envelope marks it so. An unknown name is added as a new attribute. All task blocks write
     * into the same attributes, so a later block overwrites an earlier block's value.
     */
    public boolean GetData(AccentEnvelope pAccentEnvelope, FormData pFormData, int pSplitIndex) {
        try {
	        while (pAccentEnvelope.parseTasks())
		        while (pAccentEnvelope.getData()) {
		        	if (pFormData.hasAttribute(pAccentEnvelope.getName())) {
		        		FormAttribute formattr = pFormData.getAttribute(pAccentEnvelope.getName());
		        		if (pAccentEnvelope.getReadOnlySet())
		        			formattr.setReadOnly();
		        		// Every attribute filled from the envelope is taken out of submission,
		        		// whether or not it was marked read-only.
		        		formattr.setIsSubmit(false);
		        		// An attribute set to read-only earlier keeps that flag, because nothing
		        		// here clears it.
		        		formattr.setValue(pAccentEnvelope.getValue(pSplitIndex));
		        	} else if (pAccentEnvelope.getReadOnlySet())
		                pFormData.addAttribute(new FormAttribute(pAccentEnvelope.getName(), pAccentEnvelope.getValue(pSplitIndex), false, true, false));
		            else
		                pFormData.addAttribute(new FormAttribute(pAccentEnvelope.getName(), pAccentEnvelope.getValue(pSplitIndex), false));
		        }
        } catch (Exception e) {
            // Returning here skips the status check below, so values merged before the error stay
            // writable.
            log.error ("Error in attribute data", e);
           	return false;
        }
        
        // The status check runs after all blocks are merged, so the locked state follows the final
        // status value.
        FormAttribute statusAttr = pFormData.getAttribute("status");
        
        if (statusAttr != null) {
        	String statusAttrValue = statusAttr.getValue();
        	
        	// Every attribute in the form is locked, including ones the envelope never mentioned.
        	// A missing status attribute, or any other status, leaves the flags as the merge set
        	// them.
        	if (readOnlyStatusList.contains(statusAttrValue)) {
        		for (Enumeration<String> attrNames = pFormData.enumKeys(); attrNames.hasMoreElements();) {
		            String attrName = attrNames.nextElement();
		            FormAttribute formAttr = pFormData.getAttribute(attrName);
		            formAttr.setReadOnly();
		        }
        	}
        }
        return true;
    }

    /**
     * Builds a search template. The searched field holds all values joined by "|": values
     * ["a","b","c"] give "a|b|c", and an empty vector gives "". Next come task_number, cvid and
     * cvtype. After them comes each requested attribute other than field and task_number, if it
     * has a configuration entry and its control type is not in the non-indexed search map.
     */
    public FormData SearchAttrs(Vector values, String field, Vector attrnames) {
        FormData formdata = new FormData();
        int i;
        String value = "";
        for (i = 0; i < values.size(); i++) {
            if (i > 0)
                value += "|";
            value += values.get(i);
        }
        formdata.addAttribute(new FormAttribute(field, value, false));
        formdata.addAttribute(new FormAttribute("task_number", false));
        formdata.addAttribute(new FormAttribute("cvid", false));
        formdata.addAttribute(new FormAttribute("cvtype", false));
        HashMap search_nonindex = PTUtility.getSystemData().GetSearchNonIndexWebtypes();
        int attrnamessize = attrnames.size();
        for (i = 0; i < attrnamessize; i++) {
            String attrName = (String) attrnames.elementAt(i);
            if (!attrName.equals(field) && !attrName.equals("task_number")) {
            	AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(attrName);
                // Requested names with no attribute entry in system data are dropped without any
                // message.
                if (attributeEntry != null)
	            {
	                int webtype = attributeEntry.getWebTypeId();
	                String controlName;
	                try {
	                    controlName = PTUtility.getControlType(webtype);
	                } catch (NoSuchFieldException nsfe) {
	                    controlName = "";
	                }
	                if (!search_nonindex.containsKey(controlName))
	                    formdata.addAttribute(new FormAttribute(attrName, false));
	            }
            }
        }
        return formdata;
    }

    /**
     * Returns a two-attribute template: task_number with the value taken from info, and one
     * attribute named by templateName. Any failure is logged and replaced by a CcmApiException
     * with a fixed message.
     */
    public FormData AttributeTemplateShow(Hashtable info, String templateName) throws CcmApiException {
        try {
            FormData formdata = new FormData();
            formdata.addAttribute(new FormAttribute("task_number", (String) info.get("task_number"), false));
            formdata.addAttribute(new FormAttribute(templateName, false));
            // ACL attributes are added after the two fixed ones, so a templateName that is also an
            // ACL attribute is not duplicated.
            forceInGroupSecurityAttributes(formdata);
            return formdata;
        } catch (Exception e) {
            log.error(e);
            throw new CcmApiException("Failed to get attribute data.");
        }
    }

    /**
     * Walks the sibling csapi_cobject_data nodes under the first child of root and keeps only the
     * entries flagged as modified, each with its name and value. An entry with no children throws
     * code 1. The outer catch then turns every exception into code 4, so callers see code 4 for
     * every failure.
     */
    public FormData getTransitionSecurity(Node root) throws CsApiException {
        Node ccmnode, tagsNode, tagNode;
        String tag_name, csapi_transition_data_value_value;
        try {
            ccmnode = XmlMgrBase.GetFirstObjectNodeByName(root.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
            if (ccmnode == null) {
                log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
                throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
            }
            FormData data = new FormData();
            while (ccmnode != null) {
                if (ccmnode.hasChildNodes()) {
                    tagsNode = ccmnode.getFirstChild();
                } else {
                    log.info("CSAPI_COBJECT_DATA is Invalid");
                    throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
                }
            	tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_name", "csapi_cobject_data");
                tag_name = XmlMgrBase.GetAttributeNodeValue(tagNode);
                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
                // The is_modified value is compared ignoring case, so "TRUE" counts. Unmodified
                // entries add nothing, and the result holds only changed values.
                if (XmlMgrBase.GetAttributeNodeValue(tagNode).equalsIgnoreCase("true")) {
	                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_value", "csapi_cobject_data");
	                csapi_transition_data_value_value = XmlMgrBase.GetAttributeNodeValue(tagNode);
	                // An entry flagged as modified but without a value is recorded as "" rather
	                // than left out, so the change still reaches the form.
	                if (csapi_transition_data_value_value == null) {
	                    csapi_transition_data_value_value = "";
	                }
	                data.addAttribute(new FormAttribute(tag_name, csapi_transition_data_value_value, true, true));
                }
                // The next sibling with the same name is taken; when none is left the loop ends
                // and the collected data is returned.
                ccmnode = XmlMgrBase.GetNextObjectNodeByName(ccmnode, "csapi_cobject_data");
            }
            return data;
        } catch (Exception e) {
            log.info("Failed to collect Task data");
            throw new CsApiException("TaskProcessSecurity: getTransitionSecurity: Failed to collect Task data", 4);
        }
    }

    /**
     * Splits a "|"-separated attribute list and skips pseudo attributes. It then adds a read-only
     * task_number with the given value, instance if absent, and the ACL attributes. Example:
     * "status|priority" gives status, priority, task_number and instance. Any exception is logged
     * and null is returned.
     */
    public FormData getShowAttributes(String attrList, String taskNumber) {
        String attrName;
        FormData data = new FormData();
        try {
            Vector attrs = PTUtility.parseValues(attrList, "|");
            int size = attrs.size();
            for (int i = 0; i < size; i++) {
                attrName = (String) attrs.elementAt(i);
                if (!PTUtility.isPseudoAttribute(attrName)) {
                    data.addAttribute(new FormAttribute(attrName, false));
                }
            }
            FormAttribute taskNumberAttr;
            taskNumberAttr = new FormAttribute("task_number", false);
            taskNumberAttr.setReadOnly();
            taskNumberAttr.setValue(taskNumber);
            data.addAttribute(taskNumberAttr);
            if (!data.hasAttribute("instance")) {
            	FormAttribute instanceAttr = new FormAttribute("instance", false);
            	instanceAttr.setReadOnly();
            	data.addAttribute(instanceAttr);
            }
            forceInGroupSecurityAttributes(data);
            return data;
        } catch (Exception e) {
            log.error("TaskProcessSecurity: getShowAttributes: Failed to get show security.", e);
        }
        return null;
    }

    /**
     * Lists the template's attributes, leaving out the {BLANK} and {LINE} layout entries and
     * task_number. Then it adds task_number with the given value, empty cvid and modify_time,
     * instance and the ACL attributes. Any exception, including one from the template lookup, is
     * logged and null is returned.
     */
    public FormData getShowSecurity(String taskNumber, String templateName) {
        try {
            ConfigEntry configEntry = PTUtility.getSystemData().GetTemplateEntry(templateName);
            FormData data = new FormData();
            int size = configEntry.SizeAttrs();
            for (int i = 0; i < size; i++) {
                String attrname = configEntry.GetAttrbyIndex(i).getName();
                // task_number is kept out of the loop so it can be added once below with its value
                // instead of empty.
                if (!attrname.equals("task_number") && !attrname.equals("{BLANK}") && !attrname.equals("{LINE}")) {
                    data.addAttribute(new FormAttribute(attrname, false));
                }
            }
            FormAttribute taskNumberAttr;
            taskNumberAttr = new FormAttribute("task_number", taskNumber, false);
            data.addAttribute(taskNumberAttr);
            data.addAttribute(new FormAttribute("cvid", false));
            data.addAttribute(new FormAttribute("modify_time", false));
            if (!data.hasAttribute("instance")) {
            	FormAttribute instanceAttr = new FormAttribute("instance", false);
            	instanceAttr.setReadOnly();
            	data.addAttribute(instanceAttr);
            }
            forceInGroupSecurityAttributes(data);
            return data;
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Unlike the show and modify templates, this keeps task_number from the template with no
     * value, adds no cvid or modify_time, and forces in no ACL attributes.
     */
    public FormData getSubmitSecurity(String templateName) {
    	try {
            ConfigEntry configEntry = PTUtility.getSystemData().GetTemplateEntry(templateName);
            FormData data = new FormData();
            int size = configEntry.SizeAttrs();
            for (int i = 0; i < size; i++) {
                String attrname = configEntry.GetAttrbyIndex(i).getName();
                if (!attrname.equals("{BLANK}") && !attrname.equals("{LINE}")) {
                    data.addAttribute(new FormAttribute(attrname, false));
                }
            }
            if (!data.hasAttribute("instance")) {
            	FormAttribute instanceAttr = new FormAttribute("instance", false);
            	instanceAttr.setReadOnly();
            	data.addAttribute(instanceAttr);
            }
            return data;
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Keeps only the request parameters that are task source attributes, each carrying its request
     * value. On failure it appends the localized resource message, sets a general error on errObj
     * and returns null.
     */
    public FormData getTransitionSecurity(RequestParameters parms, PTError errObj) {
        try {
            ConfigEntry cEntry = PTUtility.getSystemData().GetTaskSourceAttributes();
            FormData formData = new FormData();
            Enumeration parmNames = parms.getParameterNames();
            while (parmNames.hasMoreElements()) {
                String parmName = (String) parmNames.nextElement();
                // Parameters outside the task source attribute list are dropped, so extra request
                // fields never reach the form.
                if (!cEntry.hasValue(parmName)) {
                    continue;
                }

                String parmValue = parms.getParameter(parmName);
                formData.addAttribute(new FormAttribute(parmName, parmValue, true));
            }
            return formData;
        } catch (Exception e) {
            log.error(e);
            errObj.appendMessage(PTUtility.getSystemData().getResourceString("java0150"));
            errObj.setGeneralError();
        }
        return null;
    }

    public FormData getModifySecurity(Node root) throws CsApiException {
        Node ccmnode, tagsNode, tagNode;
        String tag_name, csapi_change_data_value_value;
        try {
            ccmnode = XmlMgrBase.GetFirstObjectNodeByName(root.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
            if (ccmnode == null) {
                log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
                throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
            }
            FormData data = new FormData();
            while (ccmnode != null) {
                if (ccmnode.hasChildNodes()) {
                    tagsNode = ccmnode.getFirstChild();
                } else {
                    log.info("CSAPI_COBJECT_DATA is Invalid");
                    throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
                }
            	tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_name", "csapi_cobject_data");
                tag_name = XmlMgrBase.GetAttributeNodeValue(tagNode);
                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
                if (XmlMgrBase.GetAttributeNodeValue(tagNode).equalsIgnoreCase("true")) {
	                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_value", "csapi_cobject_data");
	                csapi_change_data_value_value = XmlMgrBase.GetAttributeNodeValue(tagNode);
	                if (csapi_change_data_value_value == null) {
	                    csapi_change_data_value_value = "";
	                }
	                data.addAttribute(new FormAttribute(tag_name, csapi_change_data_value_value, true, true));
                }
                ccmnode = XmlMgrBase.GetNextObjectNodeByName(ccmnode, "csapi_cobject_data");
            }
            return data;
        } catch (Exception e) {
            log.info("Failed to collect Task data");
            throw new CsApiException("TaskProcessSecurity: getModifySecurity: Failed to collect Task data", 4);
        }
    }

    /**
     * Builds the same template as getShowSecurity: template attributes without layout entries,
     * task_number with its value, cvid, modify_time, instance and the ACL attributes. Any
     * exception is logged and null is returned.
     */
    public FormData getModifySecurity(String taskNumber, String templateName) {
        try {
            ConfigEntry configEntry = PTUtility.getSystemData().GetTemplateEntry(templateName);
            FormData data = new FormData();
            int size = configEntry.SizeAttrs();
            for (int i = 0; i < size; i++) {
                String attrname = configEntry.GetAttrbyIndex(i).getName();
                if (!attrname.equals("task_number") && !attrname.equals("{BLANK}") && !attrname.equals("{LINE}")) {
                    data.addAttribute(new FormAttribute(attrname, false));
                }
            }
            FormAttribute taskNumberAttr;
            taskNumberAttr = new FormAttribute("task_number", taskNumber, false);
            data.addAttribute(taskNumberAttr);
            data.addAttribute(new FormAttribute("cvid", false));
            data.addAttribute(new FormAttribute("modify_time", false));
            if (!data.hasAttribute("instance")) {
            	FormAttribute instanceAttr = new FormAttribute("instance", false);
            	instanceAttr.setReadOnly();
            	data.addAttribute(instanceAttr);
            }
            forceInGroupSecurityAttributes(data);
            return data;
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Same parameter filtering as the request-parameter getTransitionSecurity, but a failure
     * reports a different resource message.
     */
    public FormData getModifySecurity(RequestParameters parms, PTError errObj) {
        try {
            ConfigEntry cEntry = PTUtility.getSystemData().GetTaskSourceAttributes();
            FormData formData = new FormData();
            Enumeration parmNames = parms.getParameterNames();
            while (parmNames.hasMoreElements()) {
                String parmName = (String) parmNames.nextElement();
                if (!cEntry.hasValue(parmName)) {
                    continue;
                }

                String parmValue = parms.getParameter(parmName);
                formData.addAttribute(new FormAttribute(parmName, parmValue, true));
            }
            return formData;
        } catch (Exception e) {
            log.error(e);
            errObj.appendMessage(PTUtility.getSystemData().getResourceString("java0277"));
            errObj.setGeneralError();
        }
        return null;
    }
    
    /**
     * The group template holds only task_number, set to the given value, and the ACL attributes,
     * if ACL security is on.
     */
    public FormData getModifyGroupSecurity(String pTaskNumberName) {
        FormData data = new FormData();
        data.addAttribute(new FormAttribute("task_number", pTaskNumberName, true));
        forceInGroupSecurityAttributes(data);
        return data;
    }
    
    /***************************    Submit Security  ***********************************/
    public FormData getSubmitSecurity(Node root) throws CsApiException {
        // Same modified-only walk over csapi_cobject_data nodes as the XML getTransitionSecurity,
        // with the same failure codes: code 1 inside, code 4 to the caller.
        Node ccmnode, tagsNode, tagNode;
        String tag_name, csapi_request_data_value_value;
        try {
            ccmnode = XmlMgrBase.GetFirstObjectNodeByName(root.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
            if (ccmnode == null) {
                log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
                throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
            }
            FormData data = new FormData();
            while (ccmnode != null) {
                if (ccmnode.hasChildNodes()) {
                    tagsNode = ccmnode.getFirstChild();
                } else {
                    log.info("CSAPI_COBJECT_DATA is Invalid");
                    throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
                }
            	tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_name", "csapi_cobject_data");
                tag_name = XmlMgrBase.GetAttributeNodeValue(tagNode);
                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
                if (XmlMgrBase.GetAttributeNodeValue(tagNode).equalsIgnoreCase("true")) {
	                tagNode = XmlMgrBase.GetFirstAttributeNodeByName(tagsNode, "csapi_cobject_data_value", "csapi_cobject_data");
	                csapi_request_data_value_value = XmlMgrBase.GetAttributeNodeValue(tagNode);
	                if (csapi_request_data_value_value == null) {
	                    csapi_request_data_value_value = "";
	                }
	                data.addAttribute(new FormAttribute(tag_name, csapi_request_data_value_value, true, true));
                }
                ccmnode = XmlMgrBase.GetNextObjectNodeByName(ccmnode, "csapi_cobject_data");
            }
            return data;
        } catch (Exception e) {
            log.info("Failed to collect Task data");
            throw new CsApiException("TaskProcessSecurity: getSubmitSecurity: Failed to collect Task data", 4);
        }
    }
    
    
    /**
     * Removes from data, in place, every attribute that is not a task source attribute. Names
     * starting with "_" are always kept. Example: {_action, status, foo}, with status in the
     * source list, keeps _action and status and removes foo.
     */
    public void processSubmitSecurity(FormData data) {
    	ConfigEntry sourceCEntry;
        sourceCEntry = PTUtility.getSystemData().GetTaskSourceAttributes();
        // The keys are copied into a list first, so removing attributes does not disturb the names
        // being walked.
        for (String attr : Collections.list(data.enumKeys())) {
        	if (attr.startsWith("_"))
        		continue;
        	if (!sourceCEntry.hasValue(attr))
        		data.removeAttribute(attr);
        }
    }

    /**
     * Unlike the other request-parameter builders, this one has no try/catch and no error object,
     * so any exception goes straight to the caller.
     */
    public FormData getSubmitSecurity(RequestParameters parms) {
        ConfigEntry cEntry = PTUtility.getSystemData().GetTaskSourceAttributes();
        FormData formData = new FormData();
        for (String parmName : Collections.list(parms.getParameterNames()))
        	if (cEntry.hasValue(parmName))
        		formData.addAttribute(new FormAttribute(parmName, parms.getParameter(parmName), true));
        return formData;
    }
    
    /***************************    ACL Security  ***********************************/
    public static void forceInGroupSecurityAttributes(FormData formData) {
        // Does nothing unless task ACL security is enabled in system data. Otherwise each ACL
        // attribute name not already in formData is added. A name without an attribute entry in
        // the current lifecycle is logged and skipped, so it never reaches the form.
        if (!PTUtility.getSystemData().getTaskAclSecuritySetting())
            return;
             
        ArrayList users = new ArrayList(TaskAclParser.getInstance().getAclAttributes());
        for (int i = 0; i < users.size(); i++) {
            String value = (String)users.get(i);
            if (!formData.hasAttribute(value)) {
                // Attributes added here come from the three-argument constructor, unlike the
                // template attributes, which use the two-argument form.
                FormAttribute attr = new FormAttribute(value, false, true);
                if (attr.getAttributeEntry() == null)
                	log.info("Task ACL contains an attribute '" + value + "' that is not defined in the current lifecycle.");
                else
                	formData.addAttribute(attr);
            }
        }
    }
    
    /**
     * Returns a new, mutable list on each call. The static field holds one such list for every
     * caller of GetData, so changing it changes which statuses lock a form.
     */
    public static List<String> getReadOnlyStatusList() {
    	List<String> statusList = new ArrayList<String>();
		statusList.add("component_task");
		statusList.add("task_automatic");
		statusList.add("completed");
		return statusList;
	}
}
