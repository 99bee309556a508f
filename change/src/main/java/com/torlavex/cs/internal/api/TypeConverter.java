package com.torlavex.cs.internal.api;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Converts between form-based FormData/FormAttribute values and the Attribute-based types used by
 * the scheduler API, in both directions.
 */
public class TypeConverter 
{
    public static final String SCCS_ID = "@(#) %full_filespec: TypeConverter.java,33:java:W#1 %";
    	
    private static final Logger log = Logger.getLogger(TypeConverter.class);
    private static final AttributeConverter attributeConverter = new AttributeConverter();
    
    /**
     * This method will try to convert all of the attributeNames found in the form data 
     * to strings which are suitable for passing accross the scheduler API. 
     * 
     * The optional boolean field indicates whether or not attributes which are no longer
     * populated in the form data will be included in the list of attributes returned.  
     * For example, a user my have just recently removed the text from a text box.  If 
     * this boolean is true, then it would cause the returned attribute to include the
     * empty string attribute.
     * 
     * @param formData
     * @param attributeNames
     * @param process
     * @param includeEmptyAttributes
     * @return Map keys are the CR attribute names, values are Attribute instances
     */
    public static Map<String, Attribute> convertCrFormDataToAttributes(FormData formData, List<String> attributeNames, CrProcess process, boolean includeEmptyAttributes)
    {
        // Names not present in formData are skipped silently, so the map can hold fewer entries
        // than attributeNames.
        Map<String, Attribute> convertedAttributes = Generic.hashMap(attributeNames.size());
        for (String attributeName : attributeNames) {
            FormAttribute formAttribute = formData.getAttribute(attributeName);
            
            if(formAttribute != null) {
                if(formAttribute.hasValue() || includeEmptyAttributes) {
                    // Notice: if this field starts with an underscore, then assume it is not in the DB 
                    // and manually set the attribute type.
                    String type = attributeName.startsWith("_") ? "string" : process.getAttributeDef(attributeName).getType();
                    convertedAttributes.put(attributeName, attributeConverter.convertToAttribute(formAttribute, type));
                }
            }
        }
        
        return convertedAttributes;
    }
    
    /**
     * This method will try to convert all of the attributeNames found in the form data 
     * to strings which are suitable for passing accross the scheduler API. 
     * 
     * The optional boolean field indicates whether or not attributes which are no longer
     * populated in the form data will be included in the list of attributes returned.  
     * For example, a user my have just recently removed the text from a text box.  If 
     * this boolean is true, then it would cause the returned attribute to include the
     * empty string attribute.
     * 
     * @param formData
     * @param attributeNames
     * @param includeEmptyAttributes
     * @return Map keys are the CR attribute names, values are Attribute instances
     */
    public static Map<String, Attribute> convertTaskFormDataToAttributes(FormData formData, List<String> attributeNames, boolean includeEmptyAttributes)
    {
        Map<String, Attribute> convertedAttributes = Generic.hashMap(attributeNames.size());
        for (String attributeName : attributeNames) {
            FormAttribute formAttribute = formData.getAttribute(attributeName);
            
            if (formAttribute != null) {
                if(formAttribute.hasValue() || includeEmptyAttributes) {
                    // The lookup uses the form attribute's own name, not the requested name, while
                    // the map key is the requested name.
                    AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(formAttribute.getName());
                    // Notice: if this field starts with an underscore, then assume it is not in the DB 
                    // and manually set the attribute type (web type 6).
                    int webType = formAttribute.getName().startsWith("_") || attributeEntry == null ? 
                            6 : attributeEntry.getWebTypeId();
                    convertedAttributes.put(attributeName, attributeConverter.convertToAttributeByWebtype(formAttribute, webType));
                }
            }
        }
        
        return convertedAttributes;
    }
    
    /**
     * This method will try to convert all of the attributeNames found in the form data 
     * to strings which are suitable for passing accross the scheduler API. 
     * 
     * The optional boolean field indicates whether or not attributes which are no longer
     * populated in the form data will be included in the list of attributes returned.  
     * For example, a user my have just recently removed the text from a text box.  If 
     * this boolean is true, then it would cause the returned attribute to include the
     * empty string attribute.
     * 
     * @param formData
     * @param attributeNames
     * @param includeEmptyAttributes
     * @return Map keys are the CR attribute names, values are Attribute instances
     */
    public static Map<String, Attribute> convertObjectFormDataToAttributes(FormData formData, List<String> attributeNames, boolean includeEmptyAttributes)
    {
        // Change objects take the same web-type conversion path as tasks.
        return convertTaskFormDataToAttributes(formData, attributeNames, includeEmptyAttributes);
    }

