/*
 * Supplies the extended default property set. When the request equals the wildcard or default
 * marker, expand returns the process's non-private attributes plus every fixed OSLC CM attribute,
 * state predicate and link name, each mapped to an empty map. Any other request passes through
 * unchanged. PropertySifter also reads the link and state-predicate sets to decide how each
 * requested name is handled.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expands the wild- and default-cards for an expanded set of OSLC properties.
 */
@Version("%full_filespec: PropertyExpander2.java,10:java:W#1 %")
public class PropertyExpander2 extends PropertyExpander {

    /*
       The default set consists of minimal required attributes to have enough info
       to do more, i.e. id, title, description, ...
        */
    public static final List<String> OSLC_CM_ATTRIBUTES = Arrays.asList(
            "oslc:shortTitle",
            "dcterms:description",
            "dcterms:title",
            "dcterms:identifier",
            "dcterms:subject",
            "dcterms:contributor",
            "dcterms:created",
            "dcterms:modified",
            "dcterms:type",
            "dcterms:creator",
            "oslc:discussedBy",
            "oslc_cm:closeDate",
            "oslc:serviceProvider",
            "oslc:instanceShape",
            "oslc_cm:status"
    );

    /**
     * PropertySifter.sift puts these names into the link group before it looks at the attribute
     * definition, and expand adds them all to an expanded default set.
     */
    public static Set<String> OSLC_CM_LINKS = Generic.hashSet(
           new String[]{"oslc_cm:relatedChangeRequest",
                "oslc_cm:affectsPlanItem",
                "oslc_cm:affectedByDefect",
                "oslc_cm:tracksRequirement",
                "oslc_cm:implementsRequirement",
                "oslc_cm:affectsRequirement",
                "oslc_cm:testedByTestCase",
                "oslc_cm:affectsTestResult",
                "oslc_cm:blocksTestExecutionRecord",
                "oslc_cm:relatedTestExecutionRecord",
                "oslc_cm:relatedTestCase",
                "oslc_cm:relatedTestPlan",
                "oslc_cm:relatedTestScript",
                "oslc_cm:tracksChangeSet",
                "dcterms:relation"
        });

    /**
     * For each of these names PropertySifter.sift reads the crstatus attribute and records the
     * name as a state predicate.
     */
    public static Set<String> OSLC_CM_STATE_PREDICATES = Generic.hashSet(new String[]{
            "oslc_cm:closed",
            "oslc_cm:inprogress",
            "oslc_cm:fixed",
            "oslc_cm:approved",
            "oslc_cm:reviewed",
            "oslc_cm:verified"
    });

    /**
     * Writes each name with the shared Collections.EMPTY_MAP as its value and returns the same
     * map. If a process attribute already has one of these names, its value is replaced.
     */
    private static Map<String,Map> addOslcCmAttributes(Map<String, Map> properties) {
        Map emptyMap = Collections.EMPTY_MAP;
        for (String attrName : OSLC_CM_ATTRIBUTES)
            properties.put(attrName, emptyMap);
        return properties;
    }

    /**
     * Keeps the order of cr.getAttributeDefs() and drops only CCM_RELATION attributes whose names
     * start with "has_". Unlike asPropertyMap, it keeps the other attributes that
     * isPrivateAttributeDef reports as private.
     */
    static public List<AttributeDefinition> getDefaultChangeAttributes(CrProcess cr) {
        List<AttributeDefinition> allAttrs = cr.getAttributeDefs();
        List<AttributeDefinition> attrs = Generic.arrayList(allAttrs.size());
        for (AttributeDefinition attr : allAttrs) {
            if (attr.getWebType().equals("CCM_RELATION") && attr.getName().startsWith("has_"))
                continue;   // omit "has_" relations
            attrs.add(attr);
        }
        return attrs;
    }


    @Override public Map<String, Map> expand(Map<String, Map> props, CrProcess process) {
        // equals compares contents, so any map equal to {"*":{}} or {"":{}} triggers expansion,
        // not just the two constants.
        if (props.equals(PropertyParser.WILDCARD) || props.equals(PropertyParser.DEFAULT)) {
            Map<String, Map> properties = asPropertyMap(process.getAttributeDefs());
            // The fixed names are written after the process attributes, so on a key clash the
            // empty-map value from the fixed lists is the one kept.
            addOslcCmAttributes(properties);
            for (String prop : OSLC_CM_STATE_PREDICATES)
                properties.put(prop, Collections.EMPTY_MAP);
            for (String prop : OSLC_CM_LINKS)
                properties.put(prop, Collections.EMPTY_MAP);
            return properties;
        }
        else
            return props;
    }
}
