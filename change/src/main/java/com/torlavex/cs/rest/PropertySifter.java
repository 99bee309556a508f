/*
 * Sorts the requested OSLC properties of a change request into handling groups and collects the
 * underlying attribute names to read. expandAndSift first lets the injected PropertyExpander
 * replace a wildcard or default request. sift then renames each key through the injected
 * RenameProperties and looks up its definition in the CR process. Each key is then filed into one
 * group of a Sifted result, or just sets a flag. A reserved attribute makes sift fail with HTTP
 * 403.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: PropertySifter.java,33:java:W#1 %")
public class PropertySifter {

    private final static Logger log = Logger.getLogger(PropertySifter.class);

    private final RenameProperties renamer;
    private final PropertyExpander expander;

    public PropertySifter(RenameProperties renamer, PropertyExpander expander) {
        this.renamer = renamer;
        this.expander = expander;
    }

    /**
     * Returns true for a fixed list of names, for the CCM_E_SIGNATURE and CCM_SUBSCRIPTION web
     * types, and for CCM_RELATION attributes named "has_…". It reads the name and web type
     * directly, so attrDef must not be null.
     */
    static boolean isPrivateAttributeDef(AttributeDefinition attrDef) {
        String webType = attrDef.getWebType();
        String name = attrDef.getName();

        return
                name.equals("associated_task") ||
                name.equals("has_associated_task") ||

                name.equals("associated_cv") ||
                name.equals("has_associated_task") ||

                name.equals("attachment") ||

                webType.equals("CCM_E_SIGNATURE") ||

                name.equals("transition_log") ||

                webType.equals("CCM_SUBSCRIPTION") ||
                (webType.equals("CCM_RELATION") && attrDef.getName().startsWith("has_")) ||

                name.equals("has_associated_cv") ||

                name.equals("NONE") ||

                // names starting with "_" or "{" are internal
                name.startsWith("_") || name.startsWith("{");
    }


    /**
     * Looks the definition up by name in the process and applies the same test.
     */
    public static boolean isPrivateAttribute(String name, CrProcess cr) {
        AttributeDefinition attrDef = cr.getAttributeDef(name);
        return isPrivateAttributeDef(attrDef);
    }

    /**
     * Result of one sift call. The lists and maps are stored as passed in, and the four flags are
     * set through setters after construction.
     */
    public static class Sifted {

        /**
         * Starts with "cvid" and may repeat names. For example, requesting oslc_cm:closed,
         * oslc_cm:fixed and oslc_cm:closeDate adds "crstatus" three times.
         */
        private final List<String> underlyingAttributes;

        private final List<String> attributeProps;
        private final List<String> statePredicates;
        private final Map<String, Map> linksProps;
        private final Map<String, Map> userLinkProps;
        private final List<String> discussionProps;
        private final Map<String,Map> contributorProps;
        private boolean wantsCloseDate;
        private boolean wantsInstanceShape;
        private boolean wantsServiceProvider;
        private boolean wantsAssociatedTasks;

        private Sifted(List<String> underlyingAttributes, List<String> attributeProps,
                       Map<String, Map> linksProps, Map<String, Map> userLinkProps,
                       List<String> statePredicates, List<String> discussionProps, Map<String,Map> contributorProps) 
        {
            this.attributeProps = attributeProps;
            this.linksProps = linksProps;
            this.statePredicates = statePredicates;
            this.underlyingAttributes = underlyingAttributes;
            this.userLinkProps = userLinkProps;
            this.discussionProps = discussionProps;
            this.contributorProps = contributorProps;
        }

        public List<String> underlyingAttributes() { return underlyingAttributes; }
        public Map<String, Map> userProps() { return userLinkProps; }
        public List<String> attributeProps() { return attributeProps; }
        /**
         * Attribute names come first, then the user property names in the map's iteration order,
         * so attributes [a, b] and user props {u} give [a, b, u].
         */
        public List<String> attributeAndUserProps() {
            List<String> result = Generic.arrayList(attributeProps.size() + userLinkProps.size());
            result.addAll(attributeProps);
            result.addAll(userLinkProps.keySet());
            return result;
        }
        public List<String> statePredicates() { return statePredicates; }
        public Map<String, Map> linkProps() { return linksProps; }
        public boolean wantsCloseDate() { return wantsCloseDate;  }
        public boolean wantsInstanceShape() { return wantsInstanceShape;  }
        public List<String> discussionProps() { return discussionProps; }
        public Map<String,Map> contributorProps() { return contributorProps; }

        public void setWantsServiceProvider(boolean yes) { wantsServiceProvider = yes; }
        public boolean wantsServiceProvider() { return wantsServiceProvider; }
        public void setWantsCloseDate(boolean wants) { wantsCloseDate = wants; }
        public void setWantsInstanceShape(boolean wants) { wantsInstanceShape = wants; }
        public void setWantsAssociatedTasks(boolean wants) { wantsAssociatedTasks = wants; }
        public boolean wantsAssociatedTasks() { return wantsAssociatedTasks; }
    }

    /**
     * Sorts the requested top-level properties into the groups that need different handling.
     * @param topLevelProps the requested properties
     * @param cr the CR process
     * @return the sorted properties.
     **/
    public Sifted sift(Map<String, Map> topLevelProps, CrProcess cr) throws RestException {

        List<String> dbAttrs = Generic.arrayList();   // underlying attributes to read
        dbAttrs.add("cvid");

        List<String> attrProps = Generic.arrayList();     // OSLC properties that happen to be Synergy attributes

        Map<String,Map> linksProps = Generic.hashMap();
        List<String> discussionProps = Generic.arrayList();

        Map<String,Map> userLinkProps = Generic.hashMap();

        Map<String,Map> contributorProps = Generic.hashMap();

        List<String> statePredicates = Generic.arrayList();

        boolean wantsInstanceShape_ = false;
        boolean wantsServiceProvider_ = false;
        boolean wantsCloseDate_ = false;
        boolean wantsAssociatedTasks = false;     // tracksChangeSet

        // For each key, the first matching check wins, so a name in a fixed OSLC set is handled
        // before its attribute definition is consulted.
        for (Map.Entry<String, Map> propMap : topLevelProps.entrySet()) {
            String oslcDotAttr = propMap.getKey();
            // Skips the empty key of the default marker when the request was not expanded.
            if (oslcDotAttr.equals(""))
                continue;

            String oslcNoEquivalent = renamer.toSynergy(oslcDotAttr);     // Synergy name
            // The lookup runs before the flag checks, so the renamer and the definition lookup are
            // called for every non-empty key.
            AttributeDefinition ad = cr.getAttributeDef(oslcNoEquivalent);

            // The instance-shape, service-provider and tracksChangeSet requests only set flags;
            // they add nothing to the attribute list.
            if ("oslc:instanceShape".equals(oslcDotAttr)) {
                wantsInstanceShape_ = true;
                continue;
            }


            if ("oslc:serviceProvider".equals(oslcDotAttr)) {
                wantsServiceProvider_ = true;
                continue;
            }            


            if ("oslc_cm:tracksChangeSet".equals(oslcDotAttr)) {
                wantsAssociatedTasks = true;
                continue;
            }            


            // Log-type attributes are matched by web type, while discussedBy and transition_log
            // are matched by name.
            if (ad.getWebType().equals("CCM_LOG") || oslcDotAttr.equals("oslc:discussedBy") ||
                             oslcDotAttr.equals("transition_log")) {
                dbAttrs.add(oslcDotAttr);                    // the OSLC name, not the Synergy one
                discussionProps.add(oslcDotAttr);
            }
            else if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(oslcDotAttr)) {
                // A state predicate is derived from the CR status, so that status is read.
                dbAttrs.add("crstatus");
                statePredicates.add(oslcDotAttr);
                continue;
            }

            // dcterms:contributor reads the user attributes listed in the
            // "dcterms_contributors" setting (default: resolver and assignee).
            else if ("dcterms:contributor".equals(oslcDotAttr)) {

                String [] contributorData = 
                        ServiceLocator.appSettings().getString("dcterms_contributors", "resolver,assignee")
                        .split("\\s*,\\s*");
                for (String synergyAttr : contributorData)
                    dbAttrs.add(synergyAttr);
                // The nested selection is kept so contributors can be expanded later.
                contributorProps.put(oslcDotAttr, propMap.getValue());
            }
            else if (PropertyExpander2.OSLC_CM_LINKS.contains(oslcDotAttr)) {
                // The link is recorded only if it is not already present under its OSLC form, via
                // RenameProperties.V2, or under its Synergy name.
                if (!linksProps.containsKey(RenameProperties.V2.toOslc(oslcDotAttr)) && !linksProps.containsKey(oslcNoEquivalent))
                    linksProps.put(oslcDotAttr, propMap.getValue());
            }
            else if (oslcDotAttr.equals("oslc_cm:closeDate")) {
                dbAttrs.add("crstatus");
                // The close date is derived from the status and from the date attributes that the
                // process ties to its closed state predicates.
                dbAttrs.addAll(cr.getClosedStatePredicateDateAttributes());
                wantsCloseDate_ = true;
            }
            else if (ad.isSynthetic() & !oslcDotAttr.equals("oslc:score")) {
                log.warn("The attribute '" + oslcNoEquivalent + "' is not defined in your CR process. OSLC tools cannot set or get it until it is added.");
            }
            else if (PropertySifter.isPrivateAttributeDef(ad)) {
                // A reserved attribute stops the whole request with 403 and a localized message
                // looked up under "reservedPropertyX".
                throw new RestException(HttpServletResponse.SC_FORBIDDEN,
                        PTUtility.getStringProvider()
                                .getResourceString("reservedPropertyX", oslcDotAttr)
                );
            }
            else if (ad.isRelationship() || ad.isRemoteLink()) {
                // Relationships and remote links go into the same link group with the same
                // duplicate check as the fixed link names.
                if (!linksProps.containsKey(RenameProperties.V2.toOslc(oslcDotAttr)) && !linksProps.containsKey(oslcNoEquivalent))
                    linksProps.put(oslcDotAttr, propMap.getValue());
            }
            else if (ad.isUser()) {
                // A user attribute is read from the database and also kept with its nested
                // selection, so its linked user can be expanded.
                userLinkProps.put(oslcDotAttr, propMap.getValue());
                dbAttrs.add(oslcDotAttr);
            }
            else {
                // simple attributes
                dbAttrs.add(oslcDotAttr);
                attrProps.add(oslcDotAttr);

            }
        }

        Sifted sifted = new Sifted(dbAttrs, attrProps, linksProps, userLinkProps,
                statePredicates, discussionProps, contributorProps);
        // The flags are applied after construction because the constructor takes only the groups.
        sifted.setWantsServiceProvider(wantsServiceProvider_);
        sifted.setWantsCloseDate(wantsCloseDate_);
        sifted.setWantsInstanceShape(wantsInstanceShape_);
        sifted.setWantsAssociatedTasks(wantsAssociatedTasks);
        return sifted;
    }     // sift()

    /**
     * Expands any wild or default path, then sifts the result.
     * @param topLevelProps the requested properties
     * @param cr the CR process
     * @return the sorted properties.
     **/
    public Sifted expandAndSift(Map<String, Map> topLevelProps, CrProcess cr) throws RestException {
        // With PropertyExpander1 or PropertyExpander2, only a wildcard or default request is
        // changed; any other map is sifted exactly as given.
        Map<String, Map> expandedProps = expander.expand(topLevelProps, cr);
        return sift(expandedProps, cr);
    }

}
