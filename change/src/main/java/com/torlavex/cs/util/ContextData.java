/*
 * Keeps two kinds of form context: one merged set of attributes, and a bulk set of copied form
 * items keyed by an id. put sends incoming FormData either to a per-attribute merge or to the bulk
 * store. Every attribute in the merged set records how it was set (show, submit, preference or
 * external), and that source decides whether a later update may overwrite its value and its
 * read-only, required and optional flags. External data ranks highest and can only be filled in by
 * more external data. parseExternalContextData builds FormData from XML ATTRIBUTE elements, and
 * that FormData can then be applied with the external source type.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.XmlMgrBase;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContextData {

    static final Logger log = Logger.getLogger(ContextData.class);

    /**
     * These are source types. Each stored attribute keeps one of 0 to 3 in its how-set type, and
     * -1 is never given to any case below.
     */
    public static final int CONTEXT_NOT_SET        = -1;
    public static final int CONTEXT_SET_FROM_SHOW  = 0;
    public static final int CONTEXT_SET_FROM_SUBMIT = 1;
    public static final int CONTEXT_SET_FROM_PREFERENCE = 2;
    public static final int CONTEXT_SET_FROM_EXTERNAL = 3;

    private FormData contextData = new FormData();       // Current context data
    private FormData contextDataBulk = new FormData();   // Current bulk context data

    /**
     * Constructor.
     */
    public ContextData() {
        // type 0 marks bulk form data
        contextDataBulk.setType(0);
    }

    /**
     * Size of current context data.
     */
    public int size() {
        return contextData.size();
    }

    /**
     * Size of current bulk context data.
     */
    public int sizeBulk() {
        return contextDataBulk.size();
    }

    /**
     * Returns current context data.
     */
    public FormData getContextData() {
        return contextData;
    }

    /**
     * Returns current bulk context data.
     */
    public FormData getBulkContextData() {
        return contextDataBulk;
    }

    /**
     * Apply new context data.
     */
    public void put(FormData formData, int contextSetType) {
        // The content is written at info level, but only when debug is enabled.
        if (log.isDebugEnabled()) {
            log.info("New context data:");
            log.info(formData.toString());
        }

        // Type 0 means the data holds form items rather than plain attributes.
        if (formData.getType() == 0) {
            // A bulk submission with exactly one item is merged as a single context through that
            // item's attributes, and the bulk store is left unchanged.
            if (formData.size() == 1) {
                FormItem formItem = (FormItem)formData.enumValues().nextElement();
                apply(formItem, contextSetType);
            }
            else {
                applyBulk(formData);
            }
        }
        else {
            // Any other type is taken to hold attributes directly. An unknown contextSetType
            // throws a RuntimeException from apply.
            apply(formData, contextSetType);
        }
    }


    /**
     * Returns current context data as a string.
     */
    public String toString() {
        return contextData.toString();
    }


    /**
     * Returns current bulk context data as a string.
     */
    public String toBulkString() {
        return contextDataBulk.toString();
    }


    /**
     * Returns null when the attribute is absent, instead of throwing.
     */
    public FormAttribute getContextDataAttribute(String attribName) {
        if (contextData.hasAttribute(attribName)) {
            return contextData.getAttribute(attribName);
        }
        else {
            return null;
        }
    }

    /**
     * Returns specific bulk context data attribute.
     */
    public FormAttribute getBulkContextDataAttribute(String menuTarget, String attribName) {
        if (contextDataBulk.hasItem(menuTarget)) {
            FormItem dbItem = contextDataBulk.getItem(menuTarget);
            // Returns null if the item has no such attribute, and the method also returns null if
            // the item itself is not there.
            return dbItem.getAttributeNoException(attribName);
        }
        return null;
    }


    /**
     * Sends each attribute to the merge rule for the given source. The FormItem overload below
     * does the same with the item's attributes.
     */
    private void apply(FormData formData, int contextSetType) {
        Enumeration f = formData.enumValues();

        switch (contextSetType) {

            case CONTEXT_SET_FROM_SHOW:
                while (f.hasMoreElements()) {
                    FormAttribute a = (FormAttribute) f.nextElement();
                    AddShowAttribute(a);
                }
                break;

            case CONTEXT_SET_FROM_SUBMIT:
                while (f.hasMoreElements()) {
                    FormAttribute a = (FormAttribute) f.nextElement();
                    AddSubmitAttribute(a);
                }
                break;

            case CONTEXT_SET_FROM_PREFERENCE:
                while (f.hasMoreElements()) {
                    FormAttribute a = (FormAttribute) f.nextElement();
                    AddPreferenceAttribute(a);
                }
                break;

            case CONTEXT_SET_FROM_EXTERNAL:
                while (f.hasMoreElements()) {
                    FormAttribute a = (FormAttribute) f.nextElement();
                    AddExternalAttribute(a);
                }
                break;

            // Unlike the merge methods, which only log an unknown stored type, an unknown incoming
            // type is a hard error.
            default:
                throw new RuntimeException("Unknown attribute context type.");
        }

    }

    private void apply(FormItem formItem, int contextSetType) {
        Enumeration f = formItem.enumAttributes();
        switch (contextSetType) {

        case CONTEXT_SET_FROM_SHOW:
            while (f.hasMoreElements()) {
                FormAttribute a = (FormAttribute) f.nextElement();
                AddShowAttribute(a);
            }
            break;

        case CONTEXT_SET_FROM_SUBMIT:
            while (f.hasMoreElements()) {
                FormAttribute a = (FormAttribute) f.nextElement();
                AddSubmitAttribute(a);
            }
            break;

        case CONTEXT_SET_FROM_PREFERENCE:
            while (f.hasMoreElements()) {
                FormAttribute a = (FormAttribute) f.nextElement();
                AddPreferenceAttribute(a);
            }
            break;

        case CONTEXT_SET_FROM_EXTERNAL:
            while (f.hasMoreElements()) {
                FormAttribute a = (FormAttribute) f.nextElement();
                AddExternalAttribute(a);
            }
            break;

        default:
            throw new RuntimeException("Unknown attribute context type.");
        }

    }

    /**
     * Items are copied before they are stored, so later changes to the incoming FormData do not
     * reach the bulk store.
     */
    private void applyBulk(FormData formData) {
        Enumeration e = formData.enumValues();
        // The running position is counted for every item, including ones that get a real key.
        int id = 0;
        while (e.hasMoreElements()) {
            FormItem copy = ((FormItem) e.nextElement()).copy();
            String idString;
            // The key is chosen in this order: problem_number first, then cvid, then the item's
            // position. For example, in three items where only the second has neither attribute,
            // the second is stored under "1".
            FormAttribute a = copy.getAttributeNoException("problem_number");
            if (a == null) {
                a = copy.getAttributeNoException("cvid");
            }
            if (a == null) {
                idString = Integer.toString(id);
            }
            else {
                idString = a.getValue();
            }
            contextDataBulk.addItem(idString, copy);
            ++id;
        }
    }

    /**
     * Merge rule for display data. A value that is already shown is only filled in when it is
     * empty. Submit and preference entries are overwritten when the new attribute has a value and
     * become show entries; preference entries also take the new flags. External entries are never
     * changed.
     */
    private void AddShowAttribute(FormAttribute newAttribute) {
        FormAttribute existingAttribute = null;
        if (contextData.hasAttribute(newAttribute.getName())) {
            existingAttribute = contextData.getAttribute(newAttribute.getName());
        }
        if (existingAttribute != null) {
            switch (existingAttribute.getHowSetType()) {
                case CONTEXT_SET_FROM_SHOW:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                // The submitted entry keeps its own flags, and only its value and source change.
                case CONTEXT_SET_FROM_SUBMIT:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_SHOW);
                    break;
                case CONTEXT_SET_FROM_PREFERENCE:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_SHOW);
                    break;
                case CONTEXT_SET_FROM_EXTERNAL:
                    break;
                // An unknown stored type is logged and the entry is left as it is.
                default:
                    log.info("Unknown attribute context type.");
                    break;
            }
        }
        else {
            // A new attribute is stored as a copy tagged with this source, so the caller's object
            // is never changed.
            FormAttribute copy = newAttribute.copy();
            copy.setHowSetType(CONTEXT_SET_FROM_SHOW);
            contextData.addAttribute(copy);
        }
    }


    /**
     * Merge rule for submitted data. Over show or preference entries it fills an empty value,
     * copies all three flags and marks the entry as submit. Over an existing submit entry it only
     * fills an empty value, and external entries stay as they are.
     */
    private void AddSubmitAttribute(FormAttribute newAttribute) {
        FormAttribute existingAttribute = null;
        if (contextData.hasAttribute(newAttribute.getName())) {
            existingAttribute = contextData.getAttribute(newAttribute.getName());
        }
        if (existingAttribute != null) {
            switch (existingAttribute.getHowSetType()) {
                case CONTEXT_SET_FROM_SHOW:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_SUBMIT);
                    break;
                case CONTEXT_SET_FROM_SUBMIT:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                case CONTEXT_SET_FROM_PREFERENCE:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_SUBMIT);
                    break;
                case CONTEXT_SET_FROM_EXTERNAL:
                    break;
                default:
                    log.info("Unknown attribute context type.");
                    break;
            }
        }
        else {
            FormAttribute copy = newAttribute.copy();
            copy.setHowSetType(CONTEXT_SET_FROM_SUBMIT);
            contextData.addAttribute(copy);
        }
    }


    /**
     * Merge rule for preferences. It never changes the flags or the source of an existing entry.
     * It overwrites a submitted value when it has one, fills empty show or preference values, and
     * ignores external entries.
     */
    private void AddPreferenceAttribute(FormAttribute newAttribute) {
        FormAttribute existingAttribute = null;
        if (contextData.hasAttribute(newAttribute.getName())) {
            existingAttribute = contextData.getAttribute(newAttribute.getName());
        }
        if (existingAttribute != null) {
            switch (existingAttribute.getHowSetType()) {
                case CONTEXT_SET_FROM_SHOW:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                case CONTEXT_SET_FROM_SUBMIT:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                case CONTEXT_SET_FROM_PREFERENCE:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                case CONTEXT_SET_FROM_EXTERNAL:
                    break;
                default:
                    log.info("Unknown attribute context type.");
                    break;
            }
        }
        else {
            FormAttribute copy = newAttribute.copy();
            copy.setHowSetType(CONTEXT_SET_FROM_PREFERENCE);
            contextData.addAttribute(copy);
        }
    }


    /**
     * Merge rule for external data, the highest-ranked source. Over show, submit or preference
     * entries it overwrites the value when it has one, copies all three flags and marks the entry
     * external. Over an existing external entry it only fills an empty value.
     */
    private void AddExternalAttribute(FormAttribute newAttribute) {
        FormAttribute existingAttribute = null;
        if (contextData.hasAttribute(newAttribute.getName())) {
            existingAttribute = contextData.getAttribute(newAttribute.getName());
        }
        if (existingAttribute != null) {
            switch (existingAttribute.getHowSetType()) {
                case CONTEXT_SET_FROM_SHOW:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_EXTERNAL);
                    break;
                case CONTEXT_SET_FROM_SUBMIT:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_EXTERNAL);
                    break;
                case CONTEXT_SET_FROM_PREFERENCE:
                    if (newAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    existingAttribute.setReadOnly(newAttribute.getReadOnly());
                    existingAttribute.setRequired(newAttribute.getRequired());
                    existingAttribute.setOptional(newAttribute.getOptional());
                    existingAttribute.setHowSetType(CONTEXT_SET_FROM_EXTERNAL);
                    break;
                case CONTEXT_SET_FROM_EXTERNAL:
                    if (newAttribute.hasValue() && !existingAttribute.hasValue()) {
                        existingAttribute.setValue(newAttribute.getValue());
                    }
                    break;
                default:
                    log.info("Unknown attribute context type.");
                    break;
            }
        }
        else {
            FormAttribute copy = newAttribute.copy();
            copy.setHowSetType(CONTEXT_SET_FROM_EXTERNAL);
            contextData.addAttribute(copy);
        }
    }


    /**
     * Builds one attribute from each ATTRIBUTE element in the XML, using its NAME attribute, its
     * MODE attribute and its text. Elements for which FormAttribute gives no attribute entry are
     * dropped.
     */
    public static FormData parseExternalContextData (String xmlContextData, boolean parseLabel) {
        try {
            Document doc = XmlMgrBase.loadDocument(xmlContextData);
            // Matching elements are found at any depth, in document order.
            NodeList listAttributes = doc.getElementsByTagName("ATTRIBUTE");
            FormData newContext = new FormData();
            int nbrAttributes = listAttributes.getLength();
            for (int i=0; i<nbrAttributes; i++) {
                Element elemAttribute = (Element)listAttributes.item(i);
                String name = elemAttribute.getAttribute("NAME");
                String mode = elemAttribute.getAttribute("MODE");
                String value = XmlMgrBase.getElementValue(elemAttribute, false);
                
                FormAttribute attrib = new FormAttribute(name, value, parseLabel);
                if (attrib.getAttributeEntry() != null) {
                    // With a MODE value, exactly one flag can become true and the other two become
                    // false, with case ignored. For example, "is_readonly" gives readOnly true,
                    // required false and optional false. Without a MODE value, the flags are not
                    // changed here.
                    if (mode != null && mode.length() > 0) {
                        attrib.setRequired(mode.equalsIgnoreCase("IS_REQUIRED"));
                        attrib.setReadOnly(mode.equalsIgnoreCase("IS_READONLY"));
                        attrib.setOptional(mode.equalsIgnoreCase("IS_OPTIONAL"));
                    }
                    newContext.addAttribute(attrib);
                }
            }

            return newContext;
        }
        catch (Exception e) {
            log.info("Could not parse XML:");
            log.error(xmlContextData, e);
            return null;
        }
    }

}