    /**
     * Builds change requests. Rows must have cvtype "problem" or no cvtype, and the ID is taken
     * from problem_number.
     */
    private static final ResultBuilder<ChangeRequest> crBuilder = new ResultBuilder<ChangeRequest>() {
        String expectedType() { return "problem"; }

        ChangeRequest newResult(String id, Map<String, Attribute> attributes)
        {
            return new ChangeRequest(id, attributes);
        }

        ChangeRequest[] newResultArray(int size)
        {
            return new ChangeRequest[size];
        }

        String getId( FormItem result )
        {
            return result.getAttribute("problem_number").getValue();
        }

        Attribute convertFormAttributeToAttribute( String name, FormAttribute fa, CrProcess process )
        {
            // "cvid" is always converted as a string and never looked up in the process. Every
            // other name must have an attribute definition there.
            String type = "cvid".equals(name) ? "string" : process.getAttributeDef(name).getType();
            return attributeConverter.convertToAttribute(fa,type);
        }
    };

   
    /**
     * Builds tasks. Rows must have cvtype "task" or no cvtype, and the ID is taken from
     * task_number.
     */
    private static final ResultBuilder<Task> taskBuilder = new ResultBuilder<Task>() {
        String expectedType() { return "task"; }
        
        Task newResult(String id, Map<String, Attribute> attributes)
        {
            return new Task(id, attributes);
        }

        Task[] newResultArray(int size)
        {
            return new Task[size];
        }

        String getId( FormItem result )
        {
            return result.getAttribute("task_number").getValue();
        }

        // The process argument is not used. The type comes from the system attribute entry,
        // falling back to web type 6 when there is none.
        Attribute convertFormAttributeToAttribute( String name, FormAttribute fa, CrProcess p )
        {
            AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(fa.getName());
            int webType = attributeEntry == null ? 6 : attributeEntry.getWebTypeId();
            return attributeConverter.convertToAttributeByWebtype(fa, webType);
        } 
    };

    /**
     * Builds change objects keyed by cvid.
     */
    private static final ResultBuilder<ChangeObject> objectBuilder = new ResultBuilder<ChangeObject>() {

        // This value is never compared, because convertFormDataToChangeObjects turns the type
        // check off.
        String expectedType() { return ""; }

        ChangeObject newResult(String id, Map<String, Attribute> attributes)
        {
            return new ChangeObject(id, attributes);
        }

        ChangeObject[] newResultArray(int size)
        {
            return new ChangeObject[size];
        }

        String getId( com.torlavex.cs.FormItem result )
        {
            return result.getAttribute("cvid").getValue();
        }

        Attribute convertFormAttributeToAttribute( String name, FormAttribute formAtt, CrProcess p )
        {
            AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(formAtt.getName());
            int webType = attributeEntry == null ? 6 : attributeEntry.getWebTypeId();
            return attributeConverter.convertToAttributeByWebtype(formAtt, webType);
        }
    };

    /**
     * This method takes in a list of FormItem's that represent the results of 
     * a query.  The requirements for all results must be the same (the same
     * data elements must have the same name).  The results will be sorted
     * by their key in the form data.
     * 
     * @param process
     * @param formData
     * @param attributeNames
     * @return array of ChangeRequest instances as seen by the scheduler API
     */
    public static ChangeRequest[] convertFormDataToChangeRequests(CrProcess process, FormData formData, List<String> attributeNames)
    {
        // if the form data contains an empty FormItem, then this will break.
        return crBuilder.convertFormDataResults( process, formData, attributeNames, true );
    }

    /**
     * This method takes in a list of FormItem's that represent the results of
     * a query.  The requirements for all results must be the same (the same
     * data elements must have the same name).  The results will be sorted
     * by their key in the form data.
     * 
     * @param process
     * @param formData
     * @param attributeNames
     * @return array of Task instances as seen by the scheduler API
     */
    public static Task[] convertFormDataToTasks(CrProcess process, FormData formData, List<String> attributeNames)
    {
        // if the form data contains an empty FormItem, then this will break.
        return taskBuilder.convertFormDataResults( process, formData, attributeNames, true );
    }
        
