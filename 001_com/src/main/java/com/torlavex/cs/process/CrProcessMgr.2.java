package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.util.NodeListImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrProcessMgr extends XmlMgrBase implements Comparator {

    private static final Logger log = Logger.getLogger(CrProcessMgr.class);
    private Map<String, Node> sourceAttrTable = null;

    public Document LoadCRProcessFile(String crtypefile, PTError error)
    {
        try
        {
            if (PTUtility.getDebug())
                log.info(crtypefile);
            // The file name is appended to the CR process directory with no separator added, so
            // the directory value must end with one.
            Document iXMLDoc = LoadXMLDocument(new File(PTUtility.getCRProcessDir() + crtypefile), error);
            if (iXMLDoc == null)
            {
                log.info("XML Document is Invalid");
                error.setGeneralError("XML Document is Invalid");
                return null;
            }
            // Base web type setup runs only after the document parsed, so a failed load leaves it
            // untouched.
            initBaseWebType(iXMLDoc);
            return iXMLDoc;
        }
        catch (Exception e)
        {
            log.info("CR Process File cannot be Loaded");
            error.setGeneralError("CR Process File cannot be Loaded");
            return null;
        }
    }

    public Document LoadCRProcessBuffer(String crtypebuffer, PTError error)
    {
        try
        {
            Document iXMLDoc = LoadXMLDocument(crtypebuffer, error);
            if (iXMLDoc == null)
            {
                log.info("XML Document is Invalid");
                error.setGeneralError("XML Document is Invalid");
                return null;
            }
            // Same handling as the file loader, but the XML comes from the given string.
            initBaseWebType(iXMLDoc);
            return iXMLDoc;
        }
        catch (Exception e)
        {
            log.info("CR Process File cannot be Loaded");
            error.setGeneralError("CR Process File cannot be Loaded");
            return null;
        }
    }

    /**
     * iLifeCycleNode null means the whole CR process attribute set; otherwise the lifecycle's
     * narrowed set is used.
     */
    private Node[] getAttributesByTag(Document iXMLDoc, Node iLifeCycleNode, String iDataTag) {
        Node[] nodeArray = iLifeCycleNode == null ? getSourceAttributes(iXMLDoc) : getSourceAttributes(iXMLDoc, iLifeCycleNode);
        NodeListImpl aTriggerAttrList = new NodeListImpl();

        for (Node aAttrNode : nodeArray) {
            String aIsTrigger = getNodeAttribute(aAttrNode, iDataTag, "ATTRIBUTE");
            // Only the exact, case-sensitive value "true" selects an attribute; "TRUE" or "yes"
            // does not.
            if (aIsTrigger.compareTo("true") == 0)
                aTriggerAttrList.appendNode(aAttrNode);
        }
        Node[] arrayVal = nodeListToArray(aTriggerAttrList);
        // Sorted with this manager's own compare method, which is why the class implements
        // Comparator.
        Arrays.sort(arrayVal, this);
        return arrayVal;
    }

    public Node[] getTriggerAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "TRIGGER_ATTRIBUTE");
    }

    public Node[] getTriggerAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "TRIGGER_ATTRIBUTE");
    }

    public Node[] getQueryAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "QUERY_ATTRIBUTE");
    }

    public Node[] getQueryAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "QUERY_ATTRIBUTE");
    }

    public Node[] getReportAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "REPORT_ATTRIBUTE");
    }

    public Node[] getReportAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "REPORT_ATTRIBUTE");
    }

    public Node[] getUserPrefAttributes(Document iXMLDoc) {
        return getAttributesByTag(iXMLDoc, null, "USER_PREF_ATTRIBUTE");
    }

    public Node[] getUserPrefAttributes(Document iXMLDoc, Node iLifeCycleNode) {
        return getAttributesByTag(iXMLDoc, iLifeCycleNode, "USER_PREF_ATTRIBUTE");
    }

    /**
     * Returns null, not an empty array, when CR_PROCESS or its SOURCE_ATTRIBUTES block is missing.
     */
    public Node[] getSourceAttributes(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        Node aSourceAttributesNode = GetFirstObjectNodeByName(aCRProcessNode.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS");
        if (aSourceAttributesNode == null)
        {
            log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
            return null;
        }
        NodeList aAttrList = getChildElementsByTagName(aSourceAttributesNode, "ATTRIBUTE");
        return nodeListToArray(aAttrList);
    }

    /**
     * Narrows the CR process source attributes to those listed under the lifecycle's
     * LIFE_CYCLE_SOURCE_ATTRS. It falls back to the full CR process list when that block is
     * missing or empty, when an entry has no children or no NAME, or when no listed name matches.
     */
    public Node[] getSourceAttributes(Document iXMLDoc, Node iLifeCycleNode)
    {
        try
        {
            Node aLifeCycleSourceAttrsNode =
                    GetFirstObjectNodeByName(iLifeCycleNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
            if (aLifeCycleSourceAttrsNode == null || !aLifeCycleSourceAttrsNode.hasChildNodes())
            {
                return getSourceAttributes(iXMLDoc);
            }
            Node aAttrNode =
                    GetFirstObjectNodeByName(aLifeCycleSourceAttrsNode.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
            String aAttrName;

            initSourceAttributeTable(iXMLDoc); // synchronized
            NodeListImpl aAttrList = new NodeListImpl();
            while (aAttrNode != null)
            {
                if (!aAttrNode.hasChildNodes())
                {
                    log.info("Failed to parse Lifecycle attributes");
                    return getSourceAttributes(iXMLDoc);
                }
                Node attributeNode = aAttrNode.getFirstChild();
                Node aNameNode = GetFirstAttributeNodeByName(attributeNode, "NAME", "ATTRIBUTE");
                if (aNameNode == null)
                {
                    log.info("Failed to parse Lifecycle attributes");
                    return getSourceAttributes(iXMLDoc);
                }
                aAttrName = GetAttributeNodeValue(aNameNode);
                // Names not defined in the CR process SOURCE_ATTRIBUTES are dropped silently, not
                // treated as errors.
                if (sourceAttrTable.containsKey(aAttrName))
                {
                    aAttrList.appendNode(sourceAttrTable.get(aAttrName));
                }
                aAttrNode = GetNextObjectNodeByName(aAttrNode, "ATTRIBUTE");
            }
            // Result order follows the lifecycle listing, not the CR process order.
            return (aAttrList.getLength() == 0 ?
                        getSourceAttributes(iXMLDoc)
                        : nodeListToArray(aAttrList));
        }
        catch (Exception e)
        {
            log.info("Source Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Built once per manager, lazily, from whichever document is passed first; later calls with
     * another document reuse that first table. Attributes sharing a NAME keep the last one in
     * document order.
     */
    private synchronized void initSourceAttributeTable(Document iXMLDoc)
    {
        if (sourceAttrTable == null)
        {
            Node[] aAttrArray = getSourceAttributes(iXMLDoc);
            sourceAttrTable = new HashMap<String, Node>(aAttrArray.length);
            String aAttrName;
            for (Node aAttrNode : aAttrArray)
            {
                aAttrName = getNodeAttribute(aAttrNode, "NAME", "ATTRIBUTE");
                sourceAttrTable.put(aAttrName, aAttrNode);
            }
        }
    }

    public Node getSourceAttribute(Document iXMLDoc, String iAttrName)
    {
        // The table must exist before the lookup; a name not in it yields null.
        initSourceAttributeTable(iXMLDoc); // synchronized
        Node retAttrNode = null;
        try
        {
            retAttrNode = sourceAttrTable.get(iAttrName);
        }
        catch (NullPointerException e)
        {
            log.info("Source Attribute List cannot be Parsed");
        }
        return retAttrNode;
    }

    /**
     * Returns null only when CR_PROCESS itself is missing. A CR process without children or
     * without WEB_ROLES, or a parse failure, yields an empty array.
     */
    public Node[] getSourceRoles(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        try
        {
            if (!aCRProcessNode.hasChildNodes())
            {
                return new Node[0];
            }
            Node aChild = aCRProcessNode.getFirstChild();
            Node aWebRolesNode = GetFirstObjectNodeByName(aChild, "WEB_ROLES", "CR_PROCESS");
            if (aWebRolesNode == null)
            {
                return new Node[0];
            }
            NodeList aRoleList = getChildElementsByTagName(aWebRolesNode, "ROLE");
            return nodeListToArray(aRoleList);
        }
        catch (Exception e)
        {
            log.info("Role List cannot be Parsed");
            return new Node[0];
        }
    }

    /**
     * Returns the CMROLE children of one ROLE node from getSourceRoles.
     */
    public Node[] getCMRoles(Node iRoleNode)
    {
        NodeList aCMRoleList = getChildElementsByTagName(iRoleNode, "CMROLE");
        return nodeListToArray(aCMRoleList);
    }

    /**
     * The first lifecycle with a matching NAME wins; null when none matches.
     */
    public Node getLifeCycle(Document iXMLDoc, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node aLifeCycleNode = null;
        String aLifeCycleNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aLifeCycleNode = aLifeCycleArray[i];
                break;
            }
        }
        return aLifeCycleNode;
    }

    /**
     * Only lifecycles whose NAME matches are searched. If several share the name, each is tried in
     * order until the state is found. Returns null when nothing matches.
     */
    public Node getState(Document iXMLDoc, String iStateName, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node[] aStateArray;
        String aLifeCycleNodeName;
        String aStateNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aStateArray = getStates(aLifeCycleArray[i]);
                for (int j = 0, k = aStateArray.length; j < k; j++)
                {
                    aStateNodeName = getNodeAttribute(aStateArray[j], "NAME", "STATE");
                    if (aStateNodeName.equals(iStateName))
                    {
                        return aStateArray[j];
                    }
                }
            }
        }
        return null;
    }

    public Node getTransition(Document iXMLDoc, String iTrnName, String iLifeCycleName)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        Node[] aTrnArray;
        String aLifeCycleNodeName;
        String aTrnNodeName;
        for (int i = 0, c = aLifeCycleArray.length; i < c; i++)
        {
            aLifeCycleNodeName = getNodeAttribute(aLifeCycleArray[i], "NAME", "LIFE_CYCLE");
            if (aLifeCycleNodeName.equals(iLifeCycleName))
            {
                aTrnArray = getTransitions(aLifeCycleArray[i]);
                for (int j = 0, k = aTrnArray.length; j < k; j++)
                {
                    aTrnNodeName = getNodeAttribute(aTrnArray[j], "NAME", "TRANSITION");
                    if (aTrnNodeName.equals(iTrnName))
                    {
                        return aTrnArray[j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when CR_PROCESS is missing; callers that loop over the result need a document
     * that has it.
     */
    public Node[] getLifeCycles(Document iXMLDoc)
    {
        Node aRoot = iXMLDoc.getFirstChild();
        Node aCRProcessNode = GetFirstObjectNodeByName(aRoot, "CR_PROCESS", "SKIP");
        if (aCRProcessNode == null)
        {
            log.info("CR_PROCESS is Invalid");
            return null;
        }
        NodeList aLifeCycleList = getChildElementsByTagName(aCRProcessNode, "LIFE_CYCLE");
        return nodeListToArray(aLifeCycleList);
    }

    public Node[] getTransitions(Node iLifeCycleNode)
    {
        NodeList aTranList = getChildElementsByTagName(iLifeCycleNode, "TRANSITION");
        return nodeListToArray(aTranList);
    }

    public Node[] getStates(Node iLifeCycleNode)
    {
        NodeList aStateList = getChildElementsByTagName(iLifeCycleNode, "STATE");
        return nodeListToArray(aStateList);
    }

    /**
     * Two passes: the first totals the sizes so the result array is allocated once. With
     * lifecycles of 3 and 2 states the result has 5 entries, and the second lifecycle's states
     * start at index 3.
     */
    public Node[] getAllStates(Document iXMLDoc)
    {
        Node[] aLifeCycleArray = getLifeCycles(iXMLDoc);
        int size = 0;
        ArrayList<Node[]> stateArrays = new ArrayList<Node[]>();
        for (Node aLifeCycleArrayNode : aLifeCycleArray)
        {
            Node[] aStateArray = getStates(aLifeCycleArrayNode);
            size += aStateArray.length;
            stateArrays.add(aStateArray);
        }
        Node[] allStates = new Node[size];
        int start = 0;
        for (Node[] aStateArray : stateArrays)
        {
            System.arraycopy(aStateArray, 0, allStates, start, aStateArray.length);
            start += aStateArray.length;
        }
        return allStates;
    }

    /**
     * Role-specific lists live under a tag prefixed by the role name, so role "dev" reads
     * "dev_REQ_FIELD" and a null role reads plain "REQ_FIELD". The all-roles marker is honoured
     * only when a document is loaded; otherwise it is used literally as a prefix and matches
     * nothing.
     */
    public Node[] getTransitionReqAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionReqAttributes(iTransitionNode);
        NodeList aReqFieldChildList;

        String fieldName = null == iRole ? "REQ_FIELD" : iRole + "_" + "REQ_FIELD";

        Node aReqFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        if (aReqFieldNode == null)
        {
            return new Node[0];
        }
        aReqFieldChildList = getChildElementsByTagName(aReqFieldNode, "ATTRIBUTE");
        return nodeListToArray(aReqFieldChildList);
    }

    /**
     * One slot per source role plus a final slot for the role-less list. With 2 roles the array
     * holds 3 lists, and getUniqueAttributes merges them.
     */
    public Node[] getTransitionReqAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] reqAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                reqAttributeNodesArray[i] = getTransitionReqAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            // After the loop i equals the role count, so this fills the extra last slot.
            reqAttributeNodesArray[i] = getTransitionReqAttributes(iTransitionNode, null);
            return getUniqueAttributes(reqAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    public Node[] getTransitionOptAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionOptAttributes(iTransitionNode);
        NodeList aOptFieldChildList;

        String fieldName = null == iRole ? "OPT_FIELD" : iRole + "_" + "OPT_FIELD";

        Node aOptFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        if (aOptFieldNode == null)
        {
            return new Node[0];
        }
        aOptFieldChildList = getChildElementsByTagName(aOptFieldNode, "ATTRIBUTE");
        return nodeListToArray(aOptFieldChildList);
    }

    public Node[] getTransitionOptAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] optAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                optAttributeNodesArray[i] = getTransitionOptAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            optAttributeNodesArray[i] = getTransitionOptAttributes(iTransitionNode, null);
            return getUniqueAttributes(optAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    public Node[] getTransitionROAttributes(Node iTransitionNode, String iRole) {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getTransitionROAttributes(iTransitionNode);
        NodeList aROFieldChildList;

        String fieldName = null == iRole ? "READ_ONLY_FIELD" : iRole + "_" + "READ_ONLY_FIELD";

        Node aROFieldNode = GetFirstObjectNodeByName(iTransitionNode.getFirstChild(),
                fieldName,
                "TRANSITION");
        if (aROFieldNode == null)
        {
            return new Node[0];
        }
        aROFieldChildList = getChildElementsByTagName(aROFieldNode, "ATTRIBUTE");
        return nodeListToArray(aROFieldChildList);
    }

    public Node[] getTransitionROAttributes(Node iTransitionNode) {
        try {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] readOnlyAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++) {
                readOnlyAttributeNodesArray[i] = getTransitionROAttributes(iTransitionNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            readOnlyAttributeNodesArray[i] = getTransitionROAttributes(iTransitionNode, null);
            return getUniqueAttributes(readOnlyAttributeNodesArray);
        } catch (Exception e) {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    public Node[] getStateReqAttributes(Node iStateNode, String iRole)
    {
        // Same marker check as the other lookups, written with the constant first so a null role
        // cannot throw.
        if (getDocument() != null && "_$___CONSIDER_ALL_ROLES___$_".equals(iRole))
            return getStateReqAttributes(iStateNode);

        String fieldName = null == iRole ? "REQ_FIELD" : iRole + "_" + "REQ_FIELD";

        Node aReqFieldNode = GetFirstObjectNodeByName(iStateNode.getFirstChild(), fieldName, "STATE");
        if (aReqFieldNode == null)
        {
            return new Node[0];
        }
        NodeList aReqFieldChildList = getChildElementsByTagName(aReqFieldNode, "ATTRIBUTE");
        return nodeListToArray(aReqFieldChildList);
    }

    public Node[] GetReqAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole)
    {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.REQUIRED);
    }

    public Node[] GetROAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole)
    {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.READ_ONLY);
    }

    public Node[] GetOptAttributes(Document iXMLDoc, final Node iLifeCycleNode, Node iNode, boolean iIsState, String iRole) {
        return getAttributesIntelligently(iXMLDoc, iLifeCycleNode, iNode, iIsState, iRole, AttributeFormat.Constraint.OPTIONAL);
    }

    /**
     * Null and zero-length arrays both count as empty, and no arguments at all gives true.
     */
    private static boolean allAreEmpty(Node[]... nodes) {
        for (Node[] v : nodes)
            if (v != null && v.length > 0)
                return false;
        return true;
    }

    /**
     * Resolves attributes for a state by falling back level by level: the state, then the
     * lifecycle, then the whole CR process, each tried with the role first and then without it. A
     * level is left only when its required, optional and read-only lists are all empty. So if a
     * state defines only an OPT_FIELD, its required and read-only lists stay empty and are not
     * taken from the lifecycle. Transitions get no fallback at all.
     */
    private Node[] getAttributesIntelligently(
            Document iXMLDoc,
            final Node iLifeCycleNode,
            Node iNode,
            boolean iIsState,
            String iRole,
            AttributeFormat.Constraint iConstraint)
    {
        Node[] m1, m2, m3;
        if (iIsState)
        {
            m1 = getStateReqAttributes(iNode, iRole);
            m2 = getStateOptAttributes(iNode, iRole);
            m3 = getStateROAttributes(iNode, iRole);
            // A null role skips the role-less retry, because the first lookup was already
            // role-less.
            if (allAreEmpty(m1, m2, m3) && iRole != null) {
                // Attribute mappings clause doesn't have the role specific attribute
                // mapping. Get the attributes propagated to the state as is.
                m1 = getStateReqAttributes(iNode, null);
                m2 = getStateOptAttributes(iNode, null);
                m3 = getStateROAttributes(iNode, null);
            }
            if (allAreEmpty(m1, m2, m3))
            {
                m1 = getLifecycleReqAttributes(iLifeCycleNode, iRole);
                m2 = getLifecycleOptAttributes(iLifeCycleNode, iRole);
                m3 = getLifecycleROAttributes(iLifeCycleNode, iRole);
                if (allAreEmpty(m1, m2, m3) && iRole != null) {
                    // Attribute mappings clause doesn't have the role specific
                    // attribute mapping. Get the attributes propagated to the
                    // state as is.
                    m1 = getLifecycleReqAttributes(iLifeCycleNode, null);
                    m2 = getLifecycleOptAttributes(iLifeCycleNode, null);
                    m3 = getLifecycleROAttributes(iLifeCycleNode, null);
                }
            }
            if (allAreEmpty(m1, m2, m3))
            {
                m1 = getCRProcessReqAttributes(iXMLDoc, iRole);
                m2 = getCRProcessOptAttributes(iXMLDoc, iRole);
                m3 = getCRProcessROAttributes(iXMLDoc, iRole);
                if (allAreEmpty(m1, m2, m3) && iRole != null) {
                    // Attribute mappings clause doesn't have the role specific
                    // attribute mapping. Get the attributes propagated to the
                    // state as is.
                    m1 = getCRProcessReqAttributes(iXMLDoc, null);
                    m2 = getCRProcessOptAttributes(iXMLDoc, null);
                    m3 = getCRProcessROAttributes(iXMLDoc, null);
                }
            }
            // Only the list for the requested constraint is returned, but all three were needed
            // above to decide which level applies.
            Node[] retValArray;
            switch (iConstraint)
            {
                case REQUIRED:
                    retValArray = m1;
                    break;
                case OPTIONAL:
                    retValArray = m2;
                    break;
                case READ_ONLY:
                    retValArray = m3;
                    break;
                default:
                    // Any constraint value added later must get a case here, or every call with it
                    // fails at run time.
                    throw new RuntimeException("Invalid constraint: " + iConstraint);
            }
            if (retValArray == null || retValArray.length == 0)
            {
                return new Node[0];
            }
            return retValArray;
        }
        else
        {
            Node[] retValArray;
            switch (iConstraint)
            {
                case REQUIRED:
                    retValArray = getTransitionReqAttributes(iNode, iRole);
                    break;
                case OPTIONAL:
                    retValArray = getTransitionOptAttributes(iNode, iRole);
                    break;
                case READ_ONLY:
                    retValArray = getTransitionROAttributes(iNode, iRole);
                    break;
                default:
                    throw new RuntimeException("Invalid constraint: " + iConstraint);
            }
            // Callers always get an empty array, never null, even when the all-roles branch
            // returned null after an exception.
            if (retValArray == null || retValArray.length == 0)
            {
                return new Node[0];
            }
            return retValArray;
        }
    }

    /**
     * Returns null on any exception; getAttributesIntelligently treats that the same as an empty
     * list.
     */
    public Node[] getStateReqAttributes(Node iStateNode)
    {
        try
        {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] reqAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++)
            {
                reqAttributeNodesArray[i] = getStateReqAttributes(iStateNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));
            }
            reqAttributeNodesArray[i] = getStateReqAttributes(iStateNode, null);
            return getUniqueAttributes(reqAttributeNodesArray);
        }
        catch (Exception e)
        {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }

    /**
     * Same prefix and all-roles rules as getStateReqAttributes, reading OPT_FIELD.
     */
    public Node[] getStateOptAttributes(Node iStateNode, String iRole)
    {
        if (getDocument() != null && iRole != null && iRole.equals("_$___CONSIDER_ALL_ROLES___$_"))
            return getStateOptAttributes(iStateNode);

        String fieldName = null == iRole ? "OPT_FIELD" : iRole + "_" + "OPT_FIELD";

        Node aOptFieldNode = GetFirstObjectNodeByName(iStateNode.getFirstChild(), fieldName, "STATE");
        if (aOptFieldNode == null)
        {
            return new Node[0];
        }
        NodeList aOptFieldChildList = getChildElementsByTagName(aOptFieldNode, "ATTRIBUTE");
        return nodeListToArray(aOptFieldChildList);
    }

    /**
     * Role lists first, role-less list in the last slot, merged by getUniqueAttributes; null on
     * any exception.
     */
    public Node[] getStateOptAttributes(Node iStateNode)
    {
        try
        {
            Node[] aSourceRolesArray = getSourceRoles(getDocument());
            Node[][] optAttributeNodesArray = new Node[aSourceRolesArray.length + 1][];
            int i;
            for (i = 0; i < aSourceRolesArray.length; i++)
            {
                optAttributeNodesArray[i] = getStateOptAttributes(iStateNode, getNodeAttribute(aSourceRolesArray[i], "NAME", "ROLE"));

            }
            optAttributeNodesArray[i] = getStateOptAttributes(iStateNode, null);
            return getUniqueAttributes(optAttributeNodesArray);
        }
        catch (Exception e)
        {
            log.info("Attribute List cannot be Parsed");
            return null;
        }
    }
}
