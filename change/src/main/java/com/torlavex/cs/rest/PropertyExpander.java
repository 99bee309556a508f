/*
 * Base for strategies that turn a requested property map into the set to return. Subclasses
 * implement expand, and asPropertyMap gives them the process's non-private attribute names, each
 * mapped to an empty map.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.util.List;
import java.util.Map;

@Version("%full_filespec: PropertyExpander.java,3:java:W#1 %")
public abstract class PropertyExpander {

    static Map<String,Map> asPropertyMap(List<AttributeDefinition> attributeDefs) {
        // Sized to the attribute count, since at most that many names are added.
        Map<String,Map> properties = Generic.hashMap(attributeDefs.size());
        for (AttributeDefinition attr : attributeDefs) {
            // Uses PropertySifter's private-attribute test, so names that sift would reject with
            // 403 never enter an expanded set.
            if (PropertySifter.isPrivateAttributeDef(attr))
                continue;
            if (attr.getWebType().equals("CCM_RELATION") && attr.getName().startsWith("has_"))
                    continue;   // omit "has_" relations
            properties.put(attr.getName(), Generic.hashMap());
        }
        return properties;
    }

    abstract public Map<String,Map> expand(Map<String,Map> props, CrProcess process);
}