    /**
     * This method takes in a list of FormItem's that represent the results of 
     * a query.  The requirements for all results must be the same (the same
     * data elements must have the same name).  The results will be sorted 
     * by their key in the form data.
     * 
     * The object type of the results is not checked.
     * 
     * @param process
     * @param formData
     * @param attributeNames
     * @return array of ChangeObject instances as seen by the scheduler API
     */
    public static ChangeObject[] convertFormDataToChangeObjects(CrProcess process, FormData formData, List<String> attributeNames )
    {
        // if the form data contains an empty FormItem, then this will break.
        return objectBuilder.convertFormDataResults( process, formData, attributeNames, false );
    }

    /* abstraction of the row result builders. */
    private static abstract class ResultBuilder<T>
    {
        /**
         * The subclasses provide the cvtype to accept, the ID attribute, the result type and how
         * each attribute is converted. The row loop here is shared.
         */
        abstract String expectedType();
        
        abstract T newResult( String id, Map<String,Attribute> attributes );

        abstract T[] newResultArray( int size );

        abstract String getId( FormItem result );

        abstract Attribute convertFormAttributeToAttribute( String name, FormAttribute fa, CrProcess p );

        public T[] convertFormDataResults(CrProcess process, FormData formData, List<String> attributeNames, boolean ignoreNonExpectedType)
        {
            List<T> results = new ArrayList<T>(formData.size());
            // Keys are copied and sorted so the results come out in key order. The order is the
            // natural String order, so a key of "10" sorts before "9".
            List keys = Collections.list(formData.enumKeys());
            Collections.sort(keys);
            Iterator it = keys.iterator();
            while(it.hasNext()){
                String key = (String) it.next();
                FormItem row = formData.getItem(key);

                try {

                    // A row with the wrong cvtype is logged and dropped, so the returned array can
                    // be shorter than formData. Any other exception, such as a missing ID, ends
                    // the whole conversion.
                    results.add( convertFormItemToResult(row, attributeNames, process, ignoreNonExpectedType) );

                } catch ( WrongObjectType ex ) {

                    log.error("An incorrect object type was found in results that " 
                        + "should only include change requests. The object was " 
                        + "ignored.", ex);
                }
            }

            // newResultArray supplies an array of the concrete type, so callers get
            // ChangeRequest[] or Task[] rather than Object[]. A generic T[] cannot be created here
            // directly.
            return results.toArray(newResultArray(results.size()));
        }

        private T convertFormItemToResult(FormItem formItem, List<String> attributeNames, CrProcess process, boolean ignoreNonExpectedType) throws WrongObjectType
        {
            Map<String, Attribute> attributes = Generic.hashMap(formItem.attributeCount());
            
            // The type check runs before any attribute is converted, so a rejected row costs no
            // conversions.
            if (ignoreNonExpectedType) {
                ensureIsExpectedType(formItem);
            }
            
            for (String name : attributeNames) {
                // Null entries in attributeNames are skipped rather than looked up.
                if (name == null) {
                    continue;
                } else {
                    FormAttribute fa = formItem.getAttributeNoException(name);
                    // Only attributes that are present and have a value are kept. There is no
                    // include-empty option here, so an empty field is absent from the map rather
                    // than mapped to an empty value.
                    if (fa != null && fa.hasValue()) {
                        attributes.put(name, convertFormAttributeToAttribute(name, fa, process));
                    }
                }
            }
            
            // The ID is read from the builder's own ID attribute whether or not it was listed in
            // attributeNames. A null ID throws IllegalArgumentException, which the loop does not
            // catch.
            String id = getId(formItem);
            if (id == null) {
                throw new IllegalArgumentException("ID attribute is required");
            }
            return newResult(id, attributes);
        }

        /*
         * this method is private since it is  only guaranteed to work within the
         * context of converting formtiems for queries.
         */
        private void ensureIsExpectedType(FormItem formItem) throws WrongObjectType
        {
            FormAttribute formAttribute;
            
            try {
                formAttribute = formItem.getAttributeOrNull("cvtype");
                
                // A row without a cvtype attribute is accepted as the expected type.
                if(formAttribute == null) {
                    return;
                }
                
                // This is an exact, case-sensitive match against the builder's expectedType().
                if(!formAttribute.getValue().equals(expectedType())) {
                    throw new WrongObjectType("Expected type '" + expectedType() 
                        + "', but found a '" + formAttribute.getValue() + "'.");
                }
            } catch (IndexOutOfBoundsException ex) {
                throw new IllegalArgumentException("FormItems must include the " 
                    + "'cvtype' attribute to ensure that proper security is " 
                    + "enforced for different object types.", ex);
            }
        }
    }

