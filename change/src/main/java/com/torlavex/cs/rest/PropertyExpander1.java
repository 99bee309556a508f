package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;

import java.util.Collections;
import java.util.Map;

/**
 * Expands the wild- and default-cards for a simple fixed set of barely sufficient OSLC properties.
 */
@Version("%full_filespec: PropertyExpander1.java,2:java:W#1 %")
public class PropertyExpander1 extends PropertyExpander {
    /*
       The default set consists of minimal required attributes to have enough info
       to do more, i.e. id, title, description, ...
        */
    private static Map<String,Map> addDefaultDcProps(Map<String, Map> properties) {
        // Values are the shared immutable empty map, so callers must not add to them; each put
        // replaces a same-named process attribute.
        properties.put("dc:title", Collections.EMPTY_MAP);
        properties.put("dc:identifier", Collections.EMPTY_MAP);
        properties.put("dc:type", Collections.EMPTY_MAP);
        properties.put("dc:description", Collections.EMPTY_MAP);
        properties.put("dc:subject", Collections.EMPTY_MAP);
        properties.put("dc:creator", Collections.EMPTY_MAP);
        properties.put("dc:modified", Collections.EMPTY_MAP);
        return properties;
    }

    @Override public Map<String, Map> expand(Map<String, Map> props, CrProcess process) {
        // Only maps equal to {"*": {}} or {"": {}} are expanded; any explicit list is returned as
        // the same instance, untouched.
        if (props.equals(PropertyParser.WILDCARD) || props.equals(PropertyParser.DEFAULT))
            return addDefaultDcProps(asPropertyMap(process.getAttributeDefs()));
        else
            return props;
    }
}
