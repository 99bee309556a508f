/*
 * Works out which attributes a bulk add or remove selection actually affects. Each call first
 * activates the user from the context string. It then expands every chosen attribute to its
 * listbox-dependency family and, when DRA is enabled, to the attributes the DRA service lists as
 * required for it. A newline-separated message is built alongside, with one localized line for
 * each attribute whose family was only partly selected or that pulled in DRA attributes, and with
 * names shown as aliases. List and message are returned together in a ChangedAttributesBean.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BulkModifyAjax
{
    public static final String SCCS_ID = "@(#) %full_filespec: BulkModifyAjax.java,9:java:W#1 %";

    /**
     * Remove collects the union of every selected attribute's family and DRA-required attributes
     * into a set, so the returned order follows HashSet iteration, not the input. E.g. selecting
     * A, whose family is [A, B], without B returns A and B plus a partial-family message for A.
     */
    public static ChangedAttributesBean calculateRemove(String context, List values) throws AjaxException
    {
        AjaxUtils.activateUser(context);
        StringBuilder resultMessage = new StringBuilder();
        ListboxDependencies listboxDependency = PTUtility.getCRProcessSecurity().getListboxDependencies();
        Set attributes = new HashSet(values.size() * 3);// Set to avoid values that exist in multiple families
        for (String attribute : (List<String>) values)
        {
            List family = listboxDependency.getFamily(attribute);
            // A family of one needs no message; a larger family is reported only when the
            // selection misses one of its members.
            if (family.size() > 1)
            {
                if (!values.containsAll(family))
                {
                    // Inform partial removal of families
                    appendRemoveMessage(resultMessage, attribute, family);
                }
            }
            attributes.addAll(family);

            // remove the required DRA attributes of each attribute as well
            if (ServiceLocator.getDraService().isDraEnabled())
            {
                List allRequiredAttrsForAttr = ServiceLocator.getDraService().getAllRequiredAttributesForAttribute(
                            attribute);
                // Copies the required list before it is added to the result and named in the
                // message.
                List configuredDefaultAttrs = new ArrayList();
                for (String service : (List<String>) allRequiredAttrsForAttr)
                {
                    configuredDefaultAttrs.add(service);
                }
                attributes.addAll(configuredDefaultAttrs);
                // A DRA message is written only when DRA supplied at least one attribute.
                if (configuredDefaultAttrs.size() > 0)
                {
                    appendRemoveMessageForDra(resultMessage, attribute, configuredDefaultAttrs);
                }
            }
        }
        ChangedAttributesBean changedAttributesBean = new ChangedAttributesBean();
        changedAttributesBean.setAttributes(new ArrayList(attributes));
        changedAttributesBean.setMessage(resultMessage.toString());
        return changedAttributesBean;
    }

    /**
     * Maps attribute names to aliases, keeping their order.
     */
    private static List getAttributeAliases(List attributes)
    {
        List aliases = new ArrayList(attributes.size());
        for (String attr : (List<String>) attributes)
            aliases.add(getAttributeAlias(attr));
        return aliases;
    }

    private static String getAttributeAlias(String attr)
    {
        return PTUtility.getSystemData().getAttributeEntry(attr).getAlias(null);
    }

    /**
     * Adds a newline before every message except the first, then the localized text with the
     * selected alias and the comma-joined aliases of its whole family.
     */
    private static void appendRemoveMessage(StringBuilder result, String selectedValue, List dependentAttributes)
    {
        if (result.length() > 0)
            result.append('\n');
        result.append(PTUtility.getSystemData().getResourceString("removedXWithDependencyChainX",
                    getAttributeAlias(selectedValue), PTUtility.join(getAttributeAliases(dependentAttributes), ", ")));
    }

    private static void appendRemoveMessageForDra(StringBuilder result, String selectedValue, List dependentDraAttributes)
    {
        if (result.length() > 0)
            result.append('\n');
        result.append(PTUtility.getSystemData().getResourceString("removedXWithDraChainY",
                    getAttributeAlias(selectedValue), PTUtility.join(getAttributeAliases(dependentDraAttributes), ", ")));
    }

    /**
     * Add skips attributes already in oldValues or already covered by an earlier family, and
     * returns an ordered list. E.g. old [C] and new [A], where A's family is [A, B] and DRA
     * requires C, give [A, B], a family message for A and no DRA message, since C already exists.
     */
    public static ChangedAttributesBean calculateAdd(String context, List newValues, List oldValues)
                throws AjaxException
    {
        AjaxUtils.activateUser(context);
        // Tracks everything present or already expanded, so a later member of the same family is
        // skipped by the check below.
        Set affectedAttributesExisting = new HashSet(oldValues);
        StringBuilder resultMessage = new StringBuilder();
        ListboxDependencies listboxDependency = PTUtility.getCRProcessSecurity().getListboxDependencies();
        List affectedAttributes = new ArrayList(newValues.size() * 3);
        for (String attribute : (List<String>) newValues)
        {
            if (affectedAttributesExisting.contains(attribute))
                continue;
            List family = listboxDependency.getFamily(attribute);
            if (family.size() > 1)
            {
                if (!newValues.containsAll(family))
                {
                    // Inform addition of the rest of the family
                    appendAddMessage(resultMessage, attribute, family);
                }
            }
            affectedAttributesExisting.addAll(family);

            // Removing before adding moves the family to the end without duplicating members
            // already listed, such as a DRA attribute brought in earlier.
            affectedAttributes.removeAll(family);
            affectedAttributes.addAll(family);

            // add the required DRA attributes of each added attribute that are not yet present
            if (ServiceLocator.getDraService().isDraEnabled())
            {
                List allRequiredAttrsForAttr = ServiceLocator.getDraService().getAllRequiredAttributesForAttribute(
                            attribute);
                List configuredDefaultAttrsNew = new ArrayList();
                for (String service : (List<String>) allRequiredAttrsForAttr)
                {
                    // Skips DRA attributes that are already present or already brought in by a
                    // family or an earlier attribute.
                    if (affectedAttributesExisting.contains(service) || affectedAttributes.contains(service))
                        continue;
                    configuredDefaultAttrsNew.add(service);
                }
                affectedAttributes.addAll(configuredDefaultAttrsNew);
                // A DRA message is written only when DRA added at least one new attribute.
                if (configuredDefaultAttrsNew.size() > 0)
                {
                    appendAddMessageForDra(resultMessage, attribute, configuredDefaultAttrsNew);
                }
            }
        }
        ChangedAttributesBean changedAttributesBean = new ChangedAttributesBean();
        changedAttributesBean.setAttributes(affectedAttributes);
        changedAttributesBean.setMessage(resultMessage.toString());

        return changedAttributesBean;
    }

    private static void appendAddMessage(StringBuilder result, String selectedValue, List dependentAttributes)
    {
        if (result.length() > 0)
            result.append('\n');
        result.append(PTUtility.getSystemData().getResourceString("addedXWithDependencyChainX",
                    getAttributeAlias(selectedValue), PTUtility.join(getAttributeAliases(dependentAttributes), ", ")));
    }

    private static void appendAddMessageForDra(StringBuilder result, String selectedValue,
                List<String> dependentDraAttributes)
    {
        if (result.length() > 0)
            result.append('\n');
        result.append(PTUtility.getSystemData().getResourceString("addedXWithDraChainY",
                    getAttributeAlias(selectedValue), PTUtility.join(getAttributeAliases(dependentDraAttributes), ", ")));
    }

}
