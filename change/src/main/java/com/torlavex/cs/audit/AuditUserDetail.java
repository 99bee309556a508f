/*
 * Collects a user's audit data: an id, a profile-modified flag, current and previous attribute
 * maps, and current and previous privilege maps keyed by type. The add methods create their map
 * lazily on first use, so getters return null until something is added or set. A map passed to a
 * setter replaces any map created earlier, together with its entries.
 */
package com.torlavex.cs.audit;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AuditUserDetail
{
    private String userId;
    private boolean isProfileModified;
    private Map<String,String> attributes;
    private Map<String,String> previousAttributes;
    private Map<String,List> privileges;
    private Map<String,List> previousPrivileges;
    
    public Map<String,String> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String,String> attributes)
    {
        this.attributes = attributes;
    }


    public Map<String,String> getPreviousAttributes()
    {
        return previousAttributes;
    }

    /**
     * Takes a raw Map, so its contents are stored without type checking as the previous attribute
     * map.
     */
    public void setPreviousAttributes(Map attributes)
    {
        this.previousAttributes = attributes;
    }
    
    public Map getPreviousPrivileges()
    {
        return previousPrivileges;
    }
    
    public Map getPrivileges()
    {
        return privileges;
    }

    public AuditUserDetail()
    {
        super();
    }

    public AuditUserDetail(String userId)
    {
        super();
        setUserId(userId);
        
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    
    /**
     * Creates a Hashtable on first call. A null value is stored as an empty string because
     * Hashtable rejects null values; a null key would still throw.
     */
    public void addAttribute(String propertyKey,String propertyValue)
    {
        if(attributes == null)
            attributes = new Hashtable<String,String>();
        
        if(null != propertyValue)
            attributes.put(propertyKey,propertyValue);
        else
            attributes.put(propertyKey, "");
        
    }

    /**
     * Lazily creates a HashMap; a second call with the same type replaces the earlier list rather
     * than merging with it.
     */
    public void addPrivilege(String type,List values)
    {
        if(privileges == null)
            privileges = new HashMap<String,List>();
        
        privileges.put(type, values);
    }
    
    public void addPreviousPrivileges(String type,List values)
    {
        if(previousPrivileges == null)
            previousPrivileges = new HashMap<String,List>();
        
        previousPrivileges.put(type, values);
    }
    
    /**
     * Returns null both when no attributes exist yet and when the type is absent.
     */
    public String getAttributeValue(String type)
    {
        if(attributes != null)
            return attributes.get(type);
        else
            return null;
    }
    
    public String getPreviousAttributeValue(String type)
    {
        if(previousAttributes != null)
            return previousAttributes.get(type);
        else
            return null;
    }
    
    public boolean isProfileModified()
    {
        return isProfileModified;
    }

    public void setProfileModified(boolean isProfileModified)
    {
        this.isProfileModified = isProfileModified;
    }

}
