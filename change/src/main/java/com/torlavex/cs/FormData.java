package com.torlavex.cs;

import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class to represent a list of criteria attributes
 * 
 */
public class FormData implements FormAttributed
{
    /** 
     * Indicates that this FormData instance was set (and is expected to be used) from a bulk operation.
     */
    public static final int CONTEXT_SET_FROM_BULK_OP = 0;
    /** Indicates that this FormData instance was set (and is expected to be used) from a single operation */
    public static final int CONTEXT_SET_FROM_SINGLE_OP = 1;

    private static final Logger log = Logger.getLogger(FormData.class);

    /**
     * Values are FormAttribute or FormItem objects keyed by name; Hashtable rejects null keys and
     * values.
     */
    private final Hashtable<String, Object> queryData;
    private int iType;

    /**
     * Creates an empty FormData object.
     */
    public FormData ()
    {
        this.queryData = new Hashtable<String, Object>();
        // A new instance counts as a single operation until setType changes it.
        this.iType =  FormData.CONTEXT_SET_FROM_SINGLE_OP;
    }
    
    /**
     * Each attribute is copied through FormAttribute.copy; every value must be a FormAttribute or
     * the cast throws ClassCastException.
     */
    public FormData ( FormData copy )
    {
        this.iType = copy.iType;
        this.queryData = new Hashtable<String, Object>( copy.queryData.size() );

        for ( Map.Entry<String, Object> entry : copy.queryData.entrySet() )
        {
            final String key = entry.getKey();
            final FormAttribute value = (FormAttribute)entry.getValue();

            this.queryData.put( key, value.copy() );
        }
    }
    
    /**
     * True for a FormItem or a FormAttribute under that key, as is hasAttribute.
     */
    public boolean hasItem(String attName)
    {
        return this.queryData.containsKey(attName);
    }
    
    public FormItem getItem(String attName)
    {
        // Null when absent; ClassCastException when the key holds a FormAttribute.
        return (FormItem)this.queryData.get(attName);       
    }
    
    public void addItem(String strKey, FormItem ftItem)
    {
        this.queryData.put(strKey, ftItem );

    }
    
    public void removeItem(String strKey)
    {
        this.queryData.remove(strKey);
    }
    
    public boolean hasAttribute(String attName)
    {
        return this.queryData.containsKey(attName);
    }
    
    public int attributeCount()
    {
        return queryData.size();
    }

    /**
     * Returns the attribute entry which matches the given key
     * @param attName - The attribute to fetch
     * @return the attribute, or null if the key does not map to a FormAttribute
     */
    public FormAttribute getAttribute(String attName)
    {
        FormAttribute att = null;
        Object ret = this.queryData.get(attName);
        // Returns null for a missing key and for a FormItem alike.
        if(ret instanceof FormAttribute)
        {
            att = (FormAttribute)ret;
        }
        return att;
    }
    
    /**
     * Add a FormAttribute
     * @param form
     */
    // FIXME some usages of this method are good candidates for Apache BeanUtils with a REST-type approach
    public void addAttribute(FormAttribute form )
    {
        // Keyed by name, so an attribute with the same name replaces the earlier one.
        this.queryData.put(form.getName(), form);
    }
    
    public void addAllAttributes(FormData data)
    {
        // Every value in data must be a FormAttribute, or the loop throws ClassCastException.
        for ( final FormAttribute attr : Collections.list(data.<FormAttribute>enumValues()) )
        {
            addAttribute(attr);
        }
    }
    
    public void addAllItems(FormData data)
    {
        for ( final String key : Collections.list(data.enumKeys()) )
        {
            addItem(key, data.getItem(key));
        }
    }
    
    /**
     * Get the list of FormAttributes which are forced-in.
     * @return Set<String> - set of attribute names
     */
    public Set<String> getForcedInAttributeNames()
    {
        Set<String> retVal = new HashSet<String>();
        FormAttribute attr = null;
        Enumeration<Object> enumeration = this.queryData.elements();
        // Stops at the first non-FormAttribute and returns the names gathered so far; with
        // Hashtable order unspecified, which names those are varies.
        while(enumeration.hasMoreElements())
        {
            try
            {
                attr = (FormAttribute)enumeration.nextElement();
                if(attr.isAForcedInAttribute())
                {
                    retVal.add(attr.getName());
                }
            }
            catch(ClassCastException cce)
            {
                log.error("Unexpected object type", cce);
                return retVal;
            }
        }
        return retVal;
    }
    
    /**
     * Removes all the FormAttribute objects which are forced-in
     */
    public void removeAllForcedInAttributes()
    {
        // FormItem entries are skipped because getAttribute returns null for them.
        final Enumeration<String> keys = this.enumKeys();
        String key;
        FormAttribute att;
        while(keys.hasMoreElements())
        {
            key = keys.nextElement();
            att = this.getAttribute(key);
            if(att != null)
            {
                if(att.isAForcedInAttribute())
                {
                    this.removeAttribute(key);
                }
            }
        }
    }
    
