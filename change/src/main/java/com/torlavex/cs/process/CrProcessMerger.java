/*
 * Merges two change-request process XML definitions from the process directory into a third file,
 * and records a text report of every step inside that file. Merge drives the whole run. It loads
 * both sources and an empty CR_PROCESS target into CrProcessMgr wrappers kept in fields, and
 * renames clashing states in the second source in memory. It then fills the target section by
 * section, always applying document 1 before document 2. The has* lookups search only the target,
 * so a named item that one of them checks is added once, whichever source supplies it. Progress
 * and conflicts go through writeLog into both the class logger and a StringBuilder, and that
 * builder's text is stored on the output root just before the file is written.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class CrProcessMerger {
    /**
     * Shared by every instance. writeLog sends each report line to it at info level, and
     * ModifyLifecycleTransitionsRoot also writes to it directly just before throwing on a bad
     * transition name.
     */
    static final Logger log = Logger.getLogger(CrProcessMerger.class);

    /**
     * First source, set by Merge. Every private helper that reads source data assumes Merge has
     * already loaded this field and the next two, so none of them can be called first.
     */
    private CrProcessMgr rootDocument1 = null;
    /**
     * Second source. Unlike the first, it is changed in memory by PrepareStatesTransitions, which
     * renames clashing states and the transitions that mention them, so later steps copy those new
     * names into the output. Nothing in this class writes that change back to the second input
     * file.
     */
    private CrProcessMgr rootDocument2 = null;
    /**
     * Target tree being built. hasWebRole, hasAttribute, hasLifecycle and the other has* lookups
     * search only this document, which is what stops an item that exists in both sources, or twice
     * in one source, from being added twice.
     */
    private CrProcessMgr saveDocument = null;
    /**
     * Read from PTUtility when the merger is constructed. Merge puts it in front of all three file
     * names by plain string concatenation and adds no separator between them.
     */
    private String rootPath = PTUtility.getCRProcessDir();
    /**
     * Report buffer that lives as long as the instance. Nothing clears it, so calling Merge a
     * second time on the same object would carry the first report into the second output's
     * MERGE_LOG.
     */
    private StringBuilder messageLog = new StringBuilder(""); 

    /**
     * Entry point. All three names are relative to rootPath. Load failures are collected in err
     * and turned into an exception only after all three loads, and an unparsable transition name
     * in PrepareStatesTransitions also throws. Because writeDocument is the last step, any
     * exception leaves no output file written by this method.
     */
    public void Merge(String file1, String file2, String newFile, PTError err) throws Exception {
        
        logMessage("************* CRPROCESS MERGE REPORT *************");
        logMessage("Merging: '" + file1 + "' with '" + file2 + "' creating '" + newFile + "'");
        
        Node crProcessNode = null;
        Node crProcessNode1 = null;
        Node crProcessNode2 = null;
                
        // load and parse the documents
        rootDocument1 = new CrProcessMgr();
        // The loads are not checked one at a time. If this first load fails, the second load and
        // the empty target are still attempted before err is inspected.
        rootDocument1.LoadXMLDocument(new File(rootPath + file1), err);
        
        rootDocument2 = new CrProcessMgr();
        rootDocument2.LoadXMLDocument(new File(rootPath + file2), err);
        
        saveDocument = new CrProcessMgr();
        // The target starts as just the XML declaration and an empty CR_PROCESS element parsed
        // from a string. That is why the section builders below create their containers outright
        // instead of looking for existing ones.
        saveDocument.LoadXMLDocument(XmlMgrBase.GetXMLVersion() + "<CR_PROCESS></CR_PROCESS>", err);
        
        // Only a fatal error stops the merge here. Any non-fatal entries recorded in err are not
        // read again anywhere in this class.
        if (err.isFatalError())
            throw new Exception(err.getMessage());
        
        // verify that states and transitions do not have conflicting names
        PrepareStatesTransitions();
        
        // save root nodes of current CRPROCESS being merged
        crProcessNode = XmlMgrBase.GetFirstObjectNodeByName(saveDocument.getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
        // These roots feed the general-property calls below. In each call the target root comes
        // first, then document 1, then document 2, and that order decides which value is kept when
        // both sources have one.
        crProcessNode1 = XmlMgrBase.GetFirstObjectNodeByName(rootDocument1.getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
        crProcessNode2 = XmlMgrBase.GetFirstObjectNodeByName(rootDocument2.getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
        
        //=================================================================
        // start merging general process
        //=================================================================
        logMessage("Setting general CRProcess properties...");
        
        // CreateAttributeNode keeps document 1's value when both roots have the property and logs
        // a conflict if the values differ. For example, NAME Alpha in document 1 and Beta in
        // document 2 gives Alpha, plus a report block saying Alpha with Beta using Alpha. When
        // only one root has the property, that one is copied.
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "NAME", "CR_PROCESS");
        // DESCRIPTION is the only general property that is combined instead of chosen. When both
        // roots have it, the values are joined with one space, document 1 first, so Core flow and
        // Patch flow become Core flow Patch flow, and no conflict is logged.
        AppendAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "DESCRIPTION", "CR_PROCESS");
        // The remaining general properties all follow the NAME rule. IMAGE_FILE, VERSION, the
        // BASE_* and trigger settings, colours and the rest each come from document 1 when both
        // sources define them.
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "IMAGE_FILE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "CCM_ROLES", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "CRPROC_ID", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "VERSION", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "BASE_SHOW", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "BASE_SUBMIT", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "BASE_COPY", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "BASE_TRANSITION", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "BASE_QUERY", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "READ_SECURITY_ATTRIBUTE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "HDR_BGCOLOR", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "HDR_TXTCOLOR", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "REL_SEC_MODE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "PACKAGE_TEMPLATE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "POST_GENERAL_TRIGGER", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "INTEGRATION_ROLE", "CR_PROCESS");
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "INTEGRATION_ACTIVE", "CR_PROCESS");
        // This last general property ends the list. Any property not named in this block is not
        // carried from either source root onto the target root.
        CreateAttributeNode(crProcessNode, crProcessNode1, crProcessNode2, "ASSIGNED_QUERY", "CR_PROCESS");
        
        // Web roles must be built first. ValidateCRProcessFields and the lifecycle, state and
        // transition field merges all loop over the roles already present in the target to decide
        // which role-prefixed containers to fill, so running them earlier would skip every
        // role-specific field.
        ValidateWebRoles(crProcessNode);
        // Source attributes depend only on the target's own attribute list. The process-level
        // field lists come next, then lifecycles with their states and transitions, and custom web
        // types last.
        ValidateSourceAttributes(crProcessNode);
        ValidateCRProcessFields(crProcessNode);
        ValidateLifecycles(crProcessNode);
        ValidateCustomWebTypes(crProcessNode);
        
        // These two lines go into the report before readLog is called, so both appear in the
        // stored MERGE_LOG.
        logMessage("Saving new CRProcess file '" + rootPath + newFile + "'...");
        logMessage("Saving merge log...");
        // readLog takes a snapshot of the report at this moment. Anything logged after this call
        // would reach the class logger but not the stored attribute.
        saveDocument.createNodeAttributeValue(saveDocument.getDocument(), crProcessNode, "MERGE_LOG", readLog());
        saveDocument.createNodeAttributeValue(saveDocument.getDocument(), crProcessNode, "MERGE_LOG_VIEW", "true");
        // This is the only write in the class. It targets rootPath plus newFile, and both inputs
        // have already been parsed into memory by this point.
        saveDocument.writeDocument(saveDocument.getDocument(), rootPath + newFile);
    }

    /**
     * Linear scan of the target's custom web types by NAME. It stops at the first match and
     * returns false for an empty list. Document 1's types are added before document 2's are
     * checked, so a name found in both sources is added once.
     */
    private boolean hasCustomWebType(String webType) {
        boolean retVal = false;
        Node[] customWebTypesA = saveDocument.getCustomWebTypes(saveDocument.getDocument());
        int len = customWebTypesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(customWebTypesA[i], "NAME", "CUSTOM_WEB_TYPE")
            .equals(webType)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Returns the target's first lifecycle with a matching NAME, or null, rather than a boolean.
     * ValidateLifecycles uses the returned node itself as the destination for the merge.
     */
    private Node hasLifecycle(String lifecycle) {
        Node retVal = null;
        Node[] lifeCyclesA = saveDocument.getLifeCycles(saveDocument.getDocument());
        int len = lifeCyclesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(lifeCyclesA[i], "NAME", "LIFE_CYCLE")
            .equals(lifecycle)) {
                retVal = lifeCyclesA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Searches the required, optional and read-only lists of the named target lifecycle for one
     * role, so an attribute already present in any one category stops it being added to another.
     * Callers pass null as role for the lists not tied to a role. Each break only ends its own
     * loop, so all three lists are still fetched and scanned.
     */
    private boolean hasLFCAttribute(String attribute, String role, String lifecycleName) {
        boolean retVal = false;

        // The lifecycle is found again by name in the target instead of being passed in. This
        // works because ValidateLifecycles only starts a field merge for a lifecycle that
        // hasLifecycle has already found under that same name.
        Node lifecycleNode = saveDocument.getLifeCycle(saveDocument.getDocument(), lifecycleName);
        
        Node[] lifecycleReqAttributesA = saveDocument.getLifecycleReqAttributes(lifecycleNode, role);
        Node[] lifecycleOptAttributesA = saveDocument.getLifecycleOptAttributes(lifecycleNode, role);
        Node[] lifecycleROAttributesA = saveDocument.getLifecycleROAttributes(lifecycleNode, role);
        
        // check the required fields
        int len = lifecycleReqAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(lifecycleReqAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the optional fields
        len = lifecycleOptAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(lifecycleOptAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the read only fields
        len = lifecycleROAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(lifecycleROAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Same three-category search as hasLFCAttribute, applied to one transition. The transition is
     * located in the target by transition name within the named lifecycle, so both names must
     * already match an existing target transition.
     */
    private boolean hasTransitionAttribute(String attribute, String role, String lifecycleName, String transitionName) {
        boolean retVal = false;
        Node transitionNode = saveDocument.getTransition(saveDocument.getDocument(), transitionName, lifecycleName);
        
        Node[] transitionReqAttributesA = saveDocument.getTransitionReqAttributes(transitionNode, role);
        Node[] transitionOptAttributesA = saveDocument.getTransitionOptAttributes(transitionNode, role);
        Node[] transitionROAttributesA = saveDocument.getTransitionROAttributes(transitionNode, role);
        
        // check the required fields
        int len = transitionReqAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(transitionReqAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the optional fields
        len = transitionOptAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(transitionOptAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the read only fields
        len = transitionROAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(transitionROAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Same three-category search for one state, resolved in the target by state name and lifecycle
     * name. A required, optional or read-only entry for the given role blocks additions to the
     * other two categories for that role.
     */
    private boolean hasStateAttribute(String attribute, String role, String lifecycleName, String stateName) {
        boolean retVal = false;
        Node stateNode = saveDocument.getState(saveDocument.getDocument(), stateName, lifecycleName);
        
        Node[] stateReqAttributesA = saveDocument.getStateReqAttributes(stateNode, role);
        Node[] stateOptAttributesA = saveDocument.getStateOptAttributes(stateNode, role);
        Node[] stateROAttributesA = saveDocument.getStateROAttributes(stateNode, role);
        
        // check the required fields
        int len = stateReqAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(stateReqAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the optional fields
        len = stateOptAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(stateOptAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the read only fields
        len = stateROAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(stateROAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Process-level version of the three-category search, reading the target's CR_PROCESS field
     * lists. ValidateCRProcessFields fills required, then read only, then optional, so an
     * attribute listed in more than one category ends up only in the first one reached. For
     * example, a field required in document 1 and optional in document 2 stays required only.
     */
    private boolean hasCRAttribute(String attribute, String role) {
        boolean retVal = false;
        
        Node[] crProcessReqAttributesA = saveDocument.getCRProcessReqAttributes(saveDocument.getDocument(), role);
        Node[] crProcessOptAttributesA = saveDocument.getCRProcessOptAttributes(saveDocument.getDocument(), role);
        Node[] crProcessROAttributesA = saveDocument.getCRProcessROAttributes(saveDocument.getDocument(), role);
        
        // check the required fields
        int len = crProcessReqAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(crProcessReqAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the optional fields
        len = crProcessOptAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(crProcessOptAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        // check the read only fields
        len = crProcessROAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(crProcessROAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Checks the source-attribute list that the target keeps for one lifecycle node, using the
     * overload that takes a lifecycle, and compares only NAME. It returns false when that list is
     * empty.
     */
    private boolean hasLifecycleAttribute(String attribute, Node lifecycle) {
        boolean retVal = false;
        Node[] sourceAttributesA = saveDocument.getSourceAttributes(saveDocument.getDocument(), lifecycle);
        
        int len = sourceAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(sourceAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Renames each document 2 state that shares a name with a state in a differently named
     * document 1 lifecycle, then rewrites the transitions that mention it. All of this happens in
     * memory before any copying starts. States in lifecycles with the same name are left alone,
     * because ValidateLifecycles later merges those lifecycles state by state.
     */
    private void PrepareStatesTransitions() throws Exception {
        // Suffix letter counter. 97 is the char code of 'a', and the counter wraps after 122
        // ('z'), so suffixes run from _a_ to _z_ and then repeat. One counter serves every
        // conflict in the pass.
        int character = 97;
                
        Node crProcessNode1 = XmlMgrBase.GetFirstObjectNodeByName(rootDocument1.getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
        Node crProcessNode2 = XmlMgrBase.GetFirstObjectNodeByName(rootDocument2.getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
        
        String crProcessName1 = rootDocument1.getNodeAttribute(crProcessNode1, "NAME", "CR_PROCESS");
        String crProcessName2 = rootDocument2.getNodeAttribute(crProcessNode2, "NAME", "CR_PROCESS");
        
        Node[] lifeCycles1 = rootDocument1.getLifeCycles(rootDocument1.getDocument());
        Node[] lifeCycles2 = rootDocument2.getLifeCycles(rootDocument2.getDocument());
        
        logMessage("Preparing process '" + crProcessName1 + "' and process '" + crProcessName2 + "' for merging...");
        logMessage("State name conflict detection will be based on process '" + crProcessName1 + "' and applied against process '" + crProcessName2 + "'...");
        
        // Three nested loops check every state of every document 1 lifecycle against every
        // document 2 lifecycle. The work therefore grows with the product of document 1
        // lifecycles, their states and document 2 lifecycles.
        int len = lifeCycles1.length;
        for (int i = 0; i < len; i++) {
            String lifecycleName1 = rootDocument1.getNodeAttribute(lifeCycles1[i], "NAME", "LIFE_CYCLE");
            Node[] states1 = rootDocument1.getStates(lifeCycles1[i]);
            
            int len2 = states1.length;
            for (int f = 0; f < len2; f++) {
                String stateName1 = rootDocument1.getNodeAttribute(states1[f], "NAME", "STATE");
                
                int len3 = lifeCycles2.length;
                for (int g = 0; g < len3; g++) {
                    String lifecycleName2 = rootDocument2.getNodeAttribute(lifeCycles2[g], "NAME", "LIFE_CYCLE");
                    
                    // Only lifecycles with different names are compared. For example, REVIEW in
                    // lifecycle Main of document 1 clashes with REVIEW in Hotfix of document 2,
                    // while REVIEW in Main of both documents does not.
                    if (lifecycleName2.equals(lifecycleName1) == false) {
                        // hasLifecycleStateRoot skips START_HERE and COPY, so those two state
                        // names are never renamed and stay shared across lifecycles.
                        Node node = hasLifecycleStateRoot(stateName1, lifeCycles2[g], rootDocument2);
                        
                        if (node != null) {
                            logMessage("State name conflict detected in lifecycle '" + lifecycleName2 + "' of process '" + crProcessName2 + "'...");
                            
                            // make the state name unique
                            String oldStateName = rootDocument2.getNodeAttribute(node, "NAME", "STATE");
                            // Builds the new name from the old one. With the counter at 'a',
                            // REVIEW becomes REVIEW_a_, and the next conflict uses 'b'.
                            String newStateName = oldStateName + "_" + new Character((char)character).toString() + "_";
                            character++;
                            // Wraps back to 'a' after 'z'. From the 27th rename onward, a letter
                            // is reused on a different base name.
                            if (character > 122) character = 97;
                            
                            // rename the state
                            logMessage("State name '" + oldStateName + "' changing to '" + newStateName + "'...");
                            // The rename is applied straight away. Later iterations that look for
                            // the same old name in this lifecycle no longer match it, so one state
                            // is renamed at most once.
                            rootDocument2.setNodeAttribute(node, "NAME", "STATE", newStateName);
                            
                            // now reset all transitions in the lifecycle of 'doc2' that reference the old name
                            ModifyLifecycleTransitionsRoot(lifeCycles2[g], oldStateName, newStateName, rootDocument2);
                        }
                    }
                }
            }
        }
        
        logMessage("Done preparing process '" + crProcessName1 + "' and process '" + crProcessName2 + "' for merging...");
    }
    
    /**
     * Fixes the transitions of one lifecycle after a state rename. Each transition NAME must
     * contain the character 2. It is split at the first 2, either side equal to the old name is
     * replaced, and the parts are joined again around 2. Example: with old REVIEW and new
     * REVIEW_a_, REVIEW2DONE with FROM_STATE REVIEW becomes REVIEW_a_2DONE with FROM_STATE
     * REVIEW_a_.
     */
    private void ModifyLifecycleTransitionsRoot(Node lifecycle, String oldStateName, String newStateName, CrProcessMgr doc) throws Exception {
       Node[] transitions = doc.getTransitions(lifecycle);
       
       int len = transitions.length;
       for (int i = 0; i < len; i++) {
           String name = doc.getNodeAttribute(transitions[i], "NAME", "TRANSITION");
           String fromName = doc.getNodeAttribute(transitions[i], "FROM_STATE", "TRANSITION");
           String toName = doc.getNodeAttribute(transitions[i], "TO_STATE", "TRANSITION");
           
           // A name with no 2 ends the whole merge. The exception passes through
           // PrepareStatesTransitions and Merge before anything is written.
           int pos = name.indexOf("2");
           if (pos < 0) {
               log.info("Invalid transition name: " + name);
               throw new Exception("Invalid transition name: " + name);
           }
           
           String from = name.substring(0, pos);
           String to = name.substring(pos + 1);
           
           // Only transitions that touch the old state are changed. For instance, OPEN2DONE is
           // left as it is when REVIEW is renamed.
           if (from.equals(oldStateName) || to.equals(oldStateName)) {
               logMessage("Transition name conflict detected '" + name + "'...");
               
               // Both sides are tested separately, so a self-transition REVIEW2REVIEW becomes
               // REVIEW_a_2REVIEW_a_.
               if (from.equals(oldStateName)) from = newStateName;
               if (to.equals(oldStateName)) to = newStateName;
               
               String newName = from + "2" + to;
               logMessage("Transition name changing to '" + newName + "'...");
               doc.setNodeAttribute(transitions[i], "NAME", "TRANSITION", newName);
               
               // FROM_STATE and TO_STATE are compared with the old name on their own values, not
               // the split NAME parts. These checks are reached only when one of the NAME parts
               // matched.
               if (fromName.equals(oldStateName)) {
                   logMessage("Transition 'from state' changing to '" + newStateName + "'...");
                   doc.setNodeAttribute(transitions[i], "FROM_STATE", "TRANSITION", newStateName);
               }
                   
               if (toName.equals(oldStateName)) {
                   logMessage("Transition 'to state' changing to '" + newStateName + "'...");
                   doc.setNodeAttribute(transitions[i], "TO_STATE", "TRANSITION", newStateName);
               }
           }
       }
    }
    
    /**
     * Looks up a state by name in a lifecycle of the given source document, not the target. It
     * returns the first match or null. START_HERE and COPY are never returned, so asking for
     * either name always gives null.
     */
    private Node hasLifecycleStateRoot(String stateName, Node lifecycle, CrProcessMgr doc) {
        Node retVal = null;
        Node[] states = doc.getStates(lifecycle);
        
        int len = states.length;
        for (int i = 0; i < len; i++) {
            String lifeCycleState = doc.getNodeAttribute(states[i], "NAME", "STATE");
            
            // skip the START_HERE and COPY states
            if (lifeCycleState.equals("START_HERE") == false && lifeCycleState.equals("COPY") == false) {
                if (lifeCycleState.equals(stateName)) {
                    retVal = states[i];
                    break;
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * Target-side state lookup by NAME within one lifecycle. A null result makes
     * MergeStatesTransitions clone the whole source state. A node makes it merge fields and
     * security into that node.
     */
    private Node hasLifecycleState(String stateName, Node lifecycle) {
        Node retVal = null;
        Node[] statesA = saveDocument.getStates(lifecycle);
        
        int len = statesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(statesA[i], "NAME", "STATE")
            .equals(stateName)) {
                retVal = statesA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Target-side transition lookup by NAME only. A transition renamed by PrepareStatesTransitions
     * is therefore compared under its new name.
     */
    private Node hasLifecycleTransition(String transitionName, Node lifecycle) {
        Node retVal = null;
        Node[] transitionsA = saveDocument.getTransitions(lifecycle);
        
        int len = transitionsA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(transitionsA[i], "NAME", "TRANSITION")
            .equals(transitionName)) {
                retVal = transitionsA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Finds a process-level source attribute in the target by NAME. ValidateSourceAttributes
     * creates the attribute when this returns null and otherwise applies its web-type rules to the
     * returned node.
     */
    private Node hasAttribute(String attribute) {
        Node sourceAttribute = null;
        Node[] sourceAttributesA = saveDocument.getSourceAttributes(saveDocument.getDocument());
        
        int len = sourceAttributesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(sourceAttributesA[i], "NAME", "ATTRIBUTE")
            .equals(attribute)) {
                sourceAttribute = sourceAttributesA[i];
                break;
            }
        }
        
        return sourceAttribute;
    }
    
    /**
     * Returns true when the target web role already lists the CM role, or lists '*'. A '*' entry
     * matches every name, so once a role has '*' no further CM roles are added to it. Example: a
     * target role holding developer, asked for build_mgr, gives false; a target role holding '*'
     * gives true.
     */
    private boolean hasCMRole(Node webRole, String role) {
        boolean retVal = false;
        Node[] cmRolesA = saveDocument.getCMRoles(webRole);
        
        int len = cmRolesA.length;
        for (int i = 0; i < len; i++) {
            String cmRole = saveDocument.getNodeAttribute(cmRolesA[i], "NAME", "CMROLE");
            
            if (cmRole.equals("*") == true) {
                retVal = true;
                break;
            }
            else if (cmRole.equals(role) == true) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Target-side web role lookup by NAME. It returns the first match, so same-named roles from
     * both sources share one node.
     */
    private Node hasWebRole(String role) {
        Node webRole = null;
        Node[] sourceRolesA = saveDocument.getSourceRoles(saveDocument.getDocument());
        
        int len = sourceRolesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(sourceRolesA[i], "NAME", "ROLE")
            .equals(role)) {
                webRole = sourceRolesA[i];
                break;
            }
        }
        
        return webRole;
    }
    
    /**
     * Thin wrapper that always creates the element in the target document. Every call in this
     * class passes null as child.
     */
    private Node CreateNodeObject(Node parent, Node child, String objectName) {
        return saveDocument.createNodeObject(parent, child, objectName);
    }
    
    /**
     * Copies one named attribute onto parent from up to two source nodes. If neither source has
     * it, a null source is passed on. If only one has it, that one is copied. If both have it,
     * child1's node is copied and a differing child2 value is reported through logConflict. Most
     * calls pass null for child2, so they simply copy from one source.
     */
    private void CreateAttributeNode(Node parent, Node child1, Node child2, String attributeName, String objectName) {
        Node node1 = null;
        Node node2 = null;
        
        if (child1 != null) {
            // A null source is skipped rather than dereferenced. When a source is present, the
            // search starts at its first child.
            node1 = XmlMgrBase.GetFirstAttributeNodeByName(child1.getFirstChild(), attributeName, objectName);
        }
        if (child2 != null) {
            node2 = XmlMgrBase.GetFirstAttributeNodeByName(child2.getFirstChild(), attributeName, objectName);
        }
        
        if (node1 == null && node2 == null) {
            saveDocument.createNodeAttribute(parent, null, attributeName);
        }
        else if (node1 != null && node2 == null) {
            saveDocument.createNodeAttribute(parent, node1, attributeName);
        }
        else if (node1 == null && node2 != null) {
            saveDocument.createNodeAttribute(parent, node2, attributeName);
        }
        else {
            // Both sources have the attribute. The values are compared as strings, and equal
            // values add nothing to the report.
            String val1 = XmlMgrBase.GetAttributeNodeValue(node1);
            String val2 = XmlMgrBase.GetAttributeNodeValue(node2);
            
            if (val1.equals(val2) == false)
                logConflict(attributeName, val1, val2);
            
            saveDocument.createNodeAttribute(parent, node1, attributeName);
        }
    }
    
    /**
     * Same four cases as CreateAttributeNode, except when both sources have the attribute. Then
     * neither node is copied: a new value is written that joins the two values with one space,
     * child1's first.
     */
    private void AppendAttributeNode(Node parent, Node child1, Node child2, String attributeName, String objectName) {
        Node node1 = null;
        Node node2 = null;
        
        if (child1 != null) {
            node1 = XmlMgrBase.GetFirstAttributeNodeByName(child1.getFirstChild(), attributeName, objectName);
        }
        if (child2 != null) {
            node2 = XmlMgrBase.GetFirstAttributeNodeByName(child2.getFirstChild(), attributeName, objectName);
        }
        
        if (node1 == null && node2 == null) {
            saveDocument.createNodeAttribute(parent, null, attributeName);
        }
        else if (node1 != null && node2 == null) {
            saveDocument.createNodeAttribute(parent, node1, attributeName);
        }
        else if (node1 == null && node2 != null) {
            saveDocument.createNodeAttribute(parent, node2, attributeName);
        }
        else {
            String val1 = XmlMgrBase.GetAttributeNodeValue(node1);
            String val2 = XmlMgrBase.GetAttributeNodeValue(node2);
            
            // Example: Core flow and Patch flow are written as Core flow Patch flow.
            saveDocument.createNodeAttributeValue(parent, attributeName, val1 + " " + val2);
        }
    }
    
    /**
     * Merges one attribute from a source node into an existing target node. Unlike
     * CreateAttributeNode, when both have the attribute the source value overwrites the target's.
     * A value only in the target is kept, and a value only in the source is copied in. Example:
     * target LISTBOX_VALUES a,b and source a,b,c leave a,b,c in the target and log a conflict.
     */
    private void MergeAttributeNodeKeepCopy(Node parent, Node child, String attributeName, String objectName) {
        Node node1 = null;
        Node node2 = null;
        
        if (parent != null) {
            node1 = XmlMgrBase.GetFirstAttributeNodeByName(parent.getFirstChild(), attributeName, objectName);
        }
        if (child != null) {
            node2 = XmlMgrBase.GetFirstAttributeNodeByName(child.getFirstChild(), attributeName, objectName);
        }
        
        if (node1 == null && node2 == null) {
            saveDocument.createNodeAttribute(parent, null, attributeName);
        }
        else if (node1 != null && node2 == null) {
            // keep the current value
        }
        else if (node1 == null && node2 != null) {
            saveDocument.createNodeAttribute(parent, node2, attributeName);
        }
        else {
            String val1 = XmlMgrBase.GetAttributeNodeValue(node1);
            String val2 = XmlMgrBase.GetAttributeNodeValue(node2);
            
            // The values are passed in the reverse order from CreateAttributeNode, so the report's
            // using line names val2, the value written on the next line.
            if (val1.equals(val2) == false)
                logConflict(attributeName, val2, val1);
            
            // The existing target attribute node is changed in place; no new attribute is created.
            saveDocument.SetAttributeNodeValue(node1, val2);
        }
    }
    
    /**
     * Adds the required, read-only and optional field entries that an existing target lifecycle
     * lacks from a source lifecycle. For each category it finds or creates the container, handles
     * the entries with no role, then repeats once for each named role in the target. It copies the
     * same eleven properties for each missing attribute. The cross-category check in
     * hasLFCAttribute makes required take priority over read only, and read only over optional.
     */
    private void ValidateLifecycleFields(Node lifecycle, Node curLifecycle, CrProcessMgr doc) {
        logMessage("Merging lifecycle required fields...");
         
        Node fields = null;
        // Roles are read from the target, which already holds the union of both sources' web
        // roles. Role-specific fields are therefore merged for any role that either source
        // defines.
        Node[] roles = saveDocument.getSourceRoles(saveDocument.getDocument());
        String curName = null;
        
        // Find-or-create: a container the target lifecycle already has is reused, and a new one is
        // created only when none is found.
        fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
        if (fields == null) fields = CreateNodeObject(lifecycle, null, "LIFE_CYCLE_REQ_FIELD");
        
        // get the name of the lifecycle being merged
        curName = doc.getNodeAttribute(curLifecycle, "NAME", "LIFE_CYCLE");
        
        // A null role fetches the entries not tied to any role. The same null is passed to
        // hasLFCAttribute, so both sides compare the same kind of list.
        Node[] reqAttributesA = doc.getLifecycleReqAttributes(curLifecycle, null);
        
        // check the required fields for non-roles
        int len = reqAttributesA.length;
        for (int i = 0; i < len; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            // The target list that hasLFCAttribute reads grows as attributes are added here, so a
            // name repeated within the source lifecycle is added only once.
            if (hasLFCAttribute(attrName, null, curName) == false) {
                logMessage("Creating required attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // now merge roles
        int len2 = roles.length;
        for (int a = 0; a < len2; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            // Roles with an empty NAME are skipped. Otherwise the container name would be just
            // _LIFE_CYCLE_REQ_FIELD.
            if (roleName.length() != 0) {
            
                // Role containers are named with a prefix: role ADMIN gives
                // ADMIN_LIFE_CYCLE_REQ_FIELD. The read-only and optional blocks below use the same
                // scheme with their own suffixes.
                fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName + "_" + "LIFE_CYCLE_REQ_FIELD", "LIFE_CYCLE");
                if (fields == null) fields = CreateNodeObject(lifecycle, null, roleName + "_" + "LIFE_CYCLE_REQ_FIELD");
                
                reqAttributesA = doc.getLifecycleReqAttributes(curLifecycle, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasLFCAttribute(attrName, roleName, curName) == false) {
                        logMessage("Creating required attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the read only fields
        //==========================================================================================
        logMessage("Merging lifecycle read only fields...");
         
        // Read-only fields are handled after required ones, so an attribute already placed as
        // required for the same role is not added here as well.
        fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
        if (fields == null) fields = CreateNodeObject(lifecycle, null, "LIFE_CYCLE_READ_ONLY_FIELD");
                
        reqAttributesA = doc.getLifecycleROAttributes(curLifecycle, null);
        
        // check the read only fields for non-roles
        int len1 = reqAttributesA.length;
        for (int i = 0; i < len1; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasLFCAttribute(attrName, null, curName) == false) {
                logMessage("Creating read only attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len3 = roles.length;
        for (int a = 0; a < len3; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName + "_" + "LIFE_CYCLE_READ_ONLY_FIELD", "LIFE_CYCLE");
                if (fields == null) fields = CreateNodeObject(lifecycle, null, roleName + "_" + "LIFE_CYCLE_READ_ONLY_FIELD");
                
                reqAttributesA = doc.getLifecycleROAttributes(curLifecycle, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasLFCAttribute(attrName, roleName, curName) == false) {
                        logMessage("Creating read only attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the optional fields
        //==========================================================================================
        logMessage("Merging lifecycle optional fields...");
        
        // Optional fields are handled last, so they lose to both earlier categories. An attribute
        // required in the target and optional in the source stays required only.
        fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
        if (fields == null) fields = CreateNodeObject(lifecycle, null, "LIFE_CYCLE_OPT_FIELD");
        
        reqAttributesA = doc.getLifecycleOptAttributes(curLifecycle, null);
        
        // check the optional fields for non-roles
        int len5 = reqAttributesA.length;
        for (int i = 0; i < len5; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasLFCAttribute(attrName, null, curName) == false) {
                logMessage("Creating optional attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len4 = roles.length;
        for (int a = 0; a < len4; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName + "_" + "LIFE_CYCLE_OPT_FIELD", "LIFE_CYCLE");
                if (fields == null) fields = CreateNodeObject(lifecycle, null, roleName + "_" + "LIFE_CYCLE_OPT_FIELD");
                
                reqAttributesA = doc.getLifecycleOptAttributes(curLifecycle, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasLFCAttribute(attrName, roleName, curName) == false) {
                        logMessage("Creating optional attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
    }
    
    /**
     * Builds the WEB_ROLES section from both sources. A role name seen for the first time is
     * created with its NAME, DESCRIPTION and all its CM roles, '*' included. A name already in the
     * target only gains the CM roles it lacks, and '*' is never added to an existing role.
     */
    private void ValidateWebRoles(Node crProcess) {
        logMessage("Creating web roles...");
         
        // Created without a lookup, because the target starts empty and this runs once per Merge.
        Node webRolesNode = CreateNodeObject(crProcess, null, "WEB_ROLES");
        
        // merge doc1 with doc2
        Node[] webRoles = rootDocument1.getSourceRoles(rootDocument1.getDocument());
        Node[] webRoles2 = rootDocument2.getSourceRoles(rootDocument2.getDocument());
        
        int len1 = webRoles.length;
        //==========================================================================================
        // Merge web roles from document 1
        //==========================================================================================
        for (int i = 0; i < len1; i++) {
            Node webNode = null;
            String name = rootDocument1.getNodeAttribute(webRoles[i], "NAME", "ROLE");
            
            // A role with an empty NAME is skipped, so it never reaches the target and never gets
            // role-specific field containers.
            if (name.length() != 0) {
                // The lookup searches the target, so a name repeated within document 1 is also
                // merged into a single node.
                webNode = hasWebRole(name);
                
                if (webNode == null) {
                    logMessage("Creating web role '" + name + "'...");
                    
                    webNode = CreateNodeObject(webRolesNode, null, "ROLE");
                    CreateAttributeNode(webNode, webRoles[i], null, "NAME", "ROLE");
                    CreateAttributeNode(webNode, webRoles[i], null, "DESCRIPTION", "ROLE");
                    Node[] cmRoles = rootDocument1.getCMRoles(webRoles[i]);
                    
                    int len = cmRoles.length;
                    for (int a = 0; a < len; a++) {
                        String cmName = rootDocument1.getNodeAttribute(cmRoles[a], "NAME", "CMROLE");
                        logMessage("Creating Rational Synergy role '" + cmName + "'...");                        
                        CreateAttributeNode(CreateNodeObject(webNode, null, "CMROLE"), cmRoles[a], null, "NAME", "CMROLE");
                    }
                }
                else {
                    Node[] cmRoles = rootDocument1.getCMRoles(webRoles[i]);
                    
                    int len = cmRoles.length;
                    for (int a = 0; a < len; a++) {
                        String cmName = rootDocument1.getNodeAttribute(cmRoles[a], "NAME", "CMROLE");
                        // Example: target DEV holds developer, and source DEV lists developer,
                        // build_mgr and '*'; only build_mgr is added. If target DEV already held
                        // '*', hasCMRole would return true for every name and nothing would be
                        // added.
                        if (hasCMRole(webNode, cmName) == false && cmName.equals("*") == false) {
                            logMessage("Creating Rational Synergy role '" + cmName + "'...");                            
                            CreateAttributeNode(CreateNodeObject(webNode, null, "CMROLE"), cmRoles[a], null, "NAME", "CMROLE");
                        }
                    }
                }
            }
        }
        
        //==========================================================================================
        // Merge web roles from document 2
        //==========================================================================================
        int len2 = webRoles2.length;
        // Document 2 is processed after document 1, so a role present in both keeps document 1's
        // DESCRIPTION. The existing-role branch below only adds CM roles.
        for (int i = 0; i < len2; i++) {
            Node webNode = null;
            String name = rootDocument2.getNodeAttribute(webRoles2[i], "NAME", "ROLE");
            
            if (name.length() != 0) {
                webNode = hasWebRole(name);
                
                if (webNode == null) {
                    logMessage("Creating web role '" + name + "'...");
                    
                    webNode = CreateNodeObject(webRolesNode, null, "ROLE");
                    CreateAttributeNode(webNode, webRoles2[i], null, "NAME", "ROLE");
                    CreateAttributeNode(webNode, webRoles2[i], null, "DESCRIPTION", "ROLE");
                    Node[] cmRoles = rootDocument1.getCMRoles(webRoles2[i]);
                    
                    int len = cmRoles.length;
                    for (int a = 0; a < len; a++) {
                        String cmName = rootDocument2.getNodeAttribute(cmRoles[a], "NAME", "CMROLE");
                        logMessage("Creating Rational Synergy role '" + cmName + "'...");                        
                        CreateAttributeNode(CreateNodeObject(webNode, null, "CMROLE"), cmRoles[a], null, "NAME", "CMROLE");
                    }
                }
                else {
                    Node[] cmRoles = rootDocument1.getCMRoles(webRoles2[i]);
                    
                    int len = cmRoles.length;
                    for (int a = 0; a < len; a++) {
                        String cmName = rootDocument2.getNodeAttribute(cmRoles[a], "NAME", "CMROLE");
                        if (hasCMRole(webNode, cmName) == false && cmName.equals("*") == false) {
                            logMessage("Creating Rational Synergy role '" + cmName + "'...");                            
                            CreateAttributeNode(CreateNodeObject(webNode, null, "CMROLE"), cmRoles[a], null, "NAME", "CMROLE");
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Builds SOURCE_ATTRIBUTES from both sources. A new name is copied property by property. For a
     * name already in the target, the result depends on whether each side's WEB_TYPE is
     * CCM_LISTBOX and on their DEPENDENT_ATTRS, as the branches below show. NAME itself is never
     * changed on an existing attribute.
     */
    private void ValidateSourceAttributes(Node crProcess) {
        logMessage("Creating source attributes...");
         
        // Created without a lookup, for the same reason as WEB_ROLES.
        Node sourceAttrs = CreateNodeObject(crProcess, null, "SOURCE_ATTRIBUTES");
        
        // merge doc1 with doc2
        Node[] sourceAttrsA = rootDocument1.getSourceAttributes(rootDocument1.getDocument());
        Node[] sourceAttrsA2 = rootDocument2.getSourceAttributes(rootDocument2.getDocument());
        
        int len1 = sourceAttrsA.length;
        //==========================================================================================
        // Merge source attributes from document 1
        //==========================================================================================
        for (int i = 0; i < len1; i++) {
            Node attrsNode = null;
            String attr = rootDocument1.getNodeAttribute(sourceAttrsA[i], "NAME", "SOURCE_ATTRIBUTES");
            // Read up front so that the two pre-trigger properties are copied only when this value
            // is non-empty.
            String preTrigger = rootDocument1.getNodeAttribute(sourceAttrsA[i], "PRE_TRIGGER", "SOURCE_ATTRIBUTES");
            
            // Matched by NAME in the target. Repeats within document 1, and any document 2
            // attribute document 1 already added, go to the validating branch.
            attrsNode = hasAttribute(attr);
            
            if (attrsNode == null) {
                logMessage("Creating source attribute '" + attr + "'...");
                
                attrsNode = CreateNodeObject(sourceAttrs, null, "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "WEB_TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "ALIAS", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "QUERY_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "REPORT_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "DEPENDENT_ATTRS", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "LISTBOX_VALUES", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "LISTBOX_LABELS", "ATTRIBUTE");
                // PRE_TRIGGER and PRE_RELATION_TRIGGER_TYPE are both copied only when PRE_TRIGGER
                // is non-empty. Every other listed property is passed to CreateAttributeNode
                // regardless.
                if (preTrigger.isEmpty() == false)
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "PRE_TRIGGER", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "POST_TRIGGER", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "DESCRIPTION", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                if (preTrigger.isEmpty() == false)
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "PRE_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "ICON", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA[i], null, "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
            }
            else {
                logMessage("Validating existing source attribute '" + attr + "'...");
                
                // The target's values are read before any change, so the decisions below reflect
                // the target as it was before this source entry is applied.
                String attrWebType = saveDocument.getNodeAttribute(attrsNode, "WEB_TYPE", "ATTRIBUTE");
                String attrsDepends = saveDocument.getNodeAttribute(attrsNode, "DEPENDENT_ATTRS", "ATTRIBUTE");
                
                String webType = rootDocument1.getNodeAttribute(sourceAttrsA[i], "WEB_TYPE", "ATTRIBUTE");
                String depends = rootDocument1.getNodeAttribute(sourceAttrsA[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                
                // This outer test fails only when the target is a listbox and the source is not,
                // which leaves the existing listbox definition untouched. When neither side is a
                // listbox the test passes, but neither inner branch matches, so nothing changes in
                // that case either.
                if (attrWebType.equals("CCM_LISTBOX") == false || webType.equals("CCM_LISTBOX") == true) {
                    // if other doc is not listbox but this doc is then use this ones definition
                    if (attrWebType.equals("CCM_LISTBOX") == false && webType.equals("CCM_LISTBOX") == true) {
                        // use the definition from this 1 because it has a listbox web type
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "TYPE", "ATTRIBUTE");
                        // Together with the TYPE call above, this branch covers the case where the
                        // target is not a listbox but the source is. Every listed property takes
                        // the source value wherever the source has one, and each differing value
                        // is logged. Example: target WEB_TYPE CCM_STRING and source CCM_LISTBOX
                        // leave the source's WEB_TYPE, LISTBOX_VALUES and the other listed
                        // properties.
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "WEB_TYPE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ALIAS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "QUERY_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "REPORT_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "LISTBOX_VALUES", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "LISTBOX_LABELS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_TRIGGER", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "DESCRIPTION", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ICON", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
                    }
                    // else if one or both of the docs is a listbox merge the two together
                    else if (attrWebType.equals("CCM_LISTBOX") == true || webType.equals("CCM_LISTBOX") == true) {
                        //  do not overwrite the dependents if one already exist
                        if (attrWebType.equals("CCM_LISTBOX") == true && webType.equals("CCM_LISTBOX") == true) {
                            // Both sides are listboxes here, because the outer test rules out a
                            // listbox target with a non-listbox source. If the target has
                            // DEPENDENT_ATTRS and the source has none, this empty branch keeps the
                            // target as it is.
                            if (attrsDepends.length() > 0 && depends.length() == 0) { }
                            else if (attrsDepends.length() == 0 && depends.length() > 0) {
                                // overwrite with the value from the other document
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "TYPE", "ATTRIBUTE");
                                // The target has no dependents but the source has some, so the
                                // source's listed properties replace the target's in the same way
                                // as in the non-listbox case.
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "WEB_TYPE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ALIAS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "QUERY_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "REPORT_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "LISTBOX_VALUES", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "LISTBOX_LABELS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_TRIGGER", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "DESCRIPTION", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ICON", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA[i], "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
                            }
                            // else both have depends log an error; name conflict
                            else if (attrsDepends.length() != 0 || depends.length() != 0) {
                                // Reached only when both sides have dependents, because the two
                                // cases above cover every case where exactly one side has them.
                                // Differing values are only reported and the target keeps its own.
                                // Two empty values skip every branch and change nothing.
                                if (attrsDepends.length() > 0 && depends.length() > 0) {
                                    if (attrsDepends.equals(depends) == false)
                                        logConflict("DEPENDENT_ATTRS", attrsDepends, depends);
                                }
                            }
                                                      
                        }
                    }
                }
            }
        }
        
        // Document 2 pass, run after document 1 so its entries are checked against everything
        // document 1 has already added. It follows the same rules, but its property list for a new
        // attribute has no PRE_TRIGGER or PRE_RELATION_TRIGGER_TYPE.
        int len2 = sourceAttrsA2.length;
        //==========================================================================================
        // Merge source attributes from document 2
        //==========================================================================================
        for (int i = 0; i < len2; i++) {
            Node attrsNode = null;
            String attr = rootDocument2.getNodeAttribute(sourceAttrsA2[i], "NAME", "SOURCE_ATTRIBUTES");
            
            attrsNode = hasAttribute(attr);
            
            if (attrsNode == null) {
                logMessage("Creating source attribute '" + attr + "'...");
                
                attrsNode = CreateNodeObject(sourceAttrs, null, "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "WEB_TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "ALIAS", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "QUERY_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "REPORT_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "DEPENDENT_ATTRS", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "LISTBOX_VALUES", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "LISTBOX_LABELS", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "POST_TRIGGER", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "DESCRIPTION", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "ICON", "ATTRIBUTE");
                CreateAttributeNode(attrsNode, sourceAttrsA2[i], null, "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
            }
            else {
                logMessage("Validating existing source attribute '" + attr + "'...");
                
                String attrWebType = saveDocument.getNodeAttribute(attrsNode, "WEB_TYPE", "ATTRIBUTE");
                String attrsDepends = saveDocument.getNodeAttribute(attrsNode, "DEPENDENT_ATTRS", "ATTRIBUTE");
                
                String webType = rootDocument2.getNodeAttribute(sourceAttrsA2[i], "WEB_TYPE", "ATTRIBUTE");
                String depends = rootDocument2.getNodeAttribute(sourceAttrsA2[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                
                if (attrWebType.equals("CCM_LISTBOX") == false || webType.equals("CCM_LISTBOX") == true) {
                    // if other doc is not listbox but this doc is then use this ones definition
                    if (attrWebType.equals("CCM_LISTBOX") == false && webType.equals("CCM_LISTBOX") == true) {
                        // use the definition from this 1 because it has a listbox web type
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "TYPE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "WEB_TYPE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ALIAS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "QUERY_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "REPORT_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "LISTBOX_VALUES", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "LISTBOX_LABELS", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_TRIGGER", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "DESCRIPTION", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ICON", "ATTRIBUTE");
                        MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
                    }
                    // else if one or both of the docs is a listbox merge the two together
                    else if (attrWebType.equals("CCM_LISTBOX") == true || webType.equals("CCM_LISTBOX") == true) {
                        //  do not overwrite the dependents if one already exist
                        if (attrWebType.equals("CCM_LISTBOX") == true && webType.equals("CCM_LISTBOX") == true) {
                            if (attrsDepends.length() > 0 && depends.length() == 0) { }
                            else if (attrsDepends.length() == 0 && depends.length() > 0) {
                                // overwrite with the value from the other document
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "TYPE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "WEB_TYPE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ALIAS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "QUERY_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "REPORT_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "DEPENDENT_ATTRS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "LISTBOX_VALUES", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "LISTBOX_LABELS", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_TRIGGER", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "USER_PREF_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "DESCRIPTION", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ICON", "ATTRIBUTE");
                                MergeAttributeNodeKeepCopy(attrsNode, sourceAttrsA2[i], "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE");
                            }
                            // else both have depends log an error; name conflict
                            else if (attrsDepends.length() != 0 || depends.length() != 0) {
                                if (attrsDepends.length() > 0 && depends.length() > 0) {
                                    if (attrsDepends.equals(depends) == false)
                                        logConflict("DEPENDENT_ATTRS", attrsDepends, depends);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the process-level CR_PROCESS_REQ_FIELD, CR_PROCESS_READ_ONLY_FIELD and
     * CR_PROCESS_OPT_FIELD containers, plus one prefixed copy of each for every named target role.
     * In each block document 1 goes before document 2. An attribute is added only when
     * hasCRAttribute finds it in none of the target's three categories for that role, so the first
     * category and source to name it decide where it stays.
     */
    private void ValidateCRProcessFields(Node crProcess) {
        logMessage("Creating CRProcess required fields...");
         
        // Created outright, because the target root has no field containers yet and Merge calls
        // this only once.
        Node crProcessReq = CreateNodeObject(crProcess, null, "CR_PROCESS_REQ_FIELD");
        
        // merge current doc1 with doc2
        Node[] sourceRolesA = saveDocument.getSourceRoles(saveDocument.getDocument());
        Node[] reqAttributesA = rootDocument1.getCRProcessReqAttributes(rootDocument1.getDocument(), null);
        Node[] reqAttributesA2 = rootDocument2.getCRProcessReqAttributes(rootDocument2.getDocument(), null);
        
        int len1 = reqAttributesA.length;
        //==========================================================================================
        // Merge required fields from document 1
        //==========================================================================================
        for (int i = 0; i < len1; i++) {
            String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            // A null role compares only against the target's lists not tied to a role, so a
            // role-specific entry with the same name does not block this one.
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating required attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(crProcessReq, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Merge required fields from document 2 into doc1
        //==========================================================================================
        int len2 = reqAttributesA2.length;
        // Document 2's required fields are checked against the target, which already holds
        // document 1's, so a field both sources require appears once, with document 1's
        // properties.
        for (int i = 0; i < len2; i++) {
            String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
            
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating required attribute '" + attrName + "'...");
                
                Node node2 = CreateNodeObject(crProcessReq, null, "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Now merge the documents role required fields
        //==========================================================================================
        int len3 = sourceRolesA.length;
        for (int a = 0; a < len3; a++) {
            String roleName = saveDocument.getNodeAttribute(sourceRolesA[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                // One container is created for each named role, even when neither source has
                // fields for it; role ADMIN always gets ADMIN_CR_PROCESS_REQ_FIELD. hasWebRole
                // keeps role names in the target distinct, so no container name is created twice.
                Node crProcessReqRole = CreateNodeObject(crProcess, null, roleName + "_" + "CR_PROCESS_REQ_FIELD");
                
                // Both sources' lists for this role are fetched again for each role, reusing the
                // variables that held the lists with no role.
                reqAttributesA = rootDocument1.getCRProcessReqAttributes(rootDocument1.getDocument(), roleName);
                reqAttributesA2 = rootDocument2.getCRProcessReqAttributes(rootDocument2.getDocument(), roleName);
                
                //==========================================================================================
                // merge document 1 role fields
                //==========================================================================================
                int len1r = reqAttributesA.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    // The check uses this role's lists only, so the same attribute may appear both
                    // without a role and under any number of roles.
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating required attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(crProcessReqRole, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
                
                //==========================================================================================
                // merge document 2 role fields
                //==========================================================================================
                len1r = reqAttributesA2.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
                    
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating required attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(crProcessReqRole, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }

        } // end for loop
        
        //==========================================================================================
        // Now merge the read only fields
        //==========================================================================================
        logMessage("Creating CRProcess read only fields...");
         
        // Read-only fields are handled after required ones for every role. Because of the
        // cross-category check, a field already required for the same role is skipped here.
        Node crProcessReadOnly = CreateNodeObject(crProcess, null, "CR_PROCESS_READ_ONLY_FIELD");
        
        reqAttributesA = rootDocument1.getCRProcessROAttributes(rootDocument1.getDocument(), null);
        reqAttributesA2 = rootDocument2.getCRProcessROAttributes(rootDocument2.getDocument(), null);

        //==========================================================================================
        // Merge root readonly fields from document 1
        //==========================================================================================
        int len5 = reqAttributesA.length;
        for (int i = 0; i < len5; i++) {
            String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating read only attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(crProcessReadOnly, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Merge root readonly fields from document 2 into doc1
        //==========================================================================================
        int len6 = reqAttributesA2.length;
        for (int i = 0; i < len6; i++) {
            String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
            
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating read only attribute '" + attrName + "'...");
                
                Node node2 = CreateNodeObject(crProcessReadOnly, null, "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Now merge role fields for the readonly fields from documents 1 and 2
        //==========================================================================================        
        int len7 = sourceRolesA.length;
        for (int a = 0; a < len7; a++) {
            String roleName = saveDocument.getNodeAttribute(sourceRolesA[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                // Role containers for read-only fields, named like
                // ADMIN_CR_PROCESS_READ_ONLY_FIELD, are again created for every named role whether
                // or not they get entries.
                Node crProcessROA = CreateNodeObject(crProcess, null, roleName + "_" + "CR_PROCESS_READ_ONLY_FIELD");
                
                reqAttributesA = rootDocument1.getCRProcessROAttributes(rootDocument1.getDocument(), roleName);
                reqAttributesA2 = rootDocument2.getCRProcessROAttributes(rootDocument2.getDocument(), roleName);
                
                //==========================================================================================
                // Merge role fields from document 1
                //==========================================================================================
                int len1r = reqAttributesA.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating read only attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(crProcessROA, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
                
                //==========================================================================================
                // Merge role readonly fields from document 2
                //==========================================================================================
                len1r = reqAttributesA2.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
                    
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating read only attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(crProcessROA, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        } // end of for loop
        
        //==========================================================================================
        // Now merge the optional fields
        //==========================================================================================
        logMessage("Creating CRProcess optional fields...");
         
        // Optional fields are handled last, so they only receive attributes that no required or
        // read-only entry has already claimed for the same role.
        Node crProcessOpt = CreateNodeObject(crProcess, null, "CR_PROCESS_OPT_FIELD");
        
        reqAttributesA = rootDocument1.getCRProcessOptAttributes(rootDocument1.getDocument(), null);
        reqAttributesA2 = rootDocument2.getCRProcessOptAttributes(rootDocument2.getDocument(), null);
        
        //==========================================================================================
        // Merge root opt fields from document 1
        //==========================================================================================
        int len9 = reqAttributesA.length;
        for (int i = 0; i < len9; i++) {
            String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating optional attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(crProcessOpt, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Merge root opt fields from document 2 into doc1
        //==========================================================================================
        int len10 = reqAttributesA2.length;
        for (int i = 0; i < len10; i++) {
            String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
            
            if (hasCRAttribute(attrName, null) == false) {
                logMessage("Creating optional attribute '" + attrName + "'...");
                
                Node node2 = CreateNodeObject(crProcessOpt, null, "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        //==========================================================================================
        // Now merge role fields for the opt fields from documents 1 and 2
        //==========================================================================================        
        int len11 = sourceRolesA.length;
        for (int a = 0; a < len11; a++) {
            String roleName = saveDocument.getNodeAttribute(sourceRolesA[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                // Same per-role pattern, producing containers such as ADMIN_CR_PROCESS_OPT_FIELD.
                Node crProcessOptA = CreateNodeObject(crProcess, null, roleName + "_" + "CR_PROCESS_OPT_FIELD");
                
                reqAttributesA = rootDocument1.getCRProcessOptAttributes(rootDocument1.getDocument(), roleName);
                reqAttributesA2 = rootDocument2.getCRProcessOptAttributes(rootDocument2.getDocument(), roleName);
                
                //==========================================================================================
                // Merge role fields from document 1
                //==========================================================================================
                int len1r = reqAttributesA.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument1.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating optional attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(crProcessOptA, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
                
                //==========================================================================================
                // Merge role optfields from document 2
                //==========================================================================================
                len1r = reqAttributesA2.length;
                for (int i = 0; i < len1r; i++) {
                    String attrName = rootDocument2.getNodeAttribute(reqAttributesA2[i], "NAME", "ATTRIBUTE");
                    
                    if (hasCRAttribute(attrName, roleName) == false) {
                        logMessage("Creating optional attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(crProcessOptA, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA2[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        } // end of for loop
    }
    
    /**
     * Merges a source state's field lists into the target state with the same name in the same
     * lifecycle. It follows ValidateLifecycleFields but uses the state containers REQ_FIELD,
     * READ_ONLY_FIELD and OPT_FIELD, role-prefixed as in ADMIN_REQ_FIELD. hasStateAttribute is the
     * cross-category check, so required beats read only, which beats optional.
     */
    private void ValidateStateFields(Node stateNode, Node curState, CrProcessMgr doc, String stateName, String lifecycleName) {
        logMessage("Merging state required fields...");
         
        Node fields = null;
        // Roles come from the target, for the same reason as in the lifecycle merge.
        Node[] roles = saveDocument.getSourceRoles(saveDocument.getDocument());
        
        // Reuses the container the target state already has and creates one only when it is
        // missing.
        fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), "REQ_FIELD", "STATE");
        if (fields == null) fields = CreateNodeObject(stateNode, null, "REQ_FIELD");
                
        Node[] reqAttributesA = doc.getStateReqAttributes(curState, null);
        
        // check the required fields for non-roles
        int len = reqAttributesA.length;
        for (int i = 0; i < len; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            // hasStateAttribute finds the state again in the target by name and lifecycle instead
            // of using stateNode; both refer to the state with this name.
            if (hasStateAttribute(attrName, null, lifecycleName, stateName) == false) {
                logMessage("Creating required attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len2 = roles.length;
        for (int a = 0; a < len2; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            // Roles with an empty name are skipped, so no bare _REQ_FIELD container is made.
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), roleName + "_" + "REQ_FIELD", "STATE");
                if (fields == null) fields = CreateNodeObject(stateNode, null, roleName + "_" + "REQ_FIELD");
                
                reqAttributesA = doc.getStateReqAttributes(curState, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasStateAttribute(attrName, roleName, lifecycleName, stateName) == false) {
                        logMessage("Creating required attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the read only fields
        //==========================================================================================
        logMessage("Merging state read only fields...");
         
        fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), "READ_ONLY_FIELD", "STATE");
        if (fields == null) fields = CreateNodeObject(stateNode, null, "READ_ONLY_FIELD");
        
        reqAttributesA = doc.getStateROAttributes(curState, null);
        
        // check the read only fields
        int len3 = reqAttributesA.length;
        // A read-only entry from the source is added only if the target state has no entry with
        // that name in any category for the same role.
        for (int i = 0; i < len3; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasStateAttribute(attrName, null, lifecycleName, stateName) == false) {
                logMessage("Creating read only attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        int len4 = roles.length;
        for (int a = 0; a < len4; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), roleName + "_" + "READ_ONLY_FIELD", "STATE");
                if (fields == null) fields = CreateNodeObject(stateNode, null, roleName + "_" + "READ_ONLY_FIELD");
                
                reqAttributesA = doc.getStateROAttributes(curState, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasStateAttribute(attrName, roleName, lifecycleName, stateName) == false) {
                        logMessage("Creating read only attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the optional fields
        //==========================================================================================
        logMessage("Merging state optional fields...");
         
        fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), "OPT_FIELD", "STATE");
        if (fields == null) fields = CreateNodeObject(stateNode, null, "OPT_FIELD");
        
        // Optional entries are fetched last, so they are added only for names that no required or
        // read-only entry of the target state already holds.
        reqAttributesA = doc.getStateOptAttributes(curState, null);
        
        // check the optional fields for non-roles
        int len5 = reqAttributesA.length;
        for (int i = 0; i < len5; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasStateAttribute(attrName, null, lifecycleName, stateName) == false) {
                logMessage("Creating optional attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len6 = roles.length;
        for (int a = 0; a < len6; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(stateNode.getFirstChild(), roleName + "_" + "OPT_FIELD", "STATE");
                if (fields == null) fields = CreateNodeObject(stateNode, null, roleName + "_" + "OPT_FIELD");
                
                reqAttributesA = doc.getStateOptAttributes(curState, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasStateAttribute(attrName, roleName, lifecycleName, stateName) == false) {
                        logMessage("Creating optional attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
    }
    
    /**
     * Transition counterpart of ValidateStateFields. It uses the same container names under the
     * transition and the same role prefixes, with hasTransitionAttribute as the check. The target
     * transition is resolved by transition name and lifecycle name.
     */
    private void ValidateTransitionFields(Node transitionNode, Node curTransition, CrProcessMgr doc, String transitionName, String lifecycleName) {
        logMessage("Merging transition required fields...");
         
        Node fields = null;
        Node[] roles = saveDocument.getSourceRoles(saveDocument.getDocument());
        
        fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), "REQ_FIELD", "TRANSITION");
        if (fields == null) fields = CreateNodeObject(transitionNode, null, "REQ_FIELD");
        
        // A null role fetches the source transition's required list that is not tied to any role.
        Node[] reqAttributesA = doc.getTransitionReqAttributes(curTransition, null);
        
        // check the required fields for non-roles
        int len = reqAttributesA.length;
        for (int i = 0; i < len; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            // The target list grows as entries are added, so a name repeated in the source
            // transition is added once.
            if (hasTransitionAttribute(attrName, null, lifecycleName, transitionName) == false) {
                logMessage("Creating required attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len2 = roles.length;
        for (int a = 0; a < len2; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), roleName + "_" + "REQ_FIELD", "TRANSITION");
                if (fields == null) fields = CreateNodeObject(transitionNode, null, roleName + "_" + "REQ_FIELD");
                
                reqAttributesA = doc.getTransitionReqAttributes(curTransition, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasTransitionAttribute(attrName, roleName, lifecycleName, transitionName) == false) {
                        logMessage("Creating required attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the read only fields
        //==========================================================================================
        logMessage("Merging transition read only fields...");
         
        // Reuses the read-only container the target transition has, or creates one, before adding
        // missing entries.
        fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), "READ_ONLY_FIELD", "TRANSITION");
        if (fields == null) fields = CreateNodeObject(transitionNode, null, "READ_ONLY_FIELD");
        
        reqAttributesA = doc.getTransitionROAttributes(curTransition, null);
        
        // check the read only fields for non-roles
        int len7 = reqAttributesA.length;
        for (int i = 0; i < len7; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasTransitionAttribute(attrName, null, lifecycleName, transitionName) == false) {
                logMessage("Creating read only attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        int len8 = roles.length;
        for (int a = 0; a < len8; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), roleName + "_" + "READ_ONLY_FIELD", "TRANSITION");
                if (fields == null) fields = CreateNodeObject(transitionNode, null, roleName + "_" + "READ_ONLY_FIELD");
                
                reqAttributesA = doc.getTransitionROAttributes(curTransition, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasTransitionAttribute(attrName, roleName, lifecycleName, transitionName) == false) {
                        logMessage("Creating read only attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node2 = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node2, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
        
        //==========================================================================================
        // Now merge the optional fields
        //==========================================================================================
        logMessage("Merging transition optional fields...");
         
        // Optional fields for the transition are handled last and so cannot duplicate a name
        // already present under required or read only.
        fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), "OPT_FIELD", "TRANSITION");
        if (fields == null) fields = CreateNodeObject(transitionNode, null, "OPT_FIELD");
        
        reqAttributesA = doc.getTransitionOptAttributes(curTransition, null);
        
        // check the optional fields for non-roles
        int len9 = reqAttributesA.length;
        for (int i = 0; i < len9; i++) {
            String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
            
            if (hasTransitionAttribute(attrName, null, lifecycleName, transitionName) == false) {
                logMessage("Creating optional attribute '" + attrName + "'...");
                
                Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
            }
        }
        
        // merge roles
        int len10 = roles.length;
        for (int a = 0; a < len10; a++) {
            String roleName = saveDocument.getNodeAttribute(roles[a], "NAME", "ROLE");
            
            if (roleName.length() != 0) {
                fields = XmlMgrBase.GetFirstObjectNodeByName(transitionNode.getFirstChild(), roleName + "_" + "OPT_FIELD", "TRANSITION");
                if (fields == null) fields = CreateNodeObject(transitionNode, null, roleName + "_" + "OPT_FIELD");
                
                reqAttributesA = doc.getTransitionOptAttributes(curTransition, roleName);
                
                int roleLen = reqAttributesA.length;
                for (int i = 0; i < roleLen; i++) {
                    String attrName = doc.getNodeAttribute(reqAttributesA[i], "NAME", "ATTRIBUTE");
                    
                    if (hasTransitionAttribute(attrName, roleName, lifecycleName, transitionName) == false) {
                        logMessage("Creating optional attribute '" + attrName + "' for role '" + roleName + "'...");
                        
                        Node node = CreateNodeObject(fields, null, "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "NAME", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "TYPE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LABEL", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "HEIGHT", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "LENGTH", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SORT_ORDER", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "SPAN_COLUMN", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "INHERIT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "DEFAULT_VALUE", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
                        CreateAttributeNode(node, reqAttributesA[i], null, "EXPANDED", "ATTRIBUTE");
                    }
                }
            }
        }
    }
    
    /**
     * Adds to an existing target security node each source ATTRIBUTE child whose NAME the target
     * lacks, copying only NAME onto the new child. The name argument is the element type,
     * ROLE_SECURITY or ATTR_SECURITY, and is passed to getSecurityAttributes on both sides.
     */
    private void MergeSecurityAttributes(Node stateNode, Node stateSecurity, CrProcessMgr doc, String name) {
        Node[] attrsA = doc.getSecurityAttributes(stateSecurity, name);
        
        int len = attrsA.length;
        for (int i = 0; i < len; i++) {
            String attr = doc.getNodeAttribute(attrsA[i], "NAME", "ATTRIBUTE");
            
            // The target list is read again for every source entry, so a name repeated in the
            // source is added once.
            if (hasSecurityAttribute(attr, stateNode, name) == false) {
                logMessage("Creating security attribute '" + attr + "'...");
                
                Node node = CreateNodeObject(stateNode, null, "ATTRIBUTE");
                CreateAttributeNode(node, attrsA[i], null, "NAME", "ATTRIBUTE");
            }
        }
    }
    
    /**
     * Compares the NAME of each security attribute under the target node and returns false for an
     * empty list.
     */
    private boolean hasSecurityAttribute(String attr, Node stateNode, String name) {
        boolean retVal = false;
        Node[] attrsA = saveDocument.getSecurityAttributes(stateNode, name);
        
        int len = attrsA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(attrsA[i], "NAME", "ATTRIBUTE").equals(attr)) {
                retVal = true;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Finds a state's ROLE_SECURITY entry in the target by NAME, returning the first match or
     * null.
     */
    private Node hasRoleSecurity(String role, Node stateNode) {
        Node retVal = null;
        Node[] rolesA = saveDocument.getStateRoleSecuritys(stateNode);
        
        int len = rolesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(rolesA[i], "NAME", "ROLE_SECURITY")
            .equals(role)) {
                retVal = rolesA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Same lookup for a transition's role security entries in the target.
     */
    private Node hasTransitionRoleSecurity(String role, Node transitionNode) {
        Node retVal = null;
        Node[] rolesA = saveDocument.getTransitionRoleSecuritys(transitionNode);
        
        int len = rolesA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(rolesA[i], "NAME", "ROLE_SECURITY")
            .equals(role)) {
                retVal = rolesA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Here a branch security entry is identified by the NAME of its first ATTRIBUTE child, not by
     * a name of its own. ValidateTransitionBranchSecurity reads the source side the same way, so
     * the two keys match.
     */
    private Node hasTransitionBranchSecurity(String branch, Node transitionNode) {
        Node retVal = null;
        Node[] transitionSecurityA = saveDocument.getTransitionBranchSecuritys(transitionNode);
        
        // loop through each attribute looking for a match
        int len = transitionSecurityA.length;
        for (int i = 0; i < len; i++) {
            // The ATTRIBUTE child is searched for from the entry's first child; its NAME is the
            // key compared with branch.
            Node temp = XmlMgrBase.GetFirstObjectNodeByName(transitionSecurityA[i].getFirstChild(), "ATTRIBUTE", "BRANCH_SECURITY");
                        
            if (saveDocument.getNodeAttribute(temp, "NAME", "ATTRIBUTE").equals(branch)) {
                retVal = transitionSecurityA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Finds a state's attribute security entry in the target by its NAME.
     */
    private Node hasAttributeSecurity(String attr, Node stateNode) {
        Node retVal = null;
        Node[] attrSecurityA = saveDocument.getStateAttributeSecuritys(stateNode);
        
        // loop through each attribute looking for a match
        int len = attrSecurityA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(attrSecurityA[i], "NAME", "ATTR_SECURITY")
            .equals(attr)) {
                retVal = attrSecurityA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Finds a transition's attribute security entry in the target by NAME; null means
     * ValidateTransitionAttributeSecurity will copy the source entry in.
     */
    private Node hasTransitionAttributeSecurity(String attr, Node transitionNode) {
        Node retVal = null;
        Node[] attrSecurityA = saveDocument.getTransitionAttributeSecuritys(transitionNode);
        
        // loop through each attribute looking for a match
        int len = attrSecurityA.length;
        for (int i = 0; i < len; i++) {
            if (saveDocument.getNodeAttribute(attrSecurityA[i], "NAME", "ATTR_SECURITY")
            .equals(attr)) {
                retVal = attrSecurityA[i];
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * For each role security entry of the source state: if the target lacks it, the whole entry is
     * copied in; if the target has it, MergeSecurityAttributes adds only the attribute names it is
     * missing.
     */
    private void ValidateRoleSecurity(Node stateNode, Node curState, CrProcessMgr doc) {        
        Node[] rolesA = doc.getStateRoleSecuritys(curState);
        
        int len = rolesA.length;
        for (int i = 0; i < len; i++) {
            String name = doc.getNodeAttribute(rolesA[i], "NAME", "ROLE_SECURITY");
            
            Node roleSecurity = hasRoleSecurity(name, stateNode);
            if (roleSecurity == null) {
                logMessage("Creating state role security '" + name + "'...");
                
                // Source and target are separate DOM documents, and DOM does not allow appending a
                // node owned by another document. The entry is therefore cloned or imported into
                // the target's owner document first.
                Node node = XmlMgrBase.cloneOrImportNode(stateNode.getOwnerDocument(), rolesA[i], true);
                stateNode.appendChild(node); // create the node
            }
            else {
                logMessage("Merging state role security attributes for '" + name + "'...");
                MergeSecurityAttributes(roleSecurity, rolesA[i], doc, "ROLE_SECURITY");
            }
        }
    }
    
    /**
     * Same create-or-merge rule for state attribute security entries, keyed by their NAME.
     */
    private void ValidateAttributeSecurity(Node stateNode, Node curState, CrProcessMgr doc) {      
        Node[] attrA = doc.getStateAttributeSecuritys(curState);
        
        int len = attrA.length;
        for (int i = 0; i < len; i++) {
            String name = doc.getNodeAttribute(attrA[i], "NAME", "ATTR_SECURITY");
            
            Node attrSecurity = hasAttributeSecurity(name, stateNode);
            if (attrSecurity == null) {
                logMessage("Creating state attribute security '" + name + "'...");
                
                Node node = XmlMgrBase.cloneOrImportNode(stateNode.getOwnerDocument(), attrA[i], true);
                stateNode.appendChild(node); // create the node
            }
            else {
                logMessage("Merging state attribute security attributes for '" + name + "'...");
                MergeSecurityAttributes(attrSecurity, attrA[i], doc, "ATTR_SECURITY");
            }
        }
    }
    
    /**
     * For transitions, a role security entry is copied in only when it is absent. An entry already
     * in the target keeps exactly the attributes it had, unlike the state version, which merges
     * them.
     */
    private void ValidateTransitionRoleSecurity(Node transitionNode, Node curTransition, CrProcessMgr doc) {        
        Node[] rolesA = doc.getTransitionRoleSecuritys(curTransition);
        
        int len = rolesA.length;
        for (int i = 0; i < len; i++) {
            String name = doc.getNodeAttribute(rolesA[i], "NAME", "ROLE_SECURITY");
            
            if (hasTransitionRoleSecurity(name, transitionNode) == null) {
                logMessage("Creating transition role security '" + name + "'...");
                
                Node node = XmlMgrBase.cloneOrImportNode(transitionNode.getOwnerDocument(), rolesA[i], true);
                transitionNode.appendChild(node); // create the node
            }

        }
    }
    
    /**
     * Same copy-if-absent rule for transition attribute security entries.
     */
    private void ValidateTransitionAttributeSecurity(Node transitionNode, Node curTransition, CrProcessMgr doc) {      
        Node[] attrA = doc.getTransitionAttributeSecuritys(curTransition);
        
        int len = attrA.length;
        for (int i = 0; i < len; i++) {
            String name = doc.getNodeAttribute(attrA[i], "NAME", "ATTR_SECURITY");
            
            if (hasTransitionAttributeSecurity(name, transitionNode) == null) {
                logMessage("Creating transition attribute security '" + name + "'...");
                
                Node node = XmlMgrBase.cloneOrImportNode(transitionNode.getOwnerDocument(), attrA[i], true);
                transitionNode.appendChild(node); // create the node
            }
        }
    }
    
    /**
     * Copy-if-absent for branch security, keyed by the NAME of each entry's first ATTRIBUTE child.
     */
    private void ValidateTransitionBranchSecurity(Node transitionNode, Node curTransition, CrProcessMgr doc) {
        Node[] branchA = doc.getTransitionBranchSecuritys(curTransition);
        
        int len = branchA.length;
        for (int i = 0; i < len; i++) {
            // The source key is read the same way hasTransitionBranchSecurity reads the target
            // key, so matching entries compare equal.
            Node temp = XmlMgrBase.GetFirstObjectNodeByName(branchA[i].getFirstChild(), "ATTRIBUTE", "BRANCH_SECURITY");
            String name = doc.getNodeAttribute(temp, "NAME", "ATTRIBUTE");
            
            if (hasTransitionBranchSecurity(name, transitionNode) == null) {
                logMessage("Creating transition branch security '" + name + "'...");
                
                Node node = XmlMgrBase.cloneOrImportNode(transitionNode.getOwnerDocument(), branchA[i], true);
                transitionNode.appendChild(node); // create the node
            }
        }
    }
    
    /**
     * Merges the states and then the transitions of a source lifecycle into the target lifecycle
     * of the same name. A state or transition missing from the target is cloned whole. One already
     * present keeps its own attributes and only gains missing field entries and security entries.
     */
    private void MergeStatesTransitions(Node lifecycle, Node curLifecycle, CrProcessMgr doc) {
        
        // The name is read from the source lifecycle and given to the field checks, which use it
        // to find the target lifecycle. It matches the target's name because ValidateLifecycles
        // paired them by name.
        String lifecycleName = doc.getNodeAttribute(curLifecycle, "NAME", "LIFE_CYCLE");
        
        Node[] states = doc.getStates(curLifecycle);
        
        // copy the states if they don't exist
        int len = states.length;
        for (int i = 0; i < len; i++) {
            String name = doc.getNodeAttribute(states[i], "NAME", "STATE");
            
            Node stateNode = hasLifecycleState(name, lifecycle);
            
            if (stateNode == null) {
                logMessage("Creating lifecycle state '" + name + "'...");
                // Imported into the target document before appending, because the source state
                // belongs to another DOM document.
                Node node = XmlMgrBase.cloneOrImportNode(lifecycle.getOwnerDocument(), states[i], true);
                lifecycle.appendChild(node); // create the state
            }
            else {
                logMessage("Validating lifecycle state '" + name + "'...");
                
                // Only states found in the target reach this call. The state name is passed so
                // hasStateAttribute can find the same state again.
                ValidateStateFields(stateNode, states[i], doc, name, lifecycleName);
                
                // merge role security
                ValidateRoleSecurity(stateNode, states[i], doc);
                                
                // merge attribute security
                ValidateAttributeSecurity(stateNode, states[i], doc); 
            }
        }
        
        logMessage("Merging lifecycle transitions...");
        
        // copy the transitions if they don't exist
        Node[] transitions = doc.getTransitions(curLifecycle);
        int len2 = transitions.length;
        for (int i = 0; i < len2; i++) {  
            String name = doc.getNodeAttribute(transitions[i], "NAME", "TRANSITION");
            
            // Matched by NAME alone; under the from2to naming, a transition between renamed states
            // already carries its new name.
            Node transitionNode = hasLifecycleTransition(name, lifecycle);
            
            if (transitionNode == null) {
                logMessage("Creating lifecycle transition '" + name + "'...");
                // The whole transition, with its fields and security, is copied into the target
                // document.
                Node node = XmlMgrBase.cloneOrImportNode(lifecycle.getOwnerDocument(), transitions[i], true);
                lifecycle.appendChild(node); // create the transition
            }
            else {
                logMessage("Validating lifecycle transition '" + name + "'...");

                // An existing transition gets its fields merged first, then role, attribute and
                // branch security. The three security steps only add entries that are missing.
                ValidateTransitionFields(transitionNode, transitions[i], doc, name, lifecycleName);
                
                // merge role security
                ValidateTransitionRoleSecurity(transitionNode, transitions[i], doc);
                                
                // merge attribute security
                ValidateTransitionAttributeSecurity(transitionNode, transitions[i], doc); 
                
                // merge branch security
                ValidateTransitionBranchSecurity(transitionNode, transitions[i], doc);
            }
        }
    }
    
    /**
     * Adds to the target lifecycle the source-lifecycle attribute names it lacks, under a
     * LIFE_CYCLE_SOURCE_ATTRS container that is found or created. Only NAME is copied for each new
     * entry.
     */
    private void ValidateLifecycleAttrs(Node lifecycle, Node curLifecycle, CrProcessMgr doc) {
        Node attrsNode = null;
        
        attrsNode = XmlMgrBase.GetFirstObjectNodeByName(lifecycle.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
        if (attrsNode == null) attrsNode = CreateNodeObject(lifecycle, null, "LIFE_CYCLE_SOURCE_ATTRS");
        
        // The source list is read through the source document and source lifecycle.
        // hasLifecycleAttribute reads the target document with the target lifecycle.
        Node[] roleAttrs = doc.getSourceAttributes(doc.getDocument(), curLifecycle);
        
        // merge attributes found in the source lifecycle
        int len = roleAttrs.length;
        for (int i = 0; i < len; i++) {
            String attr = doc.getNodeAttribute(roleAttrs[i], "NAME", "ATTRIBUTE");
            
            if (hasLifecycleAttribute(attr, lifecycle) == false) {
                logMessage("Creating lifecycle attribute '" + attr + "'...");
                
                Node node = CreateNodeObject(attrsNode, null, "ATTRIBUTE");
                CreateAttributeNode(node, roleAttrs[i], null, "NAME", "ATTRIBUTE");
            }
        }   
    }
    
    /**
     * Copies each source lifecycle to the target root when its name is new and merges it
     * otherwise. Since the target starts with no lifecycles, document 1's lifecycles are cloned
     * whole; a name repeated within document 1 is merged into the first copy. Document 2's
     * lifecycles are then merged into same-named ones or cloned.
     */
    private void ValidateLifecycles(Node crProcess) {
        logMessage("Creating CRProcess lifecycles...");
         
        Node[] lifecycles1 = rootDocument1.getLifeCycles(rootDocument1.getDocument());
        Node[] lifecycles2 = rootDocument2.getLifeCycles(rootDocument2.getDocument());

        //=================================================================
        // Merge life cycles from document1
        //=================================================================
        int len1 = lifecycles1.length;
        for (int i = 0; i < len1; i++) {
            String lifecycleName = rootDocument1.getNodeAttribute(lifecycles1[i], "NAME", "LIFE_CYCLE");
            
            // hasLifecycle searches the target, including lifecycles appended earlier in this same
            // loop.
            Node lifecycleNode = hasLifecycle(lifecycleName);
            
            if (lifecycleNode == null) {
                logMessage("Creating lifecycle '" + lifecycleName + "'...");
                // Imported into the target's owner document before appending, because the source
                // node belongs to another DOM document.
                Node node = XmlMgrBase.cloneOrImportNode(crProcess.getOwnerDocument(), lifecycles1[i], true);
                crProcess.appendChild(node); // create the lifecycle
            }
            else {
                logMessage("Merging existing lifecycle '" + lifecycleName + "'...");
                
                // A merge runs in this order: lifecycle attribute names, then the three field
                // categories, then states and transitions. Each step only adds what the target
                // lifecycle lacks.
                ValidateLifecycleAttrs(lifecycleNode, lifecycles1[i], rootDocument1);
                
                ValidateLifecycleFields(lifecycleNode, lifecycles1[i], rootDocument1);
                
                logMessage("Merging lifecycle states...");
                MergeStatesTransitions(lifecycleNode, lifecycles1[i], rootDocument1);
            }
        }
        
        //=================================================================
        // Merge life cycles from document2 into document1
        //=================================================================
        int len2 = lifecycles2.length;
        // Document 2 lifecycles see the target as left by document 1. Those whose states were
        // renamed earlier carry the new names into a clone or a merge.
        for (int i = 0; i < len2; i++) {
            String lifecycleName = rootDocument2.getNodeAttribute(lifecycles2[i], "NAME", "LIFE_CYCLE");
            
            Node lifecycleNode = hasLifecycle(lifecycleName);
            
            if (lifecycleNode == null) {
                logMessage("Creating lifecycle '" + lifecycleName + "'...");
                Node node = XmlMgrBase.cloneOrImportNode(crProcess.getOwnerDocument(), lifecycles2[i], true);
                crProcess.appendChild(node); // create the lifecycle
            }
            else {
                logMessage("Merging existing lifecycle '" + lifecycleName + "'...");
                
                ValidateLifecycleAttrs(lifecycleNode, lifecycles2[i], rootDocument2);
                
                ValidateLifecycleFields(lifecycleNode, lifecycles2[i], rootDocument2);
                
                logMessage("Merging lifecycle states...");
                MergeStatesTransitions(lifecycleNode, lifecycles2[i], rootDocument2);
            }
        }
    }
    
    /**
     * Builds CUSTOM_WEB_TYPES from both sources. A NAME already present keeps its first
     * BASE_WEB_TYPE, and a different base type from the later source is not reported.
     */
    private void ValidateCustomWebTypes(Node crProcess) {        
        logMessage("Creating custom web types...");
         
        Node customWebTypes = CreateNodeObject(crProcess, null, "CUSTOM_WEB_TYPES");
        Node[] webTypes = rootDocument1.getCustomWebTypes(rootDocument1.getDocument());
        Node[] webTypes2 = rootDocument2.getCustomWebTypes(rootDocument2.getDocument());
        
        //=================================================================
        // Merge custom web types from document1
        //=================================================================
        int len = webTypes.length;
        for (int i = 0; i < len; i++) {
            String webType = rootDocument1.getNodeAttribute(webTypes[i], "NAME", "CUSTOM_WEB_TYPE");
            
            // The check reads the target, so a web type defined twice in document 1 is also
            // created once.
            if (hasCustomWebType(webType) == false) {
                logMessage("Creating custom web type '" + webType + "'...");
                
                Node node = CreateNodeObject(customWebTypes, null, "CUSTOM_WEB_TYPE");
                CreateAttributeNode(node, webTypes[i], null, "NAME", "CUSTOM_WEB_TYPE");
                CreateAttributeNode(node, webTypes[i], null, "BASE_WEB_TYPE", "CUSTOM_WEB_TYPE");
            }
        }
        
        //=================================================================
        // Merge custom web types from document2 into document1
        //=================================================================
        int len2 = webTypes2.length;
        for (int i = 0; i < len2; i++) {
            String webType = rootDocument2.getNodeAttribute(webTypes2[i], "NAME", "CUSTOM_WEB_TYPE");
            
            // Document 2 types are checked after document 1's, so only names new to the target are
            // added.
            if (hasCustomWebType(webType) == false) {
                logMessage("Creating custom web type '" + webType + "'...");
                
                Node node2 = CreateNodeObject(customWebTypes, null, "CUSTOM_WEB_TYPE");
                CreateAttributeNode(node2, webTypes2[i], null, "NAME", "CUSTOM_WEB_TYPE");
                CreateAttributeNode(node2, webTypes2[i], null, "BASE_WEB_TYPE", "CUSTOM_WEB_TYPE");
            }
        }
    }
    
    /**
     * Appends a fixed-format block to the report. The value after using is always the first value
     * argument, so callers put the value they keep first. Example: logConflict("NAME", "Alpha",
     * "Beta") writes Merge Conflict: NAME, then Alpha, with, Beta, using, Alpha, between two
     * dashed rules.
     */
    private void logConflict(String attrName, String val1, String val2) {
        // conflict detected debug message
        writeLog("---------------------------------------------");
        writeLog("Merge Conflict: " + attrName);
        writeLog("      " + val1);
        writeLog("with");
        writeLog("      " + val2);
        writeLog("using");
        writeLog("      " + val1);
        writeLog("---------------------------------------------");
    }
    
    /**
     * All progress messages pass through here, while logConflict calls writeLog directly to add
     * its own framing lines.
     */
    private void logMessage(String message) {
        writeLog(message);
    }
    
    /**
     * Each message goes to both the in-memory report and the class logger. PTUtility's line
     * separator is added after it, so the stored report holds one message per line.
     */
    private void writeLog(String message) {
        messageLog.append(message);
        messageLog.append(PTUtility.Line_Separator);
        
        log.info(message);
    }
    
    /**
     * Returns the report so far as one String. Merge stores it in the MERGE_LOG attribute just
     * before writing the output.
     */
    private String readLog() {
        return messageLog.toString();
    }
}
