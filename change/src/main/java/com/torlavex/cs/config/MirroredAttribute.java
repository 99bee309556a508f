/*
 * Value class describing a mirrored attribute by name, attribute, type, delimiter and query
 * string. The type decides which kind of item the attribute applies to, matched case-insensitively
 * against cr, task or object. equals and hashCode compare all five fields exactly and allow nulls.
 * compareTo orders by name alone, ignoring case, so two attributes can compare as 0 without being
 * equal.
 */
package com.torlavex.cs.config;

public class MirroredAttribute implements Comparable<MirroredAttribute>
{
    private static final String OBJECT = "object";
    private static final String TASK = "task";
    private static final String CR = "cr";
    
    private String name;
    private String attribute;
    private String delimiter;
    private String type;
    private String queryString;
    
    public MirroredAttribute(final String name, final String attribute, final String type, final String delimiter, final String queryString)
    {
        this.name = name;
        this.attribute = attribute;
        this.type = type;
        this.delimiter = delimiter;
        this.queryString = queryString;
    }

    public String getName()
    {
        return this.name;
    }

    public String getAttribute()
    {
        return this.attribute;
    }

    public String getType()
    {
        return this.type;
    }

    /**
     * The match ignores case, so CR or Cr also count; type must be non-null for this and the two
     * checks below.
     */
    public boolean isForChangeRequests()
    {
        return this.type.equalsIgnoreCase(CR);
    }

    public boolean isForTasks()
    {
        return this.type.equalsIgnoreCase(TASK);
    }

    public boolean isForObjects()
    {
        return this.type.equalsIgnoreCase(OBJECT);
    }

    public String getDelimiter()
    {
        return this.delimiter;
    }
    
    public String getQueryString()
    {
        return this.queryString;
    }

    /**
     * Joins the five fields with slashes in the order name, attribute, type, delimiter, query; a
     * null field prints as null, e.g. status/state/cr/,/null.
     */
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getName());
        strBuilder.append('/');
        strBuilder.append(getAttribute());
        strBuilder.append('/');
        strBuilder.append(getType());
        strBuilder.append('/');
        strBuilder.append(getDelimiter());
        strBuilder.append('/');
        strBuilder.append(getQueryString());
        return strBuilder.toString();
    }

    @Override
    public int hashCode()
    {
        // Combines the same five fields that equals compares, multiplying by 31 and counting null
        // as 0, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + ((this.attribute == null) ? 0 : this.attribute.hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        result = prime * result + ((this.delimiter == null) ? 0 : this.delimiter.hashCode());
        result = prime * result + ((this.queryString == null) ? 0 : this.queryString.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // MirroredAttribute.
        if (getClass() != obj.getClass())
            return false;
        
        final MirroredAttribute other = (MirroredAttribute)obj;
        if (this.name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!this.name.equals(other.name))
            return false;
        
        if (this.attribute == null)
        {
            if (other.attribute != null)
                return false;
        }
        else if (!this.attribute.equals(other.attribute))
            return false;
        
        // Unlike the isFor methods, type is compared case-sensitively here, so attributes typed cr
        // and CR are not equal.
        if (this.type == null)
        {
            if (other.type != null)
                return false;
        }
        else if (!this.type.equals(other.type))
            return false;
        
        if (this.delimiter == null)
        {
            if (other.delimiter != null)
                return false;
        }
        else if (!this.delimiter.equals(other.delimiter))
            return false;
        
        if (this.queryString == null)
        {
            if (other.queryString != null)
                return false;
        }
        else if (!this.queryString.equals(other.queryString))
            return false;
        
        return true;
    }

    //@see java.lang.Comparable#compareTo(java.lang.Object)
    public int compareTo(MirroredAttribute other)
    {
        // Compares lower-cased names, so Priority and priority give 0 even if other fields differ;
        // a null name on either side throws NullPointerException.
        return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