    public void removeForcedInAttributesFromFormItems()
    {
        FormItem item;
        Enumeration<Object> enumeration = this.queryData.elements();
        while(enumeration.hasMoreElements())
        {
            try
            {
                // The mirror of getForcedInAttributeNames: stops at the first entry that is not a
                // FormItem.
                item = (FormItem)enumeration.nextElement();
                item.removeForcedInAttributes();
            }
            catch(ClassCastException cce)
            {
                log.error("Unexpected object type", cce);
                return;
            }
        }
    }
    
    public FormAttribute removeAttribute(String attName)
    {
        // Null when absent; ClassCastException when the key holds a FormItem.
        return (FormAttribute)this.queryData.remove(attName);
    }
    
    /**
     * Remove elements that do not have values.
    **/
    public void trim()
    {
        final Enumeration<String> i = this.enumKeys();
        FormAttribute attributeData;
        String val;
        String key;
        while ( i.hasMoreElements() )
        {
            key = i.nextElement();
            attributeData = getAttribute(key);
            // Every entry must be a FormAttribute, since getAttribute returns null for a FormItem.
            val = attributeData.getValue();
            if (val == null || val.length() == 0 )
            // TODO Optimize this, so we don't re-do the value check
                removeAttribute(key);
        }        
    }

    // as we need to log the criteria used to query CS
    public String toAttrList()
    {
        // Keys a and b give "|a|b|" in Hashtable order; an empty FormData gives "|".
        StringBuilder sb = new StringBuilder("|");
        try
        {
            final Enumeration<String> list = enumKeys();
            while(list.hasMoreElements())
            {
                sb.append(list.nextElement() + "|");
            }
        }
        catch(Exception e)
        {
            log.error(e);
            return "";
        }
        return sb.toString();
    }

    /**
     * Gets a list of attribute names.
     * @return The list of attribute names
     */
    public List<String> getAttributeNameList()
    {
        // this method may not be appropriate
        final List<String> theList = new ArrayList<String>(this.queryData.size()); 
        try
        {
            final Enumeration<String> list = enumKeys();
            while(list.hasMoreElements())
            {
                theList.add(list.nextElement());
            }
        }
        catch(Exception e)
        {
            log.error(e);
            new ArrayList<String>();
        }
        return theList;
    }
    
