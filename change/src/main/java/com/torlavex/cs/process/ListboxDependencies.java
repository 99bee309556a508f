/*
 * Builds two read-only lookups from attribute definitions: each dependent name mapped to the
 * attribute that lists it, and each attribute name mapped to its dependents in sorted order. The
 * query methods walk these maps. getDescendants recurses depth first through children, and
 * getAncestors climbs parents until none is found. getFamily climbs to the topmost ancestor and
 * then lists that ancestor followed by all its descendants.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.lifecycle.AttributeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parent/child relations between listbox attributes, built from the
 * dependents of each attribute definition.
 * 
 */
public class ListboxDependencies
{
    public static final String SCCS_ID = "@(#) %full_filespec: ListboxDependencies.java,13:java:W#1 %";

    final Map<String, String> childrenToParent;

    final Map<String, List<String>> parentsToChildren;

    ListboxDependencies(List<AttributeDefinition> attrDefs)
    {
        Map<String, String> child2Parent = new HashMap<String, String>();
        Map<String, List<String>> parent2Children = new HashMap<String, List<String>>();

        for (AttributeDefinition dd : attrDefs)
        {
            String parent = dd.getName();

            List<String> children = new ArrayList<String>(dd.getDependents());

            for (String child : children)
            {
                // If a child is listed under several parents, the definition that comes last wins,
                // so getParent returns only that one.
                child2Parent.put(child, parent);
            }

            // Sorting here makes each level of getChildren and getDescendants alphabetical,
            // whatever order getDependents returns.
            Collections.sort(children);
            parent2Children.put(parent, children);
        }

        childrenToParent = Collections.unmodifiableMap(child2Parent);
        parentsToChildren = Collections.unmodifiableMap(parent2Children);

    }

    public String getParent(String child)
    {
        return childrenToParent.get(child);
    }

    public List<String> getChildren(String parent)
    {
        List<String> kids = parentsToChildren.get(parent);
        
        // Unknown names get an empty list instead of null, so fillDescendants can iterate without
        // a null check.
        return null == kids ? Collections.<String> emptyList() : kids;
    }
    
    public List<String> getDescendants(String parent)
    {
        List<String> kids = new ArrayList<String>();
        
        this.fillDescendants(parent, kids);
        
        return kids;
    }

    private void fillDescendants(String parent, List<String> descendants)
    {
        List<String> children = this.getChildren(parent);
        
        if ( children.isEmpty() )
        {
            return;
        }
        
        for ( String child : children )
        {
            // Each child is added before its own subtree, giving a depth-first preorder. For
            // example, if a has children b and c, and b has child d, the result for a is b, d, c.
            descendants.add(child);
            
            this.fillDescendants(child, descendants);
        }
    }
    
    public List<String> getFamily(String member)
    {
        String ancestor = member;
        // With the same example, starting from d the loop climbs to b and then a, so member ends
        // as a and the family is a, b, d, c.
        while ( null != (ancestor = getParent(ancestor)) )
        {
            member = ancestor;
        }
        
        List<String> descendants = getDescendants(member);
        
        List<String> family = new ArrayList<String>(descendants.size() + 1);
        
        family.add(member);
        family.addAll(descendants);
        
        return family;
    }
    
    public List<String> getAncestors(String descendant)
    {
        List<String> result = new ArrayList<String>();
        
        String parent = descendant;
        
        while ( null != (parent = this.getParent(parent)) )
        {
            result.add(parent);
        }
        
        // Parents are collected nearest first, so reversing puts the root first. For d the result
        // is a, b, and d itself is not included.
        Collections.reverse(result);
        
        return result;
    }

}