    /**
     * Checked exception so that only a type mismatch is caught and logged per row.
     */
    private static class WrongObjectType extends Exception
    {
        public WrongObjectType(String msg)
        {
            super(msg);
        }
    }
    
    /**
     * The Attribute interface defines attributeNames which can be used within the 
     * scheduler API.  However, many of the APIs that the old form-based 
     * interface provides would like to work with attributeNames as well.
     * 
     * This method will convert the attributes that are currently known by the
     * Form tags into FormAttribute instances.  They will be returned in a 
     * FormData instance.
     * 
     * @param attributeNames - any attributes from the generic Attribute interface that
     * should be converted.
     * @param process
     * @return FormData
     */
    public static FormData convertCrAttributesToFormData(Attribute[] attributeNames, CrProcess process)
    {
        FormData formData = new FormData();
        
        for(int i=0; i<attributeNames.length; i++) {
            // Every name goes through process.getAttributeDef. There is no underscore special case
            // here, unlike the task variant.
            String type = process.getAttributeDef(attributeNames[i].getName()).getType();
            formData.addAttribute(attributeConverter.convertToFormAttribute(attributeNames[i], type));
        }
        
        return formData;
    }
    
    public static FormData convertTaskAttributesToFormData(Attribute[] attributeNames)
    {
        return convertTaskAttributesToFormData(Arrays.asList(attributeNames));
    }
    
    public static FormData convertTaskAttributesToFormData(Collection<Attribute> attributes)
    {
        FormData formData = new FormData();
        
        Iterator<Attribute> it = attributes.iterator();
        while (it.hasNext()) {
            Attribute a = it.next();
            AttributeEntry attributeEntry = PTUtility.getSystemData().getAttributeEntry(a.getName());
            // Underscore attributes are copied as plain string values with no web-type conversion.
            if(a.getName().startsWith("_")) {
                FormAttribute fa = new FormAttribute(a.getName());
                fa.setValue(a.getStringValue());
                formData.addAttribute(fa);
            } else {
                // With no system entry, the attribute is converted with web type 6.
                int webType = attributeEntry == null ? 6 : PTUtility.getSystemData().getAttributeEntry(a.getName()).getWebTypeId();
                formData.addAttribute(attributeConverter.convertToFormAttributeByWebtype(a, webType));
            }
        }

        return formData;
    }
    
    public static void convertChangeRequestsToFormData(ChangeRequest[] changeRequests, FormData results)
    {
        final String KEY_ATTNAME = "cvid";
        // The process is fetched once and used for every request.
        CrProcess process = ServiceLocator.processService().getProcess();
        
        // The caller's FormData is filled in place, and reuse() is called on it before any item is
        // added.
        results.reuse();
        
        for (int i = 0; i < changeRequests.length; i++) {
            FormData formData;
            FormItem currentFormItem = new FormItem();
            // If a request has no cvid attribute, its item is added under this empty key.
            String key = new String();
            
            // Attribute types come from the process definitions, as in
            // convertCrAttributesToFormData.
            formData =  convertCrAttributesToFormData(changeRequests[i].getAttributes(),process);
            
            for (String nextKey : formData.getAttributeNameList()) {
                FormAttribute fa = formData.getAttribute(nextKey);
                currentFormItem.addAttribute(fa);
                if (nextKey.equals(KEY_ATTNAME)) {
                    key = fa.getValue();
                }
            }
            // Using the cvid as the key for the results hash table
            results.addItem(key, currentFormItem);
        }
    }
    
    public static void convertTasksToFormData(Task[] tasks, FormData results)
    {
        final String KEY_ATTNAME = "cvid";
        
        // The caller's FormData is filled in place, and reuse() is called on it before any item is
        // added.
        results.reuse();
        
        for (int i = 0; i < tasks.length; i++) {
            FormData formData;
            FormItem currentFormItem = new FormItem();
            // If a task has no cvid attribute, its item is added under this empty key.
            String key = new String();
            
            formData =  convertTaskAttributesToFormData(tasks[i].getAttributes());
            
            for (String nextKey : formData.getAttributeNameList()) {
                FormAttribute fa = formData.getAttribute(nextKey);
                currentFormItem.addAttribute(fa);
                if (nextKey.equals(KEY_ATTNAME)) {
                    key = fa.getValue();
                }
            }
            // Using the cvid as the key for the results hash table
            results.addItem(key, currentFormItem);
        }
    }
    