    /**
     * Renders all the attributes of this instance of FormData as an XML string.  
     *  
     * @param isRequested true for a <code>trigger_requested_attribute</code>, false for a <code>trigger_attribute</code>
     * @param includeEmpty true if FormAttributes without a value should be included (irrelevant for requested attributes, always <code>true</code>)
     * @return the XML-encoded data
     */
    public String toTriggerXml(boolean isRequested, boolean includeEmpty)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            // Any failure, such as a FormItem entry, discards everything built so far and returns
            // an empty string.
            for ( final FormAttribute attr : Collections.list(this.<FormAttribute>enumValues()) )
            {
                sb.append(attr.toTriggerXml(isRequested, includeEmpty));
            }
        }
        catch (Exception e)
        {
            log.error(e);
            return "";
        }
        return sb.toString();   
    }


    /**
     * Any listbox ancestor of a present attribute that is missing gets added as a read-only
     * attribute with an empty value.
     */
    public void addAncestors()
    {
        // construct a full list of the ancestors for this form data
        // if there are ancestors that are not found in the queryData
        // object then create them as a read only attribute with the
        // default value.

        ListboxDependencies dependencies = PTUtility.getCRProcessSecurity().getListboxDependencies();

        //Store all ancestors in a hashset
        Set<String> ancestorSet = new HashSet<String>();

        // Ancestors are gathered into a set first, so each is added once and queryData is not
        // changed while its keys are enumerated.
        Enumeration<String> l = enumKeys();

        while (l.hasMoreElements())
        {
            ancestorSet.addAll(dependencies.getAncestors(l.nextElement()));
        }

        for (String ancestor : ancestorSet)
        {

            if (!hasAttribute(ancestor))
            {
                // setReadOnly clears the optional flag this constructor sets.
                FormAttribute attr = new FormAttribute(ancestor, false);
                attr.setReadOnly();
                addAttribute(attr);
            }
        }

    }
    
    /**
     * Enumerate the keys for this FormData
     * 
     * @return Enumeration<String>
     */
    public Enumeration<String> enumKeys() // wrapper method
    {
        // Hashtable gives no ordering guarantee.
        return this.queryData.keys();
    }
    
    /**
     * Enumerate the values for this FormData
     * 
     * @return Enumeration<T>
     */
    @SuppressWarnings("unchecked")
    public <T> Enumeration<T> enumValues() // wrapper method
    {
        // Unchecked: callers choosing T must know every value is a T, or ClassCastException arises
        // when an element is used.
        return (Enumeration<T>)this.queryData.elements();
    }
    
    public int size()
    {
        return this.queryData.size();
    }
        
    public void setType (int iType)
    {
        this.iType = iType;
    }
    
    public int getType ()
    {
        return this.iType;
    }
    
    /**
     * <p>
     * Prepares this FormData instance for reuse.  When this method returns, the FormData instance is effectively "empty"
     * as if it was newly constructed. 
     * </p>
     */
    public void reuse ()
    {
        // The entries are cleared and iType returns to the single-operation default.
        this.queryData.clear();
        this.iType = FormData.CONTEXT_SET_FROM_SINGLE_OP;
    }
    
    /**
     * Returns a string representation of this object.
     * 
     * @return debug output
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
          sb.append(PTUtility.Line_Separator + "*** Begin FormData ***" + PTUtility.Line_Separator);
          
            Enumeration<Object> l = queryData.elements();
            Object formDataEntry;
            while (l.hasMoreElements())
            {
                formDataEntry = l.nextElement();
                try
                {
                    // Tries FormAttribute first and falls back to FormItem on ClassCastException.
                    sb.append(((FormAttribute)formDataEntry).toString());
                }
                catch(ClassCastException cce)
                {
                    sb.append(((FormItem)formDataEntry).toString());
                }
            }

            
        }
        catch (Exception e)
        {
            // Output up to the failure is kept, followed by the error marker.
            sb.append("*** Error while writing data ***" + PTUtility.Line_Separator);
            return sb.toString();
        }
        sb.append("*** End FormData ***" + PTUtility.Line_Separator);
        return sb.toString();
    }

    // FIXME is this really necessary?
    public static FormData forBulkGetAttributeData (
        CrProcess process, 
        String compVersion, 
        Collection<String> attributes
    )
    {
        final FormData retVal = new FormData();
        for ( final String att : attributes )
        {
            // Null names are skipped; cvid is let through without an attribute definition, and
            // other names need one.
            if (att == null || !"cvid".equals(att) && process.getAttributeDef(att) == null)
                continue;
            retVal.addAttribute(new FormAttribute(att, false));    
        }
        
        // Added after the loop, so these fixed entries replace same-named ones from the list;
        // COMPVER_ARR carries compVersion.
        retVal.addAttribute(new FormAttribute("problem_number", false));
        // needed for GetObjectValue(...)
        retVal.addAttribute(new FormAttribute("cvid", false));
        // FIXME investigate the implications of what this line actually does...
        retVal.addAttribute(new FormAttribute("COMPVER_ARR", compVersion, false));
                
        return retVal;
    }
    
    public static FormData forGetAttributeData (
        CrProcess process,
        String problemNumber,
        Collection<String> attributes
    )
    {
        final FormData retVal = new FormData();
        for ( final String att : attributes )
        {
            // Names with no attribute definition are dropped without notice.
            if (process.getAttributeDef(att) != null)
                retVal.addAttribute(new FormAttribute(att, false));    
        }

        // Added last, so it replaces a problem_number from the list and carries the given number.
        retVal.addAttribute(new FormAttribute("problem_number", problemNumber, false));
            
        return retVal;
    }
    
    /**
     * Attributes are assumed to be valid (caller should use {@link CrProcess#getAttributeDef(String)}). 
     * 
     * @param attributeNames
     * @param process
     * @return
     */
    // FIXME creates a disconnected FormData, may not do everything necessary 
    public static FormData forAttributeNames (Collection<String> attributeNames, CrProcess process)
    {
        final FormData formData = new FormData();
        for ( final String attrName : attributeNames )
        {
            // Keyed by the definition's name; a name with no definition throws
            // NullPointerException. Attributes are created on the submit side.
            final FormAttribute formAttr = new FormAttribute(process.getAttributeDef(attrName).getName(), true);
            formData.addAttribute(formAttr);
        }
        
        return formData;
    }
    
    /**
     * Gets a FormData for a Collection of attribute names.
     * 
     * This method is less safe than {@link FormData#forAttributeNames(Collection, CrProcess)}, 
     * since it does not validate the passed-in attribute names. 
     * It is assumed that these attribute names were validated elsewhere (or were taken directly from the database). 
     * 
     * @param attributeNames a Collection of valid (presumably) attribute names
     * @return a new FormData object
     */
    public static FormData forUncheckedAttributeNames (Collection<String> attributeNames)
    {
        final FormData formData = new FormData();
        for ( final String attrName : attributeNames )
        {
            // The one-argument constructor gives an empty value and the generic_cs_attribute
            // entry, whatever the name.
            final FormAttribute formAttr = new FormAttribute(attrName);
            formData.addAttribute(formAttr);
        }
        
        return formData;
    }
} // end class FormData
