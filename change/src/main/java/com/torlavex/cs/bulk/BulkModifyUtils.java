package com.torlavex.cs.bulk;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Decides which CR attributes may be offered for bulk modify. The excluded set is built once in
 * the constructor, so later configuration changes are not seen by an existing instance.
 */
public class BulkModifyUtils {

    /** @sccs_id @(#) %full_filespec: BulkModifyUtils.java,22:java:W#1 % */
    public static final String SCCS_ID = "@(#) %full_filespec: BulkModifyUtils.java,22:java:W#1 %";

    /**
     * Field initializers run before the constructor body, so this is set even while the excluded
     * set is being built.
     */
    final ListboxDependencies listboxes = PTUtility.getCRProcessSecurity().getListboxDependencies();

    private final Set nonBulkModifyAttributes;

    public BulkModifyUtils()
    {
        // Fill the nonBulkModifyAttributes set with all attributes that may not be bulk modified
        Set nonBulkModifyAttributes = new HashSet();

        ////////////////////////////////////////////////////////////////////////////////
        //    collect the attributes added by the transitions
        ////////////////////////////////////////////////////////////////////////////////
        List transitionAttributes = getTransitionAttributeNames();
        nonBulkModifyAttributes.addAll(transitionAttributes);

        ////////////////////////////////////////////////////////////////////////////////
        // find all internal attributes
        // These are either:
        //    - of certain web field types
        //    - starting with an underscore in the CR sourcelistbox
        //    - text list attributes that have an ancestor starting with an underscore
        ////////////////////////////////////////////////////////////////////////////////
        Set internalAttributes = new HashSet(getInternalAttributes());
        nonBulkModifyAttributes.addAll(internalAttributes);

        // Wrapped unmodifiable so isBulkModifiableAttribute always answers from the set built
        // here.
        this.nonBulkModifyAttributes = Collections.unmodifiableSet(nonBulkModifyAttributes);
    }

    /**
     * Collects the date and user attributes named on each state. "resolver" is left out, so it
     * stays bulk-modifiable. Throws if no lifecycle is defined.
     */
    private static List<String> getTransitionAttributeNames() {
        List<String> result = new ArrayList<String>();
        CrProcessSecurity crProcess = PTUtility.getCRProcessSecurity();
        // only the states of the first lifecycle are inspected
        Node[] lifeCycleNames = crProcess.getLifeCycles();
        Node[] lifeCycleStates = crProcess.getStates(lifeCycleNames[0]);
        for (int i = 0; i < lifeCycleStates.length; i++) {
            // add the date field
            String name = XmlMgrBase.getElementValue(XmlMgrBase.getChildElementByTagName(lifeCycleStates[i], "PT_DATE_ATTR"));
             // some states do not add dates...
            if (null != name) {
                result.add(name);
            }
            // add the user-field
            name = XmlMgrBase.getElementValue(XmlMgrBase.getChildElementByTagName(lifeCycleStates[i], "PT_USER_ATTR"));
            // skip the resolver
            if (null != name && ! name.equals("resolver")) {
                result.add(name);
            }
        }
        return result;
    }

    private static List<String> getInternalAttributes() {
        List<String> result = new ArrayList<String>();
        
        ConfigEntry attrList = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");
        for (int i = 0; i < attrList.SizeValues(); i++) {
            String attr = attrList.GetValuebyIndex(i);
            // all those that start with underscores are treated as internal
            if (attr.startsWith("_") && ! attr.equals("_COMMENTS")) {
                result.add(attr);
            }
            else {
                // The listed web type ids are excluded outright. Type 11 is excluded only when a
                // listbox ancestor starts with an underscore.
                switch (PTUtility.getSystemData().getAttributeEntry(attr).getWebTypeId()) {
                    case 157:
                    case 199:
                    case 201:
                    case 285:
                    case 296:
                    case 306:
                    case 355:
                    case 356:
                    case 357:
                    case 358:
                    case 359:
                    case 361:
                        result.add(attr);
                        break;
                    case 11:
                        if (hasAncestorWithUnderscore(attr)) {
                            result.add(attr);
                        }
                        break;
                }
            }
        }
    	
        // These core attributes are always excluded, whatever the source listbox holds. Duplicates
        // are harmless because the caller adds them to a set.
        result.add("crstatus");
        result.add("problem_number");
        result.add("creator");
        result.add("owner");
        result.add("submitter");
        result.add("create_time");
        result.add("modify_time");
        result.add("created_in");
        return result;
    }

    private static boolean hasAncestorWithUnderscore(String attr) {
        for (String ancestor : PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attr)) {
            if (ancestor.startsWith("_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates "required" fields.
     * This includes the attributes in the list passed, plus any other attribs in the
     * same listbox family.
     */
    public List calculateRequiredAttributes(List attributes) {
        // make a copy in order not to modify the original
        List requiredAttributes = new ArrayList(attributes.size() * 2);
        // Example: input [a, x], family(a) = [a, b], family(x) = [x, b]. After a the list is [a,
        // b]; after x it is [a, x, b]. An attribute already pulled in by an earlier family is
        // skipped. A shared member appears once, in the last family's position.
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            String attribute = (String) i.next();

            // don't need to process same attribs again
            if (requiredAttributes.contains(attribute)) {
                continue;
            }

            // get all attribs in same family
            List familyAttributes = listboxes.getFamily(attribute);

            // move the family members to the end of the list
            requiredAttributes.removeAll(familyAttributes);

            requiredAttributes.addAll(familyAttributes);
        }

        return requiredAttributes;
    }

    /**
     * Emits one object per modifiable attribute, in source-listbox order. Indices stay dense
     * because arrayIndex advances only for included attributes. Names and labels go through
     * escape16 and are decoded in the browser with unescape. Example: varName "attrs" starts with
     * "var attrs = new Array();".
     */
    public String getBulkModifyAttributeInfoAsJavascript(String varName) {
        StringBuilder ret = new StringBuilder(1024);
        ret.append("var ").append(varName).append(" = new Array();").append(PTUtility.Line_Separator);
        ConfigEntry crSourceListbox = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");
        int arrayIndex = 0;
        for (int i = 0; i < crSourceListbox.SizeValues(); i++) {
            String attrName = crSourceListbox.GetValuebyIndex(i);
            String displayName = crSourceListbox.GetLabelbyIndex(i);
            if (this.isBulkModifiableAttribute(attrName)) {
                ret.append(varName + "[" + arrayIndex + "] = new Object();").append(PTUtility.Line_Separator);
                ret.append(varName + "[" + arrayIndex + "].name = unescape('" + PTUtility.escape16(attrName) + "');").append(PTUtility.Line_Separator);
                ret.append(varName + "[" + arrayIndex + "].label = unescape('" + PTUtility.escape16(displayName) + "');").append(PTUtility.Line_Separator);
                arrayIndex++;
            }
        }        

        return ret.toString();
    }

    /**
     * Any name not in the excluded set, including an unknown one, is reported as modifiable.
     */
    public boolean isBulkModifiableAttribute(String attrName) {
        return ! this.nonBulkModifyAttributes.contains(attrName);
    }

}
