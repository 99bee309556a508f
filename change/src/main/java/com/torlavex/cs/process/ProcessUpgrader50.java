/*
 * Rewrites a process definition DOM in place. upgradeTo50 walks every TRANSITION and turns each
 * PRE_TRANS_ACTION and POST_TRANS_ACTION child into a PRE_TRIGGER or POST_TRIGGER element whose
 * lines come from TrelationUpgrader. It then logs the names held in the shared warnings object.
 * updateProcessWithOslcStatePredicate is a separate entry point that upgradeTo50 does not call: it
 * adds a document-wide STATE_PREDICATES list when none exists, and gives each STATE that lacks a
 * STATE_PREDICATE one taken from a fixed name-to-predicates table. All new elements are created
 * from the same Document that is being edited.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ProcessUpgrader50 {
    public static final String SCCS_ID =
        "@(#) %full_filespec: ProcessUpgrader50.java,5:java:W#1 %";

    /**
     * Tag names of the old transition action elements; upgradeTo50 pairs PRE_TRANS_ACTION with
     * PRE_TRIGGER and POST_TRANS_ACTION with POST_TRIGGER.
     */
    static final String TAG_POST_TRANS_ACTION = "POST_TRANS_ACTION";

    static final String TAG_PRE_TRANS_ACTION = "PRE_TRANS_ACTION";

    private static final Logger log =
        Logger.getLogger(ProcessUpgrader50.class);

    /**
     * The document edited in place; it is also the factory for every element and text node this
     * class adds, since DOM nodes can only be inserted into the document that created them.
     */
    private final Document process;

    /**
     * Computes the trigger lines for each transition; it is given the same warnings object as this
     * class, so any names it records show up in warnAboutUnknownTrelations.
     */
    private final TrelationUpgrader trelationUpgrader;

    private final ProcessUpgradeWarnings warnings;


    public ProcessUpgrader50(Document processDoc, ProcessUpgradeWarnings warnings) {
        this.process = processDoc;
        this.trelationUpgrader = new TrelationUpgrader(warnings);
        this.warnings = warnings;
    }


    public void upgradeTo50() {
        // getElementsByTagName matches TRANSITION elements at any depth in document order; the
        // loop only changes children of each transition, so the live list keeps its length and
        // indices while it is walked.
        NodeList transitionElements = process.getElementsByTagName("TRANSITION");
        for (int i = 0; i < transitionElements.getLength(); i++) {
            Element transition = (Element) transitionElements.item(i);
            // Pre and post actions are handled separately; a transition may have either, both or
            // neither, and a missing one is skipped.
            upgradeTrelations(transition, TAG_PRE_TRANS_ACTION, "PRE_TRIGGER");
            upgradeTrelations(transition, TAG_POST_TRANS_ACTION, "POST_TRIGGER");
        }
        
        // Runs once after every transition has been processed, so all collected names are logged
        // together.
        warnAboutUnknownTrelations();
    }


    private void warnAboutUnknownTrelations() {
        // getTrelationWarnings returns a copy, so this is a snapshot of the names gathered so far;
        // nothing is logged when it is empty.
        List<String> unknownTrelations = this.warnings.getTrelationWarnings();
        if (!unknownTrelations.isEmpty()) {
            log.warn("The following trelations could not be upgraded:");
            for (String name : unknownTrelations) {
                log.warn(" - " + name);
            }
        }
    }


    /**
     * Builds an element holding a single text node, e.g. newTextElement("STATE_PREDICATE",
     * "oslc_cm:closed") gives <STATE_PREDICATE>oslc_cm:closed</STATE_PREDICATE>; the element is
     * not attached to the tree until the caller inserts it.
     */
    private Element newTextElement(String tagName, String text) {
        Element e = process.createElement(tagName);
        e.appendChild(process.createTextNode(text));
        return e;
    }


    private void upgradeTrelations(Element transition, String type, String replacement) {
        // Returns early when the transition has no element of this type, leaving the transition
        // unchanged.
        Element transAction = XmlMgrBase.getChildElementByTagName(transition, type);
        if (transAction == null) {
            // nothing to upgrade
            return;
        }
        
        String transName = XmlMgrBase.getChildElementValue(transition, "NAME");
        // An existing trigger element of the replacement type may already hold lines; its lines
        // are passed to the upgrader with the action lines and the transition NAME, and the
        // returned list becomes the whole content of the new trigger.
        Element currentPreTrigger = XmlMgrBase.getChildElementByTagName(transition, replacement);
        List<String> replacements =
            this.trelationUpgrader.getReplacementTriggers(transName, extractMultiLineElementValue(transAction),
                                              extractMultiLineElementValue(currentPreTrigger));

        // The returned lines are joined with "\n" as the separator into one text node.
        Element newTrigger = newTextElement(replacement, PTUtility.join(replacements, "\n"));
        // With no existing trigger, the new element goes where the action element sits; this
        // insert must happen before removeChild because transAction is the reference node.
        // Otherwise the old trigger is swapped out in its own position.
        if (currentPreTrigger == null) {
            transition.insertBefore(newTrigger, transAction);
        } else {
            transition.replaceChild(newTrigger, currentPreTrigger);
        }
        // The action element is always dropped, so after the upgrade only the trigger element
        // remains.
        transition.removeChild(transAction);
    }


    private static List<String> extractMultiLineElementValue(Element e) {
        // A null value yields an empty list; otherwise the text is split on
        // QueryExpander.EOL_PATTERN so each line becomes one entry, and the list from
        // Arrays.asList is fixed-size.
        String value = XmlMgrBase.getElementValue(e);
        return (value == null) ? Collections.<String> emptyList()
         : Arrays.asList(QueryExpander.EOL_PATTERN.split(value));
    }
    

    /**
     * Adds a STATE_PREDICATES node listing all OSLC state predicates next to
     * ASSIGNED_QUERY if the process definition has none, then adds a
     * STATE_PREDICATE under each STATE that does not have one yet.
     */
    
    public void updateProcessWithOslcStatePredicate() {
        // Matches STATE_PREDICATES anywhere in the document; the default list is added only when
        // there is none at all.
        NodeList stateElements = process.getElementsByTagName("STATE_PREDICATES");
        if (stateElements != null) {
            int stateCount = stateElements.getLength(); 
            if (stateCount == 0 ) {
                // The document-level list holds all six predicate names that appear in the
                // per-state table below.
                Element statePredicates = newTextElement("STATE_PREDICATES","oslc_cm:closed,oslc_cm:inprogress,oslc_cm:fixed,oslc_cm:approved,oslc_cm:reviewed,oslc_cm:verified");
                // Only the first ASSIGNED_QUERY in document order is used; the new element is
                // appended as the last child of its parent rather than directly after it.
                Node queryPredicateElements = process.getElementsByTagName("ASSIGNED_QUERY").item(0);
                queryPredicateElements.getParentNode().appendChild(statePredicates);
            }
        }
        
        // Runs whether or not the list above was added, so states are filled in on every call.
        assignStatePredicatesToDefaultStates();
    }
    
    private void assignStatePredicatesToDefaultStates() {
        // Matches only elements named exactly STATE, at any depth; the table is built once and
        // used for all of them.
        NodeList stateNodes = process.getElementsByTagName("STATE");
        Map<String, String> oslcStatePredicateMap = loadOslcStatePredicateMap();
        for (int i = 0; i < stateNodes.getLength(); i++) {
            Node stateNode = stateNodes.item(i);
            assignDefaultStatePredicateifNotExists(stateNode, oslcStatePredicateMap);
        }
    }
    
    /**
     * Keys are STATE NAME values and values are comma-separated predicate lists; an empty string
     * gives the state an empty STATE_PREDICATE. Several keys are put twice and HashMap keeps the
     * later value, e.g. resolved ends as oslc_cm:fixed,oslc_cm:closed and rcr_applied as
     * oslc_cm:inprogress.
     */
    private Map<String, String> loadOslcStatePredicateMap() {
        Map<String, String> oslcStatePredicateMap = new HashMap<String, String>();
        oslcStatePredicateMap.put("assigned", "oslc_cm:inprogress,oslc_cm:approved,oslc_cm:reviewed");
        oslcStatePredicateMap.put("concluded", "oslc_cm:closed,oslc_cm:verified,oslc_cm:reviewed,oslc_cm:fixed,oslc_cm:approved");
        oslcStatePredicateMap.put("deferred", "oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate", "oslc_cm:reviewed,oslc_cm:approved,oslc_cm:closed");
        oslcStatePredicateMap.put("entered", "");
        oslcStatePredicateMap.put("in_review", "");
        oslcStatePredicateMap.put("obsolete", "oslc_cm:reviewed,oslc_cm:closed");
        oslcStatePredicateMap.put("probreject", "oslc_cm:closed,oslc_cm:reviewed");
        oslcStatePredicateMap.put("resolved", "oslc_cm:approved,oslc_cm:reviewed,oslc_cm:fixed,oslc_cm:closed");
        oslcStatePredicateMap.put("submitted", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("in_analysis", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("analysed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("in_resolution", "oslc_cm:inprogress,oslc_cm:approved");
        oslcStatePredicateMap.put("resolved", "oslc_cm:fixed,oslc_cm:closed");
        oslcStatePredicateMap.put("in_evaluation", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("evaluated", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("concluded", "oslc_cm:fixed,oslc_cm:closed");
        oslcStatePredicateMap.put("on_hold", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("later_release", "oslc_cm:reviewed,oslc_cm:approved");
        oslcStatePredicateMap.put("rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("duplicate", "oslc_cm:approved");
        oslcStatePredicateMap.put("not_reproducible", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("analysis_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("resolution_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("evaluation_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_evaluated", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_concluded", "oslc_cm:closed");
        oslcStatePredicateMap.put("duplicate_analysed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_analysis_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_evaluation_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_in_analysis", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("duplicate_in_evaluation", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("duplicate_in_resolution", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("duplicate_later_release", "oslc_cm:reviewed,oslc_cm:approved");
        oslcStatePredicateMap.put("duplicate_not_reproducible", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("duplicate_on_hold", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("duplicate_rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("duplicate_resolution_failed", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("duplicate_resolved", "oslc_cm:fixed,oslc_cm:closed");
        oslcStatePredicateMap.put("duplicate_submitted", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_applied", "oslc_cm:closed");
        oslcStatePredicateMap.put("rcr_approved", "oslc_cm:approved");
        oslcStatePredicateMap.put("rcr_assigned", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_created", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("rcr_review", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("scr_review", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("scr_requirement_change", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("scr_implementation", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("scr_validated", "oslc_cm:inprogress,oslc_cm:reviewed");
        oslcStatePredicateMap.put("scr_concluded", "oslc_cm:closed");
        oslcStatePredicateMap.put("scr_rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("rcr_created", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_assigned", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("rcr_review", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("rcr_approved", "oslc_cm:inprogress,oslc_cm:approved");
        oslcStatePredicateMap.put("rcr_applied", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("ir_created", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("ir_assigned", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("ir_rejected", "oslc_cm:closed");
        oslcStatePredicateMap.put("ir_resolved", "oslc_cm:fixed");
        oslcStatePredicateMap.put("ir_concluded", "oslc_cm:closed,oslc_cm:verified,oslc_cm:fixed");
        oslcStatePredicateMap.put("review", "oslc_cm:inprogress");
        oslcStatePredicateMap.put("considered", "oslc_cm:inprogress,oslc_cm:reviewed,oslc_cm:approved");
        oslcStatePredicateMap.put("implemented", "oslc_cm:inprogress,oslc_cm:approved");
        return oslcStatePredicateMap;
     };
    
    private void assignDefaultStatePredicateifNotExists(Node stateNode, Map<String, String> oslcStatePredicateMap) {
        String stateName ="";
        NodeList stateChildren = stateNode.getChildNodes();
        // Only direct children of the STATE are inspected; any STATE_PREDICATE child, even an
        // empty one, counts as already set and leaves the state untouched.
        boolean isPredicateSet = false;
        for (int i = 0; i < stateChildren.getLength(); i++){
            Node currChild = stateChildren.item(i);
            if (("NAME").equals(currChild.getNodeName())){
                // The name is the value of the NAME element's first child node; with no NAME
                // child, stateName stays empty and finds no table entry.
                stateName = currChild.getFirstChild().getNodeValue();
            } else if (("STATE_PREDICATE").equals(currChild.getNodeName())) {
                isPredicateSet = true;
            }
        }
        if (!isPredicateSet) {
            String statePredicates = "";
            // Names missing from the table still get a STATE_PREDICATE, with empty text; e.g. a
            // state named submitted gets oslc_cm:inprogress, while an unlisted name gets an empty
            // element.
            if (oslcStatePredicateMap.get(stateName) != null) {
                statePredicates = oslcStatePredicateMap.get(stateName);
            }
            // The new element is appended after the state's existing children.
            stateNode.appendChild(newTextElement("STATE_PREDICATE", statePredicates));
            if (PTUtility.getDebug())
            {
                log.info("Assigned default OSLC state predicates for state - " + stateName + ":" + statePredicates );
            }
        }
    }
}
