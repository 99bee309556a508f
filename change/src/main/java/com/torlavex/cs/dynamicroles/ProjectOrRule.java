/*
 * Immutable group of rule attributes combined by or, identified by a guid. Equality and hashing
 * treat the attributes as a set, so rules with the same attributes in any order or with repeats
 * are equal, and the guid plays no part. Project relies on this when it compares rule lists as
 * sets, and both depend on RuleAttribute's own equals and hashCode.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

/**
 * ProjectOrRule represents a list of rule attributes joined by or.
 */
@Version("%full_filespec: ProjectOrRule.java,5:java:W#1 %")
public class ProjectOrRule
{
    private final List<RuleAttribute> attributes;

    private final String guid;

    ProjectOrRule(List<RuleAttribute> attributes, String guid)
    {
        // Wrapped unmodifiable so getRuleAttributes can return the list directly.
        this.attributes = Collections.unmodifiableList(Generic.<RuleAttribute> arrayList(attributes));
        this.guid = guid;
    }

    public List<RuleAttribute> getRuleAttributes()
    {
        return this.attributes;
    }

    public String getGuid()
    {
        return this.guid;
    }

    @Override
    public String toString()
    {
        return this.attributes.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the set of attributes to match equals: [a, b] and [b, a, a] give the same hash.
        result = prime * result + ((this.attributes == null) ? 0 : Generic.hashSet(this.attributes).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ProjectOrRule other = (ProjectOrRule) obj;
        if (this.attributes == null)
        {
            if (other.attributes != null)
            {
                return false;
            }
        }
        else if (!Generic.hashSet(this.attributes).equals(Generic.hashSet(other.attributes)))
        {
            return false;
        }
        return true;
    }
}
