/*
 * Parses a prompting query definition from XML into an ordered list of Placeholder objects and
 * answers lookups over that list. fromXml is the only way to build an instance, since the
 * constructor is private. It reads each placeholder element, marks it as type based or attribute
 * based, and hands the finished list to the constructor. Every lookup scans the list in document
 * order, so when several placeholders match, the one parsed first is returned. The list is not
 * changed after construction and leaves the class only as an unmodifiable view.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.report.Placeholder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class models the prompting query definition.
 */
public class PromptingQueryDef 
{
    
    public static final String SCCS_ID = "@(#) %full_filespec: PromptingQueryDef.java,10:java:W#1 %";
    
    private List<Placeholder> placeholders;
    
    private static final String TAG_PLACEHOLDER = "placeholder";
    private static final String TAG_PLACEHOLDER_NAME = "placeholder-name";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TYPE = "type";
    private static final String TAG_TYPE_NAME = "type-name";
    private static final String TAG_VALUES = "values";
    private static final String TAG_VALUE = "value";
    private static final String TAG_ATTRIBUTE = "attribute";

   
    /**
     * Copies the given list so that later changes to the caller's list do not reach this
     * definition.
     */
    private PromptingQueryDef(List<Placeholder> placeholders)
    {
        this.placeholders = new ArrayList<Placeholder>(placeholders);
    }
        
    /**
     * Creates a new PromptingQueryDef object from the passed xml definition
     * @param xml The querydef xml
     * @return A new PromptingQueryDef object
     * @throws XmlException
     */
    public static PromptingQueryDef fromXml(String xml)
        throws XmlException
    {
        Document doc = XmlMgrBase.loadDocument(xml);
        // getElementsByTagName matches placeholder elements at any depth, in document order, so
        // that order sets the order of the list and of every lookup result.
        NodeList placeholderTaggedElements = doc.getElementsByTagName(TAG_PLACEHOLDER);
        List placeholdersList = new ArrayList(placeholderTaggedElements.getLength());
        
        for (int i = 0; i < placeholderTaggedElements.getLength(); i++) 
        {
            Node placeholderElement = placeholderTaggedElements.item(i);
            Placeholder placeholder = 
                new Placeholder(XmlMgrBase.getChildElementValue(placeholderElement, TAG_PLACEHOLDER_NAME));

            // The presence of a type child decides the kind. With it, the placeholder is type
            // based and takes its name from the nested type-name; without it, an attribute element
            // is required.
            Element typeElement = XmlMgrBase.getChildElementByTagName(placeholderElement, TAG_TYPE);

            if(null != typeElement) // Type based
            {
                placeholder.setAttributeBased(false);
                placeholder.setAttributeOrType(XmlMgrBase.getChildElementValue(typeElement, TAG_TYPE_NAME));
                placeholder.setLabel(XmlMgrBase.getChildElementValue(placeholderElement, TAG_LABEL));
                
                // Values are optional; with no values element, the placeholder's listbox values
                // are never set here.
                Element valuesElement = XmlMgrBase.getChildElementByTagName(typeElement, TAG_VALUES);
                if(valuesElement != null)
                {
                    placeholder.setListboxValues(getValues(XmlMgrBase.getChildElementsByTagName(valuesElement, TAG_VALUE)));
                }
            }
            else // Could be attribute based
            {
                Element attributeElement = XmlMgrBase.getElementByTagName(placeholderElement, TAG_ATTRIBUTE);
                // A placeholder with neither a type nor an attribute element ends parsing with
                // this exception, so no definition is built from the whole document.
                if(null == attributeElement)
                {
                    throw new NullPointerException("xml must contain a type or attribute element");
                }
                
                placeholder.setAttributeBased(true);
                placeholder.setAttributeOrType(XmlMgrBase.getElementValue(attributeElement));
                Element labelElement = 
                    XmlMgrBase.getChildElementByTagName(placeholderElement, TAG_LABEL);

                // For attribute based placeholders the label is optional, whereas the type based
                // branch calls setLabel whether or not a label child exists.
                if (labelElement != null)
                {
                    placeholder.setLabel(XmlMgrBase.getElementValue(labelElement));
                }
            }
            
            placeholdersList.add(placeholder);
        }                    
        return new PromptingQueryDef(placeholdersList);
    }
    