    public static void convertChangeObjectsToFormData( ChangeObject[] changeObjects, FormData results )
    {
        final String KEY_ATTNAME = "cvid";
	    
	    // The caller's FormData is filled in place, and reuse() is called on it before any item is
	    // added.
	    results.reuse();
	    
	    for (int i = 0; i < changeObjects.length; i++) {
	        FormData formData;
	        FormItem currentFormItem = new FormItem();
	        String key = new String();
	        
	        // Change objects use the task conversion, so types come from system attribute entries
	        // rather than the process.
	        formData =  convertTaskAttributesToFormData(changeObjects[i].getAttributes());
	        
	        for (String nextKey : formData.getAttributeNameList()) {
	            FormAttribute fa = formData.getAttribute(nextKey);
	            currentFormItem.addAttribute(fa);
	            if (nextKey.equals(KEY_ATTNAME)) {
	                key = fa.getValue();
	            }
	        }
	        // Using the cvid as the key for the results hash table
	        results.addItem(key, currentFormItem);
	    }
    }
    
    public static void convertTaskAttributeMapToFormData( Map<String,Attribute> m, FormData formData )
    {
        // formData is filled in place. An unknown type partway through leaves it holding only the
        // attributes converted so far.
        formData.reuse();
        // The read-only flag is worked out once from the status and applied to every attribute.
        // With no status entry, every attribute stays editable.
        boolean readOnly = false;
        if (m.get("status") != null){
            // The status value must match an entry in the read-only status list exactly.
            readOnly = TaskProcessSecurity.getReadOnlyStatusList().contains(m.get("status").getStringValue());
        }
        
        for(Attribute a : m.values()) {
            switch(a.getType()) {
                case STRING:
                    formData.addAttribute(new FormAttribute(a.getName(), a.getStringValue(), false, readOnly,false, false));
                    break;
    	            
                case BOOLEAN:
                    Boolean b = a.getBooleanValue();
        
                    // A null boolean is written as "false". For example, a null value becomes the
                    // string "false".
                    if(b == null) {
                        b = new Boolean(false);
                    }
        
                    formData.addAttribute(new FormAttribute(a.getName(), b.toString(), false, readOnly,false, false));
                    break;
                    
                case DATE:
                    Date dateValue = a.getDateValue();
        	        
                    // A null date is written as an empty string rather than omitted.
                    if(dateValue == null) {
                        formData.addAttribute(new FormAttribute(a.getName(), "", false, readOnly, false, false));
                    }
            	    else {
            	        formData.addAttribute(
            	            new FormAttribute(a.getName(), null, dateValue, false, readOnly, false, false));
            	    }
                    break;
                
                default:
                    // Only STRING, BOOLEAN and DATE are handled. Any other type stops the
                    // conversion with this exception.
                    throw new ChangeRuntimeException("Unknown attribute type: " + a.getType());
            }
        }
    }
    
    /**
     * Mapping of names to "Attribute"s is the least restrictive of all collections for
     * large amounts of data so it is used internally within the API.  However, the old
     * interface will always receive data in the form of FormData instances.  This
     * method will convert such an Map to a FormData instance so that it
     * can be used by the old interface.
     * 
     * @param m - mapping attributeNames eith keys and Attribute instances
     * @param formData
     */
    public static void convertAttributeMapToFormData( Map<String,Attribute> m, FormData formData )
    {
        // formData is filled in place. An unknown type partway through leaves it holding only the
        // attributes converted so far.
        formData.reuse();
        
        for(Attribute a : m.values()) {
            switch(a.getType()) {
                case STRING:
                    formData.addAttribute(new FormAttribute(a.getName(), a.getStringValue(), false));
                    break;
    	            
                case BOOLEAN:
                    Boolean b = a.getBooleanValue();
        
                    // A null boolean is written as "false".
                    if(b == null) {
                        b = new Boolean(false);
                    }
        
                    formData.addAttribute(new FormAttribute(a.getName(), b.toString(), false));
                    break;
                    
                case DATE:
                    Date dateValue = a.getDateValue();
        	        
                    // A null date is written as an empty string rather than omitted.
                    if(dateValue == null) {
                        formData.addAttribute(new FormAttribute(a.getName(), "", false));
                    }
            	    else {
            	        formData.addAttribute(new FormAttribute(a.getName(), dateValue));
            	    }
                    break;
                
                default:
                    // Only STRING, BOOLEAN and DATE are handled. Any other type stops the
                    // conversion with this exception.
                    throw new ChangeRuntimeException("Unknown attribute type: " + a.getType());
            }
        }
    }
}