    /**
     * Returns a list of values from the passed value elements
     */
    private static List getValues(NodeList valueTaggedElements)
    {
        // Keeps the text of each value element in element order, duplicates included; an empty
        // NodeList gives an empty list.
        List values = new ArrayList(valueTaggedElements.getLength());
        for (int i = 0; i < valueTaggedElements.getLength(); i++)
        {
            Node valueElement = valueTaggedElements.item(i);
            values.add(XmlMgrBase.getElementValue(valueElement));
        }
        
        return values;
    }
    
    /**
     * Returns the Placeholder for the given placeholder name
     * @param placeholderName
     * @return
     */
    public Placeholder getPlaceholder(String placeholderName)
    {
        // Linear scan where the first placeholder with an equal name wins; null means no
        // placeholder has that name.
        Iterator iter = placeholders.iterator();

        while (iter.hasNext())
        {
            Placeholder ph = (Placeholder) iter.next();
            if (ph.getName().equals(placeholderName))
            {
                return ph;
            }
        }

        return null;
    }
    
    /**
     * Returns the Placeholder for the given pseudonym name
     * @param pseudonym
     * @return
     */
    public Placeholder getPlaceholderByPseudonym(String pseudonym)
    {
        Iterator iter = placeholders.iterator();

        while (iter.hasNext())
        {
            Placeholder ph = (Placeholder) iter.next();
            // Same first-match rule as the name lookup, applied to each placeholder's
            // getPseudonymn value.
            if (ph.getPseudonymn().equals(pseudonym))
            {
                return ph;
            }
        }

        return null;        
    }
    
    /**
     * Returns the Placeholders associated with the given attribute name
     * @return
     */
    public List<Placeholder> getPlaceholdersByAttribute(String attributeName)
    {
        List<Placeholder> phlist = new ArrayList<Placeholder>();
               
        Iterator iter = placeholders.iterator();
        
        while (iter.hasNext())
        {
            Placeholder ph = (Placeholder) iter.next();
            // Type based placeholders are skipped even when their type name equals attributeName.
            // For example, A (attribute x), B (type x) and C (attribute x) give [A, C].
            if (ph.isAttributeBased() && ph.getAttributeOrType().equals(attributeName))
            {
                phlist.add(ph);
            }
        }
        
        return phlist;
    }
    
    /**
     * Convenience method for clients that do not care if there are
     * duplicate attributes being queried
     * @param attributeName
     * @return
     */
    public Placeholder getPlaceholderByAttribute(String attributeName)
    {
        Placeholder placeholder = null;
        
        List<Placeholder> phlist = getPlaceholdersByAttribute(attributeName);
        // Takes the first attribute match in document order, so with the example above this
        // returns A, or null when nothing matches.
        if(phlist.size() >= 1)
        {
            placeholder = phlist.get(0);
        }
        
        return placeholder;
    }

    /**
     * Indicates whether an attribute has more than one place holder
     * associated with it.
     * @param attributeName
     * @return
     */
    public boolean attributeHasDuplicates(String attributeName)
    {
        // True only for two or more attribute based matches: [A, C] above gives true, while one
        // match or none gives false.
        return (getPlaceholdersByAttribute(attributeName).size() > 1);
    }    
    
    
    /**
     * Returns a list of all the placeholders within 
     * this query def
     * @return
     */
    public List<Placeholder> getPlaceholders()
    {
        // Callers cannot add or remove entries through this view, but the Placeholder objects in
        // it are the same ones held here, not copies.
        return Collections.unmodifiableList(placeholders);
    }
    
    /**
     * Returns a list of all attributes used in the query
     * @return
     */
    public List<String> getAttributeNames()
    {
        List<String> names = new ArrayList<String>();
        
        Iterator iter = placeholders.iterator();
        
        while (iter.hasNext())
        {
            Placeholder ph = (Placeholder) iter.next();
            if (ph.isAttributeBased())
            {
                // Names follow placeholder order and repeat when several placeholders use the same
                // attribute.
                names.add(ph.getAttributeOrType());
            }
        }
        
        return names;
    }
    

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (Placeholder ph : placeholders)
        {
            // The separator follows every placeholder, the last one included, and a definition
            // with no placeholders gives an empty string.
            sb.append(ph).append(PTUtility.Line_Separator);
        }
        
        return sb.toString();
    }
    
    
}
